package com.wellarel.commons.util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

/**
 * The most recently used files, newest first, kept in a preferences node under the keys
 * "recent.file.0" to "recent.file.9".
 */
public class RecentFiles {
	static final int MAX = 10;
	private static final String KEY = "recent.file.";

	/** The recorded paths, newest first; empty when none is recorded. */
	public static String[] getRecentFiles(Preferences prefs) {
		List<String> files = new ArrayList<String>();
		for (int i = 0; i < MAX; i++) {
			String path = prefs.get(KEY + i, "");
			if (path.length() > 0) files.add(path);
		}
		return files.toArray(new String[files.size()]);
	}

	/** Puts file first, removing an earlier entry for it; the oldest entries beyond MAX drop off. */
	public static void recordRecentFile(File file, Preferences prefs) {
		String path = file.getAbsolutePath();
		List<String> files = new ArrayList<String>();
		files.add(path);
		for (String s : getRecentFiles(prefs))
			if (!s.equals(path)) files.add(s);
		for (int i = 0; i < MAX; i++)
			prefs.put(KEY + i, i < files.size() ? files.get(i) : "");
	}
}
