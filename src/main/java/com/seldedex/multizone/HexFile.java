/*
 * Reads Intel HEX text into address-tagged sections, writes sections back out as Intel HEX, and
 * patches the first section's bytes for a chosen target architecture. The patching finds ASCII
 * marker strings in the image and overwrites the bytes at each marker with values taken from the
 * zone and hart configuration: tick count, boot address, per-zone start, load and size tables,
 * interrupt masks, DMA ranges, and PMP or MPU region tables. computeDigest then hashes everything
 * after a header field and stores a rotated digest in that field. load has to run before
 * fillSymbols and computeDigest, because both read sections.get(0).data. computeDigest hashes
 * bytes that fillSymbols rewrites, so calling it last keeps the stored digest in step with the
 * patched image. The architecture is read from MultiZoneCli on each call, and once at class load
 * for pmpCount.
 */
package com.seldedex.multizone;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Scanner;
import java.util.Set;

/**
 * Section data lives in the inherited sections list; fillSymbols and computeDigest only ever touch
 * the bytes of the first section.
 */
public final class HexFile extends FirmwareImage
{
  /**
   * Holds the bit-inverted resource bytes for "jar/" paths; it is null for plain files, and load
   * reads from it only when file is null.
   */
  private InputStream input;

  /**
   * Null for "jar/" resources; otherwise it is the source for load and the destination for write.
   */
  private final File file;

  /**
   * Number of 8-byte MPU slots that encodeMpuRegions fills per zone, and also the number of ranges
   * it reads per zone.
   */
  private final static int pmpCount;

  /* static initializer */

  static
  {
    // The static initializer reads the architecture when the class is first loaded, so
    // MultiZoneCli must already hold the target architecture by then. pmpCount equals pmpRegs
    // from that point on.
    pmpCount = MultiZoneCli.getArch().pmpRegs;
  }

  /* child class constructor */

  public HexFile(final String file)
  {
    super(file);
    // A "jar/" prefix selects a classpath resource, and the lookup drops those four characters, so
    // "jar/a.hex" loads resource "a.hex".
    this.file = !file.startsWith("jar/") ? new File(file) : null;
    // getResourceAsStream gives null for an absent resource; input then stays null and the
    // decoding block below is skipped.
    this.input = file.startsWith("jar/") ? this.getClass().getClassLoader().getResourceAsStream(file.substring(4)) : null;

    if (this.input != null) {
      /* decipher JAR built-in resource stream */
      final ByteArrayOutputStream baos = new ByteArrayOutputStream(4096);
      // The resource is copied into memory in 4 KiB chunks, so a stream of any length ends up as
      // one array.
      final byte data[] = new byte[4096];

      try {
        while (true) {
          final int len;
          // read returns -1 only at end of stream; a return of 0 just repeats the loop.
          if ((len = this.input.read(data, 0, data.length)) != -1) {
            baos.write(data, 0, len);
          } else {
            break;
          }
        }
      } catch (final IOException e) {
        // On a read error, the bytes gathered before the failure are still decoded and kept.
        Log.error("can't read %s \n", file);
      }

      final byte enc[] = baos.toByteArray();

      for (int i = 0; i < enc.length; i++) {
        // The compound XOR narrows the int 0xFFFFFFFF to 0xFF, which flips every bit of each byte,
        // so 0xC5 becomes 0x3A; applying it again restores the original.
        enc[i] ^= 0xFFFFFFFF;
      }

      // A ByteArrayInputStream supports reset back to position 0, which load relies on to make the
      // stream readable a second time.
      this.input = new ByteArrayInputStream(enc);
    }
  }

  public HexFile(final String file, final List<Section> sections)
  {
    // Used when writing: the sections are given ahead of time and the path is always a plain file,
    // never a resource.
    super(file, sections);
    this.file = new File(file);
    this.input = null;
  }

  /* intel hex image parser */

