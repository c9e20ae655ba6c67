/*
 * Reads a zone configuration text file into Zone objects, HartConfig objects and a scheduler tick,
 * then checks the result. The constructor runs loadConfig and then validate, which works on the
 * arrays loadConfig filled. The parser keeps a current parent, either a zone or a hart, and a
 * current range, so base, size, rwx and load entries apply to whatever zone or hart entry came
 * last. Problems are reported through Log with file name and line number; validate looks for
 * shared interrupts and sources, oversized ranges, kernel overlaps and a missing deny-all range
 * per hart, and checkOverlap warns about overlapping executable ranges.
 */
package com.seldedex.multizone;

import static com.seldedex.multizone.MultiZoneCli.getArch;
import static com.seldedex.multizone.MultiZoneCli.getKernelFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

@SuppressWarnings("ConstantConditions")
public final class ZoneConfig {
    
    /**
     * Zone numbers in the file run from 1 to this value and are stored at index number minus 1.
     */
    private static final int MAX_ZONES = 4;

    /**
     * Set from the 'tick' entry, which accepts 0 to 1000; 0 triggers the preemption-disabled
     * warning in validate.
     */
    private int tick = 0;
    private final Zone[] zones = new Zone[MAX_ZONES];
    /**
     * One slot per hart; several slots share one HartConfig when a single entry lists several
     * numbers, e.g. hart=1,2 stores the same object at indexes 0 and 1.
     */
    private final HartConfig[] harts = new HartConfig[getArch().harts];

    public final int getTick() {
        return tick;
    }
    /**
     * n is a 0-based index; a zone never defined in the file gives null.
     */
    public final Zone getZone(int n) {
        return zones[n];
    }
    public final List<Zone> getZones() {
        return Collections.unmodifiableList(Arrays.asList(zones));
    }
    public final List<HartConfig> getHarts() {
        return Collections.unmodifiableList(Arrays.asList(harts));
    }
    
    public ZoneConfig(String filename) {
        loadConfig(filename);
        validate();
    }
    
