package com.wellarel.commons.util;

/**
 * Thrown when the user cancels a running job. Unchecked, so it can pass through code that does
 * not declare it.
 */
public class CancelledException extends RuntimeException {
	public CancelledException() {
	}

	public CancelledException(String message) {
		super(message);
	}
}
