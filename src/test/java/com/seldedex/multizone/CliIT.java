package com.seldedex.multizone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CliIT {

	@TempDir
	Path dir;

	@Test
	void helpPrintsUsage() throws Exception {
		// Help takes precedence over a file argument and an unknown option, giving exit status 0
		// and the usage text.
		Jar run = Jar.run(dir, "zone1.hex", "-?", "--frobnicate");
		assertEquals(0, run.status);
		assertTrue(run.out.startsWith("Usage: java -jar multizone.jar [OPTION...]"), run.out);
		assertTrue(run.out.contains(" -l, --load address"), run.out);
	}

	@Test
	void versionPrintsManifestVersions() throws Exception {
		Jar run = Jar.run(dir, "--version");
		assertEquals(0, run.status);
		// (?s) lets the final .* match across the rest of the output after the third line.
		assertTrue(run.out.matches("(?s)MultiZone-Config-Version: \\d[^\\n]*\\n"
				+ "MultiZone-Kernel-Version: \\d[^\\n]*\\nMultiZone-Kernel-Arm-Version: \\d.*"), run.out);
	}
}