    @SuppressWarnings("SwitchStatementWithoutDefaultBranch")
    private void loadConfig(String filename) {
        
        try {
            
            // Next free slot in the current parent's range array; reset to 0 whenever a zone or
            // hart entry starts a new parent.
            int rangeIndex = -1;            
            // Most recent range created by a base entry; size, rwx and load entries write into it.
            MemoryRange range = null;
            // At most one of zone and hart is non-null at a time, because each new parent clears
            // the other.
            Zone zone = null;
            HartConfig hart = null;
            
            Scanner reader = new Scanner(new File(filename));
                
            int lineNumber = 0;
            while (reader.hasNextLine()) {

                // Each line is trimmed, stripped of all whitespace, cut at the first '#' and
                // lowercased, so '  Base = 0x8000 # ram' becomes 'base=0x8000' and a comment-only
                // line becomes empty and is skipped.
                String line = reader.nextLine().trim();
                lineNumber++;
                
                if (line.length() > 0) {
                    line = line.replaceAll("\\s+", "");
                }
                if (line.length() > 0 && line.indexOf('#') >= 0) {
                    line = line.substring(0, line.indexOf('#'));
                }
                if (line.length() > 0) {
                    line = line.toLowerCase();
                }
                if (line.length() == 0) {
                    continue;
                }
                
                Log.debug("cfg > %s \n", line);
                
                // Several entries may share a line, separated by semicolons, e.g.
                // 'zone=1;base=0x20000000;size=4k;rwx=rx', and are applied left to right.
                for (String entry : line.split(";")) {

                    // With whitespace already removed, a valid entry splits into exactly one key
                    // and one value.
                    String[] keyvalue = entry.split("="); 
                    if (keyvalue.length != 2) {
                        Log.error("invalid config entry: %s \n", entry);
                    }

                    String key = keyvalue[0];
                    String value = keyvalue[1];

                    switch (key) {
                        case "tick":
                            // A value that is not a number makes parseInt throw, which ends
                            // reading through the generic catch at the end of loadConfig.
                            int ticks = Integer.parseInt(value);
                            if (ticks >= 0 && ticks <= 1000) {
                                tick = ticks;
                            } else {
                                Log.error("%s (%d) - Invalid tick value %d, range 0 to 1000.\n", filename, lineNumber, ticks);
                            }
                            break;
                        case "hart":
                            String[] harts = value.split(",");
                            // The new HartConfig becomes the current parent, so following base
                            // entries fill its ranges.
                            hart = new HartConfig();
                            rangeIndex = 0;
                            zone = null;
                            for (String s : harts) {
                                int n = Integer.parseInt(s);
                                // Hart numbers are 1-based; with 2 harts only 1 and 2 are
                                // accepted.
                                if (n > 0 && n <= getArch().harts) {
                                    this.harts[n - 1] = hart;                                    
                                } else {
                                    Log.error("%s (%d) - Invalid hart number %d, range 1 to %d.\n", filename, lineNumber, n, getArch().harts);
                                }
                            }
                            break;
                        case "zone":
                            int z = Integer.parseInt(value);
                            if (z > 0 && z <= MAX_ZONES) {
                                zone = new Zone(z);
                                // Every zone starts with interrupt bits 3 and 7; validate leaves
                                // bits 3, 7 and 11 out of its ownership check, so all zones can
                                // hold them.
                                zone.irqs = zone.irqs.setBit(7).setBit(3);
                                // Defining the same zone number again replaces the earlier Zone
                                // object.
                                this.zones[z - 1] = zone;
                                rangeIndex = 0;
                                hart = null;
                            } else {
                                Log.error("%s (%d) - Invalid zone number %d, range 1 to %d.\n", filename, lineNumber, z, MAX_ZONES);
                            }
                            break;
                        case "base":
                            // A parent holds at most pmpRegs ranges, and rangeIndex counts those
                            // already added to it.
                            if (rangeIndex >= getArch().pmpRegs) {
                                Log.error("%s (%d) - Too many regions, max %d.\n", filename, lineNumber, getArch().pmpRegs);
                            } else {
                                range = new MemoryRange();
                                // The range goes to the current zone if there is one, otherwise to
                                // the current hart; rangeIndex advances only in those two cases.
                                if (zone != null) {
                                    zone.ranges[rangeIndex++] = range;
                                } else if (hart != null) {
                                    hart.ranges[rangeIndex++] = range;
                                } else {
                                    Log.error("%s (%d) - Range has no parent: \"%s\".\n", filename, lineNumber, line);
                                }
                                // Long.decode accepts decimal, 0x hex and leading-0 octal, e.g.
                                // 0x80000000 becomes 2147483648.
                                range.base = Long.decode(value);
                            }
                            // Base alignment is 32 bytes on ARMV7M and 4 bytes otherwise;
                            // 0x20000010 passes elsewhere but fails on ARMV7M, since 16 is not a
                            // multiple of 32.
                            int addrAlign = (getArch().architecture == Architecture.ARMV7M) ? 32 : 4;
                            if (range.base % addrAlign != 0) {
                                Log.error("%s (%d) - Invalid address %s, must be aligned to %d.\n", filename, lineNumber, value, addrAlign);
                            }
                            break;
                        case "size":
                            // A trailing k, m, g or t multiplies by a power of 1024; '64k' gives
                            // factor 1024 and number 64, so size 65536, and '0x10k' gives 16384,
                            // since hex digits never contain these letters.
                            long factor = 1;
                            if (value.endsWith("k")) {
                                factor = 1024;
                            } else if (value.endsWith("m")) {
                                factor = 1024 * 1024;
                            } else if (value.endsWith("g")) {
                                factor = 1024 * 1024 * 1024;
                            } else if (value.endsWith ("t")) {
                                // The L suffix makes this product a long, because 1024 to the
                                // fourth is 2^40 and exceeds int, while the g factor 2^30 still
                                // fits in an int.
                                factor = 1024L * 1024 * 1024 * 1024;
                            } 

                            range.size = factor;
                            range.size *= Long.decode(value.replace("k", "").replace("m", "").replace("g", "").replace("t", ""));

                            // On ARMV7M a size must be at least 32 and a multiple of 32, elsewhere
                            // at least 4 and a multiple of 4; e.g. 48 fails alignment on ARMV7M
                            // but passes elsewhere.
                            int minSize = (getArch().architecture == Architecture.ARMV7M) ? 32 : 4;
                            int sizeAlign = (getArch().architecture == Architecture.ARMV7M) ? 32 : 4;

                            if (range.size < minSize) {
                                Log.error("%s (%d) - Invalid size %s, min %d.\n", filename, lineNumber, value, minSize);
                            } else if (range.size % sizeAlign != 0) {
                                Log.error("%s (%d) - Invalid size %s, must be aligned to %d.\n", filename, lineNumber, value, sizeAlign);
                            }
                            break;
                        case "rwx":
                            // '---' cannot be an enum constant name, so the deny-all policy is
                            // matched through the constant $$$.
                            value = value.equals("---") ? "$$$" : value;
                            range.rwx = null;
                            // Matching is by case-insensitive constant name, so 'rx' selects
                            // AccessMode.RX; an unknown string leaves rwx null.
                            for (AccessMode s : AccessMode.values()) {
                                if (s.name().equalsIgnoreCase(value)) {
                                    range.rwx = s;
                                }
                            }   if (range.rwx == null) {
                                Log.error("%s (%d) - Invalid rwx policy %s for %s.\n", filename, lineNumber, value, zone != null ? "zone " + zone.number : "hart");
                            } else if (range.rwx == AccessMode.W || range.rwx == AccessMode.WX) {
                                Log.error("%s (%d) - Invalid rwx policy %s for %s (RISC-V reserved).\n", filename, lineNumber, value, zone != null ? "zone " + zone.number : "hart");
                            }
                            break;
                        case "plic":
                            if (getArch().plicSourceCount == 0) {
                                Log.error("%s (%d) - Invalid entry %s, no PLIC controller available.\n", filename, lineNumber, entry);
                            }
                            for (String s : value.split(",")) {
                                int plic = Integer.parseInt(s);
                                // PLIC sources are 1-based up to plicSourceCount, and source n
                                // sets bit n of plicSources.
                                if (plic > 0 && plic <= getArch().plicSourceCount) {
                                    zone.plicSources = zone.plicSources.setBit(plic);
                                }
                                else {
                                    Log.error("%s (%d) - Invalid plic source %d, range [1-%d]\n", filename, lineNumber, plic, getArch().plicSourceCount);
                                }
                            }
                            // Any plic entry also gives the zone interrupt bit 11, which validate
                            // requires before accepting its PLIC sources.
                            zone.irqs = zone.irqs.setBit(11);
                            break;
                        case "irq":
                            // Without a CLIC, irq numbers become bits of the zone's irqs: 16 to
                            // 127 on ARMV7M, 16 to irqCount - 1 elsewhere.
                            if (getArch().clicSourceCount <= 0) {
                                for (String s : value.split(",")) {
                                    int irq = Integer.parseInt(s);
                                    if (getArch().architecture == Architecture.ARMV7M) {
                                        if (irq >= 16 && irq <= 127) {
                                            zone.irqs = zone.irqs.setBit(irq);
                                        }
                                        else {
                                            Log.error("%s (%d) - Invalid irq number %d, range [16-127]\n", filename, lineNumber, irq);
                                        }
                                    } else {
                                        if (irq >= 16 && irq <= getArch().irqCount - 1) {
                                            zone.irqs = zone.irqs.setBit(irq);
                                        }
                                        else {
                                            Log.error("%s (%d) - Invalid irq number %d, range [16-%d]\n", filename, lineNumber, irq, getArch().irqCount - 1);
                                        }
                                    }
                                }
                                break;
                            }
                            // with a CLIC controller, irq entries are handled as clic sources
                        case "clic":
                            if (getArch().clicSourceCount == 0) {
                                Log.error("%s (%d) - Invalid entry %s, no CLIC controller available.\n", filename, lineNumber, entry);
                            }
                            for (String s : value.split(",")) {
                                int clic = Integer.parseInt(s);
                                // CLIC sources from 16 to clicSourceCount are kept in a set, so a
                                // source listed twice counts once.
                                if (clic >= 16 && clic <= getArch().clicSourceCount) {
                                    zone.clicSources.add(clic);
                                }
                                else {
                                    Log.error("%s (%d) - Invalid clic source %d, range [16-%d]\n", filename, lineNumber, clic, getArch().clicSourceCount);
                                }
                                // Checked after every source, so the eighth distinct source of a
                                // zone is reported.
                                if (zone.clicSources.size() > 7) {
                                    Log.error("%s (%d) - Too many clic sources for zone %d, clic max 7.\n", filename, lineNumber, zone.number);
                                }
                            }
                            break;
                        case "load":
                            range.load = Long.decode(value);
                            // rangeIndex is 1 only right after the first base of the current
                            // parent, so load is allowed only on that parent's first range.
                            if (rangeIndex != 1) {
                                Log.error("%s (%d) - Invalid load %s, not 1st range.\n", filename, lineNumber, value);
                            }
                            break;
                        default:
                            Log.error("%s (%d) - Invalid entry %s.\n", filename, lineNumber, entry);
                            break;
                    }
                }
            }
            
            reader.close();
        } catch (FileNotFoundException fe) {
            Log.error("can't open %s \n", filename);
        } catch (Exception e) {
            // Any other exception, such as a NumberFormatException from a bad number, stops
            // reading the rest of the file and is reported by class name and message.
            Log.error("%s - %s %s.\n", filename, e.getClass().getSimpleName(), e.getMessage().toLowerCase());
        }
    }
    
