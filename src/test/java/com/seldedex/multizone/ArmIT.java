package com.seldedex.multizone;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * ARMv7-M builds from the jar on the ELF fixtures in src/test/resources/arm (zone.s, bad.s).
 */
class ArmIT {

	/**
	 * Base address that the kernel table offsets below are added to.
	 */
	static final long KERNEL = 0x08000000L;
	/**
	 * '|' stands for a newline; build() swaps it before writing multizone.cfg. The mixed spacing
	 * and uppercase K exercise the parser's whitespace and case handling.
	 */
	static final String ZONES = "tick = 10|zone = 1; irq = 20, 127"
			+ "|  base = 0x08010000; size = 64K; rwx = rx|  base = 0x20010000; size = 16K; rwx = rw"
			+ "|zone = 2; base = 0x08020000; size = 64K; rwx = rx|zone = 3; base = 0x08030000; size = 64K; rwx = rx";
	/** zone.s at 0x08010000 as patched: UDF for cpsid, mrs, msr and cpsie; ICSR literal at 0x3Fxxxxxx. */
	static final byte[] PATCHED = { 0x72, (byte) 0xDE, 0x05, 0x48, 0x04, 0x21, 0x01, 0x60,
			(byte) 0xFF, (byte) 0xF7, 0x10, (byte) 0xA2, (byte) 0xF2, (byte) 0xF7, 0x10, (byte) 0xA8,
			0x02, 0x4B, 0x62, (byte) 0xDE, (byte) 0xFF, (byte) 0xF7, (byte) 0xF4, (byte) 0xBF,
			0x04, (byte) 0xED, 0x00, 0x3F, 0x10, (byte) 0xE0, 0x00, (byte) 0xE0 };

	@TempDir
	Path dir;

	@BeforeEach
	void copyFixtures() throws Exception {
		// Each test gets its own temporary directory, so the fixtures are copied fresh every time.
		for (String name : new String[] { "zone1", "zone2", "zone3", "boot", "bad" }) {
			try (InputStream in = getClass().getResourceAsStream("/arm/" + name + ".elf")) {
				Files.copy(in, dir.resolve(name + ".elf"));
			}
		}
	}

	Jar build(String config, String... args) throws Exception {
		Files.writeString(dir.resolve("multizone.cfg"), config.replace('|', '\n'));
		return Jar.run(dir, args);
	}

	Hex output(String name) throws Exception {
		return Hex.read(dir.resolve(name));
	}

	@Test
	void stm32BuildPatchesZonesAndFillsMpuTable() throws Exception {
		Jar run = build(ZONES, "-a", "STM32F767", "zone1.elf", "zone2.elf", "zone3.elf");
		assertEquals(0, run.status, run.out);
		Hex out = output("multizone.hex");
		assertArrayEquals(PATCHED, out.get(0x08010000L, PATCHED.length));
		assertArrayEquals(new byte[] { 1, 0, 0, 0 }, out.get(0x08010020L, 4));
		assertEquals(2160000L, out.at(KERNEL + 44, 8).getLong());
		ByteBuffer irqs = out.at(KERNEL + 116, 16);
		assertEquals(Long.MIN_VALUE, irqs.getLong());
		// Zone 1 holds irq 20 from the config plus 0x88, the default bits 3 and 7.
		assertEquals(1L << 20 | 0x88, irqs.getLong());
		ByteBuffer mpu = out.at(KERNEL + 180, 24);
		for (int expected : new int[] { 0x08010010, 0x0200001F, 0x20010011, 0x1300001B, 0x12, 0 }) {
			assertEquals(expected, mpu.getInt());
		}
		RiscvIT.assertDigest(out, KERNEL, 32, 12);
	}

	@Test
	void everyArmTargetBuilds() throws Exception {
		for (String target : new String[] { "ATSAME70", "IMXRT1020", "EKRA6M3", "EKRA6M3FSP", "GD32307", "IMX8QM" }) {
			Jar run = build(ZONES, "-a", target, "zone1.elf", "zone2.elf", "zone3.elf");
			assertEquals(0, run.status, target + run.out);
			assertArrayEquals(PATCHED, output("multizone.hex").get(0x08010000L, PATCHED.length), target);
		}
	}

