package com.wellarel.commons.util;

import java.awt.Desktop;
import java.net.URI;

/**
 * Opens web pages in the system's browser.
 */
public class BrowserLauncher {
	/** Opens url in the default browser; a failure is handed to UnhandledExceptionHandler. */
	public static void openURL(String url) {
		try {
			Desktop.getDesktop().browse(new URI(url));
		}
		catch (Exception e) {
			new UnhandledExceptionHandler().uncaughtException(e);
		}
	}
}
