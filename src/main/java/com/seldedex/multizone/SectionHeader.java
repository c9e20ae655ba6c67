/*
 * Decodes one ELF32 section header from a ByteBuffer, reading ten 4-byte words in the buffer's
 * byte order, starting at its current position.
 */
package com.seldedex.multizone;

import java.nio.ByteBuffer;

/**
 * ELF32 section header.
 */
final class SectionHeader {

	final int name;
	final int type;
	final int flags;
	final int addr;
	final int offset;
	final int size;
	final int entrySize;

	/**
	 * Advances the buffer by exactly 40 bytes, so back-to-back calls read adjacent 40-byte
	 * entries.
	 */
	SectionHeader(ByteBuffer buffer) {
		name = buffer.getInt();
		type = buffer.getInt();
		flags = buffer.getInt();
		addr = buffer.getInt();
		offset = buffer.getInt();
		size = buffer.getInt();
		// link, info and addralign are skipped
		buffer.getInt();
		buffer.getInt();
		buffer.getInt();
		entrySize = buffer.getInt();
	}

}
