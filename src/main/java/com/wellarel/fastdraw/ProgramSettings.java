/*
 * Hands out java.util.prefs user nodes, one per package, so all classes of a package share one
 * settings node.
 */
package com.wellarel.fastdraw;

import java.util.prefs.Preferences;

/**
 * FastDraw's stored settings, shared with FastDraw itself: its recent project files are found
 * here.
 */
public class ProgramSettings {
	/**
	 * The node of this class's package, com.wellarel.fastdraw.
	 */
	public static Preferences getPreferences() {
		return getPreferences(ProgramSettings.class);
	}

	/** The settings node of the class's package. */
	public static Preferences getPreferences(Class<?> c) {
		return Preferences.userNodeForPackage(c);
	}
}
