package com.seldedex.multizone;

/**
 * Span of code or data in the text section, as offsets from its start.
 */
final class Region {

	final RegionType type;
	final long start;
	final long end;

	/**
	 * Bounds are stored as given; nothing here checks that start is not above end.
	 */
	Region(RegionType type, long start, long end) {
		this.type = type;
		this.start = start;
		this.end = end;
	}
}
