package com.seldedex.multizone;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Zone definition.
 *
 */
public final class Zone {

	/*package*/ BigInteger irq = BigInteger.ZERO;
	/*package*/ BigInteger plic = BigInteger.ZERO;
	/*package*/ Set pending = new HashSet(7);

	/**
	 * @return Assigned zone plic priorities.
	 */
	public final BigInteger getPlic() {
		return plic;
	}

	/**
	 * @return Assigned zone irqs.
	 */
	public final BigInteger getIrq() {
		return irq;
	}

	/**
	 * @return Immutable pending interrupt set.
	 */
	public final Set getPending() {
		// Read-only view: later changes to pending show through, but callers cannot modify it.
		return Collections.unmodifiableSet(pending);
	}

	/*package*/ final List regions;

	/**
	 * @return First memory region.
	 */
	public final Region getFirstRegion() {
		// Throws IndexOutOfBoundsException when the region list is empty.
		return (Region) this.regions.get(0);
	}

	/**
	 * @return Immutable list of memory regions.
	 */
	public final List getRegions() {
		return Collections.unmodifiableList(regions);
	}

	public final int hartCount;

	/**
	 * Public zone constructor.
	 * @param hartCount Number of assigned harts.
	 */
	public Zone(int hartCount) {
		this.hartCount = hartCount;
		// Each zone gets its own list copied from the architecture's regions, so adding or
		// removing entries leaves the Arch list untouched; the Region objects themselves are
		// shared.
		this.regions = new ArrayList(Platform.getArch().regions);
	}

	/**
	 * Zone details conveniently formatted as string.
	 * @return This Zone details formatted as string.
	 */
	@Override
	public final String toString() {
		StringBuffer str = new StringBuffer();
		// Masks print in binary, highest set bit first; an empty mask prints as 0.
		str.append(String.format("irq %s \n",irq.toString(2)));
		str.append(String.format("plic %s \n",plic.toString(2)));
		for(final Iterator it = regions.iterator(); it.hasNext();) {
			final Region r = (Region) it.next();
			// Null entries in the list are skipped.
			if (r != null) str.append(r.toString()).append('\n');
		}

		return str.toString();
	}
}
