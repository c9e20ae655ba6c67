package com.seldedex.multizone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the built jar in its own JVM, as a user would: it ends with System.exit and keeps its
 * options in static fields.
 */
final class Jar {

	/**
	 * Resolved against the test JVM's directory, because the child runs in a temp dir.
	 */
	static final Path JAR = Paths.get("target", "multizone.jar").toAbsolutePath();

	final int status;
	final String out;

	private Jar(int status, String out) {
		this.status = status;
		this.out = out;
	}

	static Jar run(Path dir, String... args) throws IOException, InterruptedException {
		List<String> command = new ArrayList<>(List.of("java", "-jar", JAR.toString()));
		command.addAll(List.of(args));
		Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
		// Output is drained before waitFor so the child cannot block on a full pipe. Stderr is
		// merged in, so error messages land in out.
		String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		return new Jar(process.waitFor(), out);
	}

	/** Asserts that the run ended with status 1 and printed the message. */
	void assertError(String message) {
		// Status 1 is the error exit, and the whole output serves as the failure message.
		assertEquals(1, status, out);
		assertTrue(out.contains(message), out);
	}
}
