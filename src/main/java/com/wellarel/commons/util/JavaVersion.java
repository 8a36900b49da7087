package com.wellarel.commons.util;

/**
 * The version of the running Java, read from "java.version" ("1.5.0_13", "1.8.0_292", "17.0.2").
 */
public class JavaVersion {
	private final int[] parts = new int[4];

	public JavaVersion() {
		this(System.getProperty("java.version"));
	}

	JavaVersion(String version) {
		// Numbers are split at '.', '_', '-' and '+'; anything after a part's digits is ignored.
		String[] tokens = version.split("[._+-]");
		for (int i = 0; i < parts.length && i < tokens.length; i++) {
			String digits = tokens[i].replaceAll("\\D.*", "");
			if (digits.length() == 0) break;
			parts[i] = Integer.parseInt(digits);
		}
	}

	/** True when this version is the given one or later, e.g. isAtLeast(1, 5, 0, 13) for 1.5.0_13. */
	public boolean isAtLeast(int major, int minor, int micro, int update) {
		int[] other = { major, minor, micro, update };
		for (int i = 0; i < parts.length; i++)
			if (parts[i] != other[i]) return parts[i] > other[i];
		return true;
	}
}
