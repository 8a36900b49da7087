/*
 * Draws a title band above its content: titleHeight, derived from the name and a bold font, is
 * added to the top inset so the layout places children below the band, and paintComponent fills
 * that same strip. setName refreshes border, layout and painting whenever the title changes.
 */
package com.wellarel.commons.ui.layout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.LayoutManager;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

/**
 * A panel headed by its title on a light blue band; its parts are laid out by the given layout
 * below the band, setInset pixels in from the edges. The title is the component's name, so
 * setName retitles the panel. An empty title shows no band.
 */
public class JTitledPanel extends JPanel
	{
	public static Color lighterBlue = new Color(0xE3,0xEB,0xF7);
	public static Color darkBlue = new Color(0x1F,0x3D,0x7A);

	private int inset = 0;

	public JTitledPanel(String title, LayoutManager layout)
		{
		this(title,layout,true);
		}

	/** opaque: whether the panel paints its own background (otherwise its parent's shows). */
	public JTitledPanel(String title, LayoutManager layout, boolean opaque)
		{
		super(layout);
		setOpaque(opaque);
		setName(title);
		}

	public void setName(String title)
		{
		super.setName(title);
		// A line border is added only if none is set, so a border chosen by the caller is kept;
		// clearing the title later leaves the line border in place.
		if (titleHeight() > 0 && getBorder() == null)
			setBorder(BorderFactory.createLineBorder(lighterBlue.darker()));
		revalidate();
		repaint();
		}

	public JTitledPanel(String title, Component content)
		{
		this(title,new BorderLayout());
		add(content);
		}

	public void setInset(int inset)
		{
		this.inset = inset;
		revalidate();
		}

	private Font titleFont()
		{
		return getFont().deriveFont(Font.BOLD);
		}

	private int titleHeight()
		{
		String title = getName();
		// The band is the bold line height plus 6 pixels, 3 above and 3 below the text; a 16-pixel
		// line height gives 22.
		return title == null || title.isEmpty() ? 0 : getFontMetrics(titleFont()).getHeight() + 6;
		}

	public Insets getInsets()
		{
		Insets border = super.getInsets();
		return new Insets(border.top + titleHeight() + inset, border.left + inset, border.bottom + inset, border.right + inset);
		}

	protected void paintComponent(Graphics g)
		{
		super.paintComponent(g);
		int height = titleHeight();
		if (height == 0)
			return;
		// super.getInsets gives the border alone, so the band is painted just inside the border,
		// over the top space this class adds.
		Insets border = super.getInsets();
		g.setColor(lighterBlue);
		g.fillRect(border.left,border.top,getWidth() - border.left - border.right,height);
		g.setColor(darkBlue);
		g.setFont(titleFont());
		FontMetrics metrics = g.getFontMetrics();
		g.drawString(getName(),border.left + 6,border.top + 3 + metrics.getAscent());
		}
	}
