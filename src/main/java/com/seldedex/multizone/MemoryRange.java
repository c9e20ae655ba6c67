package com.seldedex.multizone;

/**
 * Zone memory region entry.
 *
 */
public final class MemoryRange {

	/*package*/ long base = 0;
	/*package*/ long size = 0;
	/*package*/ long load = 0;
	/*package*/ AccessMode rwx = null;

	/**
	 * Format: base,size,rwx.
	 * @return This MemoryRange formatted as string.
	 */
	@Override
	public final String toString() {
		// The base prints as at least eight zero-padded hex digits; a null rwx prints as null.
		return String.format("0x%08x, %d, %s", base, size, rwx);
	}
}
