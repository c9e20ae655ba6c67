/*
 * Reads a 32-byte program header in order, keeping only the offset, physical address and file size
 * fields.
 */
package com.seldedex.multizone;

import java.nio.ByteBuffer;

final class ProgramHeader {
  final int offset;
  final int physicalAddress;
  final int fileSize;
  ProgramHeader(ByteBuffer buf) {
    buf.getInt();
    offset = buf.getInt();

    buf.getInt();
    physicalAddress = buf.getInt();

    fileSize = buf.getInt();
    buf.getInt();
    buf.getInt();
    buf.getInt();
  }
}
