/*
 * Ranks licence levels by declaration order, so a new level must be placed at its rank, or every
 * iSEqualOrBetter result shifts.
 */
package com.wellarel.commons.dictionary;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Licence levels from lowest to highest; the order is compared.
 */
public enum ProductLevel {
	TRIAL, BASIC, ADVANCED;

	/** All levels, highest first. */
	public static List<ProductLevel> toReverseArrayList() {
		// The copy gives callers a modifiable list of their own.
		List<ProductLevel> list = new ArrayList<ProductLevel>(Arrays.asList(values()));
		Collections.reverse(list);
		return list;
	}

	/**
	 * Compares ordinals: BASIC.iSEqualOrBetter(TRIAL) is true since 1 >= 0, and
	 * BASIC.iSEqualOrBetter(ADVANCED) is false since 1 < 2.
	 */
	public boolean iSEqualOrBetter(ProductLevel level) {
		return ordinal() >= level.ordinal();
	}
}