  @Override
  public final void load()
  {
    // Starts as null so the finally block can close whichever Scanner was actually opened.
    Scanner reader = null;

    try {
      reader = this.file != null ? new Scanner(this.file) : new Scanner(this.input);
      String record;
      int dataLen;
      int addressField;
      // Address field of the first data record in the current section; every later data record is
      // stored at its own address minus this one.
      int addressHigh = 0;
      int lastAddressLow = 0;
      // Start address from a type 3 or 5 record, passed as the fourth Section argument; types 2
      // and 4 clear it.
      long upperAddress = 0;
      // Base of the current section: the segment or linear base from a type 2 or 4 record, plus
      // the address of the section's first data record.
      long sectionStart = 0;
      // 64 KiB covers every offset a 16-bit address field can have relative to the section's first
      // data address. The buffer starts zeroed, so gaps between records read back as zero bytes.
      ByteBuffer sectionData = ByteBuffer.allocate(65536);

      /* read sections */
      while (reader.hasNextLine()) {
        /* validate record */
        if ((record = reader.nextLine()).length() < 11 || record.charAt(0) != ':' || checksum(new StringBuffer(record)) != 0) {
          // A record whose checksum byte is included sums to zero modulo 256, so checksum must
          // return 0 here. For example, ":00000001FF" sums 0x00+0x00+0x00+0x01+0xFF = 0x100, which
          // gives 0.
          Log.error("invalid hex record [%S] \n", record);
        }

        // The record type is the two characters at indexes 7 and 8; only the second is examined,
        // so "00" through "05" select cases '0' through '5'.
        switch (record.charAt(8)) {
          case '0':
            // Count is at characters 1-2 and the address at 3-6. The data bytes then start at
            // character 9, two hex digits per byte.
            dataLen = Integer.parseInt(record.substring(1, 3), 16);
            addressField = Integer.parseInt(record.substring(3, 7), 16);
            // Only the first data record of a section (buffer position 0) fixes addressHigh; later
            // records keep it.
            addressHigh = sectionData.position() == 0 ? addressField : addressHigh;
            lastAddressLow = addressField;

            if (sectionData.position() == 0) {
              // This adds the first data address to the base. For example, a type 4 value of
              // 0x2000 followed by a first data record at 0x0400 gives 0x20000400.
              sectionStart += addressField;
            }

            /* position relative to the first address of the section */
            sectionData.position(lastAddressLow - addressHigh);

            /* read data field */
            for (int i = 9; i < (9 + (dataLen << 1)); i += 2) {
              // Each record moves the position to its own offset, so flip later treats the end of
              // the most recently written record as the end of the section.
              sectionData.put((byte) Integer.parseInt(record.substring(i, i + 2), 16));
            }
            break;

          // Unlike types 2 and 4, this stores a section even if nothing is buffered.
          case '1': {
            /* end of file: store section data */
            sectionData.flip();
            // The buffer is copied out so it can be cleared and reused for the next section.
            byte data[] = new byte[sectionData.remaining()];
            sectionData.get(data);
            sectionData.clear();
            this.sections.add(new Section(sectionStart, sectionStart, data, upperAddress));
            break;
          }

          // The current section is flushed before its base changes, but only if it holds data, so
          // back-to-back address records add no empty sections.
          case '2':
            /* extended 16-bit segment address (8086/286/386) */
            if (sectionData.position() > 0) {
              sectionData.flip();
              byte data[] = new byte[sectionData.remaining()];
              sectionData.get(data);
              sectionData.clear();
              this.sections.add(new Section(sectionStart, sectionStart, data, upperAddress));
            }

            // The segment is multiplied by 16. For example, segment 0x1000 gives base 0x10000, and
            // the first data record's address is added to that later.
            sectionStart = Long.parseLong(record.substring(9, 13), 16) << 4;
            upperAddress = 0;
            Log.info("section segment addr [2] 0x%08x \n", sectionStart);
            break;

          case '3':
            /* segment start addr (8086/286/386) */
            String csip = record.substring(9, 13);
            String eip = record.substring(13, 17);
            // The start address is CS*16 + IP. For example, CS 0x0100 and IP 0x0020 give 0x1020.
            upperAddress = (Long.parseLong(csip, 16) << 4) + Long.parseLong(eip, 16);
            Log.info("section start segment addr [3] 0x%08x \n", upperAddress);
            break;

          // The flush and reset follow the type 2 case; only the base calculation differs.
          case '4':
            if (sectionData.position() > 0) {
              sectionData.flip();
              byte data[] = new byte[sectionData.remaining()];
              sectionData.get(data);
              sectionData.clear();
              this.sections.add(new Section(sectionStart, sectionStart, data, upperAddress));
            }

            // The value becomes the upper 16 address bits. For example, 0x0800 gives base
            // 0x08000000.
            sectionStart = Long.parseLong(record.substring(9, 13), 16) << 16;
            upperAddress = 0;
            Log.info("section linear addr [4] 0x%08x \n", sectionStart);
            break;

          case '5':
            // A 32-bit start address from characters 9-16; the section base is left alone.
            upperAddress = Long.parseLong(record.substring(9, 17), 16);
            Log.info("section start linear addr [5] 0x%08x \n", upperAddress);
            break;

          default:
            Log.error("invalid hex record type 0%c \n", record.charAt(8));
        }
      }

      // Rewinding the in-memory stream lets a second load read the same bytes again. Closing a
      // ByteArrayInputStream afterwards has no effect.
      if (this.input != null) {
        try {
          this.input.reset();
        } catch (final IOException e0) {
          /* ignore */
        }
      }
    } catch (final FileNotFoundException e1) {
      Log.error("can't open %s \n", this.file.getPath());
    } catch (final NoSuchElementException e2) {
      Log.error("invalid HEX format %s \n", this.file.getPath());
    } finally {
      try {
        // The catch also takes in any exception raised here when reader was never assigned.
        reader.close();
      }
      catch (final Exception ignore) {}
    }
  }

  /**
   * Writes every section as Intel HEX with CRLF line endings, then a start linear address record
   * and an EOF record.
   */
  public final void write()
  {
    /* write section(s) to file */
    BufferedWriter writer = null;
    // Capacity is sized for the longest record: colon, count, address, type, 64 data bytes as 128
    // hex digits, checksum and CRLF.
    StringBuffer record = new StringBuffer(1 + 2 + 4 + 2 + 128 + 2 + 2);

    try {
      writer = new BufferedWriter(new FileWriter(this.file));

      for (final Section section : this.sections) {

        for (int offset = 0; offset < section.data.length;) {
          // Data records carry only the low 16 address bits. So an extended linear address record
          // is written at the start of each section, and again whenever the upper 16 bits differ
          // from those of the previous byte.
          if (offset == 0 || (short) ((section.lma + offset) >> 16) != (short) ((section.lma + offset - 1) >> 16)) {
            /* write extended linear address record */
            record.setLength(0);
            /* byte count */
            record.append(":02000004");
            /* upper 16-bits of section source */
            record.append(String.format("%04X", (short) ((section.lma + offset) >> 16)));
            /* checksum */
            record.append(String.format("%02X", checksum(record)));
            record.append("\r\n"); // CRLF
            writer.write(record.toString());
          }

          /* write sequential data records, each ending at the latest on a 64K boundary */
          final int dataLen = (int) Math.min(Math.min(section.data.length - offset, 64), 0x10000 - ((section.lma + offset) & 0xFFFF));
          record.setLength(0);
          record.append(":");
          record.append(String.format("%02X", dataLen));
          // The short cast keeps the low 16 bits, and Formatter prints a negative short as its
          // unsigned 16-bit value, so 0x8000 prints as "8000".
          record.append(String.format("%04X", (short) (section.lma + offset)));
          record.append("00");

          for (int i = 0; i < dataLen; i++) {
            // offset is advanced here, inside the inner loop, and this is what moves the outer
            // loop forward.
            record.append(String.format("%02X", section.data[offset++]));
          }

          // checksum is computed over the record before its own byte is appended, giving the two's
          // complement of the sum. For example, ":020000040800" sums to 0x0E, so it is followed by
          // F2.
          record.append(String.format("%02X", checksum(record)));
          record.append("\r\n");
          writer.write(record.toString());
        }
      }

      /* write start linear address and end-of-file (EOF) records */
      record.setLength(0);
      record.append(":04000005");
      // The start address comes from the first section's start, so sections must not be empty when
      // write is called.
      record.append(String.format("%08X", this.sections.get(0).start));
      record.append(String.format("%02X", checksum(record)));
      record.append("\r\n");
      writer.write(record.toString());
      // Every image ends with the same fixed EOF record.
      writer.write(":00000001FF\r\n");
    } catch (final FileNotFoundException e) {
      Log.error("can't open %s \n", this.file.getPath());
    } catch (final IOException e) {
      Log.error("can't write %s \n", this.file.getPath());
      // After a failed write, the partly written file is removed.
      this.file.delete();
    } finally {
      try {
        writer.close();
      } catch (final IOException ignore) {}
    }
  }

