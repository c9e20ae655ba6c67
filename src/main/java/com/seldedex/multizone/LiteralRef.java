package com.seldedex.multizone;

/**
 * Physical memory allocation.
 */
final class Allocation {

	final int index;
	final long address;
	boolean placed = false;
	boolean resolved = false;

	/**
	 * placed and resolved start false and are the only fields that can change after construction.
	 */
	Allocation(int index, long address) {
		this.index = index;
		this.address = address;
	}

}
