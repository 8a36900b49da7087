package com.wellarel.commons.util;

/**
 * A test on one value.
 */
public interface Predicate<T> {
	boolean test(T value);
}
