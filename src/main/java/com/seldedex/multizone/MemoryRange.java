package com.seldedex.multizone;

/**
 * Zone memory region entry.
 *
 */
public final class Region {

	/*package*/ long address = 0;
	/*package*/ long size = 0;
	/*package*/ long offset = 0;
	/*package*/ Policy platform = null;

	/**
	 * Format: address,size,platform.
	 * @return This Region formatted as string.
	 */
	@Override
	public final String toString() {
		// The address prints as at least eight zero-padded hex digits; a null platform prints as
		// null.
		return String.format("0x%08x, %d, %s", address, size, platform);
	}
}