  /**
   * Rewrites marker regions of the first section's bytes in place. Every table is found by the
   * first occurrence of its marker, and writing begins at the marker itself, so the marker bytes
   * are overwritten. The tick, boot, start, load, size, irq and PMP or MPU markers are required
   * and logged as errors when absent; the plic, clic and dma markers are optional.
   */
  @SuppressWarnings("unchecked")
  public final void fillSymbols(final ZoneConfig zoneConfig, final FirmwareImage bootImage)
  {
    /* validate platform configuration */
    final byte binary[] = this.sections.get(0).data;
    final int xlen = MultiZoneCli.getArch().xlen;
    final int pmprgs = MultiZoneCli.getArch().pmpRegs;
    final int harts = MultiZoneCli.getArch().harts;
    Log.info("XLEN %d \n", xlen);
    Log.info("PMPREGS %d \n", pmprgs);
    Log.info("HARTS   %d \n", harts);
    Log.info("ZONES   %d \n", 4);

    /* resolve STK, configure tick timer cycles */
    String tickSymbol = "/tk/";
    // US-ASCII decodes one char per byte, so the string index equals the byte offset in binary.
    int offset = new String(binary, StandardCharsets.US_ASCII).indexOf(tickSymbol);

    if (offset < 0) {
      Log.error("symbol not found %s.", tickSymbol);
    }

    Log.info("resolving symbol %S @ offset %d \n", tickSymbol, offset);
    // wrap sets the position to offset and the limit to offset+8, so every put writes straight
    // into binary at the marker.
    final ByteBuffer stk = ByteBuffer.wrap(binary, offset, 8);
    stk.order(ByteOrder.LITTLE_ENDIAN);
    stk.mark();
    stk.getInt();
    // The first 4 bytes are skipped and the next 4, as a signed little-endian int, give the clock
    // frequency stored in the image.
    final long rtcFreq = stk.getInt();

    if (rtcFreq > 0) {
      Log.info("rtc_freq %d \n", rtcFreq);
    } else {
      Log.error("invalid rtc_freq value %d", rtcFreq);
    }

    // Converts the configured tick using clock ticks per thousand. For example, a tick of 10 with
    // rtcFreq 32768 gives 327.
    final int ticks = (int) (zoneConfig.getTick() * rtcFreq / 1000);
    Log.info("cfg_tick %d \n", ticks);
    // Returns to the marker start so the 8 bytes just read are overwritten.
    stk.reset();

    if (MultiZoneCli.getArch().architecture == Architecture.RV32 || MultiZoneCli.getArch().architecture == Architecture.RV32E || MultiZoneCli.getArch().architecture == Architecture.RV64) {
      if (ticks > 0) {
        /* encode the tick count into the two patched instructions */
        int hi = (ticks << 20 < 0) ?  (ticks + 0x1000) : ticks;
        stk.putInt((hi & 0xFFFFF000) | 0x337);
        stk.putInt(ticks << 20 | 0x30313);
      } else {
        /* no tick configured */
        stk.putShort((short) 0x8082);
        stk.putShort((short) 0x0);
        stk.putShort((short) 0x0);
        stk.putShort((short) 0x0);
      }
    } else {
      // Other architectures store the tick count as a little-endian 64-bit value in the same 8
      // bytes.
      stk.putLong(ticks);
    }

    final String bootSymbol = "/bs/";
    offset = new String(binary, StandardCharsets.US_ASCII).indexOf(bootSymbol);

    if (offset < 0) {
      Log.error("symbol not found %s.", bootSymbol);
    }

    Log.info("resolving symbol %S @ offset %d \n", bootSymbol, offset);
    // 4*xlen/8 is 4 bytes for xlen 32 and 8 for xlen 64, matching the putInt or putLong below.
    final ByteBuffer bs = ByteBuffer.wrap(binary, offset, 4 * xlen / 8);
    bs.order(ByteOrder.LITTLE_ENDIAN);

    if (xlen == 32) {
      // -1 is written when no boot image is given.
      bs.putInt(bootImage != null ? (int) bootImage.sections.get(0).start : -1);
    } else {
      bs.putLong(bootImage != null ? bootImage.sections.get(0).start : -1);
    }

    final String startTableSymbol = "/start_tbl/";
    offset = new String(binary, StandardCharsets.US_ASCII).indexOf(startTableSymbol);

    if (offset < 0) {
      Log.error("symbol not found %s.", startTableSymbol);
    }

    Log.info("resolving symbol %S @ offset %d \n", startTableSymbol, offset);
    // Sized for four zones of 4 bytes each; a null zone writes 0 so later zones keep their slots.
    ByteBuffer startTable = ByteBuffer.wrap(binary, offset, 4 * 4);
    startTable.order(ByteOrder.LITTLE_ENDIAN);

    for (final Zone zone : zoneConfig.getZones()) {
      // Only the zone's first range is used, and its base is cut to 32 bits.
      startTable.putInt(zone != null ? (int) zone.getFirstRange().base : 0);
    }

    final String loadTableSymbol = "/load_tbl/";
    offset = new String(binary, StandardCharsets.US_ASCII).indexOf(loadTableSymbol);

    if (offset < 0) {
      Log.error("symbol not found %s.", loadTableSymbol);
    }

    Log.info("resolving symbol %S @ offset %d \n", loadTableSymbol, offset);
    ByteBuffer loadTable = ByteBuffer.wrap(binary, offset, 4 * 4);
    loadTable.order(ByteOrder.LITTLE_ENDIAN);

    for (final Zone zone : zoneConfig.getZones()) {
      loadTable.putInt(zone != null ? (int) zone.getFirstRange().load : 0);
    }

    final String sizeTableSymbol = "/size_tbl/";
    offset = new String(binary, StandardCharsets.US_ASCII).indexOf(sizeTableSymbol);

    if (offset < 0) {
      Log.error("symbol not found %s.", sizeTableSymbol);
    }

    Log.info("resolving symbol %S @ offset %d \n", sizeTableSymbol, offset);
    ByteBuffer sizeTable = ByteBuffer.wrap(binary, offset, 4 * 4);
    sizeTable.order(ByteOrder.LITTLE_ENDIAN);

    for (final Zone zone : zoneConfig.getZones()) {
      sizeTable.putInt(zone != null ? (int) zone.getFirstRange().size : 0);
    }

    final String irqTableSymbol = "/irq_tbl/";
    offset = new String(binary, StandardCharsets.US_ASCII).indexOf(irqTableSymbol);

    if (offset < 0) {
      Log.error("symbol not found %s.", irqTableSymbol);
    }

    Log.info("resolving symbol %S @ offset %d \n", irqTableSymbol, offset);
    // ARMV7M holds a 128-bit mask per zone (16 bytes each); the others hold one xlen-wide mask per
    // zone.
    final ByteBuffer interrupts = ByteBuffer.wrap(binary, offset,
        (MultiZoneCli.getArch().architecture == Architecture.ARMV7M) ? 4 * (128 / 8) : 4 * (xlen / 8));
    interrupts.order(ByteOrder.LITTLE_ENDIAN);

    for (final Zone zone : zoneConfig.getZones()) {
      switch (MultiZoneCli.getArch().architecture) {
        case RV32E:
        case RV32:
          interrupts.putInt(zone != null ? zone.getIrqs().intValue() : 0);
          break;
        case RV64:
          interrupts.putLong(zone != null ? zone.getIrqs().longValue() : 0);
          break;
        case ARMV7M:
          // The high 64 bits are written first, then the low 64. For example, irq 70 sets bit 6 of
          // the first long.
          interrupts.putLong(zone != null ? zone.getIrqs().shiftRight(64).longValue() : 0);
          interrupts.putLong(zone != null ? zone.getIrqs().longValue() : 0);
          break;
        default:
          Log.error("unsupported ISA.");
      }
    }

    String plicTableSymbol = "/plc_tbl/";
    offset = new String(binary, StandardCharsets.US_ASCII).indexOf(plicTableSymbol);

    // The test is > 0, so a marker found at byte 0 is treated as absent, and absence is not an
    // error.
    if (offset > 0) {
      Log.info("resolving symbol %S @ offset %d \n", plicTableSymbol, offset);
      // Each zone gets 2*xlen/8 bytes. RV32 fills them with one long, and RV64 with two longs, low
      // half first.
      final ByteBuffer plc = ByteBuffer.wrap(binary, offset, 4 * 2 * (xlen / 8));
      plc.order(ByteOrder.LITTLE_ENDIAN);

      for (final Zone zone : zoneConfig.getZones()) {
        switch (MultiZoneCli.getArch().architecture) {
          case RV32:
            plc.putLong(zone != null ? zone.getPlicSources().longValue() : 0);
            break;
          case RV64:
            plc.putLong(zone != null ? zone.getPlicSources().longValue() : 0);
            plc.putLong(zone != null ? zone.getPlicSources().shiftRight(64).longValue() : 0);
            break;
          default:
            Log.error("unsupported ISA.");
        }
      }
    }

    final String clicTableSymbol = "/clic_tbl/";
    offset = new String(binary, StandardCharsets.US_ASCII).indexOf(clicTableSymbol);

    if (offset > 0) {
      Log.info("resolving symbol %S @ offset %d \n", clicTableSymbol, offset);
      // 32 bytes hold eight one-byte CLIC source numbers for each of four zones.
      final ByteBuffer clic = ByteBuffer.wrap(binary, offset, 4 * 8);
      clic.order(ByteOrder.LITTLE_ENDIAN);

      for (final Zone zone : zoneConfig.getZones()) {
        // The source bytes are written in the set's iteration order; the cast is needed because
        // the conditional mixes the zone's set with Set.of().
        for (final int irq : (Set<Integer>) (zone != null ? zone.getClicSources() : Set.of())) {
          clic.put((byte) irq);
        }

        // Pads the zone's row with zeros up to eight entries; a null zone gets eight zeros.
        for (int free = zone != null ? zone.getClicSources().size() : 0; free < 8; free++) {
          clic.put((byte) 0);
        }
      }

      // Goes back to the marker so the 32 bytes just written are logged in rows of eight.
      clic.position(offset);
      while (clic.hasRemaining()) {
        Log.info("%d %d %d %d %d %d %d %d \n",
            clic.get(), clic.get(), clic.get(), clic.get(), clic.get(), clic.get(), clic.get(), clic.get());
      }
    }

    if (MultiZoneCli.getArch().architecture == Architecture.RV32 || MultiZoneCli.getArch().architecture == Architecture.RV64) {
      /* resolve 1st 8x[laddr, haddr] DMA table */
      final String dmaTableSymbol = "/dma_tbl/";
      offset = new String(binary, StandardCharsets.US_ASCII).indexOf(dmaTableSymbol);

      if (offset >= 0) {
        Log.info("resolving symbol %S @ offset %d \n", dmaTableSymbol, offset);
        // pmprgs << 3 gives 8 bytes per register: a 4-byte tagged base and a 4-byte end address.
        final ByteBuffer dma = ByteBuffer.wrap(binary, offset, pmprgs << 3);
        dma.order(ByteOrder.LITTLE_ENDIAN);

        DOMAINS:
        for (final Zone zone : zoneConfig.getZones()) {
          if (zone != null) {
            // Only the first non-null zone whose irq mask has bit hartId set, or whose CLIC
            // sources contain hartId, fills the table; break DOMAINS stops the search after it.
            if (zone.getIrqs().testBit(MultiZoneCli.getArch().hartId) || zone.getClicSources().contains(MultiZoneCli.getArch().hartId)) {
              for (final MemoryRange range : zone.getRangeList()) {
                if (range != null) {
                  // The low two bits of the rwx ordinal are ORed into the base, so bases are
                  // expected to have those bits clear. For example, base 0x80000000 with ordinal 3
                  // gives 0x80000003.
                  dma.putInt((int) range.base | (range.rwx.ordinal() & 0b11));
                  // The end is exclusive: base plus size.
                  dma.putInt((int) (range.base + range.size));
                } else {
                  // stop at the first empty range
                  break;
                }
              }

              dma.position(offset);
              while (dma.hasRemaining()) {
                Log.info("0x%08x 0x%08x \n", dma.getInt(), dma.getInt());
              }

              break DOMAINS;
            }
          } else {
            /* skip to next domain */
            continue;
          }
        }
      }
    }

    /* write table to symbol */
    if (MultiZoneCli.getArch().architecture == Architecture.ARMV7M) {
      final String mpuTableSymbol = "/mpu_tbl/";
      offset = new String(binary, StandardCharsets.US_ASCII).indexOf(mpuTableSymbol);

      if (offset < 0) {
        Log.error("symbol not found %s.", mpuTableSymbol);
      }

      Log.info("resolving symbol %S @ offset %d \n", mpuTableSymbol, offset);
      // For xlen 32 this is 256 bytes.
      final ByteBuffer mpu_table = ByteBuffer.wrap(binary, offset, (xlen << 6) / 8);
      mpu_table.order(ByteOrder.LITTLE_ENDIAN);

      // The index is passed in so alignment errors can name the zone as i+1.
      for (int i = 0; i < zoneConfig.getZones().size(); i++) {
        final Zone zone = zoneConfig.getZones().get(i);
        if (zone != null) {
          encodeMpuRegions(zone.getRangeList(), mpu_table, i);
        } else {
          // A null zone still advances one slot of pmpCount 8-byte entries.
          mpu_table.position(mpu_table.position() + pmpCount * 8);
        }
      }
    } else {
      final String pmpTableSymbol = "/pmp_tbl/";
      offset = new String(binary, StandardCharsets.US_ASCII).indexOf(pmpTableSymbol);

      if (offset < 0) {
        Log.error("symbol not found %s.", pmpTableSymbol);
      }

      // reserve space for pmp "cfg" and "addr" entries
      Log.info("resolving symbol %S @ offset %d \n", pmpTableSymbol, offset);
      // 80 bytes per zone: 16 cfg bytes and 16 addresses of 4 bytes. A null zone still advances
      // one slot, keeping later zones at their offsets.
      final ByteBuffer pmpTable = ByteBuffer.wrap(binary, offset, 4 * (16 * (1 + 4)));
      pmpTable.order(ByteOrder.LITTLE_ENDIAN);

      for (final Zone zone : zoneConfig.getZones()) {
        if (zone != null) {
          // A Zone owner makes encodePmpTable write 4-byte addresses: 16 cfg bytes plus 16
          // addresses of 4 bytes.
          encodePmpTable(zone.getRangeList(), pmpTable, zone);
        } else {
          pmpTable.position(pmpTable.position() + 80);
        }
      }
    }

    // The per-hart table exists only on multi-hart targets.
    if (MultiZoneCli.getArch().harts > 1) {
      String hartPmpTableSymbol = "/hart_pmp_tbl/";
      offset = new String(binary, StandardCharsets.US_ASCII).indexOf(hartPmpTableSymbol);

      if (offset < 0) {
        Log.error("symbol not found %s.", hartPmpTableSymbol);
      }

      Log.info("resolving symbol %S @ offset %d \n", hartPmpTableSymbol, offset);
      // 96 bytes per hart: 16 cfg bytes plus 16 addresses of 5 bytes, because a non-Zone owner
      // gets the extra high byte on both xlen paths.
      final ByteBuffer pmpTable = ByteBuffer.wrap(binary, offset, harts * 96);
      pmpTable.order(ByteOrder.LITTLE_ENDIAN);

      for (final HartConfig hart : zoneConfig.getHarts()) {
        if (hart != null && hart.getRanges() != null) {
          // A hart with no ranges still advances a full 96-byte slot, so later harts keep their
          // offsets.
          encodePmpTable(hart.getRanges(), pmpTable, hart);
        } else {
          pmpTable.position(pmpTable.position() + 96);
        }
      }
    }
  }

