package com.seldedex.multizone;

import java.nio.ByteBuffer;

final class ZoneHeader {
  final int lmaAddr;
  final int vmaAddr;
  final int fileOffset;
  private byte flags;
  final short index;
  final int highNibble;
  final int lowNibble;

  /**
   * Consumes exactly 16 bytes from the current position: three ints, a flags byte, a reserved byte
   * and a short index.
   */
  private ZoneHeader(ByteBuffer buf) {
    lmaAddr = buf.getInt();
    vmaAddr = buf.getInt();
    fileOffset = buf.getInt();
    byte[] flags = new byte[1];
    buf.get(flags);
    this.flags = flags[0];
    byte[] reserve = new byte[1];
    buf.get(reserve);
    index = buf.getShort();
    // The flags byte is split into its upper and lower four bits after the full byte is kept.
    highNibble = flags[0] >> 4;
    lowNibble = flags[0] & 0x0f;
  }

  ZoneHeader(ByteBuffer buf, byte ignored) {
    this(buf);
  }
}
