package unnamed;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Bytes of the window stored as they are, in runs of at most Symbol.MAX_LITERALS.
 */
final class Literal extends SymbolCoder {

    private final byte[] window;
    private final int start;
    private final int length;

    Literal(byte[] window, int start, int length) {
        this.window = window;
        this.start = start;
        this.length = length;
    }

    @Override
    void writeTo(OutputStream out) throws IOException {
        // A run of 300 bytes becomes symbols of 127, 127 and 46.
        for (int i = 0; i < length; i += Symbol.MAX_LITERALS) {
            int count = Math.min(length - i, Symbol.MAX_LITERALS);
            out.write(Symbol.literals(count).code);
            // The bytes are read from the window when writeTo runs, not when the Literal is made.
            out.write(window, start + i, count);
        }
    }
}
