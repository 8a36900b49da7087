/*
 * Keeps one shared instance whose fields start from the stored preferences. The setters edit those
 * fields, applyProxySettings copies them into the JVM's proxy properties for both schemes and
 * installs an Authenticator, save writes them back, and delete clears the fields together with
 * what applyProxySettings set.
 */
package com.wellarel.fastscout.proxy;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.util.prefs.Preferences;

/**
 * The proxy settings, kept in the user preferences node of this package and applied through the
 * JVM's http(s).proxyHost/proxyPort properties and a proxy Authenticator.
 */
public class ProxyConfig implements IProxyInfo {
	private static final String HOST = "proxy.host", PORT = "proxy.port", USER = "proxy.user", PASSWORD = "proxy.password";
	private static final String[] SCHEMES = { "http", "https" };
	/**
	 * Created when the class loads, so the stored settings are read once; getProxyInfo always
	 * returns this instance.
	 */
	private static final ProxyConfig info = new ProxyConfig();

	/**
	 * Declared before the fields it fills, since field initializers run in order and prefs would
	 * still be null otherwise.
	 */
	private final Preferences prefs = Preferences.userNodeForPackage(ProxyConfig.class);
	private String host = prefs.get(HOST, ""), port = prefs.get(PORT, ""), user = prefs.get(USER, ""), password = prefs.get(PASSWORD, "");

	public static IProxyInfo getProxyInfo() {
		return info;
	}

	public String getProxyHost() { return host; }
	public String getProxyPort() { return port; }
	public String getProxyUser() { return user; }
	public String getProxyPassword() { return password; }
	public void setProxyHost(String host) { this.host = host; }
	public void setProxyPort(String port) { this.port = port; }
	public void setProxyUser(String user) { this.user = user; }
	public void setProxyPassword(String password) { this.password = password; }

	public void delete() {
		// The stored preferences keep their values until save, which would then store these empty
		// ones.
		host = port = user = password = "";
		for (String scheme : SCHEMES) {
			System.clearProperty(scheme + ".proxyHost");
			System.clearProperty(scheme + ".proxyPort");
		}
		// Removes the Authenticator that applyProxySettings installed.
		Authenticator.setDefault(null);
	}

	public void applyProxySettings() {
		for (String scheme : SCHEMES) {
			System.setProperty(scheme + ".proxyHost", host);
			System.setProperty(scheme + ".proxyPort", port);
		}
		// Credentials are only given to the proxy, never to the servers behind it.
		Authenticator.setDefault(user.length() == 0 ? null : new Authenticator() {
			// Called at authentication time, so it reads the fields as they are then: later setter
			// calls change the credentials sent without reapplying, though whether an
			// Authenticator exists at all was decided by the user value when the settings were
			// applied.
			protected PasswordAuthentication getPasswordAuthentication() {
				return getRequestorType() == RequestorType.PROXY ? new PasswordAuthentication(user, password.toCharArray()) : null;
			}
		});
	}

	public void save() {
		prefs.put(HOST, host);
		prefs.put(PORT, port);
		prefs.put(USER, user);
		prefs.put(PASSWORD, password);
	}
}
