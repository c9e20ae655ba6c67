/*
 * Reads a line-oriented configuration file into up to four zones and one region list per hart,
 * then checks the result, reporting each problem through Logger. The constructor runs parseFile
 * and then validate, so validation sees whatever parsing managed to build. While parsing, a zone=
 * or hart= entry selects the targets for the entries that follow. A base= entry starts a new
 * Region that is added to every selected target, and later size, load and rwx entries fill in that
 * same shared object. Validation then checks interrupt, PLIC and CLIC ownership across zones,
 * region policies, address limits, reserved-range overlaps, writable overlaps between zones, and
 * each hart's final deny-all region.
 */
package com.seldedex.multizone;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

public final class ZoneConfig {
	
	/**
	 * Set by tick=, accepted only in 0..1000; 0 makes validate warn that preemptive scheduling is
	 * off.
	 */
	private int tick = 0;
	/**
	 * Slot n-1 holds zone n; a slot stays null until a zone= entry first names that number.
	 */
	private final Zone[] zones = new Zone[4];
	/**
	 * One slot per hart from the platform policy, slot h-1 for hart h, created lazily by hart=
	 * entries.
	 */
	private final HartRegions[] harts = new HartRegions[Platform.getPolicy().hartCount];
	
	// ------------ public interface ------------

	public final int getTick() {
		return tick;
	}
	
	public final Zone getZone(int index) {
		// Zero-based, so zone 1 is index 0; an unnamed zone gives null, and an index outside 0..3
		// throws ArrayIndexOutOfBoundsException.
		return zones[index];
	}
	
	final public List getZones() {
		// A fixed-size, read-only view over the array, null slots included.
		return Collections.unmodifiableList(Arrays.asList(zones));
	}
	
	final public List getHarts() {
		// Same view over the hart array; unconfigured harts appear as null.
		return Collections.unmodifiableList(Arrays.asList(harts));
	}
	
	// ------------ private interface ------------
	
