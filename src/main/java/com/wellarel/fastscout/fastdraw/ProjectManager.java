package com.wellarel.fastscout.fastdraw;

import com.wellarel.commons.dictionary.Sport;
import com.wellarel.commons.util.RecentFiles;
import com.wellarel.fastdraw.ProgramSettings;
import com.wellarel.fastdraw.Project;
import com.wellarel.fastscout.ApplicationFrame;
import com.wellarel.fastscout.Data;

import java.io.File;
import java.util.HashMap;

import javax.swing.JOptionPane;

/**
 * ProjectManager keeps track of FastDraw projects. The main public function is
 * getProject, which either loads a project the first time it is called on a
 * file, or retrieves the saved pointer if the project file hasn't changed since
 * the last call on that Project. There's also some code to make sure the
 * correct project is always current.
 */
public class ProjectManager {
	/**
	 * Cache of loaded projects keyed by file. An entry is reused only while the file's
	 * lastModified is not newer than the time recorded in the project.
	 */
	private static HashMap<File, Project> fdProjects = new HashMap<File, Project>();

	/** Maps FastScout sport ordinals to FastDraw ones, because they do not match up; -1 means no match */
	private static int[] sportMap = new int[] {
		-1,
		Sport.BASKETBALL.ordinal(),
		Sport.FOOTBALL.ordinal(),
		Sport.HOCKEY.ordinal(),
		Sport.FIELDHOCKEY.ordinal(),
		Sport.SOCCER.ordinal(),
		Sport.LACROSSE.ordinal(),
		Sport.RUGBY.ordinal(),
		Sport.TENNIS.ordinal(),
		Sport.VOLLEYBALL.ordinal(),
		-1
		};

	/**
	 * Given a FastDraw file, this function either retrieves the stored
	 * Project associated with the file, or tries to load a new Project from the
	 * file with {@link Project#load}. A project for a different sport yields
	 * null. Lastly, it makes sure the result is the current project as far as
	 * FastDraw is concerned.
	 */
	public static Project getProject(File file) throws Exception {
		Project project;
		// A newer file on disk forces a reload, so edits made in FastDraw are picked up.
		if ((project = fdProjects.get(file)) == null || project.getFileLastModified() < file.lastModified()) {
			project = Project.load(file);
			// The warning appears only when the file is loaded. The project is still cached, so
			// later calls on an unchanged file skip the dialog but still return null below.
			if (project.getSport().ordinal() != sportMap[Data.getSport().ordinal()])
				JOptionPane.showMessageDialog(
					ApplicationFrame.getInstance(),
					"The current FastDraw project is for a different sport.  Please run FastDraw and select your "
						+ Data.getSport()
						+ " project.",
					"FastDraw",
					JOptionPane.ERROR_MESSAGE);
			fdProjects.put(file, project);
			project.loadPlaybooks(false);
		}

		// did FastDraw load the wrong sport? if so tell it not to load the project
		if (project.getSport().ordinal() != sportMap[Data.getSport().ordinal()]) {
			project = null;
		}
		// Called even when project is null, which leaves FastDraw with no current project instead
		// of a stale one.
		Project.forceCurrent(project);
		return project;
	}

	public static Project getLastFastDrawProject() {
		// Any failure yields null, including having no readable recent file.
		try {
			return getProject(getLastFastDrawFile());
		} catch (Exception ex) {
			return null;
		}
	}

	public static File getLastFastDrawFile() {
		// Takes the first recent file, in list order, that exists and is readable. Returns null if
		// none qualifies.
		for (String s : RecentFiles.getRecentFiles(ProgramSettings.getPreferences())) {
			File f = new File(s);
			if (f.exists() && f.canRead())
				return f;
		}
		return null;
	}
}
