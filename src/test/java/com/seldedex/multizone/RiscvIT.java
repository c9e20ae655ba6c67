package com.seldedex.multizone;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * RISC-V builds from the jar; table offsets are the stand-in kernels' (stubs/README.md).
 */
class RiscvIT {

	static final long X300 = 0x20400000L;
	static final byte[] CODE = { 0x13, 0x05, 0x10, 0x00, 0x6F, 0x00, 0x00, 0x00 };

	@TempDir
	Path dir;

	/** Writes the config and zoneN.hex at each base, then runs the jar on the zones and args. */
	Jar build(String config, long[] bases, String... args) throws Exception {
		// '|' stands for a line break so configs fit on one line, the CSV rows included.
		Files.writeString(dir.resolve("multizone.cfg"), config.replace('|', '\n'));
		String[] command = new String[args.length + bases.length];
		System.arraycopy(args, 0, command, 0, args.length);
		for (int i = 0; i < bases.length; i++) {
			command[args.length + i] = Hex.write(dir.resolve("zone" + (i + 1) + ".hex"), bases[i], CODE).getFileName().toString();
		}
		return Jar.run(dir, command);
	}

	Hex output() throws Exception {
		return Hex.read(dir.resolve("multizone.hex"));
	}

	static long[] bases(long... bases) {
		return bases;
	}

	/** The digest slot at kernel + at holds the rotated SHA-256 or SHA-512 of the rest of the kernel. */
	static void assertDigest(Hex out, long kernel, int xlen, int at) throws Exception {
		// Counts the bytes present in the 32K reserved area, so the kernel must be contiguous from
		// its start.
		int length = out.bytes.subMap(kernel, kernel + 0x8000).size();
		// The digest covers the kernel after the slot. The slot is xlen bytes: 32 for SHA-256, 64
		// for SHA-512.
		byte[] rest = out.get(kernel + at + xlen, length - at - xlen);
		ByteBuffer sha = ByteBuffer.wrap(MessageDigest.getInstance(xlen == 32 ? "SHA-256" : "SHA-512").digest(rest));
		ByteBuffer slot = out.at(kernel + at, xlen);
		for (int k = 0; k < 8; k++) {
			if (xlen == 32) {
				// Word k is rotated left by 2k + 1, that is 1, 3, 5 up to 15 bits.
				assertEquals(Integer.rotateLeft(sha.getInt(), 2 * k + 1), slot.getInt());
			} else {
				assertEquals(Long.rotateLeft(sha.getLong(), 2 * k + 1), slot.getLong());
			}
		}
	}

	@Test
	void x300BuildFillsKernelTablesAndDigest() throws Exception {
		// Mixed-case keys, a trailing # comment and k/K size suffixes must all be accepted.
		Jar run = build("Tick = 10 # ms|zone = 1|  irq = 16, 17"
				+ "|  base = 0x20410000; size = 64K; rwx = rx; load = 0x20420000|  base = 0x80001000; size = 4k; rwx = rw"
				+ "|zone = 2; base = 0x20420000; size = 0x10000; rwx = rx|zone = 3; base = 0x20430000; size = 64k; rwx = rwx",
				bases(0x20410000L, 0x20420000L, 0x20430000L));
		assertEquals(0, run.status, run.out);
		Hex out = output();
		assertEquals(X300, out.entry);
		ByteBuffer tick = out.at(X300 + 36, 8);
		assertEquals(0x337, tick.getInt());
		// The bits from 20 up carry the tick. They read 327 for tick 10 with this kernel, and 10
		// for tick 10 with a kernel file whose /tk/ word is 1000.
		assertEquals(327 << 20 | 0x30313, tick.getInt());
		// Four 16-byte tables with one word per zone: start, load, size, irq. Only zone 1 sets
		// load. Irq 16 and 17 add 0x30000 to the 0x88 that every configured zone carries.
		ByteBuffer tables = out.at(X300 + 60, 64);
		for (int expected : new int[] { 0x20410000, 0x20420000, 0x20430000, 0, 0x20420000, 0, 0, 0,
				0x10000, 0x10000, 0x10000, 0, 0x30088, 0x88, 0x88, 0 }) {
			assertEquals(expected, tables.getInt());
		}
		// pmpcfg bytes: 0x1D is NAPOT with rx, 0x1B is NAPOT with rw.
		ByteBuffer pmp = out.at(X300 + 124, 20);
		assertEquals(0x1B1D, pmp.getInt());
		pmp.position(16);
		// NAPOT address is base >> 2 | size / 8 - 1. For 64K at 0x20410000 that is 0x08104000 |
		// 0x1FFF.
		assertEquals(0x08105FFF, pmp.getInt());
		// Zone 3 has no load address, so its code sits at its base.
		assertArrayEquals(CODE, out.get(0x20430000L, CODE.length));
		assertDigest(out, X300, 32, 4);
	}

