package com.seldedex.multizone;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.TreeMap;

/**
 * Intel HEX for the tests: writes zone images and reads an output image back, byte by address,
 * checking every record's checksum.
 */
final class Hex {

	/**
	 * Keyed by full address, so a later data record for the same address replaces the earlier
	 * byte.
	 */
	final TreeMap<Long, Byte> bytes = new TreeMap<>();
	/**
	 * Stays -1 when the file has no type-5 record.
	 */
	long entry = -1;

	/** Data at base, 16 bytes a record, an address record at each 64K boundary, entry record. */
	static String of(long base, byte[] data, long entry) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < data.length; i += 16) {
			long address = base + i;
			// A type-4 record goes first, and again before any record that starts in the low 16
			// bytes of a 64K page. Base 0x2041FFE0 gives 0x2041, then 0x2042 before the third
			// record.
			if (i == 0 || (address & 0xFFFF) < 16) {
				text.append(record(4, 0, new byte[] { (byte) (address >> 24), (byte) (address >> 16) }));
			}
			byte[] chunk = new byte[Math.min(16, data.length - i)];
			System.arraycopy(data, i, chunk, 0, chunk.length);
			text.append(record(0, (int) address & 0xFFFF, chunk));
		}
		text.append(record(5, 0, ByteBuffer.allocate(4).putInt((int) entry).array()));
		return text.append(":00000001FF\n").toString();
	}

	static String record(int type, int address, byte[] data) {
		StringBuilder r = new StringBuilder(String.format(":%02X%04X%02X", data.length, address, type));
		// Signed bytes and the unmasked address do no harm, because only the low byte of the sum
		// is used. Its two's complement makes the record total 0.
		int sum = data.length + (address >> 8) + address + type;
		for (byte b : data) {
			r.append(String.format("%02X", b));
			sum += b;
		}
		return r.append(String.format("%02X\n", -sum & 0xFF)).toString();
	}

	static Path write(Path file, long base, byte[] data) throws IOException {
		return Files.writeString(file, of(base, data, base));
	}

	static Hex read(Path file) throws IOException {
		Hex hex = new Hex();
		long upper = 0;
		for (String line : Files.readAllLines(file)) {
			byte[] r = new byte[(line.length() - 1) / 2];
			int sum = 0;
			for (int i = 0; i < r.length; i++) {
				r[i] = (byte) Integer.parseInt(line.substring(1 + 2 * i, 3 + 2 * i), 16);
				sum += r[i];
			}
			// Count, address, type, data and checksum bytes must sum to 0 mod 256.
			assertEquals(0, sum & 0xFF, "checksum of " + line);
			ByteBuffer b = ByteBuffer.wrap(r);
			int count = b.get() & 0xFF, address = b.getShort() & 0xFFFF, type = b.get();
			if (type == 0) {
				for (int i = 0; i < count; i++) {
					hex.bytes.put(upper + address + i, b.get());
				}
			} else if (type == 4) {
				// Sets the upper 16 address bits for every data record that follows.
				upper = (b.getShort() & 0xFFFFL) << 16;
			} else if (type == 5) {
				hex.entry = b.getInt() & 0xFFFFFFFFL;
			}
		}
		return hex;
	}

	byte[] get(long address, int length) {
		byte[] data = new byte[length];
		for (int i = 0; i < length; i++) {
			// Addresses with no data read as 0.
			data[i] = bytes.getOrDefault(address + i, (byte) 0);
		}
		return data;
	}

	ByteBuffer at(long address, int length) {
		return ByteBuffer.wrap(get(address, length)).order(ByteOrder.LITTLE_ENDIAN);
	}
}