  /**
   * Hashes the first section after its digest field and stores a rotated, byte-reordered copy of
   * the digest in that field.
   */
  public final void computeDigest()
  {
    /* compute header digest */
    final byte binary[] = this.sections.get(0).data;
    byte digest [] = null;
    final int xlen = MultiZoneCli.getArch().xlen;
    // xlen also serves as the digest length in bytes: SHA-256 gives 32 bytes and SHA-512 gives 64,
    // matching the field size copied below.
    final String algorithm = xlen == 32 ? "SHA-256" : "SHA-512";
    // The field offset is 12 bytes for ARMV7M, 8 for RV64, and 4 for RV32 and RV32E.
    final int start = 4 * (MultiZoneCli.getArch().architecture == Architecture.ARMV7M ? 3
        : MultiZoneCli.getArch().architecture == Architecture.RV64 ? 2
            : MultiZoneCli.getArch().architecture == Architecture.RV32 ? 1
                : MultiZoneCli.getArch().architecture == Architecture.RV32E ? 1
                    : -1);

    /* calculate SHA-256/512 over the image following the digest field */
    try {
      // Everything from the end of the digest field to the end of the section is hashed, so the
      // field does not affect its own value.
      final byte header[] = Arrays.copyOfRange(binary, start + xlen, binary.length);
      digest = MessageDigest.getInstance(algorithm).digest(header);
    } catch (final NoSuchAlgorithmException ignore) {
      Log.error("no such algorithm " + algorithm + "\n");
    }

    /* rotate each digest word by an odd amount */
    final ByteBuffer bb = ByteBuffer.wrap(digest);
    /* patch binary with digest */
    final ByteBuffer bc = ByteBuffer.allocate(xlen);
    bc.order(ByteOrder.LITTLE_ENDIAN);
    // Word k is rotated left by 2k+1 bits. Eight words of 4 or 8 bytes cover the whole 32- or
    // 64-byte digest; for example, 0x80000001 rotated by 1 becomes 0x00000003.
    final int[] rotor = { 1, 3, 5, 7, 9, 11, 13, 15 };

    for (int k = 0; k < 8; k++) {
      if (xlen == 32) {
        // bb keeps ByteBuffer's default big-endian order while bc is little-endian, so each word's
        // bytes are also reversed as they are stored.
        final int z = bb.getInt();
        bc.putInt((z << rotor[k]) | (z >>> 32 - rotor[k]));
      } else {
        final long z = bb.getLong();
        bc.putLong((z << rotor[k]) | (z >>> 64 - rotor[k]));
      }
    }

    final byte reflect[] = bc.array();
    // The result overwrites the field in the section's data directly.
    System.arraycopy(reflect, 0, binary, start, xlen);
    // BigInteger with signum 1 logs the bytes as an unsigned number, padded to at least 32 hex
    // digits.
    Log.info("%032x \n", new BigInteger(1, reflect));
  }