	@Test
	void everyRiscvTargetLoadsAndConfiguresItsKernel() throws Exception {
		String[] targets = { "E21", "E31", "FE310", "S51", "N22_ILM", "N22_FLASH", "PFSC_ENVM" };
		// Zones start 64K above each kernel base, clear of the 32K reserved area.
		long[] kernels = { 0x40400000L, 0x40400000L, 0x20010000L, 0x40400000L, 0x80000000L, 0x20000000L, 0x20220000L };
		for (int i = 0; i < targets.length; i++) {
			long zone = kernels[i] + 0x10000;
			// PFSC builds fail without a deny-all range for every hart.
			String harts = targets[i].startsWith("PFSC") ? "|hart = 1,2,3,4; base = 0; size = 0x4000000000; rwx = ---" : "";
			Jar run = build("tick = 1|zone = 1; base = " + zone + "; size = 64k; rwx = rx" + harts, bases(zone), "-a", targets[i]);
			assertEquals(0, run.status, targets[i] + run.out);
			Hex out = output();
			assertEquals(kernels[i], out.entry, targets[i]);
			// S51 and PFSC are 64-bit, so the start table sits at 112 and the 64-byte digest slot
			// at 8.
			boolean rv64 = targets[i].equals("S51") || targets[i].startsWith("PFSC");
			assertEquals((int) zone, out.at(kernels[i] + (rv64 ? 112 : 60), 4).getInt(), targets[i]);
			assertDigest(out, kernels[i], rv64 ? 64 : 32, rv64 ? 8 : 4);
		}
	}

	@Test
	void plicEntriesFillPlcTableAndSetIrq11() throws Exception {
		Jar run = build("tick = 1|zone = 1; base = 0x20020000; size = 64k; rwx = rx; plic = 1, 2, 40"
				+ "|zone = 2; base = 0x20030000; size = 64k; rwx = rx; plic = 3", bases(0x20020000L), "-a", "FE310");
		assertEquals(0, run.status, run.out);
		Hex out = output();
		// PLIC entries add bit 11 to the irq word: 0x88 | 0x800.
		assertEquals(0x888, out.at(0x20010000L + 108, 4).getInt());
		ByteBuffer plc = out.at(0x20010000L + 444, 32);
		// One 64-bit mask per zone. Zone 1's plic 1, 2, 40 set those bits, and zone 2's plic 3 is
		// 0b1000.
		assertEquals(1L << 40 | 0b110, plc.getLong());
		assertEquals(0b1000, plc.getLong());
	}

