/*
 * Builds the message as "Missing what: name", e.g. "Missing parameter: title"; being checked,
 * callers must catch or declare it.
 */
package com.wellarel.commons.print.template;

/**
 * Something a template needs (a parameter, a value, an included template) is missing.
 */
@SuppressWarnings("serial")
public class MissingDataException extends Exception
{
	public MissingDataException(String what, String name)
	{
		super("Missing " + what + ": " + name);
	}
}