  /* private function */

  private final void encodeMpuRegions(final List<MemoryRange> ranges, final ByteBuffer mpu_table, final int index)
  {
    /* region address, region size */
    final long rbar[] = new long[pmpCount];
    // For each slot, rbar holds the base tagged with its slot number, and rsar holds enable, size,
    // sub-region disable mask and access bits. Each of the first pmpCount ranges takes one slot;
    // next tracks the last slot used, and splitRegion may use extra slots to trim a range.
    final long rsar[] = new long[pmpCount];

    /* fill physical memory layout table into native MPU region(s) */
    int next = -1;

    // Reads exactly pmpCount entries, so the range list needs at least that many, with nulls for
    // unused ranges.
    for (int rg = 0; rg < pmpCount; rg++) {
      final long size = ranges.get(rg) != null ? ranges.get(rg).size : 0;
      final long base = ranges.get(rg) != null ? ranges.get(rg).base : 0;
      final long limit = base + size;
      // A null range gives size and base 0; its aligned size stays 0 and the slot is written
      // disabled below.
      final AccessMode access = ranges.get(rg) != null ? ranges.get(rg).rwx : null;

      long mask;
      long asize;
      long abase;
      long aend;

      // Sizes under 96, and exactly 32, 64 or 128, are kept; any other size is rounded up to a
      // power of two of at least 256. For example, 200 becomes 256 and 0x300 becomes 0x400.
      if (size < 32 * 3 || size == 32 || size == 64 || size == 128) {
        asize = size;
      } else {
        asize = roundUpPow2(size);
      }

      /* grow the aligned region until it covers the whole range */
      do {
        // Aligns the base down to the size and doubles the size until the window reaches the range
        // end. For example, base 0x20000300 with size 0x200 grows to the window 0x20000000 to
        // 0x20000800.
        if ((base & (asize - 1)) != 0) {
          mask = ~(asize - 1);
          abase = (base & mask);
          asize = (~mask) + 1;
          aend = abase + asize;
        } else {
          abase = base;
          aend = base + asize;
        }

        if (aend >= limit) {
          break;
        } else {
          asize = asize << 1;
        }
      } while (true);

      /* every non-empty region is encoded, misalignment is reported */
      final boolean slice;

      // Only a zero aligned size, from an empty range, skips encoding; misaligned bases or sizes
      // are logged but still encoded.
      if (asize != 0) {
        final boolean align = (abase & (0x20 - 1)) == 0;
        final boolean capul = (asize & (0x20 - 1)) == 0;
        if (!align) {
          Log.error("[mpugen] Region base address 0x%08X is not aligned to a minimum of 32 bytes\n", abase);
        }
        if (!capul) {
          Log.error("[mpugen] Region size 0x%X is not aligned to a minimum of 32 bytes\n", asize);
        }
        slice = true;
      } else {
        slice = false;
      }

      if (slice) {
        next = next + 1;

        if (next >= pmpCount) {
          Log.error("Invalid base / size alignment for zone %d.\n", index + 1);
        }

        // The small sizes become one region without sub-regions.
        if (asize == 32 || asize == 64 || asize == 128) {
          rbar[next] = baseEntry(next, abase);
          rsar[next] = sizeEntry(asize, 0x0, access);
        } else {
          // The window is split into eight equal sub-regions. mask collects a 0x80 disable bit for
          // each one and shifts right after each, so the first sub-region ends up in bit 0.
          final long subRegionSize = asize / 8;
          final int region = next;
          mask = 0;

          for (long subRegionBase = abase; subRegionBase < aend; subRegionBase += subRegionSize) {
            final long midpoint = subRegionBase + subRegionSize / 2;

            // The sub-region overlaps the range.
            if (subRegionBase + subRegionSize > base && subRegionBase < limit) {
              // Subslicing beginning of memory region
              if (base > subRegionBase && base < subRegionBase + subRegionSize) {
                // If base lies in the lower half, the part below base is covered by extra regions
                // with null access and the sub-region stays enabled. If it lies in the upper half,
                // the covered part gets extra regions with the range's access and the sub-region
                // is disabled.
                if (base <= midpoint) {
                  // Lower half of sub-region
                  next = splitRegion(rbar, rsar, next, subRegionBase, base, null, index);
                } else {
                  // Upper half of sub-region
                  next = splitRegion(rbar, rsar, next, subRegionBase + subRegionSize, base, access, index);
                  mask = mask | 0x80;
                }
              } else if (// Subslicing end of memory region
                  limit > subRegionBase && limit < subRegionBase + subRegionSize) {
                // The mirror case for the range end: the smaller side of the limit gets the extra
                // regions.
                if (limit > midpoint) {
                  // Upper half of sub-region
                  next = splitRegion(rbar, rsar, next, subRegionBase + subRegionSize, limit, null, index);
                } else {
                  // Lower half of sub-region
                  next = splitRegion(rbar, rsar, next, subRegionBase, limit, access, index);
                  mask = mask | 0x80;
                }
              }
            } else { // sub-region outside memory region
              // disable sub-region
              mask = mask | 0x80;
            }

            // the last sub-region keeps its bit in the most significant position
            if (subRegionBase + subRegionSize != aend) {
              mask = mask >> 1;
            }
          }

          // The main region goes into the slot reserved before any splits, so split pieces take
          // later slot numbers.
          rbar[region] = baseEntry(region, abase);
          rsar[region] = sizeEntry(asize, mask, access);
        }
      } else {
        // An empty range still uses a slot, written with only its slot tag and rsar 0.
        next = next + 1;
        if (next < pmpCount) {
          rbar[next] = baseEntry(next, 0);
          rsar[next] = 0;
        }
      }
    }

    for (int i = 0; i < pmpCount; i++) {
      Log.info("mpu_rbar[%d] 0x%08x \n", i, rbar[i]);
      Log.info("mpu_rsar[%d] 0x%08x \n", i, rsar[i]);
    }

    // Each slot takes 8 bytes, rbar then rsar, so a zone fills pmpCount*8 bytes, the same amount a
    // null zone skips.
    for (int i = 0; i < pmpCount; i++) {
      mpu_table.putInt((int) rbar[i]);
      mpu_table.putInt((int) rsar[i]);
    }
  }

