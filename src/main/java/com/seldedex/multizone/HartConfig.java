/*
 * Holds the memory ranges the config parser assigns to one or more harts, in an array with one
 * slot per PMP register of the architecture; unused slots stay null and toString skips them.
 */
package com.seldedex.multizone;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@SuppressWarnings("ConstantConditions")
public final class HartConfig {

    final MemoryRange[] ranges = new MemoryRange[MultiZoneCli.getArch().pmpRegs];
    
    public final List<MemoryRange> getRanges() {
        return Collections.unmodifiableList(Arrays.asList(ranges));
    }
    @Override
    public final String toString() {
        StringBuffer s = new StringBuffer();
        for (MemoryRange i : ranges) {
            if (i != null) {
                s.append(i.toString()).append('\n');
            }
        }
        return s.toString();
    }
}
