package com.wellarel.fastdraw.playbook;

import com.wellarel.fastdraw.Project;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/** Lists the current project's playbooks for choosing one. */
public class PlaybookLibrary extends JPanel {
	private final DefaultListModel<Playbook> model = new DefaultListModel<Playbook>();
	private final JList<Playbook> list = new JList<Playbook>(model);

	/** With showFolders each playbook is shown after the folders it is filed in. */
	public PlaybookLibrary(final boolean showFolders) {
		super(new BorderLayout());
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		list.setCellRenderer(new DefaultListCellRenderer() {
			@Override
			public Component getListCellRendererComponent(JList<?> l, Object value, int index, boolean selected, boolean focus) {
				Playbook book = (Playbook) value;
				String path = book.getPath().trim().replace('\t', '\\');
				return super.getListCellRendererComponent(l, showFolders && !path.isEmpty() ? path + "\\" + book.getTitle() : book.getTitle(), index, selected, focus);
			}
		});
		add(new JScrollPane(list), BorderLayout.CENTER);
	}

	/** Lists the playbooks of the current project again. */
	public void rebuild() {
		model.clear();
		if (Project.getCurrent() != null)
			for (Playbook book : Project.getCurrent().getPlaybooks())
				model.addElement(book);
	}

	/** Null when none is selected. */
	public Playbook getSelectedPlaybook() {
		return list.getSelectedValue();
	}
}
