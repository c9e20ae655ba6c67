/*
 * The processor architectures that platform policies can name and that parsing rules branch on.
 */
package com.seldedex.multizone;

public enum Architecture {
	
	RV32, 
	RV32E, 
	RV64,
	ARMV7M,
	ARMV8A
}
