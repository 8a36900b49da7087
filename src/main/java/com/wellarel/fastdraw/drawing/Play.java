/*
 * Wraps a play's DataTree node: detail getters read it with defaults, and the frames are built
 * from its frames subtree once, at construction. Team, series and category texts come back as
 * ValueSet.Values from the owning project, so their order follows the project-wide sort.
 * getPlayData and restore are the snapshot pair the undo code uses: a copied details tree and
 * copied frames go back in by copying again, so a snapshot can be applied more than once.
 */
package com.wellarel.fastdraw.drawing;

import com.wellarel.commons.datatree.DataTree;
import com.wellarel.fastdraw.Project;
import com.wellarel.fastdraw.ValueSet;

import java.awt.Color;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** A play of a project: its details (see Project for the keys) and its frames. */
public class Play {
	/** Chosen with the check boxes of the play library. */
	public boolean checked = false;

	private final DataTree data;
	private final Project project;
	/**
	 * Built at construction; restore replaces its contents.
	 */
	private final List<Frame> frames = new ArrayList<Frame>();

	public Play(Project project, DataTree data) throws IOException {
		this.project = project;
		this.data = data;
		for (DataTree frame : Project.children(data, "frames"))
			frames.add(new Frame(this, frame));
	}

	/** A play with no details or frames but its uuid. */
	protected Play(Project project, String uuid) {
		this.project = project;
		// A fresh tree named by the uuid, since getUUID reads the tree's name.
		data = new DataTree();
		data.setName(uuid);
	}

	public String getUUID() {
		// The uuid is the node's name, because plays are stored under their uuid.
		return data.getName();
	}

	public String getName() {
		return data.getString("name", "");
	}

	public void setName(String name) {
		data.put("name", name);
	}

	public String getNotes() {
		return data.getString("notes", "");
	}

	/** The year the play's season starts in, 0 for none. */
	public int getSeason() {
		return data.getInteger("season", 0);
	}

	public ValueSet.Value getTeam() {
		// A play without a team gets the empty text, whose order is 0, before every stored team.
		return project.getTeamSet().get(data.getString("team", ""));
	}

	public ValueSet.Value getSeries() {
		return project.getSeriesSet().get(data.getString("series", ""));
	}

	/** Null when the play has no category. */
	public ValueSet.Value getCategory() {
		// Unlike team and series, there is no default here: a missing category gives null rather
		// than an empty value.
		String category = data.getString("category");
		return category == null ? null : project.getCategorySet().get(category);
	}

	/** Slot 0 is the notes; slot n the value of the project's flex field n ("" when unset). */
	public String getField(int slot) {
		if (slot == 0)
			return getNotes();
		String[] fields = data.getStringArray("fields", new String[0]);
		// Slot n is array index n - 1; a slot past the stored array reads as "", so slot 3 with
		// two stored values gives "".
		return slot <= fields.length ? fields[slot - 1] : "";
	}

	public Color getColor() {
		// The stored int is RGB; this Color constructor makes the colour opaque, and the default 0
		// gives black.
		return new Color(data.getInteger("color", 0));
	}

	public Date getCreated() {
		return getDate("created");
	}

	public Date getModified() {
		return getDate("modified");
	}

	private Date getDate(String key) {
		Date date = data.getDate(key);
		// A missing date becomes time 0 rather than null.
		return date == null ? new Date(0) : date;
	}

	/** A copy of the play's details, for filling in print templates. */
	public DataTree getPlayData() {
		DataTree copy = new DataTree();
		copy.copyFrom(data);
		return copy;
	}

	/**
	 * Puts back details taken with getPlayData and, when frames is not null, frames taken with
	 * Frame.copy.
	 */
	public void restore(DataTree details, List<Frame> frames) {
		// The details go back first; when frames is null, the current frames stay as they are.
		data.copyFrom(details);
		if (frames == null)
			return;
		// The frames are copied again on the way in, so the snapshot list keeps its own frames and
		// can be restored again.
		this.frames.clear();
		for (Frame frame : frames)
			this.frames.add(frame.copy());
	}

	public Frame get(int index) {
		return frames.get(index);
	}

	public int indexOf(Frame frame) {
		return frames.indexOf(frame);
	}

	public int size() {
		return frames.size();
	}

	/** No frame has a stencil. */
	public boolean isEmptyPlay() {
		for (Frame frame : frames)
			if (!frame.isEmpty())
				return false;
		return true;
	}

	/** The frames worth printing: the first one, and each later one that has stencils. */
	public ArrayList<Frame> getUsedFrames() {
		ArrayList<Frame> used = new ArrayList<Frame>();
		// Frame 0 is always kept, even when empty; for frames [empty, full, empty, full] the
		// result holds frames 0, 1 and 3, a count of 3.
		for (int i = 0; i < frames.size(); i++)
			if (i == 0 || !frames.get(i).isEmpty())
				used.add(frames.get(i));
		return used;
	}

	public int getUsedFrameCount() {
		return getUsedFrames().size();
	}
}
