/*
 * The constructor turns each dot-separated part into an int, and isGreaterThan walks the longer of
 * the two part lists from the left, deciding at the first part that differs.
 */
package com.wellarel.fastscout.updater;

/**
 * A dotted version number such as "4.2.1", compared part by part as numbers. Each part counts by
 * its leading digits ("1b" as 1, none as 0), and missing parts count as 0.
 */
public class Version {
	private final int[] parts;

	public Version(String version) {
		String[] tokens = version.split("\\.");
		parts = new int[tokens.length];
		for (int i = 0; i < tokens.length; i++) {
			// Cuts at the first non-digit, so " 3 " gives 3 after trimming and "rc2" gives
			// nothing, hence 0; a run of digits beyond int range throws NumberFormatException.
			String digits = tokens[i].trim().replaceAll("\\D.*", "");
			parts[i] = digits.length() == 0 ? 0 : Integer.parseInt(digits);
		}
	}

	public boolean isGreaterThan(Version other) {
		for (int i = 0; i < Math.max(parts.length, other.parts.length); i++) {
			int mine = i < parts.length ? parts[i] : 0, theirs = i < other.parts.length ? other.parts[i] : 0;
			// E.g. "4.10" beats "4.9" since 10 > 9, while "4.2" and "4.2.0" are equal, so neither
			// is greater.
			if (mine != theirs)
				return mine > theirs;
		}
		return false;
	}
}