	@SuppressWarnings("resource")
	private void parseFile(final String file) {
		Scanner scanner = null;
		int lineCount = 0;
		
		try {
			scanner = new Scanner(new File(file));
			
			// --------------------------------
			// read lines
			// --------------------------------
			
			Set currentZones = new HashSet(4);
			// The current selection; each zone= or hart= entry clears both sets, so at most one of
			// them is non-empty at a time.
			Set currentHart = new HashSet(Platform.getPolicy().hartCount);
			// The region most recently started by base=; it is not reset by zone= or hart=, so a
			// size or rwx entry placed after a new selection still edits the old region.
			Region currentRegion = null;

			while (scanner.hasNextLine()) {
				// The trimmed original text is kept for the no-parent message.
				final String rawLine = scanner.nextLine().trim();
				lineCount++;
				String line = rawLine;
				
				// --------------------------------
				// strip whitespace and comments, ignore empty lines
				// --------------------------------
				
				line = line.length() > 0 ? line.replaceAll("\\s+", "") : line;
				// Whitespace is removed everywhere before the comment is cut, so "Base = 0x8000  #
				// rom" becomes "Base=0x8000#rom" and then "Base=0x8000".
				line = line.length() > 0 && line.indexOf('#') >= 0 ? line.substring(0, line.indexOf('#')) : line;
				// Lowercasing makes opcodes, hex prefixes, hex digits and size suffixes
				// case-insensitive.
				line = line.length() > 0 ? line.toLowerCase() : line;
				// A line holding only a comment is empty by now and is skipped.
				if (line.length() == 0) continue;
				
				Logger.info("cfg > %s \n", line);
								
				// Several entries may share a line, as in "zone=1;base=0x0;size=4k", and they run
				// left to right exactly as separate lines would.
				for (String element : line.split(";")) {
					String[] entry = element.split("=");
					// An element with no '=' or with two of them does not split into two parts and
					// is reported.
					if (entry.length != 2) {
						Logger.error("invalid config entry: %s \n", element);
					}
					final String opcode = entry[0];
					final String operand = entry[1];
					
					// --------------------------------
					// tick : 0-1000
					// --------------------------------

					if (opcode.equals("tick")) {
						// A non-numeric value throws NumberFormatException, which the outer catch
						// handles, so the rest of the file is not read.
						final int val = Integer.parseInt(operand);
						// An out-of-range value is reported, and continue moves on to the next
						// element, leaving the previous tick.
						if (val < 0 || val > 1000) {
							Logger.error("%s (%d) - Invalid tick value %d, range 0 to 1000.\n", file, lineCount, val);
							continue;
						}
						tick = val;
					}
					
					// --------------------------------
					// plic : 1-N
					// --------------------------------
					
					else if (opcode.equals("plic")) {
						// With plicMax 0 parsing still goes on, but every source then fails the
						// range check below, because any value of 1 or more exceeds 0.
						if (Platform.getPolicy().plicMax == 0) {
							Logger.error("%s (%d) - Invalid entry %s, no PLIC controller available.\n", file, lineCount, element);
						}
						// Takes a comma list, so "plic=3,5" assigns both sources to every selected
						// zone.
						for (String val : operand.split(",")) {
							final int plic = Integer.parseInt(val);
							if (plic < 1 || plic > Platform.getPolicy().plicMax) {
								Logger.error("%s (%d) - Invalid plic source %d, range [1-%d]\n", file, lineCount, plic, Platform.getPolicy().plicMax);
								continue;
							}
							else {
		                        // With no zone selected the loop does nothing, and the sources are
		                        // dropped without a message.
		                        for (Iterator iterator = currentZones.iterator(); iterator.hasNext();) {
		                            Zone zone = (Zone)iterator.next();
		                            // The result of setBit is stored back into the field, so each
		                            // call replaces the mask value.
		                            zone.plicMask = zone.plicMask.setBit(plic);
									// validate reports any zone that has PLIC bits but lacks bit
									// 11.
									zone.irqMask = zone.irqMask.setBit(11);		// external is set with plic
		                        }
							}
						}
					}
					
					// --------------------------------
					// clic : 16-N (irq entries too when a CLIC controller is present)
					// --------------------------------
					
					else if (opcode.equals("clic") || (opcode.equals("irq") && Platform.getPolicy().clicMax > 0)) {
						// When clicMax > 0, irq= entries come here as CLIC sources, so the irq
						// branch below runs only on platforms without CLIC.
						if (Platform.getPolicy().clicMax == 0) {
							Logger.error("%s (%d) - Invalid entry %s, no CLIC controller available.\n", file, lineCount, element);
						}
						for (String val : operand.split(",")) {
							final int clic = Integer.parseInt(val);
	                        for (Iterator iterator = currentZones.iterator(); iterator.hasNext();) {
	                            Zone zone = (Zone)iterator.next();
								// The range check sits inside the zone loop, so "zone=1,2"
								// followed by "clic=5" logs the error twice, and with no zone
								// selected it logs nothing.
								if (clic < 16 || clic > Platform.getPolicy().clicMax) {
									Logger.error("%s (%d) - Invalid clic source %d, range [16-%d]\n", file, lineCount, clic, Platform.getPolicy().clicMax);
								}
								else {
									zone.clicSources.add(clic);
								}
								// The count is checked after each add, so the eighth source of a
								// zone is reported, and so is every source after it.
								if (zone.clicSources.size() > 7) {
									Logger.error("%s (%d) - Too many clic sources for zone %d, clic max 7.\n", file, lineCount, zone.number);
								}
	                        }
						}
					}
					
					// --------------------------------
					// irq : 16-N
					// --------------------------------
					
					else if (opcode.equals("irq")) {
						for (String val : operand.split(",")) {
							final int irq = Integer.parseInt(val);
	                        for (Iterator iterator = currentZones.iterator(); iterator.hasNext();) {
								Zone zone = (Zone)iterator.next();
								// ARMv7-M has a fixed external range of 16..127; other
								// architectures are bounded by irqMax, so irqMax 64 allows 16..63.
								if (Platform.getPolicy().architecture == Architecture.ARMV7M) {
                                    if (irq >= 16 && irq <= 127) {
                                        zone.irqMask = zone.irqMask.setBit(irq);
                                    } else {
                                        Logger.error("%s (%d) - Invalid irq number %d, range [16-127]\n", file, lineCount, irq);
                                    }
								}
								else {
                                    if (irq >= 16 && irq <= Platform.getPolicy().irqMax - 1) {
                                        zone.irqMask = zone.irqMask.setBit(irq);
                                    } else {
                                        Logger.error("%s (%d) - Invalid irq number %d, range [16-%d]\n", file, lineCount, irq, Platform.getPolicy().irqMax - 1);
                                    }
								}
	                        }
						}
					}
					
					// --------------------------------
					// zone : 1-4
					// --------------------------------
					
					else if (opcode.equals("zone")) {
						// Clearing the hart selection as well makes later base entries attach to
						// zones only.
						currentZones.clear();
						currentHart.clear();
						for (String val : operand.split(",")) {
							final int number = Integer.parseInt(val);
							// Zone numbers are 1-based, from 1 to the array length of 4.
							if (number < 1 || number > zones.length) {
								Logger.error("%s (%d) - Invalid zone number %d, range 1 to %d.\n", file, lineCount, number, zones.length);
								continue;
							}
							Zone zone = zones[number - 1];
							if (zone == null) {
								zone = new Zone(number);
								// validate skips bits 3, 7 and 11 when checking ownership, so
								// every zone can hold these defaults.
								zone.irqMask = zone.irqMask.setBit(7).setBit(3);		// default software and timer for each zone
								zones[number - 1] = zone;
							}
							// The selection is a set, so "zone=1,1" selects zone 1 once.
							currentZones.add(zone);
						}
					}

					// --------------------------------
					// hart : 1-N
					// --------------------------------
					
					else if (opcode.equals("hart")) {
						// Clearing the zone selection makes later base entries attach to harts
						// only.
						currentZones.clear();
						currentHart.clear();
						for (String val : operand.split(",")) {
							final int number = Integer.parseInt(val);
							// The bound is the hart array length, which equals the policy
							// hartCount shown in the message.
							if (number < 1 || number > harts.length) {
								Logger.error("%s (%d) - Invalid hart number %d, range 1 to %d.\n", file, lineCount, number, Platform.getPolicy().hartCount);
								continue;
							}
							HartRegions hartRegion = harts[number - 1];
							if (hartRegion == null) {
								// The constructor sizes the region list from the architecture's
								// PMP register count.
								hartRegion = new HartRegions();
								harts[number - 1] = hartRegion;
							}
							currentHart.add(hartRegion);
						}
					}

					// --------------------------------
					// base : region start address
					// --------------------------------
					
					else if (opcode.equals("base")) {
						// A fresh Region for every base=; earlier regions stay in the lists they
						// were added to.
						currentRegion = new Region();
						// Long.decode reads decimal, 0x hex and leading-zero octal, so "base=0100"
						// gives 64, not 100.
						currentRegion.base = Long.decode(operand);
						// Example: 0x20000010 % 32 = 16 fails on ARMv7-M, while 0x20000010 % 4 = 0
						// passes elsewhere.
						final int alignment = (Platform.getPolicy().architecture == Architecture.ARMV7M) ? 32 : 4; 
						if (currentRegion.base % alignment != 0) {
							Logger.error("%s (%d) - Invalid address %s, must be aligned to %d.\n", file, lineCount, operand, alignment);
						}

						// regions are stored for both zone masters and harts
						if (!currentZones.isEmpty()) {
		                    // The same Region object is added to every selected zone, so later
		                    // size, load and rwx entries change it for all of them.
		                    for (Iterator iterator = currentZones.iterator(); iterator.hasNext();) {
		                        Zone zone = (Zone)iterator.next();
								// The limit is counted per zone, and a misaligned region is still
								// added.
								if (zone.regions.size() < Platform.getPolicy().maxRegions) {
									zone.regions.add(currentRegion);
								} else {
									Logger.error("%s (%d) - Too many regions, max %d.\n", file, lineCount, Platform.getPolicy().maxRegions);
		                        }
		                    }
						}
						else if (!currentHart.isEmpty()) {
		                    // Each selected hart gets the same shared Region object, limited by
		                    // the same maxRegions count.
		                    for (Iterator iterator = currentHart.iterator(); iterator.hasNext();) {
		                        HartRegions hartRegions = (HartRegions)iterator.next();
								if (hartRegions.regions.size() < Platform.getPolicy().maxRegions) {
									hartRegions.regions.add(currentRegion);
								} else {
									Logger.error("%s (%d) - Too many regions, max %d.\n", file, lineCount, Platform.getPolicy().maxRegions);
		                        }
		                    }
						}
						else {
							// rawLine shows the trimmed text as written, whitespace and comment
							// included.
							Logger.error("%s (%d) - Range has no parent: \"%s\".\n", file, lineCount, rawLine);
						}
					}
					
					// --------------------------------
					// size : bytes, optional k, m, g, t suffix
					// --------------------------------
					
					else if (opcode.equals("size")) {
						// The suffix picks a multiplier, and then every k, m, g and t is removed
						// before decoding: "4k" is 4 * 0x400 = 4096 and "0x10m" is 16 * 0x100000.
						currentRegion.size = 	operand.endsWith("k") ? 0x400L :
												operand.endsWith("m") ? 0x100000L :
												operand.endsWith("g") ? 0x40000000L :
												operand.endsWith("t") ? 0x10000000000L : 1L;
						currentRegion.size *= Long.decode(operand.replace("k", "").replace("m", "").replace("g", "").replace("t", ""));
						final int minLen = (Platform.getPolicy().architecture == Architecture.ARMV7M) ? 32 : 4;
						final int alignment = (Platform.getPolicy().architecture == Architecture.ARMV7M) ? 32 : 4; 
						// On RISC-V "size=2" gets only the minimum error because of the else,
						// while "size=6" passes the minimum and fails alignment, since 6 % 4 = 2.
						if (currentRegion.size < minLen) {
							Logger.error("%s (%d) - Invalid size %s, min %d.\n", file, lineCount, operand, minLen);
						}
						else if (currentRegion.size % alignment != 0) {
							Logger.error("%s (%d) - Invalid size %s, must be aligned to %d.\n", file, lineCount, operand, alignment);
						}
					}
					
					// --------------------------------
					// load : load address of the current region
					// --------------------------------
					
					else if (opcode.equals("load")) {
                        // Applies only while zones are selected and a region exists; under a hart
                        // selection the entry is ignored without a message.
                        if (!currentZones.isEmpty() && currentRegion != null) {
                            for (Iterator iterator = currentZones.iterator(); iterator.hasNext();) {
                                Zone zone = (Zone)iterator.next();
								// Checked after the region was added by base, so only a zone with
								// an earlier region is reported.
								if (zone.regions.size() > 1) {
									Logger.error("%s (%d) - Invalid load %s, not first region.\n", file, lineCount, operand);
								}
                            }
                            // The address is stored even when the not-first-region error was
                            // logged.
                            currentRegion.load = Long.decode(operand);
                        }
					}
					
					// --------------------------------
					// rwx : read, write, execute, $$$, ---
					// --------------------------------
					
					else if (opcode.equals("rwx")) {
						// "---" is mapped to the name $$$, and names are matched ignoring case, so
						// "rx" selects Policy.RX.
						final String rwxPolicy = (operand.equals("---")) ? "$$$" : operand;
						currentRegion.policy = null;
						for (Policy policy : Policy.values()) {
							if (policy.name().equalsIgnoreCase(rwxPolicy)) {
								currentRegion.policy = policy;
							}
						}
						// The policy is reset per entry, so a name that does not match is
						// reported even when the region already had a policy.
						if (currentRegion.policy == null) {
							Logger.error("%s (%d) - Invalid rwx policy %s.\n", file, lineCount, rwxPolicy);
						}
						else if (Platform.getPolicy().wxAllowed == false && 
								(currentRegion.policy == Policy.W || 
								 currentRegion.policy == Policy.WX)) {
							// A W or WX policy is reported when the platform disallows it, but it
							// stays on the region.
							Logger.error("%s (%d) - Invalid rwx policy %s (R=0 W=1 RISC-V reserved).\n", file, lineCount, rwxPolicy);
						}
					}
					
					// ------------ error ------------
					
					else {
						// Any opcode not handled above lands here, including irq= on a platform
						// with a CLIC.
						Logger.error("%s (%d) - Invalid entry %s.\n", file, lineCount, element);
					}
				}
			}
			// Reached only when every line parsed without throwing.
			scanner.close();
		}
		catch (FileNotFoundException x) {
			Logger.error("can't open %s \n", file);
		}
		catch (Exception x) {
			// Reports the exception class and message, for example a NumberFormatException from a
			// bad number or decode; lines after the failing one are not processed.
			Logger.error("%s - %s %s.\n", file, x.getClass().getSimpleName(), x.getMessage().toLowerCase() );
		}
	}
	
