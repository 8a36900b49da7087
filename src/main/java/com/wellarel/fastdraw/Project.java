/*
 * Builds the in-memory model of a project from a DataTree file. The constructor reads positions,
 * flex fields and plays in one pass, indexes the plays by uuid and gathers their team, series and
 * category texts into ValueSets. Playbooks are read lazily, the first time they are asked for. One
 * project at a time sits in a static slot, which forceCurrent sets and getCurrent reads. The tree
 * read at load stays as the backing store that getDatatree returns.
 */
package com.wellarel.fastdraw;

import com.wellarel.commons.datatree.DataTree;
import com.wellarel.commons.dictionary.Sport;
import com.wellarel.fastdraw.drawing.Play;
import com.wellarel.fastdraw.playbook.Playbook;
import com.wellarel.fastdraw.position.GenericPositions;
import com.wellarel.fastdraw.position.Positions;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A FastDraw project: the plays, playbooks and flex fields of one project file. The file is a
 * DataTree; lists are subtrees whose child trees come in order:
 * <pre>
 * sport       Sport constant name, e.g. "BASKETBALL"
 * uuid
 * positions   byte[]: Position records (Position.write), the project's player markers
 * flexfields  a tree per flex field, slot 1 first: label, visible (Boolean)
 * plays       a tree per play, named by its uuid: name, team, series, category, notes,
 *             season (Integer, see SeasonComboBox), color (Integer RGB), created, modified (Date),
 *             fields (String[], flex field values, slot 1 first),
 *             frames: a tree per frame: label, description, stencils (byte[], see Frame)
 * playbooks   a tree per playbook, named by its uuid: title, path (folders, tab separated),
 *             chapters: a tree per chapter: title, and either
 *               sections: a tree per section: plays (String[] of play uuids), or
 *               fast (Boolean true), team, series, season: see FastChapter
 * printStyle  the print style (see PrintStyle); a playbook, chapter or section may have its own
 * </pre>
 */
public class Project {
	/**
	 * load never sets this; a caller must pass a loaded project to forceCurrent.
	 */
	private static Project current;

	/**
	 * Public and mutable; index i holds the field of slot i + 1 as the constructor built it.
	 */
	public List<FlexField> flexfields = new ArrayList<FlexField>();

	public Positions positions;

	private final DataTree data;
	/**
	 * File.lastModified at load, which is 0 when the file's time could not be read.
	 */
	private final long fileLastModified;
	private final List<Play> plays = new ArrayList<Play>();
	/**
	 * Filled together with plays; when two plays share a uuid, the later one replaces the earlier
	 * here, but both stay in the plays list.
	 */
	private final HashMap<String, Play> playsByUUID = new HashMap<String, Play>();
	/**
	 * Built from every play's texts; ValueSet.add drops empty strings, so a play without a team
	 * adds nothing to teams.
	 */
	private final ValueSet teams = new ValueSet(), series = new ValueSet(), categories = new ValueSet();
	/**
	 * Null until loadPlaybooks first runs.
	 */
	private List<Playbook> playbooks;

	private Project(DataTree data, long fileLastModified) throws IOException {
		this.data = data;
		this.fileLastModified = fileLastModified;
		byte[] stored = data.getByteArray("positions");
		// A project with no positions entry falls back to the generic set.
		positions = stored == null ? new GenericPositions() : new GenericPositions(stored);
		for (DataTree field : children(data, "flexfields"))
			flexfields.add(new FlexField(field.getString("label", ""), flexfields.size() + 1, field.getBoolean("visible", true)));
		for (DataTree p : children(data, "plays")) {
			// Each Play reads its own frames; an IOException from a broken stencil record aborts
			// the whole load.
			Play play = new Play(this, p);
			plays.add(play);
			playsByUUID.put(play.getUUID(), play);
			teams.add(p.getString("team", ""));
			series.add(p.getString("series", ""));
			categories.add(p.getString("category", ""));
		}
	}

	public static Project load(File file) throws IOException {
		// The tree is read first, so the file time is only taken once reading has succeeded.
		return new Project(DataTree.read(file), file.lastModified());
	}

	public static Project getCurrent() {
		return current;
	}

	/** Makes the project (null for none) the one FastDraw code works on. */
	public static void forceCurrent(Project project) {
		current = project;
	}

	/** The child trees of parent's subtree key, in order; none when it is missing. */
	public static List<DataTree> children(DataTree parent, String key) {
		List<DataTree> list = new ArrayList<DataTree>();
		// Entries of the subtree that are not DataTrees are skipped.
		DataTree tree = parent.getDataTree(key);
		if (tree != null)
			for (Object o : tree)
				if (o instanceof DataTree)
					list.add((DataTree) o);
		return list;
	}

	public DataTree getDatatree() {
		return data;
	}

	/** The time the file had when it was loaded. */
	public long getFileLastModified() {
		return fileLastModified;
	}

	public Sport getSport() {
		// A project with no sport entry counts as basketball; a stored name that is not a Sport
		// constant makes valueOf throw IllegalArgumentException.
		return Sport.valueOf(data.getString("sport", Sport.BASKETBALL.name()));
	}

	public String getUUID() {
		return data.getString("uuid");
	}

	public List<Play> getPlays() {
		// The live list: changes made through it are not mirrored in playsByUUID or in the value
		// sets.
		return plays;
	}

	public Play getPlayByUUID(String uuid) {
		return playsByUUID.get(uuid);
	}

	public void setAllPlaysChecked(boolean checked) {
		for (Play play : plays)
			play.checked = checked;
	}

	public ValueSet getTeamSet() {
		return teams;
	}

	public ValueSet getSeriesSet() {
		return series;
	}

	public ValueSet getCategorySet() {
		return categories;
	}

	/** Reads the playbooks if they have not been read yet, or again when reload. */
	public void loadPlaybooks(boolean reload) {
		// This guard keeps repeated getPlaybooks calls from rebuilding the Playbook objects.
		if (playbooks != null && !reload)
			return;
		// A reload replaces the list, so Playbook objects taken from the old list are no longer
		// part of it.
		playbooks = new ArrayList<Playbook>();
		for (DataTree book : children(data, "playbooks"))
			playbooks.add(new Playbook(this, book));
	}

	public List<Playbook> getPlaybooks() {
		loadPlaybooks(false);
		return playbooks;
	}

	public Playbook getPlaybookByUUID(String uuid) {
		// Linear search that reads the playbooks first if needed; a null uuid matches nothing.
		for (Playbook playbook : getPlaybooks())
			if (playbook.getUUID().equals(uuid))
				return playbook;
		return null;
	}
}
