package com.seldedex.multizone;

import java.nio.ByteBuffer;

final class Symbol {
  final int name;
  final int value;
  final int size;
  final byte info;
  final byte other;
  final short sectionIndex;
  final int highNibble;
  final int lowNibble;

  /**
   * Consumes exactly 16 bytes from the current position: three ints, an info byte, an other byte
   * and a short section index.
   */
  Symbol(ByteBuffer buf) {
    name = buf.getInt();
    value = buf.getInt();
    size = buf.getInt();
    byte[] flags = new byte[1];
    buf.get(flags);
    this.info = flags[0];
    byte[] reserve = new byte[1];
    buf.get(reserve);
    this.other = reserve[0];
    sectionIndex = buf.getShort();
    // The flags byte is split into its upper and lower four bits after the full byte is kept.
    highNibble = (flags[0] & 0xFF) >> 4;
    lowNibble = flags[0] & 0x0f;
  }

  Symbol(ByteBuffer buf, byte ignored) {
    this(buf);
  }
}
