package com.seldedex.multizone;

/**
 * MultiZone lightweight logger.
 *
 */
public final class Log {

	/**
	 * Until setLevel is called nothing prints, and error() neither prints nor ends the process,
	 * because the exit sits inside the level check.
	 */
	private static LogLevel level = LogLevel.OFF;

	/**
	 * Set logger level.
	 * @param level Log level.
	 */
	public static void setLevel(LogLevel level) {
		// A null level makes every later log call throw NullPointerException on ordinal().
		Log.level = level;
	}

	/**
	 * Log error message with format arguments.
	 * @param format String {@link System#out#printf(String, Object...)} format.
	 * @param args Arguments referenced by the format specifiers.
	 */
	public static void error(String format, Object... args) {
		log(LogLevel.ERROR, format, args);
	}

	/**
	 * Log warning message with format arguments.
	 * @param format String {@link System#out#printf(String, Object...)} format.
	 * @param args Arguments referenced by the format specifiers.
	 */
	public static void warning(String format, Object... args) {
		log(LogLevel.WARNING, format, args);
	}

	/**
	 * Log info message with format arguments.
	 * @param format String {@link System#out#printf(String, Object...)} format.
	 * @param args Arguments referenced by the format specifiers.
	 */
	public static void info(String format, Object... args) {
		log(LogLevel.INFO, format, args);
	}

	/**
	 * Log info message with format arguments, as {@link #info(String, Object...)}.
	 * @param format String {@link System#out#printf(String, Object...)} format.
	 * @param args Arguments referenced by the format specifiers.
	 */
	public static void printf(String format, Object... args) {
		log(LogLevel.INFO, format, args);
	}

	/**
	 * Log debug message with format arguments.
	 * @param format String {@link System#out#printf(String, Object...)} format.
	 * @param args Arguments referenced by the format specifiers.
	 */
	public static void debug(String format, Object... args) {
		log(LogLevel.DEBUG, format, args);
	}

	/**
	 * Log detail message with format arguments; shown in verbose mode only, at debug level.
	 * @param format String {@link System#out#printf(String, Object...)} format.
	 * @param args Arguments referenced by the format specifiers.
	 */
	public static void detail(String format, Object... args) {
		// Uses the same level as debug(), so detail and debug messages always pass or fail
		// together.
		log(LogLevel.DEBUG, format, args);
	}

	/**
	 * Logger implementation.
	 * @param level Log level.
	 * @param format String {@link System#out#printf(String, Object...)} format.
	 * @param args Arguments referenced by the format specifiers.
	 */
	private static void log(LogLevel level, String format, Object... args) {
		// A message prints only when the configured level's ordinal is at least the message
		// level's ordinal, so the declaration order of LogLevel decides which levels pass.
		if (Log.level.ordinal() >= level.ordinal()) {

			// Only ERROR and WARNING get a prefix. No newline is appended, so callers must end the
			// format with one.
			switch (level) {
				case ERROR:
					// Both prefixes are nine characters wide, so message text lines up after Error
					// and Warning.
					format = "Error  : " + format;
					break;
				case WARNING:
					format = "Warning: " + format;
					break;
				case INFO:
				case DEBUG: // fall thru
				case OFF:   // fall thru
				default:
					break;
			}

			// Print message
			System.out.printf(format, args);

			// After printing, an ERROR message ends the process with status 1, so error() never
			// returns to its caller.
			if (level == LogLevel.ERROR)
				// Terminate MultiZone on error
				System.exit(1);
		}
	}

}
