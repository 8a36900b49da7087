package com.wellarel.commons.util;

import java.util.Comparator;

/**
 * Orders strings alphabetically, ignoring case.
 */
public class CaseInsensitiveStringComparator implements Comparator<String> {
	public int compare(String s1, String s2) {
		return s1.compareToIgnoreCase(s2);
	}
}