    private void validate() {
        
        // The owner tables map an interrupt or PLIC source number from 0 to 127 to the 1-based
        // zone that claimed it, with 0 meaning unclaimed; CLIC ownership uses a map instead.
        int[] irqOwner = new int[128];
        int[] plicOwner = new int[128];
        Map<Integer, Zone> clicOwner = new HashMap<>(28);
        
        // Zones are checked in index order and the loop stops at the first undefined zone, so
        // zones after a gap are not checked.
        for (int n = 0; n < zones.length; n++) {
            
            Zone z = zones[n];
            
            if (z == null) {
                break;
            }
            for (int i = 0; i < 128; i++) {
                // Bits 3, 7 and 11 are set by the parser on every zone or on every zone with PLIC
                // sources, so they are excluded; any other bit claimed by two zones is reported
                // with the earlier owner.
                if (i != 3 && i != 7 && i != 11 && z.irqs.testBit(i)) {
                    if (irqOwner[i] != 0) {
                        Log.error("zone %d - irq %d already assigned to zone %d.\n", n + 1, i, irqOwner[i]);
                    } else {
                        irqOwner[i] = n + 1;
                    }
                }
            }
            for (int i = 0; i < 128; i++) {
                if (z.plicSources.testBit(i)) {
                    // A PLIC source counts only if the zone also has interrupt bit 11, which the
                    // plic entry sets.
                    if (!z.irqs.testBit(11)) {
                        Log.error("zone %d - irq 11 not set.\n", n + 1, i, plicOwner[i]);
                    } else if (plicOwner[i] != 0) {
                        Log.error("zone %d - plic source %d already assigned to zone %d.\n", n + 1, i, plicOwner[i]);
                    } else {
                        plicOwner[i] = n + 1;
                    }
                }
            }
            for (Integer i : z.getClicSources()) {
                // put returns the previous owner, so a non-null result means an earlier zone
                // already claimed this source.
                Zone s = clicOwner.put(i, z);
                if (s != null) {
                    Log.error("zone %d - clic source %d already assigned to zone %d.\n", n + 1, i, s.number);
                }
            }

            // A zone's ranges end at its first null slot; a null slot 0 means the zone has no
            // ranges at all.
            for (int i = 0; i < z.ranges.length; i++) {
                MemoryRange s = z.ranges[i];
                if (s == null) {
                    if (i > 0) {
                        break;
                    } else {
                        Log.error("zone %d - no range definition.\n", n + 1);
                    }
                }
                if (s.rwx == null) {
                    Log.error("zone %d range %d - no rwx policy.\n", n + 1, i + 1);
                }
                // A first range without rx or rwx access gets only a warning.
                if (i == 0 && (s.rwx != AccessMode.RX && s.rwx != AccessMode.RWX)) {
                    Log.warning("zone %d range %d - should include 'rx' policy.\n", n + 1, i + 1);
                }
                // Example: base 0xFFFFF000 with size 0x2000 ends at 0x100000FFF, which exceeds 32
                // bits; a range whose last byte is 0xFFFFFFFF fits.
                if (s.base + s.size > 0x100000000L) {
                    Log.error("zone %d range %d - too large (32-bit max)\n", n + 1, i + 1);
                }
                // Kernel regions are checked only when no kernel file is set. A hit is when the
                // range and a kernel region share any byte.
                if (getKernelFile() == null) {
                    for (int k = 0; k < getArch().kernelRegionCount(); k++) {
                        long r1 = s.base;
                        long r2 = s.base + s.size - 1;
                        long k1 = getArch().kernelRegionBase(k);
                        long k2 = getArch().kernelRegionBase(k) + getArch().kernelRegionSize(k) - 1;
                        if (r1 <= k2 && k1 <= r2) {
                            Log.error("zone %d range %d - kernel reserved [0x%08X - 0x%08X]\n", n + 1, i + 1, k1, k2);
                        }
                    }
                }
                // Runs once per range, so each range is compared with every range defined before
                // it.
                checkOverlap(n, i);
            }
        }       
        // Hart ranges are checked only on architectures with more than one hart.
        if (getArch().harts > 1) {
            
            for (int n = 0; n < harts.length; n++) {
                MemoryRange s;
                HartConfig h = harts[n];
                if (h == null) {
                    break;
                }
                for (int i = 0; i < h.ranges.length; i++) {
                    if ((s = h.ranges[i]) == null) {
                        break;
                    }
                    // Hart ranges may reach 2^40 bytes; base 0xFF00000000 with size 0x100000000
                    // ends exactly at the limit and passes.
                    if (s.base + s.size > 0x10000000000L) {
                        Log.error("hart %d range %d - too large (40-bit max)\n", n + 1, i + 1);
                    }
                }
            }

            for (int n = 0; n < getArch().harts; n++) {
                HartConfig h = harts[n];
                if (h == null || h.ranges == null) {
                    Log.error("hart %d - missing range DENY ALL.\n", n + 1);
                }
                // Finds the last non-null range by skipping each slot whose successor is filled;
                // ranges A, B, null stop at B, and a full array stops at its last slot.
                for (int i = 0; i < h.ranges.length; i++) {
                    if (i != h.ranges.length - 1 && h.ranges[i + 1] != null) {
                        continue;
                    }
                    MemoryRange s = h.ranges[i];
                    // That last range must be the deny-all entry: base 0, size 0x4000000000 (2^38
                    // bytes) and policy $$$, which is what '---' parses into.
                    if (s == null || s.base != 0 || s.size != 0x4000000000L || s.rwx != AccessMode.$$$) {
                        Log.error("hart %d - last range must DENY ALL.\n", n + 1);                        
                    }
                    break;
                }
            }
        }
        
        if (tick == 0) {
            Log.warning("preemptive scheduler disabled (Tick = 0).\n");
        }
    }
    
