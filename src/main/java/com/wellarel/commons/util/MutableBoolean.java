package com.wellarel.commons.util;

/**
 * A boolean that one thread sets and another reads, such as a cancel flag.
 */
public class MutableBoolean {
	private volatile boolean value;

	public MutableBoolean(boolean value) {
		this.value = value;
	}

	public void setValue(boolean value) {
		this.value = value;
	}

	public boolean isTrue() {
		return value;
	}
}
