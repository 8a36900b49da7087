/*
 * Proxy host, port and credentials as strings, with one call that puts them into effect for the
 * process and one that persists them; ProxyConfig is the implementation.
 */
package com.wellarel.fastscout.proxy;

/**
 * The proxy the program's HTTP connections go through, as edited under Program Settings.
 */
public interface IProxyInfo {
	String getProxyHost();

	String getProxyPort();

	String getProxyUser();

	String getProxyPassword();

	/**
	 * In ProxyConfig these setters change only the values held in memory: nothing takes effect
	 * until applyProxySettings, and nothing is stored until save.
	 */
	void setProxyHost(String host);

	void setProxyPort(String port);

	void setProxyUser(String user);

	void setProxyPassword(String password);

	/**
	 * Clears the settings and stops using a proxy.
	 */
	void delete();

	/**
	 * Routes HTTP and HTTPS connections of this process through the proxy.
	 */
	void applyProxySettings();

	/**
	 * Stores the settings in the user preferences.
	 */
	void save();
}