    /**
     * Warns when range n of zone zn overlaps an earlier range and both have bit value 2 set in
     * their AccessMode ordinal. Ranges are visited zone by zone in slot order and the method
     * returns on reaching (zn, n), so each pair is examined once, from the later range. Bounds are
     * inclusive: [0x1000, 0x1FFF] and [0x1FFF, 0x2FFF] overlap, while a range starting at 0x2000
     * would not.
     */
    private void checkOverlap(int zn, int n) {
       
        for (int zi = 0; zi < zones.length; zi++) {
            for (int ri = 0; ri < zones[zi].ranges.length; ri++) {
                if (zi == zn && ri == n) {
                    return;
                }
                if (zones[zi] != null && zones[zi].ranges[ri] != null) {
                    long a1 = zones[zi].ranges[ri].base;
                    long a2 = zones[zn].ranges[n].base;
                    long a1end = a1 + zones[zi].ranges[ri].size - 1;
                    long a2end = a2 + zones[zn].ranges[n].size - 1;
                    boolean x1 = (zones[zi].ranges[ri].rwx.ordinal() & 2) != 0;
                    boolean x2 = (zones[zn].ranges[n].rwx.ordinal() & 2) != 0;
                    // Two ranges overlap when each one starts no later than the other one ends.
                    if (a1 <= a2end && a2 <= a1end && x1 && x2) {
                        Log.warning("zone %d range %d overlaps zone %d range %d.\n", zn + 1, n + 1, zi + 1, ri + 1);
                    }
                }
            }
        }
    }
    
    @Override
    public final String toString() {
        StringBuffer s = new StringBuffer();
        s.append(String.format("Tick %d \n", tick));
        // Only defined zones are printed, each under a label with its 1-based number.
        for (int i = 0; i < zones.length; i++) {
            if (zones[i] != null) {
                s.append(String.format("Zone%d \n", i + 1)).append(zones[i].toString());
            }
        }
        return s.toString();
    }
        
}
