package com.seldedex.multizone;

/**
 * Access policy of a memory range. The ordinal is the PMP R (1), W (2) and X (4) bits; $$$ stands
 * for "---", no access.
 */
public enum AccessMode {
	$$$,
	R,
	W,
	/**
	 * Each ordinal is the OR of its letters' bits, so RW is 3 and RWX is 7.
	 */
	RW,
	X,
	RX,
	WX,
	RWX
}
