/*
 * Loads images from the class path through one shared base class, which init can change. Both
 * loaders resolve paths against that base, so it applies to every call made after init.
 */
package com.wellarel.commons.util;

import java.awt.Image;
import java.net.URL;

import javax.swing.ImageIcon;

/**
 * Loads images from the class path, relative to the class given to init.
 */
public class Resources {
	/**
	 * Until init is called, paths resolve against this class's own package.
	 */
	private static Class<?> base = Resources.class;

	/** Paths are resolved relative to the package of c from now on. */
	public static void init(Class<?> c) {
		base = c;
	}

	/** The image at path, or null when there is none. */
	public static ImageIcon createImageIcon(String path) {
		// Class.getResource resolves a path without a leading slash against base's package, and
		// one starting with '/' against the class-path root.
		URL url = base.getResource(path);
		return url == null ? null : new ImageIcon(url);
	}

	/** The image at path, fully loaded so its size is known. */
	public static Image createImage(String path) {
		// ImageIcon loads the image through a MediaTracker before its constructor returns, which
		// is why the size is known here.
		return createImageIcon(path).getImage();
	}
}
