package com.wellarel.commons.util;

/**
 * Appends a piece of text, such as a clause of an SQL statement, to a builder.
 */
public interface Appender {
	void appendTo(StringBuilder sb);
}
