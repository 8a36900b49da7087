/*
 * Loads images from resources found relative to this class and memoizes them in two static maps,
 * one for icons and one for raw images, so a repeated request returns the same object. Each loader
 * checks its map first and then resolves the resource URL. On a miss it logs to standard error and
 * returns null without caching, so a missing name is looked up and logged again on every call. Two
 * helpers derive a highlighted and a disabled variant of an image by filtering a BufferedImage.
 */
package com.wellarel.fastscout.images;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ColorConvertOp;
import java.net.URL;
import java.util.HashMap;

import javax.swing.ImageIcon;

import org.jdesktop.swingx.image.ColorTintFilter;

public class Images
{
	/**
	 * Keyed by resource name for plain icons, and by the name with the requested width appended
	 * for scaled icons.
	 */
	private static HashMap<String, ImageIcon> icons = new HashMap<String, ImageIcon>();
	private static HashMap<String, Image> images = new HashMap<String, Image>();

	public static ImageIcon getImageIcon(String fname) {
		ImageIcon icon = icons.get(fname);
		if (icon != null)
			return icon;
		URL url = Images.class.getResource(fname);
		if (url != null) {
			icon = new ImageIcon(url, null);
			icons.put(fname, icon);
			return icon;
		}
		System.err.println("Couldn't find file: " + fname);
		return null;
	}

	/**
	 * Returns an ImageIcon, or null if the path was invalid.
	 */
	public static ImageIcon getImageIcon(String fname, int width) {
		ImageIcon icon = icons.get(fname+width);
		if (icon != null)
			return icon;
		URL url = Images.class.getResource(fname);
		if (url != null) {
			Image image = new ImageIcon(url, null).getImage();
			// Height keeps the aspect ratio: a 200x100 image asked for at width 50 gets
			// 100*1.0*50/200 = 25, and the 1.0 forces floating-point division before truncation to
			// int.
			icon = new ImageIcon(image.getScaledInstance(width, (int)(image.getHeight(null)*1.0*width/image.getWidth(null)), Image.SCALE_SMOOTH));
			icons.put(fname+width, icon);
			return icon;
		}
		System.err.println("Couldn't find file: " + fname);
		return null;
	}

	public static Image getImage(String fname) {
		Image image = images.get(fname);
		if (image != null)
			return image;
		URL url = Images.class.getResource(fname);
		if (url != null) {
			image = new ImageIcon(url, null).getImage();
			images.put(fname, image);
			return image;
		}
		System.err.println("Couldn't find file: " + fname);
		return null;
	}


	/**
	 * Return the image version that represents the highlighted state of
	 * the original.
	 */
	public static Image getHotImage(Image im)
	{
		ColorTintFilter ctf = new ColorTintFilter(Color.cyan, 0.25f);
		if (im instanceof BufferedImage)
			return ctf.filter((BufferedImage) im, null);
		// The filter works on a BufferedImage, so any other image is first drawn into an ABGR
		// buffer of the same size, which keeps its transparency.
		BufferedImage bi =
			new BufferedImage(im.getWidth(null), im.getHeight(null),
					BufferedImage.TYPE_4BYTE_ABGR);
		Graphics g = bi.getGraphics();
		g.drawImage(im, 0, 0, null);
		g.dispose();
		return ctf.filter(bi, null);
	}

	
	public static Image getDisabledImage(Image im)
	{
		BufferedImageOp grayscaleOp = 
		    new ColorConvertOp(ColorSpace.getInstance(ColorSpace.CS_GRAY), null);

		if (im instanceof BufferedImage)
			return grayscaleOp.filter((BufferedImage) im, null);
		BufferedImage bi =
			new BufferedImage(im.getWidth(null), im.getHeight(null),
					BufferedImage.TYPE_4BYTE_ABGR);
		Graphics g = bi.getGraphics();
		g.drawImage(im, 0, 0, null);
		g.dispose();
		return grayscaleOp.filter(bi, null);
	
	}
}
