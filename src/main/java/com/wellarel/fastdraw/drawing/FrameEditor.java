/*
 * Paints one frame at a chosen zoom beneath its label. One static field, shared by all instances,
 * records which editor is current. A mouse press selects an editor, and select repaints both the
 * old and the new current editor so only one shows the highlight. setZoom resizes the component to
 * the scaled court plus the margins and the label strip.
 */
package com.wellarel.fastdraw.drawing;

import com.wellarel.fastdraw.FastDrawGUI;
import com.wellarel.fastdraw.court.Court;
import com.wellarel.fastdraw.court.RenderProperties;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;

/**
 * Shows one frame of the play editor: its label above the court. A click makes it the current
 * frame, which is outlined.
 */
public class FrameEditor extends JComponent {
	private static final int LABEL_HEIGHT = 20, MARGIN = 4;
	private static final Color SELECTED = new Color(0x3060C0);

	/**
	 * Static: one current editor across the program, or null when there is none.
	 */
	private static FrameEditor current;

	private final Frame frame;
	private final RenderProperties renderProperties = new RenderProperties();
	private int zoom;

	FrameEditor(Frame frame, int zoom) {
		this.frame = frame;
		// Left alignment keeps the editors flush left in the play editor's vertical box.
		setAlignmentX(LEFT_ALIGNMENT);
		setFont(new Font("Arial", Font.BOLD, 12));
		setZoom(zoom);
		addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent ev) {
				select(FrameEditor.this);
			}
		});
	}

	public static FrameEditor getCurrent() {
		return current;
	}

	/** Makes the editor of the frame in the current play editor the current one. */
	public static void setCurrent(Frame frame) {
		// getFrameEditor returns null for a frame that is not shown, and selecting null clears the
		// selection.
		select(FastDrawGUI.currentPlayEditor().getFrameEditor(frame));
	}

	static void select(FrameEditor editor) {
		// Both editors repaint so the highlight moves; selecting the current editor again just
		// repaints it.
		FrameEditor old = current;
		current = editor;
		if (old != null)
			old.repaint();
		if (editor != null)
			editor.repaint();
	}

	public Frame getFrame() {
		return frame;
	}

	/** Zoom in percent: at 100 a foot of court is ten pixels. */
	void setZoom(int zoom) {
		this.zoom = zoom;
		// Integer arithmetic: at zoom 50 the size is 500*50/100 + 8 = 258 wide and 470*50/100 + 20
		// + 8 = 263 high.
		Dimension size = new Dimension(Court.WIDTH * zoom / 100 + 2 * MARGIN, Court.LENGTH * zoom / 100 + LABEL_HEIGHT + 2 * MARGIN);
		setPreferredSize(size);
		// Setting the maximum equal to the preferred size stops BoxLayout from stretching the
		// editor to the panel's width.
		setMaximumSize(size);
		revalidate();
	}

	@Override
	protected void paintComponent(Graphics g) {
		// Drawing on a copy keeps the translate, scale and hints out of the caller's Graphics.
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setColor(getForeground());
		// The baseline sits 5 px above the bottom of the label strip.
		g2.drawString(frame.getLabel(), MARGIN, LABEL_HEIGHT - 5);
		if (current == this) {
			g2.setColor(SELECTED);
			// The highlight fills everything under the label; when the wood fill is on, the court
			// covers most of it and leaves a coloured border MARGIN wide.
			g2.fillRect(0, LABEL_HEIGHT, getWidth(), getHeight() - LABEL_HEIGHT);
		}
		g2.translate(MARGIN, LABEL_HEIGHT + MARGIN);
		// Scaling after the translate keeps the margin in pixels, while each court unit becomes
		// zoom/100 pixels.
		g2.scale(zoom / 100.0, zoom / 100.0);
		frame.render(g2, renderProperties);
		g2.dispose();
	}
}
