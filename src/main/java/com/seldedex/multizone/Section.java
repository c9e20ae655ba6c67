/*
 * Holds one piece of an image: its load address, its run address, a start address and its bytes.
 * toString prints the addresses in hex along with the byte count.
 */
package com.seldedex.multizone;

public final class Section {
  public final long lma;
  public final long vma;
  public final long start;
  public final byte[] data;
  protected Section(long lma, long vma, byte[] data, long start) {
    this.lma = lma;
    this.vma = vma;
    this.data = data;
    this.start = start;
  }

  @Override
  public final String toString() {
    return String.format("[lma 0x%08x, vma 0x%08x, start 0x%08x, size %d]",lma, vma, start, data.length);
  }

  public long getVma() {
    return vma;
  }
}
