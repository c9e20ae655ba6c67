package com.seldedex.multizone;

/**
 * Address span of one memory section.
 */
final class Span {

	final MemoryKind section;
	final long start;
	final long end;

	/**
	 * Bounds are stored as given; nothing here checks that start is not above end.
	 */
	Span(MemoryKind section, long start, long end) {
		this.section = section;
		this.start = start;
		this.end = end;
	}
}
