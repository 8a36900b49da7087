/*
 * Wraps a DataTree: the title, path, print style and UUID are read from and written straight to
 * it. The chapters are built once, in the constructor, from the children that Project.children
 * returns for the chapters key. A child becomes a FastChapter when its fast flag is set and a
 * plain chapter otherwise. Chapter data changed after construction is not reflected in the chapter
 * list.
 */
package com.wellarel.fastdraw.playbook;

import com.wellarel.commons.datatree.DataTree;
import com.wellarel.fastdraw.Project;
import com.wellarel.fastdraw.print.PrintStyle;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** A playbook of a project: chapters of sections of plays (see Project for the keys). */
public class Playbook implements Iterable<PlaybookChapter> {
	private final Project project;
	private final DataTree data;
	private final List<PlaybookChapter> chapters = new ArrayList<PlaybookChapter>();

	/** An empty playbook, standing in for one a document names but the project lacks. */
	public Playbook(Project project) {
		this(project, new DataTree());
	}

	public Playbook(Project project, DataTree data) {
		this.project = project;
		this.data = data;
		for (DataTree chapter : Project.children(data, "chapters"))
			chapters.add(chapter.getBoolean("fast", false) ? new FastChapter(project, chapter) : new PlaybookChapter(project, chapter));
	}

	public String getUUID() {
		// The UUID is the data tree's own name, not a stored key.
		return data.getName();
	}

	public void setUUID(String uuid) {
		data.setName(uuid);
	}

	public String getTitle() {
		return data.getString("title", "");
	}

	public void setTitle(String title) {
		data.put("title", title);
	}

	/** The folders the playbook is filed in, separated by tabs. */
	public String getPath() {
		return data.getString("path", "");
	}

	/** The playbook's own print style, or the project's. */
	public PrintStyle getStyle() {
		DataTree style = data.getDataTree("printStyle");
		// A new PrintStyle is wrapped around the stored style data on every call.
		return style == null ? PrintStyle.getDefaultStyle(project) : new PrintStyle(style);
	}

	public List<PlaybookChapter> getChapters() {
		return chapters;
	}

	public PlaybookChapter get(int index) {
		return chapters.get(index);
	}

	public int size() {
		return chapters.size();
	}

	public int playCount() {
		// Counts the plays of every section, so a play listed in two sections counts twice.
		int count = 0;
		for (PlaybookChapter chapter : chapters)
			for (PlaybookSection section : chapter)
				count += section.size();
		return count;
	}

	public Iterator<PlaybookChapter> iterator() {
		return chapters.iterator();
	}

	@Override
	public String toString() {
		return getTitle();
	}
}
