/*
 * Loads an Intel HEX image from a file or from a classpath resource whose bytes are stored
 * bit-inverted, parses it into Section objects in the inherited sections list, and can write those
 * sections back out as Intel HEX. fillSymbols and patchDigest both edit the data of the first
 * section in place, so build (or the constructor that takes a section list) must come first.
 * fillSymbols finds ASCII marker strings in that data and overwrites the bytes at each marker with
 * values from a ZoneConfig and the Platform architecture: timer setup, a boot address, per-zone
 * tables and MPU or PMP register images. patchDigest hashes the image after its digest slot, so it
 * must follow fillSymbols if the hash is to cover the patched values, and writeHex serialises the
 * result.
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
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Scanner;

/**
 * Every method here reads or writes the sections list inherited from LoaderCompressor, whose
 * elements are Section objects.
 */
final public class HexImageLoader extends LoaderCompressor {

  /**
   * Null for "jar/" resources, so build reads from fis instead; writeHex writes to this file.
   */
  private final File file;
  /**
   * Holds the decoded in-memory copy of a "jar/" resource, and stays null for file paths or a
   * resource that is not found.
   */
  private InputStream fis;

  // sized by the platform's PMP register count
  private final static int pmpRegionCount = Platform.getArch().pmpRegions;

  /**
   * A "jar/" prefix marks a classpath resource, and the name passed to the class loader drops
   * those four characters.
   */
  public HexImageLoader(String path) {
    super(path);
    file = path.startsWith("jar/") ? null : new File(path);
    fis = path.startsWith("jar/")
        ? getClass().getClassLoader().getResourceAsStream(path.substring(4))
        : null;

    if (fis != null) {
      // read the bundled hex image from the jar and invert its bytes
      var baos = new ByteArrayOutputStream(4096);
      byte[] buffer = new byte[4096];
      int l;
      try {
        while ((l = fis.read(buffer, 0, buffer.length)) != -1) {
          baos.write(buffer, 0, l);
        }
      } catch (IOException e1) {
        Logger.error("can't read %s \n", path);
      }

      buffer = baos.toByteArray();
      for (int i = 0; i < buffer.length; i++) {
        // XOR with all ones flips every bit of the byte, for example 0x0F becomes 0xF0, so the
        // stored resource is turned back into readable HEX text.
        buffer[i] = (byte) (buffer[i] ^ 0xFFFFFFFF);
      }

      // A ByteArrayInputStream lets build read the text and later rewind it with reset.
      fis = new ByteArrayInputStream(buffer);
    }
  }

  /**
   * This form is always file-backed, and its sections come from the caller rather than from build.
   */
  public HexImageLoader(String path, List sections) {
    super(path, sections);
    file = new File(path);
    fis = null;
  }

  /**
   * Sections are cut at each type 2 or 4 record and at the type 1 record, and each one gets the
   * current base address as both lma and vma plus the latest start address.
   */
  @Override
  public final void build() {
    Scanner in = null;

    try {
      // parse Intel HEX 8bit format
      long linearSegBaseAddr = 0;
      // Entry point from a type 3 or 5 record; it goes into each section emitted later, until a
      // type 2 or 4 record sets it back to 0.
      long sectionStartAddr = 0;
      // 16-bit record address where the current buffer begins; data offsets in the buffer are
      // relative to it.
      int sectionBufBaseAddr = 0;
      // One buffer spans one 64 KiB segment, the reach of a 16-bit record address.
      var buffer = ByteBuffer.allocate(65536);

      in = file != null ? new Scanner(file) : new Scanner(fis);
      while (in.hasNextLine()) {
        var line = in.nextLine();

        // minimal record length, start code and checksum check
        if (line.length() < 11 || line.charAt(0) != ':'
            || hexChecksum(new StringBuffer(line)) != 0) {
          // A bad record is only logged, and the line is still parsed below.
          Logger.error("invalid hex record [%S] \n", line);
        }

        // Only the low digit of the two-digit type field is examined.
        switch (line.charAt(8)) {
        case '0': // data record
          // The length field is characters 1-2 and the address is 3-6, both hex.
          int recordLen = Integer.parseInt(line.substring(1, 3), 16);
          int recordAddr = Integer.parseInt(line.substring(3, 7), 16);

          // The first data record of a segment fixes the buffer base and adds its address to the
          // segment base. For example, after type 4 sets 0x08000000 and the first record is at
          // 0x0100, the section starts at 0x08000100.
          if (buffer.position() == 0) {
            sectionBufBaseAddr = recordAddr;
            linearSegBaseAddr += recordAddr;
          }

          // Each record is placed by its address relative to the buffer base, and the data written
          // last sets the position that later becomes the section length.
          buffer.position(recordAddr - sectionBufBaseAddr);
          // Data starts at character 9, with two hex characters per byte, so recordLen bytes take
          // recordLen*2 characters.
          for (int i = 9; i < 9 + (recordLen << 1); i += 2) {
            buffer.put((byte) (Integer.parseInt(line.substring(i, i + 2), 16)));
          }
          break;

        case '1': // end of file
          // The final section is added even if no data is pending, which gives a zero-length data
          // array.
          buffer.flip();
          byte[] data = new byte[buffer.remaining()];
          buffer.get(data);
          buffer.clear();

          sections.add(
              new Section(linearSegBaseAddr, linearSegBaseAddr, data, sectionStartAddr));
          break;

        case '2': // extended segment address record (20bit)
          // Data gathered under the old base is emitted before the base changes.
          if (buffer.position() > 0) {
            buffer.flip();
            byte[] fragment = new byte[buffer.remaining()];
            buffer.get(fragment);
            buffer.clear();

            sections.add(new Section(linearSegBaseAddr, linearSegBaseAddr,
                fragment, sectionStartAddr));
          }

          // The segment value is multiplied by 16, for example 0x1234 gives 0x12340.
          linearSegBaseAddr = (Long.parseLong(line.substring(9, 13), 16) << 4);
          sectionStartAddr = 0;

          Logger.debug("section segment addr [2] 0x%08x \n", linearSegBaseAddr);
          break;

        case '3': // start segment address record
          String sh = line.substring(9, 13); // CS register
          String sl = line.substring(13, 17); // IP register
          // CS*16+IP, for example 0x1000:0x0020 gives 0x10020.
          sectionStartAddr = (Long.parseLong(sh, 16) << 4)
              + Long.parseLong(sl, 16);

          Logger.debug("section start segment addr [3] 0x%08x \n",
              sectionStartAddr);
          break;

        case '4': // extended linear address record (32bit)
          if (buffer.position() > 0) {
            buffer.flip();
            byte[] fragment = new byte[buffer.remaining()];
            buffer.get(fragment);
            buffer.clear();

            sections.add(new Section(linearSegBaseAddr, linearSegBaseAddr,
                fragment, sectionStartAddr));
          }

          // The record supplies the upper 16 bits, for example 0x0800 gives 0x08000000.
          linearSegBaseAddr = (Long.parseLong(line.substring(9, 13), 16) << 16);
          sectionStartAddr = 0;

          Logger.debug("section linear addr [4] 0x%08x \n", linearSegBaseAddr);
          break;

        case '5': // start linear address record (32bit)
          // Eight hex characters give the full 32-bit entry address.
          sectionStartAddr = Long.parseLong(line.substring(9, 17), 16);
          Logger.debug("section start linear addr [5] 0x%08x \n",
              sectionStartAddr);
          break;

        default:
          Logger.error("invalid hex record type 0%c \n", line.charAt(8));
          break;
        }
      }

      // Closing the Scanner also closes fis, but a ByteArrayInputStream's close has no effect, so
      // reset still rewinds it to the start for a later build.
      in.close();
      if (fis != null) {
        // revert to jar input stream state
        try {
          fis.reset();
        } catch (IOException e) {
        }
      }

    } catch (FileNotFoundException e) {
      Logger.error("can't open %s \n", file.getPath());
    } catch (NoSuchElementException e) {
      // A Scanner throws NoSuchElementException when nextLine finds no input.
      Logger.error("invalid HEX format %s \n", file.getPath());
    } finally {
      try {
        // in is null if the Scanner constructor threw, and the resulting exception is swallowed
        // here.
        in.close();
      } catch (Exception e) {
      }
    }
  }

