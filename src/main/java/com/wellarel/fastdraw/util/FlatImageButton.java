/*
 * A JButton with border, content fill and focus painting turned off and a zero margin, so only the
 * icon shows, with no extra space around it.
 */
package com.wellarel.fastdraw.util;

import java.awt.Insets;

import javax.swing.Icon;
import javax.swing.JButton;

/**
 * A button that is only its image: no border, background or focus mark.
 */
public class FlatImageButton extends JButton {

    public FlatImageButton(Icon icon) {
        super(icon);
        setBorderPainted(false);
        setContentAreaFilled(false);
        setFocusPainted(false);
        setMargin(new Insets(0, 0, 0, 0));
    }
}
