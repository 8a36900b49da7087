/*
 * Shows a borderless window centered on the screen that paints a splash image over a screenshot of
 * the desktop taken during construction, then writes sport, license and build details on top. The
 * constructor sizes the window from the image and takes the capture, while paint draws the offset
 * capture, then the image, then text lines at fixed coordinates.
 */
package com.wellarel.fastdraw.util;

import com.wellarel.CommonsBuildVersion;
import com.wellarel.FastDrawBuildVersion;
import com.wellarel.commons.Commons;
import com.wellarel.commons.dictionary.Sport;
import com.wellarel.commons.license.License;
import com.wellarel.commons.license.LicenseManager;
import com.wellarel.commons.ui.Rendering;
import com.wellarel.commons.util.Resources;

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

    /**
     * Field initializers run before the constructor body, so setSize can read this image's
     * dimensions.
     */
    Image image = Resources.createImage("images/fastdrawsplash.png");
    Image background;
    public static final String VERSION = "4.2.1";

    public SplashScreen() {
        // A new, never-shown Frame serves as the owner of the window.
        super(new Frame());
        setSize(image.getWidth(null), image.getHeight(null));
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // Centers the window: on a 1920×1080 screen a 600×400 image is placed at (660, 340).
        setLocation((screenSize.width - getWidth()) / 2, (screenSize.height - getHeight()) / 2);
        // Asks the look and feel not to draw a shadow around the window.
        getRootPane().putClientProperty("Window.shadow", false);
        // capture the screen to paint behind the splash image
        try {
            Robot robot = new Robot();
            Rectangle r = new Rectangle(0, 0, screenSize.width, screenSize.height);
            // The capture is taken before the window is shown, so it contains only the desktop; if
            // the Robot cannot be created or the capture fails, the exception is ignored and
            // background stays null.
            background = robot.createScreenCapture(r);
        } catch (Exception e) {
        }
    }

    @Override
    public void paint(Graphics g) {
        Rendering.push(g, Rendering.normalRenderingHints);
        // Shifting by the negative window location lines up the part of the capture behind the
        // window with the window's origin, so transparent areas of the image show the desktop
        // behind them.
        g.drawImage(background, -getLocation().x, -getLocation().y, null);
        g.drawImage(image, 0, 0, null);
        g.setColor(Color.white);
        g.setFont(g.getFont().deriveFont(Font.PLAIN, 43));
        String s = Commons.getInstance(Sport.class).getDescription();
        g.drawString(s, 325, 231);
        // Places the license level 20 pixels to the right of the end of the sport text.
        int x = 325 + 20 + g.getFontMetrics().stringWidth(s);
        g.setFont(g.getFont().deriveFont(Font.BOLD, 14));
        g.drawString(License.getInstance().getLevelStringIncludeExpired().toUpperCase(), x, 231);
        g.setFont(g.getFont().deriveFont(Font.BOLD, 10));
        int y = 260;
        x = 116;
        int h = g.getFontMetrics().getMaxAscent();
        g.drawString("VERSION " + VERSION + "   Build [" + CommonsBuildVersion.getVersion() + "] [" + FastDrawBuildVersion.getVersion() + "]", x, y += h);
        g.drawString("Licensed to: " + License.getInstance().getName() + " (" + License.getInstance().getOrganization() + ")", x, y += (2 * h));
        g.drawString("Support Level: " + License.getInstance().getSupportLevel().getName(), x, y += h);
        // Shows only the first and last five characters of the code; for a 20-character code these
        // are characters 0–4 and 15–19.
        g.drawString("Activation Code: " + License.getInstance().getCode().substring(0, 5) + "..." + License.getInstance().getCode().substring(License.getInstance().getCode().length() - 5), x, y += h);
        g.drawString("Computer: " + License.getInstance().getComputer(), x, y += h);
        g.drawString("FM Server: " + LicenseManager.getInstance().getServerName(), x, y += h);
        // The expiry line is drawn only when the license has an expiration.
        if (License.getInstance().getExpiration() != null)
            g.drawString("Expires on: " + License.getInstance().getExpirationString(), x, y += h);
        g.drawString("\u00a9 2007-2011 Example Software Co. All Rights Reserved", x, y += (2 * h));
        Rendering.pop(g);
    }

}