  /**
   * For each section this writes a type 4 record at the start and at every 64K crossing, then data
   * records of up to 64 bytes that never cross a 64K boundary. After all sections come one type 5
   * record with the first section's start and the type 1 record.
   */
  public final void writeHex() {
    BufferedWriter out = null;
    // Capacity 141 fits the longest record: ':' plus 8 header chars, 128 data chars, 2 checksum
    // chars and CRLF.
    StringBuffer line = new StringBuffer(141);

    try {
      out = new BufferedWriter(new FileWriter(file));

      for (Section section : sections) {

        for (int offset = 0; offset < section.data.length;) {

          // The short cast keeps bits 16-31. For lma 0x0800FFF0 at offset 0x10, 0x0801 differs
          // from 0x0800 for the previous byte, so a new base record is written.
          if (offset == 0 || ((short) ((section.lma + offset) >> 16)) != ((short) ((section.lma
              + offset - 1) >> 16))) { // 0000 - ffff
            // extended linear address record at each 64K boundary
            line.setLength(0);
            // ":02000004" means two data bytes, address 0 and type 4. %04X on a Short prints
            // negative values as unsigned 16-bit, so it always gives four digits.
            line.append(":02000004").append(String.format("%04X",
                ((short) ((section.lma + offset) >> 16))));
            line.append(String.format("%02X", hexChecksum(line))).append("\r\n");
            out.write(line.toString());
          }

          // data record, ending at the latest on a 64K boundary
          int maxBytesPerLine = 64;
          // For lma 0x0800FFF0, offset 0 and 100 bytes left: min(100, 64) is 64 and 0x10000-0xFFF0
          // is 16, so only 16 bytes go in this record.
          int bytesInLine = (int) Math.min(Math.min(section.data.length - offset, maxBytesPerLine),
              0x10000 - ((section.lma + offset) & 0xFFFF));
          line.setLength(0);
          // The short cast keeps the low 16 bits of the address, and the trailing "00" is the data
          // record type.
          line.append(":").append(String.format("%02X", bytesInLine))
              .append(String.format("%04X", ((short) (section.lma + offset))))
              .append("00");

          for (int x = 0; x < bytesInLine; x++) {
            // The outer loop has no increment; offset moves forward here.
            line.append(String.format("%02X", section.data[offset++]));
          }

          // The checksum covers every byte already in the line.
          line.append(String.format("%02X", hexChecksum(line))).append("\r\n");
          out.write(line.toString());

        }
      }

      // start linear address and end of file records
      line.setLength(0);
      line.append(":04000005")
          .append(String.format("%08X", sections.get(0).start));
      line.append(String.format("%02X", hexChecksum(line))).append("\r\n");
      out.write(line.toString());

      // Fixed end record: the single byte sum 1 gives checksum 0xFF.
      out.write(":00000001FF\r\n");

    } catch (FileNotFoundException e) {
      Logger.error("can't open %s \n", file.getPath());
    } catch (IOException e) {
      // A partly written file is deleted when writing fails.
      Logger.error("can't write %s \n", file.getPath());
      // remove a corrupted file
      file.delete();
    } finally {
      try {
        out.close();
      } catch (IOException e) {
      }
    }
  }