	@Test
	void hartSectionsFillHartPmpTable() throws Exception {
		String zone = "tick = 1|zone = 1; base = 0x08010000; size = 64k; rwx = rx";
		Jar run = build(zone + "|hart = 1, 2|base = 0x08020000; size = 4k; rwx = rw|base = 0; size = 0x4000000000; rwx = ---"
				+ "|hart = 3, 4|base = 0; size = 0x4000000000; rwx = ---", bases(0x08010000L), "-a", "PFSC_LIM");
		assertEquals(0, run.status, run.out);
		// One 96-byte block per hart, starting with hart 1.
		ByteBuffer harts = output().at(0x08000000L + 576, 4 * 96);
		// Hart 1's cfg bytes are 0x1B (NAPOT rw, the 4k range) and 0x18 (NAPOT, deny all).
		assertEquals(0x181B, harts.getLong());
		harts.position(16);
		// 0x08020000 >> 2 | 4096 / 8 - 1 = 0x020081FF.
		assertEquals(0x020081FF, harts.getInt());
		harts.position(21);
		// The 2^38-byte deny-all range encodes as 2^35 - 1: four 0xFF bytes, then 7.
		assertEquals(-1, harts.getInt());
		assertEquals(7, harts.get());
		// Hart 3's block holds only its deny-all range.
		harts.position(2 * 96);
		assertEquals(0x18, harts.getLong());

		run = build(zone + "|hart = 1, 2, 4; base = 0; size = 0x4000000000; rwx = ---", bases(0x08010000L), "-a", "PFSC_LIM");
		run.assertError("hart 3 - missing range DENY ALL.");
		run = build(zone + "|hart = 1, 2, 3, 4; base = 0; size = 0x4000000000; rwx = r", bases(0x08010000L), "-a", "PFSC_LIM");
		run.assertError("hart 1 - last range must DENY ALL.");
	}

	@Test
	void clicEntriesFillClicTable() throws Exception {
		String zones = "tick = 1|zone = 1; base = 0x40410000; size = 64k; rwx = rx; irq = 20, 21; clic = 30"
				+ "|zone = 2; base = 0x40420000; size = 64k; rwx = rx; clic = ";
		Jar run = build(zones + "40", bases(0x40410000L), "-a", "E21");
		assertEquals(0, run.status, run.out);
		// Eight bytes per zone, holding irq then clic sources, zero-padded. The 17th byte starts
		// zone 3's row and stays 0.
		assertArrayEquals(new byte[] { 20, 21, 30, 0, 0, 0, 0, 0, 40, 0, 0, 0, 0, 0, 0, 0, 0 },
				output().get(0x40400000L + 444, 17));

		run = build(zones + "30", bases(0x40410000L), "-a", "E21");
		run.assertError("zone 2 - clic source 30 already assigned to zone 1.");
		// Eight sources exceed the limit of 7.
		run = build(zones + "40,41,42,43,44,45,46,47", bases(0x40410000L), "-a", "E21");
		run.assertError("Too many clic sources for zone 2, clic max 7.");
	}

	@Test
	void bootAndKernelFiles() throws Exception {
		Hex.write(dir.resolve("boot.hex"), 0x20440000L, CODE);
		String config = "tick = 10|zone = 1; base = 0x20410000; size = 64k; rwx = rx";
		Jar run = build(config, bases(0x20410000L), "-b", "boot.hex");
		assertEquals(0, run.status, run.out);
		Hex out = output();
		assertEquals(0x20440000, out.at(X300 + 44, 4).getInt());
		assertArrayEquals(CODE, out.get(0x20440000L, CODE.length));

		// Markers sit at 36 and 44, and five 16-byte table markers start at 60. The 320 bytes hold
		// the four 80-byte pmp blocks from 124.
		byte[] kernel = new byte[124 + 320];
		ByteBuffer k = ByteBuffer.wrap(kernel).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		k.position(36);
		k.put("/tk/".getBytes()).putInt(1000).put("/bs/".getBytes()).position(60);
		for (String marker : new String[] { "/start_tbl/", "/load_tbl/", "/size_tbl/", "/irq_tbl/", "/pmp_tbl/" }) {
			k.put(marker.getBytes()).position(k.position() + 16 - marker.length());
		}
		Hex.write(dir.resolve("kernel.hex"), 0x20000000L, kernel);
		run = build(config, bases(0x20410000L), "-k", "kernel.hex");
		assertEquals(0, run.status, run.out);
		out = output();
		assertEquals(0x20000000L, out.entry);
		// The /tk/ word is rewritten, and only its low 12 bits are fixed.
		assertEquals(0x337 & 0xFFF, out.at(0x20000000L + 36, 4).getInt() & 0xFFF);
		assertEquals(10 << 20 | 0x30313, out.at(0x20000000L + 40, 4).getInt());
	}