  /**
   * Returns 256 for any value up to 256; otherwise the smallest power of two at or above it. For
   * example, 300 gives 512 and 1024 gives 1024.
   */
  private static long roundUpPow2(final long value)
  {
    if (value <= 256) {
      return 256;
    }

    long n = 1;

    while (n < value) {
      n = n << 1;
    }

    return n;
  }

  /**
   * Returns access bits placed from bit 24. Null or unmatched modes get the same value as $$$, R
   * and W share 0x12, and X and WX share 0x1.
   */
  private static long accessFlags(final AccessMode access)
  {
    if (access != null) {
      switch (access) {
        case $$$:
          return (0X11 << 24);
        case R:
          return (0X12 << 24);
        case W:
          return (0X12 << 24);
        case RW:
          return (0X13 << 24);
        case X:
          return (0X1 << 24);
        case RX:
          return (0X2 << 24);
        case WX:
          return (0X1 << 24);
        case RWX:
          return (0X3 << 24);
        default:
          break;
      }
    }

    return (0X11 << 24);
  }

  /**
   * Floor of the base-2 logarithm, found by counting shifts. For example, 256 gives 8, 300 gives 8
   * and 0 gives -1.
   */
  private static long log2(long value)
  {
    int count = -1;
    while (value != 0) {
      value = value >> 1;
      count++;
    }

    return count;
  }

