/*
 * Checked exception that passes an optional message straight to Exception.
 */
package com.wellarel.fastscout.exceptions;

public class MissingDocumentException extends Exception {
	public MissingDocumentException(String msg) {
		super(msg);
	}
	
	public MissingDocumentException() {
		super();
	}
}
