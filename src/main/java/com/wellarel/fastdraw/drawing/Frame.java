/*
 * Holds one frame's stencils and labels, reading the stencils from their binary records once at
 * construction. A frame keeps a link to its play, and copy duplicates every stencil so undo
 * snapshots and the play's frames hold separate stencil objects. The label shown is the user's
 * label if one is set, otherwise a default label that PlayEditor assigns from the frame's
 * position. Rendering paints the court first and then the stencils over it, in list order.
 */
package com.wellarel.fastdraw.drawing;

import com.wellarel.commons.datatree.DataTree;
import com.wellarel.fastdraw.court.Court;
import com.wellarel.fastdraw.court.RenderProperties;
import com.wellarel.fastdraw.stencil.Stencil;

import java.awt.Color;
import java.awt.Graphics2D;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * One step of a play: stencils on the court. Its stored stencils (key "stencils") are records one
 * after another: short stencil code, int colour (ARGB, 0 for none), then the stencil's own data
 * (Stencil.write).
 */
public class Frame {
	private final Play play;
	private final List<Stencil> stencils = new ArrayList<Stencil>();
	private String description;
	private String customLabel;
	/**
	 * Stays empty until PlayEditor numbers the frames.
	 */
	private String defaultLabel = "";

	Frame(Play play, DataTree data) throws IOException {
		this.play = play;
		description = data.getString("description", "");
		customLabel = data.getString("label");
		byte[] bytes = data.getByteArray("stencils");
		// A frame with no stored stencils stays empty.
		if (bytes == null)
			return;
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
		// A ByteArrayInputStream reports exactly the unread bytes, so the loop ends when the
		// records run out; a record cut short makes a read throw EOFException.
		while (in.available() > 0) {
			Stencil stencil = Stencil.constructStencil(in.readShort());
			int color = in.readInt();
			// Colour 0 marks "no colour", so the stencil keeps its own; any other int is ARGB, and
			// the true flag keeps its alpha.
			if (color != 0)
				stencil.setColor(new Color(color, true));
			stencil.read(in, (short) stencil.getStencilCode());
			stencils.add(stencil);
		}
	}

	private Frame(Frame source) {
		play = source.play;
		description = source.description;
		customLabel = source.customLabel;
		// The default label is copied too, so a copy shows the same label until the frames are
		// numbered again.
		defaultLabel = source.defaultLabel;
		for (Stencil stencil : source.stencils)
			stencils.add(stencil.copy());
	}

	/** A copy with copies of the stencils, in the same play. */
	public Frame copy() {
		return new Frame(this);
	}

	public Play getPlay() {
		return play;
	}

	/** The stencils in drawing order; changes to the list change the frame. */
	public List<Stencil> getStencils() {
		return stencils;
	}

	public boolean isEmpty() {
		return stencils.isEmpty();
	}

	public String getDescription() {
		return description;
	}

	/** The label the user gave the frame, or null. */
	public String getCustomLabel() {
		return customLabel;
	}

	/** The label shown when the user gave none, e.g. "Frame 2". */
	public void setDefaultLabel(String label) {
		defaultLabel = label;
	}

	public String getLabel() {
		// A user label, even an empty one, wins over the default.
		return customLabel != null ? customLabel : defaultLabel;
	}

	/** Draws the court and the stencils in court coordinates (see Court). */
	public void render(Graphics2D g, RenderProperties rp) {
		Court.render(g, rp);
		for (Stencil stencil : stencils)
			stencil.render(g, rp);
	}
}
