/*
 * Holds one zone's settings as the config parser fills them: a bit set of interrupt numbers, a bit
 * set of PLIC sources, a set of CLIC sources and a fixed array of memory ranges with one slot per
 * PMP register. The list and set getters return unmodifiable views. toString prints both bit sets
 * in binary, then each non-null range.
 */
package com.seldedex.multizone;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@SuppressWarnings("ConstantConditions")
public final class Zone {

    public final int number;
    /**
     * Bit i set means interrupt i belongs to this zone; the parser sets bits 3 and 7 for every new
     * zone and bit 11 when PLIC sources are given.
     */
    BigInteger irqs = BigInteger.ZERO;
    BigInteger plicSources = BigInteger.ZERO;
    Set<Integer> clicSources = new HashSet<>(7);
    final MemoryRange[] ranges = new MemoryRange[MultiZoneCli.getArch().pmpRegs];

    public final BigInteger getPlicSources() {
        return plicSources;
    }
    public final BigInteger getIrqs() {
        return irqs;
    }
    public final Set<Integer> getClicSources() {
        return Collections.unmodifiableSet(clicSources);
    }
    /**
     * Slot 0 is null when the zone defined no ranges.
     */
    public final MemoryRange getFirstRange() {
        return ranges[0];
    }
    public final List<MemoryRange> getRangeList() {
        return Collections.unmodifiableList(Arrays.asList(ranges));
    }
    
    public Zone(int n) {
        number = n;
    }
    
    @Override
    public final String toString() {
        StringBuffer s = new StringBuffer();
        s.append(String.format("irq %s \n", irqs.toString(2)));
        s.append(String.format("plic %s \n", plicSources.toString(2)));
        for (MemoryRange i : ranges) {
            if (i != null) {
                s.append(i.toString()).append('\n');
            }
        }
        return s.toString();
    }
    
}