	@Test
	void quietPrintsNothingAndVerboseAddsDetail() throws Exception {
		String config = "zone = 1; base = 0x20410000; size = 64k; rwx = rx";
		Jar run = build(config, bases(0x20410000L), "-q");
		assertEquals(0, run.status);
		assertEquals("", run.out);
		run = build(config, bases(0x20410000L));
		// With no tick line the scheduler warning appears, while -q suppresses even that.
		assertTrue(run.out.contains("Warning: preemptive scheduler disabled (Tick = 0)."), run.out);
		assertFalse(run.out.contains("input file: zone1.hex"), run.out);
		run = build(config, bases(0x20410000L), "-v");
		assertTrue(run.out.contains("input file: zone1.hex \n"), run.out);
		assertTrue(run.out.contains("kernel reserved memory [0x20400000 - 0x20407fff]"), run.out);
		assertTrue(run.out.contains("built with MultiZone-Config-Version "), run.out);
	}

	@ParameterizedTest
	@CsvSource(delimiter = '!', value = {
		"zone = 1; base = 0x20410000; size = 64k; rwx = abc ! Invalid rwx policy abc for zone 1.",
		"zone = 1; base = 0x20410000; size = 64k; rwx = wx ! Invalid rwx policy wx for zone 1 (RISC-V reserved).",
		"zone = 1; irq = 32; base = 0x20410000; size = 64k; rwx = rx ! Invalid irq number 32, range [16-31]",
		"zone = 1; base = 0x20410000; size = 2; rwx = rx ! Invalid size 2, min 4.",
		"zone = 1; base = 0x20410000; size = 6; rwx = rx ! Invalid size 6, must be aligned to 4.",
		"zone = 1; base = 0x20410002; size = 64k; rwx = rx ! Invalid address 0x20410002, must be aligned to 4.",
		"zone = 1; base = 0x20404000; size = 64k; rwx = rx ! zone 1 range 1 - kernel reserved [0x20400000 - 0x20407FFF]",
		"zone = 1; base = 0x20000000; size = 16m; rwx = rx ! zone 1 range 1 - kernel reserved [0x20400000 - 0x20407FFF]",
		"zone = 1; base = 0x20410000; size = 64k; rwx = rx|base = 0x80001000; size = 4k ! zone 1 range 2 - no rwx policy.",
		"zone = 1; base = 0xFFFF0000; size = 128k; rwx = rx ! zone 1 range 1 - too large (32-bit max)",
		"zone = 1; base = 0x20410000; size = 64k; rwx = rx; base = 0x1000; load = 0 ! Invalid load 0, not 1st range.",
		"zone = 5 ! Invalid zone number 5, range 1 to 4.",
		"tick = 1001 ! Invalid tick value 1001, range 0 to 1000.",
		"zone = 1; plic = 1 ! Invalid entry plic=1, no PLIC controller available.",
		"zone = 1; base = 0x20410000; size = 64k; rwx = rx; speed = 1 ! Invalid entry speed=1.",
		"zone = 1|base ! invalid config entry: base",
		"base = 0x20410000 ! Range has no parent",
		"zone = 1|zone = 2; base = 0x20420000; size = 64k; rwx = rx ! zone 1 - no range definition.",
		"zone = 1; irq = 20; base = 0x20410000; size = 64k; rwx = rx|zone = 2; irq = 20 ! zone 2 - irq 20 already assigned to zone 1.",
	})
	void configErrors(String config, String message) throws Exception {
		Jar run = build(config, bases(0x20410000L));
		run.assertError(message);
	}

	@Test
	void inputErrors() throws Exception {
		String config = "zone = 1; base = 0x20410000; size = 64k; rwx = rx";
		// Two zone files, but config only for zone 1.
		Jar run = build(config, bases(0x20410000L, 0x20420000L));
		run.assertError("Error  : missing configuration for zone 2.");
		// Zone 2's 8 bytes at 0x20410004 overlap zone 1's at 0x20410000.
		run = build(config + "|zone = 2; base = 0x20420000; size = 64k; rwx = rx", bases(0x20410000L, 0x20410004L));
		run.assertError("Error  : overlapping sections [lma 0x20410004");
		// One data byte is changed without updating the checksum.
		Files.writeString(dir.resolve("bad.hex"), Hex.of(0x20410000L, CODE, 0).replace("6F000000", "6F000001"));
		run = Jar.run(dir, "bad.hex");
		run.assertError("Error  : invalid hex record [:08000000130510006F00000161]");
		// The checksum is valid (0x0A + 0xF6 = 0x100), so only type 0A is rejected.
		Files.writeString(dir.resolve("bad.hex"), ":0000000AF6\n");
		assertTrue(Jar.run(dir, "bad.hex").out.contains("Error  : invalid hex record type 0A"));
		run = Jar.run(dir, "zone1.elf");
		run.assertError("Error: zone1.elf invalid file format for --arch=RV32");
	}

