package com.wellarel.commons.util;

import com.wellarel.commons.Commons;
import com.wellarel.commons.license.LicenseManager;

import java.awt.Component;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Small HTTP helpers for talking to the server.
 */
public class HTTPUtils {
	/** Clocks further apart than this (15 minutes) get a warning from checkLocalTime. */
	private static final long MAX_CLOCK_DIFFERENCE = 15 * 60 * 1000L;

	/** Encodes text as UTF-8 for use in a URL query. */
	public static String urlEncode(String text) {
		return URLEncoder.encode(text, StandardCharsets.UTF_8);
	}

	public static String urlEncode(int value) {
		return String.valueOf(value);
	}

	/** The body of the reply to a GET of url, read as UTF-8. */
	public static String fetchContent(String url) throws IOException {
		return fetchContent(new URL(url).openStream());
	}

	/** Everything in the stream, read as UTF-8; the stream is closed. */
	public static String fetchContent(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1)
				out.write(buffer, 0, n);
			return out.toString(StandardCharsets.UTF_8);
		}
		finally {
			in.close();
		}
	}

	/**
	 * Compares this computer's clock with the time the server sends in its reply headers, and
	 * warns the user when they differ by more than 15 minutes, since feature relies on correct
	 * times. When the server cannot be reached or sends no date,
	 * nothing is shown.
	 */
	public static void checkLocalTime(final Component parent, final String feature) {
		long serverTime;
		try {
			HttpURLConnection connection = (HttpURLConnection)new URL(LicenseManager.getInstance().getServerName()).openConnection();
			connection.setRequestMethod("HEAD");
			serverTime = connection.getDate();
			connection.disconnect();
		}
		catch (IOException e) {
			return;
		}
		if (serverTime == 0 || Math.abs(System.currentTimeMillis() - serverTime) <= MAX_CLOCK_DIFFERENCE) return;
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				JOptionPane.showMessageDialog(parent, "<html>The date or time on this computer is not set correctly.<br><br>" +
					"Please correct your computer's clock, so that " + feature + " works correctly.",
					Commons.getAppName(), JOptionPane.WARNING_MESSAGE);
			}
		});
	}
}
