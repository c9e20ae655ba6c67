package com.seldedex.multizone;

import java.nio.ByteBuffer;

/**
 * Zone boot header.
 */
final class Header {

	final int magic;
	final int version;
	final int headerSize;
	final int zoneCount;
	final int zoneOffset;
	final int flags;
	final int tailSize;

	/**
	 * Reads ten consecutive ints from the buffer's position in its current byte order, advancing
	 * it by 40 bytes; fewer than 40 remaining throws BufferUnderflowException.
	 */
	private Header(ByteBuffer buffer) {
		magic = buffer.getInt();
		version = buffer.getInt();
		headerSize = buffer.getInt();
		zoneCount = buffer.getInt();
		zoneOffset = buffer.getInt();
		flags = buffer.getInt();
		// Three reserved words are skipped
		buffer.getInt();
		buffer.getInt();
		buffer.getInt();
		tailSize = buffer.getInt();
	}

	/* Package entry point to the private constructor */
	Header(ByteBuffer buffer, byte b) {
		this(buffer);
	}

}
