package com.seldedex.multizone;

import java.util.Comparator;

/**
 * Compare zone headers by vmaAddr.
 */
final class ValueComparator implements Comparator {

	/**
	 * Compare zone headers by vmaAddr.
	 * @return Same as Long.compare(a.vmaAddr, b.vmaAddr)
	 */
	@Override
	public final int compare(Object keyA, Object keyB) {
		final ZoneHeader a = (ZoneHeader)keyA;
		final ZoneHeader b = (ZoneHeader)keyB;
		// Long.compare gives the sign directly, avoiding the overflow that casting a difference of
		// two longs to int could cause.
		return Long.compare(a.vmaAddr, b.vmaAddr);
	}

}
