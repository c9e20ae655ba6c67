package com.seldedex.multizone;

import java.nio.ByteBuffer;

final class ElfHeader {
  final byte[] ident =  new byte[16];
  final short type;
  final short machine;
  final int version;
  final int entry;
  final int phoff;
  final int shoff;
  final short ehsize;
  final short phentsize;
  final short phnum;
  final short shentsize;
  final short shnum;
  final short shstrndx;
  /**
   * Reads header fields in sequence after the 16 ident bytes. The buffer must sit at the header
   * start, with its byte order already set by the caller. The flags int after shoff is read and
   * discarded.
   */
  ElfHeader(ByteBuffer buf) {
    buf.get(ident);
    type = buf.getShort();
    machine = buf.getShort();
    version = buf.getInt();
    entry = buf.getInt();
    phoff = buf.getInt();
    shoff = buf.getInt();

    buf.getInt();
    this.ehsize = buf.getShort();
    this.phentsize = buf.getShort();
    this.phnum = buf.getShort();
    this.shentsize = buf.getShort();
    this.shnum = buf.getShort();
    this.shstrndx = buf.getShort();
  }
}
