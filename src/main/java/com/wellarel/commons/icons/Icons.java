/*
 * Loads an image from a resource path that Class.getResource resolves against this class's
 * package.
 */
package com.wellarel.commons.icons;

import java.awt.Image;

import javax.swing.ImageIcon;

/**
 * The images kept beside this class.
 */
public class Icons {
	public static Image getImage(String name) {
		return new ImageIcon(Icons.class.getResource(name)).getImage();
	}
}
