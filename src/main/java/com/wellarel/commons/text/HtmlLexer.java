/*
 * Finds the attributes in a tag's text with one regular expression.
 */
package com.wellarel.commons.text;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Splits markup into its parts.
 */
public class HtmlLexer {
	/**
	 * A value is double-quoted, single-quoted, or runs to the next whitespace or '>'; a name
	 * without '=' is not matched.
	 */
	private static final Pattern ATTRIBUTE = Pattern.compile("([\\w-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))");

	/** The name="value" pairs of a tag such as {@code <cat item="x" in='list' separator=,>}, in order. */
	public static Map<String, String> lexAttributes(String tag) {
		Map<String, String> attributes = new LinkedHashMap<String, String>();
		Matcher m = ATTRIBUTE.matcher(tag);
		while (m.find()) {
			// A repeated name keeps its first place but takes its last value.
			attributes.put(m.group(1), m.group(2) != null ? m.group(2) : m.group(3) != null ? m.group(3) : m.group(4));
		}
		return attributes;
	}
}