	@Test
	void binTranslatesOneElfAlone() throws Exception {
		Jar run = Jar.run(dir, "-q", "--arch=STM32F767", "--bin", "zone1.elf", "-c", "none.cfg", "-o", "bin.hex");
		assertEquals(0, run.status, run.out);
		Hex out = output("bin.hex");
		assertEquals(0x08010001L, out.entry);
		assertEquals(36, out.bytes.size());
		assertArrayEquals(PATCHED, out.get(0x08010000L, PATCHED.length));

		// Without --arch the default is RV32, which refuses --bin, as the expected message states.
		run = Jar.run(dir, "--bin", "zone1.elf");
		assertEquals(1, run.status);
		assertEquals("Error: invalid --bin option for --arch=RV32", run.out.trim());
	}

	@Test
	void bootElfEntryGoesToKernel() throws Exception {
		Jar run = build(ZONES, "-a", "STM32F767", "-b", "boot.elf", "zone1.elf", "zone2.elf", "zone3.elf");
		assertEquals(0, run.status, run.out);
		Hex out = output("multizone.hex");
		assertEquals(0x08040001, out.at(KERNEL + 52, 4).getInt());
		assertEquals(0xE000ED04, out.at(0x08040018L, 4).getInt());
	}

	@Test
	void literalStoredThroughAndSpilledIsRefused() throws Exception {
		Jar run = build("zone = 1; base = 0x08010000; size = 64K; rwx = rx", "-a", "STM32F767", "bad.elf");
		run.assertError("Error  : can't trap imprecise bus fault access to 0xe000ed04 (0x08010010)");
		// The first 256 bytes of a valid ELF give a truncated file that must be rejected.
		Files.write(dir.resolve("cut.elf"), Arrays.copyOf(Files.readAllBytes(dir.resolve("zone1.elf")), 256));
		run = build("zone = 1; base = 0x08010000; size = 64K; rwx = rx", "-a", "STM32F767", "cut.elf");
		run.assertError("Error  : invalid elf file cut.elf");
	}

	@Test
	void mpuRegionsUseSubRegionsSplitsAndLimits() throws Exception {
		String code = "zone = 1; base = 0x08010000; size = 64K; rwx = rx";
		Jar run = build(code + "|base = 0x20018000; size = 0x300; rwx = rw|base = 0x20010060; size = 0x1A0; rwx = rw",
				"-a", "STM32F767", "zone1.elf");
		assertEquals(0, run.status, run.out);
		ByteBuffer mpu = output("multizone.hex").at(KERNEL + 188, 24);
		for (int expected : new int[] { 0x20018011, 0x1300C013, 0x20010012, 0x13000111, 0x20010053, 0x11000009 }) {
			assertEquals(expected, mpu.getInt());
		}
		run = build(code + "|zone = 3; base = 0x08030000; size = 64K; rwx = rx", "-a", "STM32F767", "zone1.elf");
		assertEquals(0, run.status, run.out);
		assertEquals(0x08030010, output("multizone.hex").at(KERNEL + 180 + 2 * 64, 4).getInt());

		String split = "|base = 0x20010060; size = 0x1A0; rwx = rw";
		run = build(code + split + split.replace("2001", "2002") + split.replace("2001", "2003") + split.replace("2001", "2004"),
				"-a", "STM32F767", "zone1.elf");
		run.assertError("Error  : Invalid base / size alignment for zone 1.");
		// 0x20010010 is 16 bytes past a 32-byte boundary, so the ARMV7M base alignment check
		// fires.
		run = build(code + "|base = 0x20010010; size = 32; rwx = rw", "-a", "STM32F767", "zone1.elf");
		run.assertError("Invalid address 0x20010010, must be aligned to 32.");
		// Appended to the zone line, so irq 128 goes to zone 1 and fails the 16 to 127 range.
		run = build(code + "; irq = 128", "-a", "STM32F767", "zone1.elf");
		run.assertError("Invalid irq number 128, range [16-127]");
		// Zone 2 also claims 127, which zone 1 already holds in ZONES; validate() reports the
		// later zone.
		run = build(ZONES.replace("zone = 2;", "zone = 2; irq = 127;"), "-a", "STM32F767", "zone1.elf");
		run.assertError("zone 2 - irq 127 already assigned to zone 1.");
	}
}
