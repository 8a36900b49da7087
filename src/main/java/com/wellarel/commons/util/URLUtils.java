/*
 * Passes a URL on to BrowserLauncher, which opens it in a browser.
 */
package com.wellarel.commons.util;

/**
 * URL helpers.
 */
public class URLUtils {
	/** Opens url in the default browser. */
	public static void launchURL(String url) {
		BrowserLauncher.openURL(url);
	}
}