	@Test
	void pmpEncodesNa4NapotAndTor() throws Exception {
		String ranges = "zone = 1; base = 0x20410000; size = 64k; rwx = rx|base = 0x10013000; size = 4; rwx = r"
				+ "|base = 0x80001000; size = 0x300; rwx = rw";
		Jar run = build(ranges, bases(0x20410000L));
		assertEquals(0, run.status, run.out);
		ByteBuffer pmp = output().at(X300 + 124, 80);
		// cfg bytes from the low end: 0x1D NAPOT rx, 0x11 NA4 r, 0x00 the TOR lower bound, 0x0B
		// TOR rw.
		assertEquals(0x0B00111D, pmp.getInt());
		pmp.position(16);
		// TOR uses two address registers, start and end (0x80001000 + 0x300), both >> 2.
		for (int expected : new int[] { 0x08105FFF, 0x10013000 >> 2, (int) (0x80001000L >> 2), (int) (0x80001300L >> 2) }) {
			assertEquals(expected, pmp.getInt());
		}
		run = build("zone = 1; base = 0x20410000; size = 64k; rwx = rx|zone = 3; base = 0x20430000; size = 64k; rwx = rx", bases(0x20410000L));
		assertEquals(0, run.status, run.out);
		// Zone 3's pmp block is the third of 80 bytes, holding 0x20430000 >> 2 | 0x1FFF.
		assertEquals(0x0810DFFF, output().at(X300 + 124 + 2 * 80 + 16, 4).getInt());

		String napot = "|base = 0x1000; size = 4; rwx = r";
		// Registers needed are 1 + 1 + 2 for the first three ranges, 4 for the NA4 ranges, then 2
		// for the 12-byte TOR range: 10, over 8.
		run = build(ranges + napot + napot + napot + napot + "|base = 0x2000; size = 12; rwx = r", bases(0x20410000L));
		run.assertError("Too many regions for 8 PMP registers (TOR takes 2 PMP regs).");
		// Nine ranges, one over the limit of 8.
		run = build(ranges + napot + napot + napot + napot + napot + napot, bases(0x20410000L));
		run.assertError("Too many regions, max 8.");
		// The same ranges are moved into the N22_ILM map, where the 0x300-byte TOR range is
		// refused.
		run = build(ranges.replace("0x2041", "0x8001").replace("0x80001000", "0x90002000"), bases(0x80010000L), "-a", "N22_ILM");
		run.assertError("Invalid TOR region: 0x90002000, 768, RW.");
	}

	@Test
	void hexSectionsCross64kBoundaries() throws Exception {
		byte[] data = new byte[0x30];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) (i + 1);
		}
		// 0x30 bytes from 0x2041FFE0 cross into the 0x2042 page after 0x20 bytes.
		Hex.write(dir.resolve("zone1.hex"), 0x2041FFE0L, data);
		Files.writeString(dir.resolve("multizone.cfg"), "zone = 1\nbase = 0x20410000; size = 128k; rwx = rx\n");
		Jar run = Jar.run(dir, "zone1.hex");
		assertEquals(0, run.status, run.out);
		// The input is split at the 64K line, so section 1 is the 0x10 bytes past it.
		assertTrue(run.out.contains("Zone 1 : section 1 address 0x20420000 size 0x00000010"), run.out);
		assertArrayEquals(data, output().get(0x2041FFE0L, data.length));
		assertTrue(Files.readString(dir.resolve("multizone.hex")).contains(":020000042042"));
	}
}