  /**
   * Each marker is found with indexOf on the whole first-section image decoded as US-ASCII, and
   * its bytes are overwritten in place through ByteBuffer views on the same array.
   */
  public final void fillSymbols(ZoneConfig config, LoaderCompressor payload) {

    byte[] image = sections.get(0).data;

    // look for symbols and fill them up with calculated values
    int xlen = Platform.getArch().xlen;
    int pmpregs = Platform.getArch().pmpRegions;
    int hartCount = Platform.getArch().harts;

    Logger.debug("XLEN %d \n", xlen);
    Logger.debug("PMPREGS %d \n", pmpregs);
    Logger.debug("HARTS   %d \n", hartCount);
    // The per-zone tables below are sized for four zones.
    Logger.debug("ZONES   %d \n", 4);

    // rtc / tick symbol
    String tk = "/tk/";
    // US-ASCII maps each byte to one char, so the string index equals the byte offset. If
    // Logger.error returns, an offset of -1 makes the wrap below throw IndexOutOfBoundsException.
    int tkOffset = new String(image, StandardCharsets.US_ASCII).indexOf(tk);
    if (tkOffset < 0) {
      Logger.error("symbol not found %s.", tk);
    }

    Logger.debug("resolving symbol %S @ offset %d \n", tk, tkOffset);
    var buffer = ByteBuffer.wrap(image, tkOffset, 8);
    buffer.order(ByteOrder.LITTLE_ENDIAN);
    // The first int read is the four marker bytes themselves, and the rtc frequency is stored
    // right after them; mark lets reset come back to the marker for writing.
    buffer.mark();
    buffer.getInt(); // ticks
    long rtcFreq = buffer.getInt();
    if (rtcFreq > 0) {
      Logger.debug("rtc_freq %d \n", rtcFreq);
    } else {
      Logger.error("invalid rtc_freq value %d", rtcFreq);
    }

    // For example, a tick of 10 with rtcFreq 32768 gives 327680/1000, which is 327 after
    // truncation.
    int cfgTicks = (int) (config.getTick() * rtcFreq / 1000);
    Logger.debug("cfg_tick %d \n", cfgTicks);

    // timer tick: RISC-V gets load-immediate instructions, other ISAs the raw value
    buffer.reset();
    if (Platform.getArch().architecture == Architecture.RV32
        || Platform.getArch().architecture == Architecture.RV32E
        || Platform.getArch().architecture == Architecture.RV64) {
      if (cfgTicks > 0) {
        // lui t1, hi20 ; addi t1, t1, lo12
        buffer.putInt((cfgTicks << 20 >= 0 ? cfgTicks : cfgTicks + 4096)
            & 0xFFFFF000 | 0x00000337);
        // Shifting left by 20 moves the low 12 bits into the addi immediate field, bits 31:20.
        buffer.putInt((cfgTicks << 20) | 0x00030313);
      } else {
        // system clock interrupts disabled
        buffer.putShort((short) 0x8082); // c.ret
        buffer.putShort((short) 0x0000);
        buffer.putShort((short) 0x0000);
        buffer.putShort((short) 0x0000);
      }
    } else {
      buffer.putLong(cfgTicks);
    }

    // boot symbol
    String bs = "/bs/";
    int bsOffset = new String(image, StandardCharsets.US_ASCII).indexOf(bs);
    if (bsOffset < 0) {
      Logger.error("symbol not found %s.", bs);
    }

    Logger.debug("resolving symbol %S @ offset %d \n", bs, bsOffset);
    // The boot slot is xlen/8 bytes: 4 on 32-bit targets and 8 on 64-bit ones.
    var boot = ByteBuffer.wrap(image, bsOffset, xlen / 8);
    boot.order(ByteOrder.LITTLE_ENDIAN);

    // write rtos address
    if (xlen == 32) {
      if (payload != null
          && Platform.getArch().architecture == Architecture.ARMV7M) {
        // Cortex-M
        boot.putInt((int) ((Section) payload.sections.get(0)).vma);
      } else {
        // RISC-V
        boot.putInt(payload != null ? (int) ((Section) payload.sections.get(0)).start
            : -1);
      }
    } else {
      boot.putLong(payload != null ? ((Section) payload.sections.get(0)).start
          : -1);
    }

    // Reads back the first 4 bytes only for the log.
    boot.position(bsOffset);
    int entry = boot.getInt();
    Logger.debug("boot_entry 0x%08x \n", entry);

    // start_tbl symbol
    String st = "/start_tbl/";
    int stOffset = new String(image, StandardCharsets.US_ASCII).indexOf(st);
    if (stOffset < 0) {
      Logger.error("symbol not found %s.", st);
    }

    Logger.debug("resolving symbol %S @ offset %d \n", st, stOffset);
    // Four 4-byte entries, one per zone; a fifth zone would throw BufferOverflowException.
    var start_tbl = ByteBuffer.wrap(image, stOffset, 16);
    start_tbl.order(ByteOrder.LITTLE_ENDIAN);

    for (Zone zone : config.getZones()) {
      // A null zone writes 0 so that later zones keep their index.
      start_tbl.putInt(zone != null ? (int) zone.getFirstRegion().address : 0);
    }

    // load_tbl symbol
    String lt = "/load_tbl/";
    int ltOffset = new String(image, StandardCharsets.US_ASCII).indexOf(lt);
    if (ltOffset < 0) {
      Logger.error("symbol not found %s.", lt);
    }

    Logger.debug("resolving symbol %S @ offset %d \n", lt, ltOffset);
    var load_tbl = ByteBuffer.wrap(image, ltOffset, 16);
    load_tbl.order(ByteOrder.LITTLE_ENDIAN);

    for (Zone zone : config.getZones()) {
      load_tbl.putInt(
          zone != null ? (int) zone.getFirstRegion().offset : 0);
    }

    // size_tbl symbol
    String size = "/size_tbl/";
    int sizeOffset = new String(image, StandardCharsets.US_ASCII).indexOf(size);
    if (sizeOffset < 0) {
      Logger.error("symbol not found %s.", size);
    }

    Logger.debug("resolving symbol %S @ offset %d \n", size, sizeOffset);
    var sizeTable = ByteBuffer.wrap(image, sizeOffset, 16);
    sizeTable.order(ByteOrder.LITTLE_ENDIAN);

    for (Zone zone : config.getZones()) {
      sizeTable.putInt(zone != null ? (int) zone.getFirstRegion().size : 0);
    }

    // irq_tbl symbol
    String irq = "/irq_tbl/";
    int irqOffset = new String(image, StandardCharsets.US_ASCII).indexOf(irq);

    if (irqOffset < 0) {
      Logger.error("symbol not found %s.", irq);
    }

    Logger.debug("resolving symbol %S @ offset %d \n", irq, irqOffset);
    // ARMV7M needs 64 bytes for two longs per zone; other targets need four xlen-sized entries, 16
    // bytes for RV32 and 32 for RV64.
    var isr_tbl = ByteBuffer.wrap(image, irqOffset,
        Platform.getArch().architecture == Architecture.ARMV7M ? 64
            : (xlen / 8) << 2);
    isr_tbl.order(ByteOrder.LITTLE_ENDIAN);

    for (Zone zone : config.getZones()) {
      switch (Platform.getArch().architecture) {
      case RV32:
        isr_tbl.putInt(zone != null ? zone.getIrq().intValue() : 0);
        break;

      case RV32E:
        isr_tbl.putInt(zone != null ? zone.getIrq().intValue() : 0);
        break;

      case RV64:
        isr_tbl.putLong(zone != null ? zone.getIrq().longValue() : 0);
        break;

      case ARMV7M:
        // The 128-bit IRQ value is stored with its high 64 bits first, then the low 64 bits.
        isr_tbl.putLong(
            zone != null ? zone.getIrq().shiftRight(64).longValue() : 0);
        isr_tbl.putLong(zone != null ? zone.getIrq().longValue() : 0);
        break;

      default:
        Logger.error("unsupported ISA.");
        break;
      }
    }

    // plc_tbl symbol
    String plc = "/plc_tbl/";
    int plcOffset = new String(image, StandardCharsets.US_ASCII).indexOf(plc);

    // This table is optional and is patched only when found; the check is > 0, so a marker at
    // offset 0 would be skipped.
    if (plcOffset > 0) {
      Logger.debug("resolving symbol %S @ offset %d \n", plc, plcOffset);
      // * binds before <<, so the size is 32 bytes on RV32 (one long per zone) and 64 on RV64 (two
      // longs per zone).
      var plc_tbl = ByteBuffer.wrap(image, plcOffset, 2 * (xlen / 8) << 2);
      plc_tbl.order(ByteOrder.LITTLE_ENDIAN);

      for (Zone zone : config.getZones()) {

        switch (Platform.getArch().architecture) {
        case RV32:
          plc_tbl.putLong(zone != null ? zone.getPlic().longValue() : 0);
          break;

        case RV64:
          plc_tbl.putLong(zone != null ? zone.getPlic().longValue() : 0);
          // RV64 writes the low 64 bits first, the reverse of the ARMV7M irq order.
          plc_tbl.putLong(
              zone != null ? (zone.getPlic().shiftRight(64)).longValue() : 0);
          break;

        default:
          Logger.error("unsupported ISA.");
          break;
        }

      }
    }

    // clic_tbl symbol
    String clic = "/clic_tbl/";
    int clicOffset = new String(image, StandardCharsets.US_ASCII).indexOf(clic);

    if (clicOffset > 0) {
      Logger.debug("resolving symbol %S @ offset %d \n", clic, clicOffset);
      // 32 bytes are four zones of 8 pending bytes each; shorter lists are padded with zeros up to
      // 8.
      var clic_tbl = ByteBuffer.wrap(image, clicOffset, 32);
      clic_tbl.order(ByteOrder.LITTLE_ENDIAN);

      for (var zone : config.getZones()) {
        int index = 0;

        for (var pending : zone != null ? zone.getPending() : List.of()) {
          clic_tbl.put(pending.byteValue());
          index++;
        }

        while (index < 8) {
          clic_tbl.put((byte) 0);
          index++;
        }
      }

      // The view ends at clicOffset+32, so the log loop runs four times, one row per zone.
      clic_tbl.position(clicOffset);
      while (clic_tbl.hasRemaining()) {
        Logger.debug("%d %d %d %d %d %d %d %d \n", clic_tbl.get(), clic_tbl.get(),
            clic_tbl.get(), clic_tbl.get(), clic_tbl.get(), clic_tbl.get(),
            clic_tbl.get(), clic_tbl.get());
      }
    }

    // dma_tbl symbol
    if (Platform.getArch().architecture == Architecture.RV32
        || Platform.getArch().architecture == Architecture.RV64) {

      String dma = "/dma_tbl/";
      int dmaOffset = new String(image, StandardCharsets.US_ASCII)
          .indexOf(dma);

      if (dmaOffset >= 0) {
        Logger.debug("resolving symbol %S @ offset %d \n", dma, dmaOffset);
        // 8 bytes per region, a start word and an end word.
        var dma_tbl = ByteBuffer.wrap(image, dmaOffset, pmpregs << 3);
        dma_tbl.order(ByteOrder.LITTLE_ENDIAN);

        // regions of the first zone that owns the DMA interrupt
        for (Zone zone : config.getZones()) {
          // dmaHartId is used both as a bit index into the IRQ mask and as a value in the pending
          // list.
          if (zone != null && (zone.getIrq().testBit(Platform.getArch().dmaHartId)
              || zone.getPending().contains(Platform.getArch().dmaHartId))) {
            for (var region : zone.getRegions()) {
              if (region != null) {
                // The low two bits of the policy ordinal are ORed into the start address.
                dma_tbl.putInt((int) region.address
                    | region.platform.ordinal() & ((1 << 2) - 1));
                dma_tbl.putInt((int) (region.address + region.size));
              } else {
                // The first null region ends the list.
                break;
              }
            }

            dma_tbl.position(dmaOffset);
            while (dma_tbl.hasRemaining()) {
              Logger.debug("0x%08x 0x%08x \n", dma_tbl.getInt(), dma_tbl.getInt());
            }

            // Only the first matching zone is written.
            break;
          }
        }
      }
    }

    if (Platform.getArch().architecture == Architecture.ARMV7M) {
      String mp = "/mpu_tbl/";
      int mpOffset = new String(image, StandardCharsets.US_ASCII).indexOf(mp);
      if (mpOffset < 0) {
        Logger.error("symbol not found %s.", mp);
      }

      Logger.debug("resolving symbol %S @ offset %d \n", mp, mpOffset);
      // (xlen<<6)/8 is 256 bytes for xlen 32; each zone takes pmpRegionCount 8-byte entries.
      var mpu_tbl = ByteBuffer.wrap(image, mpOffset, (xlen << 6) / 8);
      mpu_tbl.order(ByteOrder.LITTLE_ENDIAN);
      for (var i = 0; i < config.getZones().size(); i++) {
        var zone = config.getZones().get(i);

        if (zone != null) {
          writeMpuRegions(zone.getRegions(), mpu_tbl, i);
        } else {
          // A null zone still advances one slot of pmpRegionCount 8-byte entries.
          mpu_tbl.position(mpu_tbl.position() + pmpRegionCount * 8);
        }
      }

    } else {
      // pmp_tbl per zone symbol
      String pmp = "/pmp_tbl/";
      int pmpOffset = new String(image, StandardCharsets.US_ASCII).indexOf(pmp);
      if (pmpOffset < 0) {
        Logger.error("symbol not found %s.", pmp);
      }

      Logger.debug("resolving symbol %S @ offset %d \n", pmp, pmpOffset);
      // 320 bytes are 4 zone slots of 80 bytes each (16 cfg bytes plus 16 four-byte addresses). A
      // null zone still advances one slot, so later zones keep their positions.
      var pmp_tbl = ByteBuffer.wrap(image, pmpOffset, 320);
      pmp_tbl.order(ByteOrder.LITTLE_ENDIAN);

      for (var zone : config.getZones()) {

        if (zone != null) {
          // writePmpTable writes 80 bytes for a Zone owner on both XLENs, which matches the skip
          // below.
          writePmpTable(zone.getRegions(), pmp_tbl, zone);
        } else {
          pmp_tbl.position(pmp_tbl.position() + 80);
        }
      }
    }

    if (Platform.getArch().harts > 1) {
      // hart pmp symbol
      String htpmp = "/hart_pmp_tbl/";
      int htpmpOffset = new String(image, StandardCharsets.US_ASCII)
          .indexOf(htpmp);
      if (htpmpOffset < 0) {
        Logger.error("symbol not found %s.", htpmp);
      }

      Logger.debug("resolving symbol %S @ offset %d \n", htpmp, htpmpOffset);
      // Non-zone owners take 96 bytes: 16 cfg bytes plus 16 five-byte addresses.
      var hart_tbl = ByteBuffer.wrap(image, htpmpOffset, hartCount * 96);
      hart_tbl.order(ByteOrder.LITTLE_ENDIAN);

      for (var hartConfig : config.getHarts()) {
        if (hartConfig != null && hartConfig.getRegions() != null) {
          writePmpTable(hartConfig.getRegions(), hart_tbl, hartConfig);
        } else {
          hart_tbl.position(hart_tbl.position() + 96);
        }
      }
    }
    return;
  }

