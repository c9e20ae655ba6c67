package com.seldedex.multizone;

/**
 * Notice shown at the end of a verbose build: the configuration version the jar was built with,
 * as its manifest names it; null when it names none.
 */
public final class Notice {

	private final String message;

	public Notice() {
		// The version is read once here, and getMessage returns this stored text rather than
		// looking it up again.
		String version = MultiZoneCli.getConfigVersion();
		message = version != null ? "built with MultiZone-Config-Version " + version : null;
	}

	public String getMessage() {
		return message;
	}
}
