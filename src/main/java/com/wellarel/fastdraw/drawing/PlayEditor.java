/*
 * A panel with a heading and a scrolling vertical list of FrameEditors, one per frame of the shown
 * play. setCurrentPlay tears down and rebuilds the editors, numbers each frame's default label
 * from its position and selects a frame through FrameEditor.select. The zoom is kept here so that
 * rebuilt editors start at the current level.
 */
package com.wellarel.fastdraw.drawing;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/** Shows the frames of one play, one under the other, below the play's name. */
public class PlayEditor extends JPanel {
	private final String title;
	private final JLabel heading = new JLabel();
	private final JPanel framesPanel = new JPanel();
	private final List<FrameEditor> editors = new ArrayList<FrameEditor>();
	private Play play;
	private int zoom = 100;

	/** The title is the heading while no play is shown. */
	public PlayEditor(String title) {
		super(new BorderLayout(0, 10));
		this.title = title;
		setBackground(Color.white);
		heading.setText(title);
		heading.setFont(new Font("Arial", Font.BOLD, 14));
		framesPanel.setLayout(new BoxLayout(framesPanel, BoxLayout.Y_AXIS));
		framesPanel.setBackground(Color.white);
		add(heading, BorderLayout.NORTH);
		add(new JScrollPane(framesPanel), BorderLayout.CENTER);
	}

	/** Zoom in percent. */
	public void setZoom(int zoom) {
		this.zoom = zoom;
		for (FrameEditor editor : editors)
			editor.setZoom(zoom);
	}

	/**
	 * Shows the play (null for none). The frames are laid out again only for another play or when
	 * rebuild; keepFrame selects the frame at the index of the current one again, otherwise the
	 * first frame is selected.
	 */
	public void setCurrentPlay(Play play, boolean rebuild, boolean keepFrame) {
		// The same play without rebuild keeps the existing editors and the selection.
		if (play == this.play && !rebuild)
			return;
		// Taken before the editors are cleared; a current editor that is not in this panel gives
		// -1, which max turns into 0.
		int index = keepFrame ? Math.max(0, editors.indexOf(FrameEditor.getCurrent())) : 0;
		this.play = play;
		editors.clear();
		framesPanel.removeAll();
		heading.setText(play == null ? title : play.getName());
		for (int i = 0; play != null && i < play.size(); i++) {
			// Numbering starts at 1, so the first frame's default label is "Frame 1".
			play.get(i).setDefaultLabel("Frame " + (i + 1));
			FrameEditor editor = new FrameEditor(play.get(i), zoom);
			editors.add(editor);
			framesPanel.add(editor);
		}
		// The index is clamped to the new last frame: keeping frame 5 in a play that now has 3
		// frames selects the third, and an empty play clears the selection.
		FrameEditor.select(editors.isEmpty() ? null : editors.get(Math.min(index, editors.size() - 1)));
		// After removeAll and add, Swing needs revalidate and repaint to lay out and draw the new
		// editors.
		framesPanel.revalidate();
		framesPanel.repaint();
	}

	/** The editor showing the frame, or null. */
	FrameEditor getFrameEditor(Frame frame) {
		// Matches by identity, so a copy of the frame is not found.
		for (FrameEditor editor : editors)
			if (editor.getFrame() == frame)
				return editor;
		return null;
	}
}
