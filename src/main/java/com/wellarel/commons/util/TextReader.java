/*
 * Drains a Reader into a String in chunks of 4096 characters and closes the reader afterwards,
 * even when a read fails.
 */
package com.wellarel.commons.util;

import java.io.IOException;
import java.io.Reader;

/**
 * Reads all text from a reader.
 */
public class TextReader {
	private final Reader reader;

	public TextReader(Reader reader) {
		this.reader = reader;
	}

	/** Reads to the end and closes the reader. */
	public String readText() throws IOException {
		StringBuilder sb = new StringBuilder();
		char[] buffer = new char[4096];
		try {
			int n;
			while ((n = reader.read(buffer)) != -1)
				sb.append(buffer, 0, n);
		}
		finally {
			// Closing in finally means the reader is closed whether readText returns or throws, so
			// one object serves a single read.
			reader.close();
		}
		return sb.toString();
	}
}
