package com.seldedex.multizone;

/**
 * Literal pool constant at offset in the text section, and how the code uses it.
 */
final class LiteralRef {

	final int offset;
	final long value;
	/**
	 * Both flags are package-visible and are set only from outside this class.
	 */
	boolean loaded = false;
	boolean overwritten = false;

	/**
	 * loaded and overwritten start false and are the only fields that can change after construction.
	 */
	LiteralRef(int offset, long value) {
		this.offset = offset;
		this.value = value;
	}

}
