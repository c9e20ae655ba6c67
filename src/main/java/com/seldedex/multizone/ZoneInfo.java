/*
 * Holds one zone's address, count, offset and access mode as package-visible fields.
 */
package com.seldedex.multizone;

public final class ZoneInfo {

	long address = 0;
	long count = 0;
	long offset = 0;
	AccessMode target = null;
	
	public ZoneInfo(ZoneConfig config) {
	}

	@Override
	public final String toString() {
		// Offset is omitted; the address prints as at least eight zero-padded hex digits.
		return String.format("0x%08x, %d, %s", address, count, target);
	}
}