	/**
	 * Runs after parseFile and checks the zones first, then the harts (only when there is more
	 * than one), then the tick; each finding is logged, and all the checks run.
	 */
	private void validate() {
	
		// --------------------------------
		// validate zone settings
		// --------------------------------
		
		int[] irqByZone = new int[128];
		// Both arrays are indexed by irq or source number 0..127 and hold the 1-based owning zone,
		// which leaves 0 to mean unassigned.
		int[] plicByZone = new int[128];
		// Maps each CLIC source to the zone that claimed it last.
		Map clicByZone = new HashMap(28);
		
		for (int z = 0; z < zones.length; z++) {
			Zone zone = zones[z];
			// Stops at the first unnamed slot, so when zones 1 and 3 are defined without zone 2,
			// zone 3 is never checked.
			if (zone == null) {
				break;
			}
			
			// --------------------------------
			// irq settings
			// --------------------------------
			
			for (int irq = 0; irq < 128; irq++) {
				// ignore 3=sw, 7=tm, 11=ex
				if (irq == 3 || irq == 7 || irq == 11) {
					// Software, timer and external bits are shared by design and are never claimed
					// by a zone.
					continue;
				}
				if (!zone.irqMask.testBit(irq)) {
					continue;
				}
				// The lowest-numbered zone claims an irq; each later zone with the same bit is
				// reported against it.
				if (irqByZone[irq] != 0) {
					Logger.error("zone %d - irq %d already assigned to zone %d.\n", z + 1, irq, irqByZone[irq]);
				}
				else {
					irqByZone[irq] = z + 1;
				}
			}
			
			// --------------------------------
			// plic settings
			// --------------------------------

			for (int plic = 0; plic < 128; plic++) {
				// zone=N plic=src -> irq=11
				if (zone.plicMask.testBit(plic)) {
					// A zone that has PLIC bits but not irq 11 is reported and does not claim its
					// sources.
					if (!zone.irqMask.testBit(11)) {
						Logger.error("zone %d - irq 11 not set.\n", z + 1, plic, plicByZone[plic]);
					}
					else if (plicByZone[plic] != 0) {
						Logger.error("zone %d - plic source %d already assigned to zone %d.\n", z + 1, plic, plicByZone[plic]);
					}
					else {
						plicByZone[plic] = z + 1;
					}
				}
			}
			
			// --------------------------------
			// clic settings
			// --------------------------------

            for (Iterator iterator = zone.getClicSources().iterator(); iterator.hasNext();) {
                Integer source = (Integer)iterator.next();
	            // put returns the earlier owner, so if zones 1 and 2 both list source 20, the
	            // error comes at zone 2 and names zone 1.
	            Zone previous = (Zone) clicByZone.put(source, zone);
				if (previous != null) {
					Logger.error("zone %d - clic source %d already assigned to zone %d.\n", z + 1, source, previous.number);
				}
            }
			
			// --------------------------------
			// memory settings
			// --------------------------------
			
			if (zone.regions.isEmpty()) {
				Logger.error("zone %d - no region definition.\n", z + 1);
			}
			
			for (int i = 0; i < zone.regions.size(); i++) {
				Region region = (Region) zone.regions.get(i);
				// check missing rx for first region
				if (i == 0 && region.policy != Policy.RX && region.policy != Policy.RWX) {
					Logger.warn("zone %d region %d - should include 'rx' policy.\n", (z + 1), (i + 1));
				}
				if (region.policy == null) {
					Logger.error("zone %d region %d - no rwx policy.\n", z + 1, i + 1);
				}
				// ckeck address 32 bit end
				final long end = region.base + region.size;
				// end is exclusive, so base 0xFFFFF000 with size 0x1000 gives exactly 0x100000000
				// and passes.
				if (end > 0x0000000100000000L) {
					Logger.error("zone %d region %d - too large (32-bit max)\n", z + 1, i + 1);
				}
				// check kernel mode overlap
				if (Platform.getReserved() == null) {
					for (int k = 0; k < Platform.getPolicy().getReservedCount(); k++) {
						final long zoneBase = region.base;
				        final long zoneEnd = region.base + region.size - 1;
						final long rsvdBase = Platform.getPolicy().getReservedBase(k);
				        final long rsvdEnd = Platform.getPolicy().getReservedBase(k) + Platform.getPolicy().getReservedSize(k) - 1;
						// Reports a region that shares any byte with a reserved range.
						if (zoneBase <= rsvdEnd && rsvdBase <= zoneEnd) {
							Logger.error("zone %d region %d - kernel reserved [0x%08X - 0x%08X]\n", z + 1, i + 1, rsvdBase, rsvdEnd);
						}
					}
				}
				
				// check zone overlap
				checkOverlap(z, i);
			}
		}
		
		// --------------------------------
		// validate hart settings
		// --------------------------------
		
		if (Platform.getPolicy().hartCount > 1) {

			// The walk stops at the first unconfigured hart slot and at the first null region.
			for (int h = 0; h < harts.length; h++) {
				HartRegions hart = harts[h];
				if (hart == null) {
					break;
				}
				for (int r = 0; r < hart.regions.size(); r++) {
					Region region = (Region) hart.regions.get(r);
					if (region == null) {
						break;
					}
					// check address 40 bit end
					final long end = region.base + region.size;
					// The limit is 0x10000000000, that is 2^40; as in the zone check, end is one
					// past the last byte.
					if (end > 0x0000010000000000L) {
						Logger.error("hart %d region %d - too large (40-bit max)\n", h + 1, r + 1);
					}
				}
			}
			
			// --------------------------------
			// validate harts 
			// --------------------------------
			
	        for (int h = 0; h < Platform.getPolicy().hartCount; h++) {
	            HartRegions hart = harts[h];
				if (hart == null || hart.regions.isEmpty()) {
					Logger.error("hart %d - missing region DENY ALL.\n", h + 1);
				}
	            Region lastRegion = (Region) hart.regions.get(hart.regions.size() - 1);
				// The deny-all entry must have base 0, size exactly 0x4000000000 and the $$$
				// policy, so it has to be written last for that hart.
				if ((lastRegion == null) || lastRegion.base != 0 || lastRegion.size != 0x4000000000L || lastRegion.policy != Policy.$$$) {
					Logger.error("hart %d - last region must DENY ALL.\n", h + 1);
				}
	        }
		}
		
		// --------------------------------
		// validate scheduler tick
		// --------------------------------
		if (tick == 0) {
			// Only a warning; a zero tick is a valid setting.
			Logger.warn("preemptive scheduler disabled (Tick = 0).\n");
		}
	}
	
