package com.seldedex.multizone;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Rewrites a Thumb instruction that an unprivileged zone can't run as meant into a permanently
 * undefined one (UDF) of the same width, which the kernel traps and emulates; the immediate keeps
 * what the kernel needs of the original. The matcher reads the instruction's hex digits, high
 * halfword first.
 */
final class PatchRule {

	/** CPSIE and CPSID of i or f, ignored when unprivileged: UDF #0x6x or #0x7x. */
	static final List<PatchRule> narrowRules = List.of(
			new PatchRule("B6([67][1-3])", "DE$1"));

	/**
	 * MSR to PRIMASK, BASEPRI, BASEPRI_MAX, FAULTMASK or CONTROL, ignored when unprivileged:
	 * UDF.W with Rn and SYSm. MRS of the same registers, which shows the real masks and not the
	 * zone's: UDF.W with 0xF, Rd and SYSm.
	 */
	static final List<PatchRule> wideRules = List.of(
			new PatchRule("F38([0-9A-E])88(1[0-4])", "F7F$1A8$2"),
			new PatchRule("F3EF8([0-9A-E])(1[0-4])", "F7FFA$1$2"));

	final Matcher matcher;
	/**
	 * The $1 and $2 in a replacement are group references in Matcher replacement syntax, so a
	 * literal dollar would need escaping.
	 */
	final String replacement;

	private PatchRule(String pattern, String replacement) {
		// A Matcher holds state, so one instance per rule must be reset onto each instruction's
		// hex text and can't serve two threads at once.
		this.matcher = Pattern.compile(pattern).matcher("");
		this.replacement = replacement;
	}
}
