/*
 * Checks whether markup would show anything.
 */
package com.wellarel.commons.text;

import org.apache.commons.lang.StringEscapeUtils;

public class HtmlUtils {
	/** True when the markup shows something: visible text (not only spaces) or an image. */
	public static boolean hasContent(String html) {
		if (html == null) return false;
		String body = html.replaceAll("(?is)<head.*?</head>", "");
		if (body.toLowerCase().contains("<img")) return true;
		// e.g. a p element holding only &nbsp; has none: the tags go, the entity becomes a
		// no-break space, that becomes a space, and trim removes it.
		return StringEscapeUtils.unescapeHtml(body.replaceAll("<[^>]*>", "")).replace('\u00a0', ' ').trim().length() > 0;
	}
}
