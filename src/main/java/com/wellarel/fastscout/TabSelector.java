/*
 * Draws a horizontal strip of equal-width tabs, each with a background image, a centered icon and
 * a bold centered label, and swaps in the second background for the selected tab. A mouse press
 * turns the pointer's x position into a tab index, selects that tab and then notifies the action
 * listeners, passing the index as the event id and the label as the command. Tab width and strip
 * height come only from the unselected background image.
 */
package com.wellarel.fastscout;

import com.wellarel.commons.ui.Rendering;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.event.EventListenerList;

public class TabSelector extends JComponent {
	private int selectedIndex = 0;
	Image tabBackground, selectedBackground;
	private String[] labels;
	private Image[] icons;
	private EventListenerList listenerList = new EventListenerList();

	/**
	 * Needs non-null arguments and equal-length label and icon arrays holding at least one tab;
	 * the arrays are kept as given.
	 */
	public TabSelector(Image tabBackground, Image selectedBackground,
			String[] labels, Image[] icons) {
		if (tabBackground == null || selectedBackground == null
				|| labels == null || icons == null) {
			throw new NullPointerException();
		}

		if (labels.length != icons.length) {
			throw new IllegalArgumentException(
					"labels and icons must be same length: " + labels.length
							+ " != " + icons.length);
		}

		if (labels.length < 1) {
			throw new IllegalArgumentException("# of labels must be >= 1");
		}

		this.tabBackground = tabBackground;
		this.selectedBackground = selectedBackground;
		this.labels = labels;
		this.icons = icons;

		addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				requestFocus();
				// Integer division picks the tab; with 80-pixel tabs, x = 170 gives tab 2. A press
				// past the last tab gives an index that setSelectedTab rejects, so no event fires.
				setSelectedTab(e.getX() / TabSelector.this.tabBackground.getWidth(null));
				fireActionPerformed();
			}
		});
	}

	public void addActionListener(ActionListener listener) {
		listenerList.add(ActionListener.class, listener);
	}

	public void removeActionListener(ActionListener listener) {
		listenerList.remove(ActionListener.class, listener);
	}

	public void fireActionPerformed() {
		Object[] listeners = listenerList.getListenerList();
		// The list stores class and listener pairs, and walking it from the end notifies the most
		// recently added listener first.
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == ActionListener.class) {
				((ActionListener) listeners[i + 1])
						.actionPerformed(new ActionEvent(this, selectedIndex,
								labels[selectedIndex]));
			}
		}
	}

	public int getSelectedTab() {
		return (selectedIndex);
	}

	public String getSelectedTabName() {
		return (labels[selectedIndex]);
	}

	public void setSelectedTab(int index) {
		if (index < 0 || index >= labels.length) {
			throw new IllegalArgumentException();
		}
		selectedIndex = index;
		repaint();
	}

	public Dimension getPreferredSize() {
		return (new Dimension(labels.length * tabBackground.getWidth(null),
				tabBackground.getHeight(null)));
	}

	protected void paintComponent(Graphics g) {
		Rendering.push(g, Rendering.normalRenderingHints);

		g.setFont(g.getFont().deriveFont(Font.BOLD));

		int w = tabBackground.getWidth(null);
		int h = tabBackground.getHeight(null);
		for (int i = 0; i < labels.length; i++) {
			g.drawImage(i == selectedIndex ? selectedBackground
					: tabBackground, i * w, 0, null);
			// The icon is centered, with 80-pixel tabs and a 32-pixel icon giving an offset of 24,
			// and sits 10 pixels from the top. The label baseline is 12 pixels above the bottom.
			g.drawImage(icons[i], i * w
					+ (tabBackground.getWidth(null) - icons[i].getWidth(null))
					/ 2, 10, null);
			g.drawString(labels[i], i * w
					+ (tabBackground.getWidth(null) - g.getFontMetrics()
							.stringWidth(labels[i])) / 2, h - 12);
		}

		Rendering.pop(g);
	}
}
