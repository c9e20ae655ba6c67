package unnamed;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Compresses what is written to it into the stream it wraps; close ends the data.
 */
public final class CompressorStream extends OutputStream {

    private final OutputStream out;
    private final Lz77Encoder encoder;

    public CompressorStream(OutputStream out, CompressorOptions options) {
        this.out = out;
        // Each coder is written to out as the encoder emits it, while the window still holds its
        // bytes.
        this.encoder = new Lz77Encoder(options, coder -> coder.writeTo(out));
    }

    @Override
    public void write(int b) throws IOException {
        write(new byte[] { (byte) b }, 0, 1);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        encoder.write(b, off, len);
    }

    @Override
    public void close() throws IOException {
        // The end coder goes out before the wrapped stream closes.
        encoder.finish();
        out.close();
    }
}
