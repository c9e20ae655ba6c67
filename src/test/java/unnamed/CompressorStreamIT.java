package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Random;

import org.junit.jupiter.api.Test;

public class CompressorStreamIT {

	/** The small decoder: 0 ends, 1-127 literal bytes follow, else (code - 125) bytes from distance + 1 back. */
	public static byte[] decode(byte[] in, int from, int capacity) {
		// Capacity must hold the whole output, and the result is trimmed to what was written.
		byte[] out = new byte[capacity];
		int n = 0;
		for (int i = from, code; (code = in[i++] & 0xFF) != 0;) {
			if (code < 0x80) {
				System.arraycopy(in, i, out, n, code);
				i += code;
				n += code;
			} else {
				// Code 128 copies 3 bytes and 255 copies 130. The 16-bit little-endian distance
				// plus 1 reaches 1 to 65536 back.
				int distance = (in[i++] & 0xFF | (in[i++] & 0xFF) << 8) + 1;
				// Copies one byte at a time, so a distance shorter than the length repeats a
				// pattern.
				for (int k = code - 125; k > 0; k--, n++) {
					out[n] = out[n - distance];
				}
			}
		}
		return Arrays.copyOf(out, n);
	}

	static byte[] compress(byte[] data, CompressorOptions options, int... chunks) throws Exception {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		CompressorStream cs = new CompressorStream(buffer, options);
		int off = 0;
		for (int chunk : chunks) {
			cs.write(data, off, chunk);
			off += chunk;
		}
		cs.write(data, off, data.length - off);
		cs.close();
		return buffer.toByteArray();
	}

	@Test
	void roundTrip() throws Exception {
		Random random = new Random(7);
		byte[] data = new byte[0x30000];
		random.nextBytes(data);
		for (int i = 0x100; i < data.length - 0x2000; i += 0x1000 + random.nextInt(0x800)) {
			// Copies taken 3 to 258 bytes back and 8 to 207 bytes long give the random data
			// matches to find.
			System.arraycopy(data, i - random.nextInt(0x100) - 3, data, i, 8 + random.nextInt(200));
		}
		byte[] text = "abcXbcdefghij abcdefghij-".repeat(4000).getBytes();
		CompressorOptions speed = CompressorOptions.forWindow(0x8000).withDepth(5).withSpeed().build();
		CompressorOptions ratio = CompressorOptions.forWindow(0x10000).withDepth(4).withRatio().build();
		// Includes a 2-byte and an empty input.
		for (byte[] input : new byte[][] { data, text, new byte[2], new byte[0] }) {
			for (CompressorOptions options : new CompressorOptions[] { speed, ratio }) {
				assertArrayEquals(input, decode(compress(input, options), 0, input.length));
				if (input.length > 0x20000) {
					// Puts a write boundary at 0x8001, so matches must span separate writes.
					assertArrayEquals(input, decode(compress(input, options, 0x8001), 0, input.length));
				}
			}
		}
		assertTrue(compress(text, ratio).length < compress(text, speed).length);
	}
}
