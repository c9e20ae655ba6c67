/*
 * Merges the sections into one image laid out by vma, gzip-compresses it and puts a decoder block
 * read from a classpath resource in front of it. Subclasses fill the shared sections list and
 * implement build. compress sorts that list in place and then replaces its contents with one
 * section. The decoder's bytes from offset 4 are overwritten with the start and end addresses of
 * the compressed data, the vma to expand to and the address to jump to.
 */
package com.seldedex.multizone;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import unnamed.GzOptions;
import unnamed.GzWriter;

public abstract class LoaderCompressor {
  protected final Path path;
  protected final List<Section> sections;

  public final List<Section> getSections() {
    return Collections.unmodifiableList(sections);
  }
  protected LoaderCompressor(String path) {
    this.path = Paths.get(path);
    this.sections = new ArrayList<>();
  }

  /**
   * The given list is stored as is, so compress sorts and clears the caller's own list.
   */
  protected LoaderCompressor(String path, List<Section> sections) {
    this.path = Paths.get(path);
    this.sections = sections;
  }
  abstract void build();

  /**
   * Needs at least one section; addr becomes the load address of the resulting image.
   */
  protected final void compress(Long addr) {
    Logger.info("Compress: merging %d sections\n", sections.size());
    // vma の順でソート
    sections.sort(Comparator.comparing(Section::getVma));
    long vma = sections.get(0).vma;
    // Sorting comes first, so the jump address is the start of the lowest-vma section.
    Long jmpAddr = sections.get(0).start;

// sections のdataをvmaの位置に連結する
    byte []bin = new byte[(int)(sections.get(sections.size() - 1).vma - sections.get(0).vma + sections.get(sections.size() - 1).data.length)];
    for (Section section : sections) {
      System.arraycopy(section.data, 0, bin, (int)(section.vma - sections.get(0).vma), section.data.length);
    }
    Logger.info("Compress: lma   0x%08x \n", addr);
    Logger.info("Compress: vma   0x%08x \n", vma);
    Logger.info("Compress: start 0x%08x \n", jmpAddr);
    Logger.info("Compress: size  %d \n", bin.length);

// ファイルを圧縮する gziped
    int max = 0x1f700;
    Logger.info("Compress: compressing\n");
    ByteArrayOutputStream os = new ByteArrayOutputStream(max);
    try {
      var option = new GzOptions();
      option.init();
      option.setFileName("bin.gz");
      Logger.info("Compress: gz compression level (%d)\n", option.getLevel());
      GzWriter writer = new GzWriter(os, option);
      writer.write(bin);
      writer.close(); // ストリームを閉じることを忘れない
      Logger.info("Compress: size %,d %dK (%d%%)\n", os.size(), (os.size() - 1) / 1024 + 1, os.size() * 100 / bin.length);
      // An oversized result is only logged, and the method goes on to use it.
      if (os.size() > max) {
        Logger.error("loader image too large; it won't fit the 128K rom");
      }
    }
    catch (IOException e) {
      Logger.error("can't compress loader image.");
    }
    byte[] cmp = os.toByteArray();

// EXKimxwg.rsa を読み込んでオフセット4からアドレスを置く
    byte[] buffer = new byte[0x800];
    InputStream is = getClass().getClassLoader().getResourceAsStream("EXKimxwg.rsa");
    try {
      is.readNBytes(buffer, 0, buffer.length);
    }
    catch (Exception e) {
      Logger.error("Compress: can't load decoder binary \n", "EXKimxwg.rsa");
    }
    // XOR with all ones flips every bit, so each byte is inverted.
    for (int i = 0; i < 0x800; i++) {
      buffer[i] = (byte)(buffer[i] ^ 0xffffffff);
    }

    // -------- ここだけlittle endian

    ByteBuffer buf = ByteBuffer.wrap(buffer,4,0x10);
    // The wrap from offset 4 with length 0x10 holds exactly four ints, and they are written
    // little-endian.
    buf.order(ByteOrder.LITTLE_ENDIAN);
    // The compressed data follows the 0x800-byte decoder. With addr 0x20000 and 0x3000 compressed
    // bytes, the start is 0x20800 and the end is 0x23800.
    buf.putInt((int)(addr + 0x800)); // 圧縮データの開始アドレス
    buf.putInt((int)(addr + 0x800 + cmp.length)); // 圧縮データの終了アドレス
    buf.putInt((int)vma);   // 解凍先のアドレス vma
    buf.putInt(jmpAddr.intValue()); // ジャンプ先

    Logger.info("Compress: merge decoder binary (%d)\n" , buffer.length);
    byte[] tmp = new byte[buffer.length + cmp.length];
    System.arraycopy(buffer, 0, tmp, 0, buffer.length);
    System.arraycopy(cmp, 0, tmp, buffer.length, cmp.length);
    // tmpをbinに設定
    bin = tmp;

    // The list now holds a single section whose data is the decoder followed by the compressed
    // bytes.
    sections.clear();
    sections.add(new Section(addr, vma, bin, jmpAddr));
    Logger.info("Compress: %s \n" , sections.get(0));
  }
}
