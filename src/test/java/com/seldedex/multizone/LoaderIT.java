package com.seldedex.multizone;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import unnamed.CompressorStreamIT;

/**
 * --load on PFSC_LIM: the decoder block and the compressed image, decoded back by the tests' decoder.
 */
class LoaderIT {

	static final long KERNEL = 0x08000000L;
	static final long ROM = 0x20220000L;

	@TempDir
	Path dir;

	Jar build(byte[] zone, String... args) throws Exception {
		Hex.write(dir.resolve("zone1.hex"), 0x08010000L, zone);
		Files.writeString(dir.resolve("multizone.cfg"), "tick = 10\nzone = 1; base = 0x08010000; size = 0x30000; rwx = rwx\n"
				+ "hart = 1, 2, 3, 4; base = 0; size = 0x4000000000; rwx = ---\n");
		String[] command = new String[args.length + 3];
		// The arch and zone file come first, and each test's extra options follow.
		System.arraycopy(new String[] { "-a", "PFSC_LIM", "zone1.hex" }, 0, command, 0, 3);
		System.arraycopy(args, 0, command, 3, args.length);
		return Jar.run(dir, command);
	}

	/** Checks the decoder block's words, then that its data decodes to the image built without --load. */
	void assertLoader(Hex image, Hex loader, long rom) {
		// Counts the bytes present, so this equals the block length only while the output is
		// contiguous from rom.
		int size = loader.bytes.size();
		ByteBuffer words = loader.at(rom + 4, 16);
		// Words at rom + 4 are the compressed data start (rom + 256, where decoding begins), its
		// end (rom + size), then the kernel address twice.
		assertEquals(rom + 256, words.getInt());
		assertEquals(rom + size, words.getInt());
		assertEquals(KERNEL, words.getInt());
		assertEquals(KERNEL, words.getInt());
		// Length runs from KERNEL to the plain image's last written byte.
		int length = (int) (image.bytes.lastKey() + 1 - KERNEL);
		assertArrayEquals(image.get(KERNEL, length), CompressorStreamIT.decode(loader.get(rom, size), 256, length));
	}

	@Test
	void loadPacksImageBehindDecoderBlock() throws Exception {
		byte[] zone = ("zone code " + "abcdefgh".repeat(100)).repeat(50).getBytes();
		assertEquals(0, build(zone).status);
		Hex image = Hex.read(dir.resolve("multizone.hex"));
		Jar run = build(zone, "--load", "0x20220000");
		assertEquals(0, run.status, run.out);
		assertTrue(run.out.contains("Compress: tune for speed\n"), run.out);
		assertTrue(!run.out.contains("compression ratio"), run.out);
		Hex loader = Hex.read(dir.resolve("multizone.hex"));
		assertEquals(KERNEL, loader.entry);
		// Nothing lies below rom, so the plain kernel image is not in this output.
		assertEquals(ROM, (long) loader.bytes.firstKey());
		assertTrue(run.out.contains(String.format("Loader : section 0 address 0x%08x size 0x%08x", ROM, loader.bytes.size())), run.out);
		assertLoader(image, loader, ROM);
		// At 0x2022FFF0 the words at rom + 4 cross the 64K line at 0x20230000, so the block spans
		// two type-4 pages.
		run = build(zone, "--load", "0x2022FFF0");
		assertEquals(0, run.status, run.out);
		assertLoader(image, Hex.read(dir.resolve("multizone.hex")), 0x2022FFF0L);

		run = build(zone, "--load", "0xROM");
		run.assertError("invalid option value '--load'");
		run = Jar.run(dir, "-a", "PFSC_ENVM", "--load=0x20220000", "zone1.hex");
		run.assertError("Error: invalid --load option for --arch=RV64");
	}

	@Test
	void ratioIsTriedWhenSpeedDoesNotFit() throws Exception {
		byte[] block = new byte[40 * 1024];
		new Random(1).nextBytes(block);
		// 160K of zone data, over the 128K rom unpacked. Only one 40K block is unique, so only the
		// copies compress.
		byte[] zone = new byte[4 * block.length];
		for (int i = 0; i < 4; i++) {
			System.arraycopy(block, 0, zone, i * block.length, block.length);
		}
		assertEquals(0, build(zone).status);
		Hex image = Hex.read(dir.resolve("multizone.hex"));
		Jar run = build(zone, "--load", "0x20220000");
		assertEquals(0, run.status, run.out);
		assertTrue(run.out.contains("Compress: tune for speed\n"), run.out);
		assertTrue(run.out.contains("Compress: tune for compression ratio\n"), run.out);
		assertLoader(image, Hex.read(dir.resolve("multizone.hex")), ROM);

		// Fully random data does not compress, so neither pass fits.
		new Random(2).nextBytes(zone);
		run = build(zone, "--load", "0x20220000");
		run.assertError("Error  : loader image too large; it won't fit the 128K rom");
	}
}