  private static long baseEntry(final int next, final long base)
  {
    // Bit 4 and the slot number are ORed into the low bits, so base needs its low 5 bits clear and
    // next must stay below 16 for the fields to stay apart.
    return base | 0b10000 | next;
  }

  private static long sizeEntry(final long size, final long mask, final AccessMode access)
  {
    // Builds (log2(size)-1) from bit 1, the enable bit 0, the mask at bits 8-15 and access from
    // bit 24. For example, size 256 with mask 0x81 gives 0x810F plus the access bits.
    return ((log2(size) - 1) << 1) | 0b1 | (mask << 8) | accessFlags(access);
  }

  private static int splitRegion(final long[] rbar, final long[] rsar, int next, long start, final long end, final AccessMode access, final int index)
  {
    // end above start means covering [start, end) going upward; otherwise [end, start) is covered
    // going downward. Each pass of the loop uses one more slot, and next, the last slot used, is
    // returned.
    if (end > start) { // Currently at the beginning of a memory region
      while (start != end) {
        next = next + 1;

        if (next >= pmpCount) {
          Log.error("Invalid base / size alignment for zone %d.\n", index + 1);
        }

        final long size = end - start;
        final long asize = roundUpPow2(size); // rounded region size

        if ((start & (asize - 1)) == 0) { // start is aligned to the rounded size, use sub-regions
          long mask = 0b11111111;
          // Counts the whole sub-regions of asize/8 that fit and enables that many of the lowest.
          // For example, start 0x20000000 to 0x200000C0 gives asize 256, 6 sub-regions of 32
          // bytes, and mask 0xC0.
          long subRegions = size / (asize / 8);

          long subRegionBase = start;
          // start moves past the covered sub-regions; any remainder that is not a whole sub-region
          // is handled by the next pass.
          start = start + (subRegions * (asize / 8));

          while (subRegions > 0) {
            mask = mask << 1;
            subRegions = subRegions - 1;
          }

          mask = mask & 0b11111111;

          rbar[next] = baseEntry(next, subRegionBase);
          rsar[next] = sizeEntry(asize, mask, access);
        } else if (size == 32 || size == 64 || size == 128) {
          final long subRegionBase = start;
          start = start + size;
          rbar[next] = baseEntry(next, subRegionBase);
          rsar[next] = sizeEntry(size, 0, access);
        } else {
          Log.error("Invalid base / size alignment for zone %d.\n", index + 1);
        }
      }
    } else { // Currently at the end of a memory region
      while (start != end) {
        next = next + 1;

        if (next >= pmpCount) {
          Log.error("Invalid base / size alignment for zone %d.\n", index + 1);
        }
        final long size = start - end;
        final long asize = roundUpPow2(size); // rounded region size

        if ((start & (asize - 1)) == 0) { // start is aligned to the rounded size, use sub-regions
          // Going downward, the top sub-regions of the window below start are enabled. For
          // example, start 0x20000400 down to 0x20000340 gives base 0x20000300 and mask 0x03,
          // which disables only sub-regions 0 and 1.
          final long subRegions = size / (asize / 8);
          long mask = 0b11111111;
          final long subRegionBase = start - asize;
          start = start - (subRegions * (asize / 8));
          long i = subRegions;

          while (i > 0) {
            mask = mask >> 1;
            i = i - 1;
          }

          mask = mask & 0b11111111;
          rbar[next] = baseEntry(next, subRegionBase);
          rsar[next] = sizeEntry(asize, mask, access);
        } else if (size == 32 || size == 64 || size == 128) {
          final long subRegionBase = start - size;
          start = start - size;
          rbar[next] = baseEntry(next, subRegionBase);
          rsar[next] = sizeEntry(size, 0, access);
        } else {
          Log.error("Invalid base / size alignment for zone %d.\n", index + 1);
        }
      }
    }

    return next;
  }

