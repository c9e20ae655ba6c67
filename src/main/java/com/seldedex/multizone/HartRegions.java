/*
 * Holds the memory regions configured for one hart; the list is filled directly by the
 * configuration parser and printed one region per line.
 */
package com.seldedex.multizone;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class HartRegions {
	
	// ------------ public interface ------------

	final List regions;
	
	final public List getRegions() {
		// The view is read-only but backed by the live list, so callers see regions added later.
		return Collections.unmodifiableList(regions);
	}
	
	// ------------ constructor ------------
	
	public HartRegions() {
		// The PMP register count is only the initial capacity; the list starts empty.
		regions = new ArrayList(Platform.getArch().pmpRegs);
	}

	// ------------ string ------------
	
	@Override
	final public String toString() {
		StringBuffer sb = new StringBuffer();
        for (Iterator iterator = regions.iterator(); iterator.hasNext();) {
            MemoryRange element = (MemoryRange)iterator.next();
            // Null entries are skipped rather than printed.
            if (element != null) {
                sb.append(element.toString()).append('\n');
            }
        }
		return sb.toString();
	}
	
}