  /**
   * The digest slot is xlen bytes at chsdOffset, 32 bytes for SHA-256 or 64 for SHA-512, which
   * equals each digest's length. The hash covers everything after the slot, so the slot itself is
   * never hashed.
   */
  public final void patchDigest() {
    byte[] image = sections.get(0).data;
    byte[] digest = null;
    int xlen = Platform.getArch().xlen;
    String method = xlen == 32 ? "SHA-256" : "SHA-512";

    // digest slot offset inside the image, per architecture
    int chsdOffset = 4
        * (Platform.getArch().architecture == Architecture.ARMV7M
            ? 3
            : Platform.getArch().architecture == Architecture.RV64
                ? 2
                : Platform.getArch().architecture == Architecture.RV32
                    ? 1
                    : Platform.getArch().architecture == Architecture.RV32E
                        ? 1
                        : -1);

    // SHA-256 for 32bit XLEN, SHA-512 otherwise, over the image after the slot
    try {
      // The slot offset is 12 for ARMV7M, 8 for RV64 and 4 for RV32 or RV32E.
      byte[] tx = Arrays.copyOfRange(image, chsdOffset + xlen, image.length);
      MessageDigest hash = MessageDigest.getInstance(method);
      digest = hash.digest(tx);

    } catch (NoSuchAlgorithmException e) {
      Logger.error("no such algorithm " + method + "\n");
    }

    ByteBuffer buffer = ByteBuffer.wrap(digest);
    ByteBuffer o = ByteBuffer.allocate(xlen);
    o.order(ByteOrder.LITTLE_ENDIAN);

    // rotate each digest word left and store it little endian
    final int[] shifts = { 17, 15, 13, 11, 9, 7, 5, 3 };
    // Eight words are read big-endian from the digest, each rotated left by its own shift, and
    // written little-endian. For example, 0x80000001 rotated by 17 gives 0x00030000.
    for (int b = 0; b < shifts.length; b++) {
      if (xlen == 32) {
        int dword = buffer.getInt();
        int shift = shifts[b];
        o.putInt((dword << shift) | (dword >>> (32 - shift)));
      } else {
        long qword = buffer.getLong();
        int shift = shifts[b];
        o.putLong((qword << shift) | (qword >>> (64 - shift)));
      }
    }

    byte[] dd = o.array();
    // The result overwrites the slot in the image array.
    System.arraycopy(dd, 0, image, chsdOffset, xlen);

    buffer = ByteBuffer.wrap(dd);
    Logger.debug("%08x ... %08x\n", buffer.getInt(), buffer.getInt(buffer.limit() - 4));
  }

