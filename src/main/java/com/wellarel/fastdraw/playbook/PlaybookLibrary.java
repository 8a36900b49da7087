/*
 * Shows the playbooks in a single-selection list inside a scroll pane. The list stays empty until
 * rebuild copies in the current project's playbooks, and it has to be rebuilt after they change.
 * The list shows each entry through Playbook.toString, which gives the title.
 */
package com.wellarel.fastdraw.playbook;

import com.wellarel.fastdraw.Project;

import java.awt.BorderLayout;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/** Lists the current project's playbooks for choosing one. */
public class PlaybookLibrary extends JPanel {
	private final DefaultListModel<Playbook> model = new DefaultListModel<Playbook>();
	private final JList<Playbook> list = new JList<Playbook>(model);

	/** Playbooks are listed by title; the argument is unused. */
	public PlaybookLibrary(boolean unused) {
		super(new BorderLayout());
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		add(new JScrollPane(list), BorderLayout.CENTER);
	}

	/** Lists the playbooks of the current project again. */
	public void rebuild() {
		// Clearing first keeps playbooks from being listed twice.
		model.clear();
		for (Playbook book : Project.getCurrent().getPlaybooks())
			model.addElement(book);
	}

	/** Null when none is selected. */
	public Playbook getSelectedPlaybook() {
		return list.getSelectedValue();
	}
}