  /**
   * Turns ranges, taken in order up to the first null, into up to 16 cfg bytes and addresses. A
   * 4-byte range uses one entry, a naturally aligned power-of-two range uses one NAPOT entry, and
   * any other range uses two TOR entries except on the N22 targets. Unused entries stay zero, and
   * all 16 are written.
   */
  private static void encodePmpTable(final List<MemoryRange> ranges, final ByteBuffer pmpTable, final Object owner)
  {
    final int pmprgs = MultiZoneCli.getArch().pmpRegs;
    final byte cfg[] = new byte[16];
    final long addr[] = new long[16];
    int count = 0;

    for (int i = 0; i < pmprgs; i++) {
      final MemoryRange range = ranges.get(i);
      if (range != null) {
        if (count < pmprgs && range.size == 4) {
          cfg[count] = (byte) (0x10 | range.rwx.ordinal());
          // PMP addresses are right shifted by 2-bits in encoding
          addr[count] = range.base >> 2;
          count = count + 1;
        } else if (count < pmprgs && ((range.size & (range.size - 1)) == 0) && (range.base % range.size == 0)) {
          // use NAPOT encoding
          cfg[count] = (byte) (0x18 | range.rwx.ordinal());
          // NAPOT address encodes the size in the low bits
          addr[count] = ((range.base) + (range.size / 2 - 1)) >> 2;
          count = count + 1;
        } else if (MultiZoneCli.getArch() != Arch.N22_ILM && MultiZoneCli.getArch() != Arch.N22_FLASH) {
          // region specified as TOR
          if (count < pmprgs - 1) {
            // The first entry, with cfg 0, holds the lower bound and the second holds the
            // exclusive upper bound. For example, base 0x80000100 with size 0x300 gives 0x20000040
            // and 0x20000100.
            cfg[count] = 0;
            addr[count] = range.base >> 2;
            count = count + 1;
            cfg[count] = (byte) (0x08 | range.rwx.ordinal());
            addr[count] = (range.base + range.size) >> 2;
            count = count + 1;
          } else {
            Log.error("Too many regions for %d PMP registers (TOR takes 2 PMP regs).\n", pmprgs);
          }
        } else {
          Log.error("Invalid TOR region: %s.\n", range);
        }
      } else {
        break;
      }
    }

    if (MultiZoneCli.getArch().xlen == 32) {
      // OR together bytes of cfg
      final int data[] = new int[4];
      // Four cfg bytes are packed per word, cfg[0] lowest. The ORs assume every cfg byte is below
      // 0x80, because a negative byte would sign-extend across the higher bytes.
      data[0] = (cfg[3] << 24) | (cfg[2] << 16) | (cfg[1] << 8) | cfg[0];
      data[1] = (cfg[7] << 24) | (cfg[6] << 16) | (cfg[5] << 8) | cfg[4];
      data[2] = (cfg[11] << 24) | (cfg[10] << 16) | (cfg[9] << 8) | cfg[8];
      data[3] = (cfg[15] << 24) | (cfg[14] << 16) | (cfg[13] << 8) | cfg[12];
      pmpTable.putInt(data[0]);
      pmpTable.putInt(data[1]);
      pmpTable.putInt(data[2]);
      pmpTable.putInt(data[3]);

      // Hart addresses add a fifth byte holding bits 32..39, as on 64-bit targets.
      for (final long z : addr) {
        // For a Zone this writes 16 + 64 = 80 bytes, matching the per-zone skip in fillSymbols.
        pmpTable.putInt((int) z);
        if (!(owner instanceof Zone)) {
          pmpTable.put((byte) (z >> 32));
        }
      }
    } else {
      final long data[] = new long[2];
      data[0] = ((long) cfg[7] << 56) | ((long) cfg[6] << 48) | ((long) cfg[5] << 40) | ((long) cfg[4] << 32)
          | ((long) cfg[3] << 24) | ((long) cfg[2] << 16) | ((long) cfg[1] << 8) | (long) cfg[0];
      data[1] = ((long) cfg[15] << 56) | ((long) cfg[14] << 48) | ((long) cfg[13] << 40) | ((long) cfg[12] << 32)
          | ((long) cfg[11] << 24) | ((long) cfg[10] << 16) | ((long) cfg[9] << 8) | (long) cfg[8];
      pmpTable.putLong(data[0]);
      pmpTable.putLong(data[1]);

      // On 64-bit targets, Zone tables also get 4-byte addresses, while hart tables get 5.
      if (owner instanceof Zone) {
        for (final long z : addr) {
          pmpTable.putInt((int) z);
        }
      } else {
        for (final long z : addr) {
          pmpTable.putInt((int) z);
          pmpTable.put((byte) (z >> 32));
        }
      }
    } // RV32/RV64 pmp addr encoding

    for (int i = 0; i < pmprgs; i++) {
      // An entry is logged when it or the next one is set, so the zero-cfg lower bound of a TOR
      // pair still shows.
      if (cfg[i] != 0 || (i < pmprgs - 1 && cfg[i + 1] != 0)) {
        Log.info("pmpcfg[%d] 0x%02x pmpaddr[%d] 0x%08x \n", i, cfg[i], i, addr[i]);
      }
    }
  }

  /**
   * Sums each two-digit hex byte from index 1, skipping ':', and returns the low byte of its two's
   * complement. With the record's own checksum byte included, a valid record gives 0.
   */
  private static byte checksum(final StringBuffer record)
  {
    int sum = 0;
    for (int i = 1; i < record.length() - 1; i += 2) {
      sum += Integer.parseInt(record.substring(i, i + 2), 16);
    }

    return (byte) ((~sum) + 1);
  }
}
