/*
 * Styles a JButton, whether built from text or from an Action, as a link by overriding its color,
 * font, border, fill, focus painting and cursor once the superclass constructor has run.
 */
package com.wellarel.commons.ui;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.font.TextAttribute;
import java.util.Collections;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;

/** A button drawn as a hyperlink: blue underlined text without a button frame. */
public class LinkButton extends JButton
	{
	static final Color LINK_COLOR = new Color(0x00,0x33,0xCC);

	public LinkButton(String text)
		{
		super(text);
		setLink();
		}

	public LinkButton(Action action)
		{
		super(action);
		setLink();
		}

	private void setLink()
		{
		setForeground(LINK_COLOR);
		// Adds underlining to whatever font the look and feel gave the button, keeping its family
		// and size.
		setFont(getFont().deriveFont(Collections.singletonMap(TextAttribute.UNDERLINE,TextAttribute.UNDERLINE_ON)));
		setBorder(BorderFactory.createEmptyBorder(1,1,1,1));
		setContentAreaFilled(false);
		setFocusPainted(false);
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		}
	}
