package com.seldedex.multizone;

import java.util.Comparator;

/**
 * Compare symbols by value.
 */
final class SymbolComparator implements Comparator<Symbol> {

	/**
	 * Compare symbols by value.
	 * @return Same as Long.compare(a.value, b.value)
	 */
	@Override
	public final int compare(Symbol a, Symbol b) {
		// Long.compare gives the sign directly, avoiding the overflow that casting a difference of
		// two longs to int could cause.
		return Long.compare(a.value, b.value);
	}

}
