package com.seldedex.multizone;

/**
 * Kind of bytes a region of the text section holds.
 */
public enum RegionType {
	/**
	 * A region has exactly one kind: instructions or data.
	 */
	CODE,
	DATA
}
