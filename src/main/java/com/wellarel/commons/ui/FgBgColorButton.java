/*
 * The icon paints itself from the two colour fields every time, so the setters only store a colour
 * and repaint; the action's text is hidden.
 */
package com.wellarel.commons.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;

/**
 * A square button showing a text color over a background color: a letter "A" in the foreground
 * value on a swatch of the background value. Clicking runs the action.
 */
public class FgBgColorButton extends JButton
	{
	private Color foregroundValue = Color.black, backgroundValue = Color.white;

	public FgBgColorButton(final int size, Action action)
		{
		super(action);
		setHideActionText(true);
		setIcon(new Icon()
			{
			public int getIconWidth()
				{
				return size;
				}

			public int getIconHeight()
				{
				return size;
				}

			public void paintIcon(Component c, Graphics g, int x, int y)
				{
				g.setColor(backgroundValue);
				g.fillRect(x,y,size,size);
				g.setColor(Color.gray);
				// size - 1 keeps the gray outline inside the icon's size-by-size box.
				g.drawRect(x,y,size - 1,size - 1);
				g.setColor(foregroundValue);
				g.setFont(c.getFont().deriveFont(Font.BOLD,size * 0.7f));
				FontMetrics metrics = g.getFontMetrics();
				// Centres the letter: with size 20, a 14-point font, ascent 13 and descent 3, the
				// baseline lands at y + 15.
				g.drawString("A",x + (size - metrics.stringWidth("A")) / 2,y + (size + metrics.getAscent() - metrics.getDescent()) / 2);
				}
			});
		}

	public void setForegroundValue(Color color)
		{
		foregroundValue = color;
		repaint();
		}

	public void setBackgroundValue(Color color)
		{
		backgroundValue = color;
		repaint();
		}
	}
