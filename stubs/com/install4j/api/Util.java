// Stand-in for the install4j runtime's com.install4j.api.Util, which is not served by any registry:
// only the member this program calls.
package com.install4j.api;

public class Util {

	public static String getUserHome() {
		return System.getProperty("user.home");
	}
}
