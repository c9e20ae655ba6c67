package com.seldedex.multizone;

/**
 * Kind of memory a region holds.
 */
public enum MemoryKind {
	CODE,
	DATA
}
