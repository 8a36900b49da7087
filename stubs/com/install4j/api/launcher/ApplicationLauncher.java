// Stand-in for the install4j runtime's com.install4j.api.launcher.ApplicationLauncher, which is not served
// by any registry: only the callback type this program implements (CheckForUpdates) and hands to its updater.
package com.install4j.api.launcher;

public class ApplicationLauncher {

	public interface Callback {
		void prepareShutdown();
	}
}
