package com.seldedex.multizone;

/**
 * Log levels in rising order of detail; Log prints a message when the set level's ordinal is at
 * least the message level's, so OFF prints nothing and ALL everything.
 */
public enum LogLevel {
	/**
	 * Inserting or reordering constants changes which messages Log prints.
	 */
	OFF,
	ERROR,
	WARNING,
	INFO,
	DEBUG,
	ALL
}