  /**
   * Encodes up to pmpRegionCount regions of one zone as ARMv7-M RBAR/RSAR pairs. Parts of a range that
   * do not fill a subregion take extra region numbers after the main one.
   */
  @SuppressWarnings("unchecked")
  private void writeMpuRegions(List regions, ByteBuffer pmp_tbl, int zoneId) {
    // Both arrays are indexed by MPU region number, and numbers that are never assigned keep 0.
    long[] mpu_rbar = new long[pmpRegionCount];
    long[] mpu_rsar = new long[pmpRegionCount];
    // Last region number used; splitRange also advances it, so region numbers can run ahead of the
    // input index i.
    int mpuRegionIdx = -1;

    for (int i = 0; i < pmpRegionCount; i++) {
      // Missing or null entries count as size 0.
      long size = regions.size() > i && regions.get(i) != null ? ((Region) regions.get(i)).size : 0;
      long base = regions.size() > i && regions.get(i) != null
          ? ((Region) regions.get(i)).address
          : 0;
      // end comes from the unrounded size. Sizes below 96 are kept and larger ones go through
      // roundUpPow2, for example 100 becomes 256, so the window only grows around [base, end).
      long end = base + size;
      Policy policy = regions.size() > i && regions.get(i) != null
          ? ((Region) regions.get(i)).platform
          : null;

      // round sizes from 96 bytes up to a power of two
      if (size < 96
          || (size == 32 || size == 64 || size == 128))
        ;
      else
        size = roundUpPow2(size);

      // grow the region until its size-aligned window covers [base, end)
      long alignedBase;
      long alignedEnd;
      // The window is aligned down to size and doubled until it reaches end. For base 0x20000180
      // and size 0x100, the windows tried are 0x100-0x200, then 0x000-0x200, then 0x000-0x400.
      while (true) {
        if ((base & (size - 1)) != 0) {
          long alignMask = ~(size - 1);
          alignedBase = alignMask & base;
          size = ~alignMask + 1;
          alignedEnd = alignedBase + size;
        } else {
          alignedBase = base;
          alignedEnd = base + size;
        }
        if (alignedEnd >= end) {
          break;
        }
        size <<= 1;
      }

      boolean valid = false;

      // Size 0 means an empty input slot.
      if (size != 0) {
        // arm mpu min address granularity 32 bytes
        if ((alignedBase & 0b11111) != 0) {
          Logger.error(
              "[mpugen] Region base address 0x%08X is not aligned to a minimum of 32 bytes\n",
              alignedBase);
        }

        if ((size & 0b11111) != 0) {
          Logger.error(
              "[mpugen] Region size 0x%X is not aligned to a minimum of 32 bytes\n",
              size);
        }

        valid = true;
      }

      if (valid) {
        mpuRegionIdx++;
        if (mpuRegionIdx >= pmpRegionCount) {
          Logger.error(
              "Invalid base / size alignment for zone %d.\n",
              zoneId + 1);
        }
      } else {
        // empty slot
        if (++mpuRegionIdx < pmpRegionCount) {
          mpu_rbar[mpuRegionIdx] = encodeEntry(mpuRegionIdx, 0);
          mpu_rsar[mpuRegionIdx] = 0; // NULL region
        }

        continue;
      }

      // Sizes of 128 bytes or less have no subregions, so they are written as plain regions.
      if (size == 32 || size == 64 || size == 128) {
        mpu_rbar[mpuRegionIdx] = encodeEntry(mpuRegionIdx, alignedBase);
        mpu_rsar[mpuRegionIdx] = encodeRegion(size, 0, policy);
        continue;
      }

      // calculate subregion mask
      long sub = size / 8;
      long mask = 0;
      // Keeps the main region's number, because splitRange advances mpuRegionIdx.
      int regionIdx = mpuRegionIdx;

      // decompose the range into 8 subregions, partial ones get extra regions
      for (long b = alignedBase; b < alignedEnd; b += sub) {
        // Midpoint of the subregion; it decides whether the partial part is added by an extra
        // region or cut away by disabling the subregion.
        var ba = b + sub / 2;

        if (b + sub <= base || b >= end) {

          // subregion outside the range, disable it
          mask |= 0b10000000;

        } else if (base > b && base < b + sub) {

          // The subregion stays enabled, and a higher-numbered region with null policy (default
          // permission bits) covers [b, base). Under ARMv7-M, the higher number takes priority
          // where regions overlap.
          if (base <= ba) {

            // range starts in the lower half: add the preceding part
            mpuRegionIdx = splitRange(mpu_rbar, mpu_rsar, mpuRegionIdx, b,
                base, null, zoneId);

          } else {

            // range starts in the upper half: cover the rest, disable subregion
            mpuRegionIdx = splitRange(mpu_rbar, mpu_rsar, mpuRegionIdx, b + sub,
                base, policy, zoneId);

            // set srd bit position
            mask |= 0b10000000;
          }
        } else if (end > b && end < b + sub) {

          // Mirror of the start case, with the extra region covering [end, b+sub).
          if (end > ba) {

            // range ends in the upper half: add the following part
            mpuRegionIdx = splitRange(mpu_rbar, mpu_rsar, mpuRegionIdx, b + sub,
                end, null, zoneId);
          } else {

            // range ends in the lower half: cover it, disable subregion
            mpuRegionIdx = splitRange(mpu_rbar, mpu_rsar, mpuRegionIdx, b, end,
                policy, zoneId);

            // set srd bit position
            mask |= 0b10000000;
          }
        } else {
          // subregion fully inside the range
        }

        // Bit 7 is set for a disabled subregion, then shifted right at every step except the last,
        // so subregion k ends up in bit k.
        if (b + sub != alignedEnd) {
          mask >>= 1;
        }
      }

      // record region
      mpu_rbar[regionIdx] = encodeEntry(regionIdx, alignedBase);
      // The main region is written last under its own number, with the subregion disable mask.
      mpu_rsar[regionIdx] = encodeRegion(size, mask, policy);
    }

    for (int p = 0; p < pmpRegionCount; p++) {
      Logger.debug("mpu_rbar[%d] 0x%08x \n", p, mpu_rbar[p]);
      Logger.debug("mpu_rsar[%d] 0x%08x \n", p, mpu_rsar[p]);
    }

    // write region register pairs
    for (int p = 0; p < pmpRegionCount; p++) {
      // 8 bytes per region number: the base/number word, then the size/attribute word.
      pmp_tbl.putInt((int) mpu_rbar[p]);
      pmp_tbl.putInt((int) mpu_rsar[p]);
    }
  }