	/**
	 * Scans zones and their regions in order and returns on reaching the region under test, so
	 * each pair is compared once, when the later region is validated.
	 */
	private void checkOverlap(final int zone, final int region) {
		for (int z = 0; z < zones.length; z++) {
			// exclude self
			for (int v = 0; v < zones[z].regions.size(); v++) {
				if (z == zone && v == region) return;
				if (zones[z] == null || zones[z].regions.get(v) == null) continue;
				final long base1 = ((Region) zones[z].regions.get(v)).base;
				final long base2 = ((Region) zones[zone].regions.get(region)).base;
				final long end1 = (((Region) zones[z].regions.get(v)).base + ((Region) zones[z].regions.get(v)).size) - 1;
				final long end2 = (((Region) zones[zone].regions.get(region)).base + ((Region) zones[zone].regions.get(region)).size) - 1;
				// A policy counts as writable when bit 1 of its ordinal is set, so the result
				// depends on the order in which Policy declares its constants.
				final boolean write1 = (((Region) zones[z].regions.get(v)).policy.ordinal() & 2) != 0;
				final boolean write2 = (((Region) zones[zone].regions.get(region)).policy.ordinal() & 2) != 0;
				// Overlap is inclusive and is only a warning, and only when both regions are
				// writable; overlapping read-only regions are not reported.
				if (base1 <= end2 && base2 <= end1 && write1 && write2) {
					Logger.warn("zone %d region %d overlaps zone %d region %d.\n", zone + 1, region + 1, z + 1, v + 1);
				}
			}
		}
	}
	
	// ------------ constructor ------------

	public ZoneConfig(final String file) {
		// Parsing must come first, because validate reads the arrays that parseFile fills.
		parseFile(file);
		validate();
	}
	
	// ------------ string ------------
	
	@Override
	final public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(String.format("Tick %d \n", this.tick));
		for (int i = 0; i < zones.length; i++) {
			// Unconfigured zones are skipped, so the numbering in the output can have gaps.
			if (zones[i] == null) continue;
			sb.append(String.format("Zone%d \n", i + 1)).append((zones[i]).toString());
		}
		return sb.toString();
	}
}
