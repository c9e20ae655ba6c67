package com.seldedex.multizone;

import java.nio.ByteBuffer;

final class LoadHeader {
  final int lma;
  final int vma;
  final int fileOffset;
  /**
   * Consumes 32 bytes (eight ints) and keeps only the second, fourth and fifth; the buffer's byte
   * order applies.
   */
  private LoadHeader(ByteBuffer buf) {
    buf.getInt();
    lma = buf.getInt();

    buf.getInt();
    vma = buf.getInt();

    fileOffset = buf.getInt();
    buf.getInt();
    buf.getInt();
    buf.getInt();
  }

  LoadHeader(ByteBuffer buf, byte ignored) {
    this(buf);
  }
}