  /**
   * Returns at least 256, otherwise the smallest power of two not below size: 300 gives 512 and
   * 512 stays 512.
   */
  private static long roundUpPow2(long size) {
    if (size <= 256) {
      return 0x100; // minimum region size
    }

    long powofTwo = 1;
    while (powofTwo < size) {
      powofTwo <<= 1;
    }

    return powofTwo;
  }

  /**
   * A null or unmatched policy gets the same bits as $$$. For example, RW gives AP 3 with XN set,
   * and RX gives AP 2 with XN clear.
   */
  private static long permBits(Policy policy) {
    // XN (bit 28) and AP (bits 26:24) fields
    if (policy != null) {
      switch (policy) {
      case $$$:
        return 0x11000000L;
      case R:
        return 0x12000000L;
      case W:
        return 0x12000000L;
      case RW:
        return 0x13000000L;
      case X:
        return 0x01000000L;
      case RX:
        return 0x02000000L;
      case WX:
        return 0x01000000L;
      case RWX:
        return 0x03000000L;
      default:
        break;
      }
    }
    return 0x11000000L;
  }

  /**
   * Index of the highest set bit: 256 gives 8, and 0 gives -1.
   */
  private static long log2(long size) {
    int position = -1;
    for (long s = size; s != 0; s >>= 1) {
      position++;
    }
    return position;
  }

