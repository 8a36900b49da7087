package com.wellarel.commons.util;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The constants of an enum in ordinal order, so get(i) returns the constant with ordinal i.
 */
public class EnumList<E extends Enum<E>> extends ArrayList<E> {
	public EnumList(Class<E> type) {
		super(Arrays.asList(type.getEnumConstants()));
	}
}
