/*
 * Shows a borderless startup window that paints a splash image over a screenshot of the screen
 * behind it, then writes license and build details on top. The constructor loads the image, sizes
 * and centres the window to match it, and takes the screen capture once. paint then draws the
 * capture, the image and the text, in that order, on every repaint.
 */
package com.wellarel.fastscout;

import com.wellarel.CommonsBuildVersion;
import com.wellarel.FastDrawBuildVersion;
import com.wellarel.FastScoutBuildVersion;
import com.wellarel.commons.license.License;
import com.wellarel.commons.license.LicenseManager;
import com.wellarel.commons.ui.Rendering;
import com.wellarel.fastscout.images.Images;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;

import javax.swing.JWindow;

public class SplashScreen extends JWindow {
	Image image;
	Image background;
	String appName;
	String appVersion;
	/**
	 * The x coordinate at which the license level text is drawn.
	 */
	Integer levelOffset;

	public static final String LEVEL_OFFSET = "LevelOffset";
	public static final String SPLASH_GRAPHIC = "SplashGraphic";
	
	@Inject
	public SplashScreen(@Named(SPLASH_GRAPHIC) String imageName, @Named("AppName") String appName, @Named("AppVersion") String appVersion,
							@Named(LEVEL_OFFSET) Integer levelOffset) {
		super(new Frame());

		image = Images.getImage(imageName);
		// When the image is missing, the constructor stops here, leaving the window unsized and
		// the other fields null.
		if (image == null) return;
		this.appName = appName;
		this.appVersion = appVersion;
		this.levelOffset = levelOffset;
		
		setSize(image.getWidth(null), image.getHeight(null));

		Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
		setLocation((d.width - getWidth()) / 2, (d.height - getHeight()) / 2);

		// Turns off the window shadow through this root pane client property.
		getRootPane().putClientProperty("Window.shadow", Boolean.FALSE);
		
		// Captures the full screen before the window is visible. Any failure is ignored, which
		// leaves background null.
		try {
			background = (new Robot()).createScreenCapture(new Rectangle(0, 0, d.width, d.height));
		} catch (Exception e) {
		}
	}

	@Override
	public void paint(Graphics graphics) {
		Rendering.push(graphics, Rendering.normalRenderingHints);
		
		// Offsetting the capture by the window's location makes the desktop line up behind the
		// window. For example, a window at (660, 300) draws the capture at (-660, -300).
		graphics.drawImage(background, -getLocation().x, -getLocation().y, null);
		
		graphics.drawImage(image, 0, 0, null);

		graphics.setColor(Color.white);
		graphics.setFont(graphics.getFont().deriveFont(Font.BOLD, 14.0f));

		graphics.drawString(License.getInstance().getLevelStringIncludeExpired().toUpperCase(), levelOffset, 232);
		
		// y is advanced before each line is drawn, so the first line lands at 260 + yInc, and each
		// 2 * yInc step leaves a blank line.
		int x = 117;
		int y = 260;
		graphics.setFont(graphics.getFont().deriveFont(Font.BOLD, 10.0f));
		int yInc = graphics.getFontMetrics().getMaxAscent();
		graphics.drawString("VERSION " + appVersion + "   Build [" + CommonsBuildVersion.getVersion() +
											"] [" + FastScoutBuildVersion.getVersion() + "] [" + FastDrawBuildVersion.getVersion() + "]", x, y += yInc);
		graphics.drawString("Licensed to: " + License.getInstance().getName() + " (" + License.getInstance().getOrganization() + ")", x, y += 2 * yInc);
		// Shows only the first five and last five characters of the activation code, which must be
		// at least five characters long.
		graphics.drawString("Activation Code: " + License.getInstance().getCode().substring(0, 5) +
							"..." + License.getInstance().getCode().substring(License.getInstance().getCode().length() - 5), x, y += yInc);
		graphics.drawString("Computer: " + License.getInstance().getComputer(), x, y += yInc);
		graphics.drawString("Support Level: " + License.getInstance().getSupportLevel().getName(), x, y += yInc);
		graphics.drawString("FM Server: " + LicenseManager.getInstance().getServerName(), x, y += yInc);
		// The expiry line appears only when the license has an expiration.
		if (License.getInstance().getExpiration() != null) {
			graphics.drawString("Expires on: " + License.getInstance().getExpirationString(), x, y += yInc);
		}
		graphics.drawString("\u00A9 2011 Example Sports Software, LLC. All Rights Reserved", x, y += 2 * yInc);

		// Restores the rendering hints that were pushed at the start of paint.
		Rendering.pop(graphics);
	}
}