  /**
   * << binds before |, so this is address | 0x10 | region. For region 2 at 0x20000000 the result
   * is 0x20000012.
   */
  private static long encodeEntry(int region, long address) {
    // VALID bit and region number
    return address | (1) << 4 | region;
  }

  /**
   * - binds before <<, so the size field is (log2-1) in bits 5:1. For 256 bytes that gives 7<<1,
   * which with the enable bit is 0x0F; the mask goes in bits 15:8.
   */
  private static long encodeRegion(long size, long mask, Policy policy) {
    // size field, enable bit, subregion disable mask and permissions
    return log2(size) - 1 << 1 | 0b1 | (mask << 8) | permBits(policy);
  }

  // cover the span between from and to with additional regions
  private static int splitRange(long[] mpu_rbar, long[] mpu_rsar, int rlb,
      long from, long to, Policy policy, int zoneId) {

    // When to > from the span is covered upward from from; otherwise it is covered downward,
    // ending at from. The last region number used is returned.
    if (to > from)
      while (from != to) {
        // Each extra region takes the next region number.
        if (++rlb >= pmpRegionCount) {
          Logger.error(
              "Invalid base / size alignment for zone %d.\n", zoneId + 1);
        }

        // Power of two not below the remaining span, at least 256.
        long rounded = roundUpPow2(to - from);
        if (((from) & (rounded - 1)) != 0) {
          if (to - from == 32 || to - from == 64 || to - from == 128) {
            long size = to - from;
            long limit = from;
            from += size;

            mpu_rbar[rlb] = encodeEntry(rlb, limit);
            mpu_rsar[rlb] = encodeRegion(size, 0, policy);
          } else
            Logger.error(
                "Invalid base / size alignment for zone %d.\n", zoneId + 1);
        } else {
          // Covers the whole subregions that fit in the span and disables the rest. For 0x20000000
          // to 0x200000A0: 160/32 is 5, and 0xFF<<5 masked to 0xE0 disables subregions 5-7.
          long subregion = (to - from) / (rounded / 8);

          long mask = 0b11111111;
          long limit = from;
          from += subregion * (rounded / 8);
          for (long s = subregion; s > 0; s--) {
            mask <<= 1;
          }
          mask &= 0b11111111;

          mpu_rbar[rlb] = encodeEntry(rlb, limit);
          mpu_rsar[rlb] = encodeRegion(rounded, mask, policy);
        }
      }
    else
      while (from != to) {
        if (++rlb >= pmpRegionCount) {
          Logger.error(
              "Invalid base / size alignment for zone %d.\n", zoneId + 1);
        }

        long rounded = roundUpPow2(from - to);
        if (((from) & (rounded - 1)) != 0) {
          if (from - to == 32 || from - to == 64 || from - to == 128) {
            long size = from - to;
            long limit = from - size;
            from -= size;

            mpu_rbar[rlb] = encodeEntry(rlb, limit);
            mpu_rsar[rlb] = encodeRegion(size, 0, policy);
          } else
            Logger.error(
                "Invalid base / size alignment for zone %d.\n", zoneId + 1);
        } else {
          long subregion = (from - to) / (rounded / 8);

          long mask = 0b11111111;
          // The region is placed to end at from, and low subregions are disabled. For 0x20000200
          // down to 0x20000160: base 0x20000100, and mask 0xFF>>5 = 0x07 leaves 0x160-0x200
          // enabled.
          long limit = (from) - rounded;
          from -= subregion * (rounded / 8);
          for (long s = subregion; s > 0; s--) {
            mask >>= 1;
          }
          mask &= 0b11111111;

          mpu_rbar[rlb] = encodeEntry(rlb, limit);
          mpu_rsar[rlb] = encodeRegion(rounded, mask, policy);
        }
      }

    return rlb;
  }

