package com.seldedex.multizone;

import java.nio.ByteBuffer;

/**
 * ELF32 symbol table entry, 16 bytes on file.
 */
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
    info = buf.get();
    other = buf.get();
    sectionIndex = buf.getShort();
    // The info byte is split into its upper and lower four bits after the full byte is kept.
    highNibble = (info & 0xFF) >> 4;
    lowNibble = info & 0x0f;
  }
}