  /**
   * Encodes regions as PMP entries (NA4, NAPOT or TOR, with the access mode in cfg bits 4:3) and
   * appends 16 cfg bytes followed by 16 addresses, 80 bytes for a Zone owner and 96 otherwise.
   */
  @SuppressWarnings("unchecked")
  private static void writePmpTable(List regions, ByteBuffer pmp_tbl,
      Object owner) {
    int pmpregs = Platform.getArch().pmpRegions;
    // There are always 16 slots whatever pmpregs is, and unused ones stay 0, which means mode OFF.
    byte[] pmpcfg = new byte[16];
    long[] pmpaddr = new long[16];
    int idx = 0;

    // up to 16 regions TOR + NAPOT style mix
    for (Region r : (List<Region>) regions) {
      // insert NA4 region
      if (idx < pmpregs && r.size == 4) {
        // Mode NA4 (0x10); the address register holds the byte address shifted right by 2.
        pmpcfg[idx] = (byte) ((0b10 << 3) | r.platform.ordinal());
        pmpaddr[idx++] = r.address >> 2;
        continue;
      }

      // insert NAPOT region
      if (idx < pmpregs
          && (r.size & (r.size - 1)) == 0 && (r.address % r.size) == 0) {
        // + binds before >>. For 0x80000000 with size 0x1000 the result is 0x200001FF, whose 9
        // trailing ones encode 4096 bytes.
        pmpcfg[idx] = (byte) ((0b11 << 3) | r.platform.ordinal());
        pmpaddr[idx++] = r.address + (r.size / 2 - 1) >> 2;
        continue;
      }

      // These two Arch values refuse TOR regions.
      if (Platform.getArch() == Arch.N22_ILM
          || Platform.getArch() == Arch.N22_FLASH) {
        Logger.error("Invalid TOR region: %s.\n", r);
        continue;
      }

      // insert TOR empty entry
      if (idx < pmpregs - 1) {
        // TOR needs two entries: an OFF entry holding the base, then a TOR entry holding the end.
        // For 0x80000000 with size 0x1800 these are 0x20000000 and 0x20000600.
        pmpcfg[idx] = (byte) 0;
        pmpaddr[idx++] = r.address >> 2;
      } else {
        Logger.error(
            "Too many regions for %d PMP registers (TOR takes 2 PMP regs).\n",
            pmpregs);
        continue;
      }

      // insert TOR complete entry
      pmpcfg[idx] = (byte) ((0b01 << 3) | r.platform.ordinal());
      pmpaddr[idx++] = (r.address + r.size) >> 2;
    }

    // register byte order is top down
    if (Platform.getArch().xlen == 32) {
      // Entry 0 goes in the lowest byte of each cfg register.
      int pmpcfg0 = ((pmpcfg[3] << 24) | (pmpcfg[2] << 16) | (pmpcfg[1] << 8)
          | pmpcfg[0]);
      int pmpcfg1 = ((pmpcfg[7] << 24) | (pmpcfg[6] << 16) | (pmpcfg[5] << 8)
          | pmpcfg[4]);

      int pmpcfg2 = ((pmpcfg[11] << 24) | (pmpcfg[10] << 16) | (pmpcfg[9] << 8)
          | pmpcfg[8]);
      int pmpcfg3 = ((pmpcfg[15] << 24) | (pmpcfg[14] << 16) | (pmpcfg[13] << 8)
          | pmpcfg[12]);

      // registers populated with XLEN = 32
      pmp_tbl.putInt(pmpcfg0);
      pmp_tbl.putInt(pmpcfg1);
      pmp_tbl.putInt(pmpcfg2);
      pmp_tbl.putInt(pmpcfg3);

      // populate pmpaddr of 16 regs RV32, other owners than zones with an extra high byte
      for (long addr : pmpaddr) {
        // RV32 address words are 4 bytes, plus a fifth high byte for non-zone owners.
        pmp_tbl.putInt((int) addr);
        if (!(owner instanceof Zone)) {
          pmp_tbl.put((byte) (addr >> 32));
        }
      }

    } else {
      // registers populated with XLEN = 64
      long pmpcfg0 = ((long) pmpcfg[7] << 56) | ((long) pmpcfg[6] << 48)
          | ((long) pmpcfg[5] << 40) | ((long) pmpcfg[4] << 32)
          | ((long) pmpcfg[3] << 24) | ((long) pmpcfg[2] << 16)
          | ((long) pmpcfg[1] << 8) | (long) pmpcfg[0];
      long pmpcfg1 = ((long) pmpcfg[15] << 56) | ((long) pmpcfg[14] << 48)
          | ((long) pmpcfg[13] << 40) | ((long) pmpcfg[12] << 32)
          | ((long) pmpcfg[11] << 24) | ((long) pmpcfg[10] << 16)
          | ((long) pmpcfg[9] << 8) | (long) pmpcfg[8];

      pmp_tbl.putLong(pmpcfg0);
      pmp_tbl.putLong(pmpcfg1);

      // zones store 4 byte addresses, other owners an extra high byte
      if (owner instanceof Zone) {
        // On RV64 the two cfg longs are 16 bytes as well, so the slot sizes stay 80 and 96.
        for (long addr : pmpaddr) {
          pmp_tbl.putInt((int) addr);
        }
      } else {

        for (long addr : pmpaddr) {
          pmp_tbl.putInt((int) addr);
          pmp_tbl.put((byte) (addr >> 32));
        }
      }
    }

    // Logs set entries and the entries just before a set one, such as the base half of a TOR pair.
    for (int p = 0; p < pmpregs; p++) {
      if (pmpcfg[p] != 0
          || (p < pmpregs - 1 && pmpcfg[p + 1] != 0)) {
        Logger.debug("pmpcfg[%d] 0x%02x pmpaddr[%d] 0x%08x \n", p, pmpcfg[p],
            p, pmpaddr[p]);
      }
    }
  }

  // Intel HEX two's complement checksum over the record bytes
  private static byte hexChecksum(StringBuffer line) {
    int checksum = 0;
    // Sums the hex byte pairs after ':'. Over a full record including its checksum the result is 0
    // when valid; without the checksum it is the checksum to append.
    for (int i = 1; i < line.length() - 1; i += 2) {
      checksum += Integer.parseInt(line.substring(i, i + 2), 16);
    }
    // ~(s-1) is -s. For ":00000001" the sum 1 gives 0xFF.
    return (byte) ~(checksum - 1);
  }

}
