/*
 * Holds an ordered list of FastDraw playbooks, shown in a four-column table of title, folder,
 * chapter count and play count, with links to add and remove entries. Only the playbook UUIDs are
 * persisted, under "playbookids". initEditor resolves each id against the last FastDraw project,
 * and storeEditor writes the ids back in table order while the element is dirty. Adding, removing
 * and drag-reordering rows each refire the table model and set dirty. The element supplies no
 * print primitive and no editor panes.
 */
package com.wellarel.fastscout.elements;

import com.wellarel.commons.Commons;
import com.wellarel.commons.datatree.DataTree;
import com.wellarel.commons.print.template.Primitive;
import com.wellarel.commons.print.template.PrimitiveSet;
import com.wellarel.commons.ui.LinkButton;
import com.wellarel.commons.ui.RowDraggableJTable;
import com.wellarel.commons.ui.layout.BorderPanel;
import com.wellarel.commons.ui.layout.FlowPanel;
import com.wellarel.commons.util.UnhandledExceptionHandler;
import com.wellarel.fastdraw.Project;
import com.wellarel.fastdraw.playbook.Playbook;
import com.wellarel.fastscout.ApplicationFrame;
import com.wellarel.fastscout.documents.Document;
import com.wellarel.fastscout.fastdraw.PlaybookSelectorDialog;
import com.wellarel.fastscout.fastdraw.ProjectManager;
import com.wellarel.fastscout.print.template.FastScoutTemplate;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

public class PlaybookElement extends Element {

	LinkButton addBooks = new LinkButton("Add Playbooks...");
	LinkButton rmBooks = new LinkButton("Remove Selected Playbooks");
	/**
	 * Backing list for the table model: table row i is playbooks.get(i). Reordering replaces this
	 * list instead of mutating it.
	 */
	List<Playbook> playbooks = new ArrayList<Playbook>();

	AbstractTableModel playbookTableModel = new AbstractTableModel() {

		public int getColumnCount() {
			return 4;
		}

		public int getRowCount() {
			return playbooks.size();
		}

		public Object getValueAt(int row, int col) {
			switch(col) {
				// The folder path is trimmed and its tabs become backslashes, so "Team\tOffense"
				// shows as "Team\Offense".
				case 1: return playbooks.get(row).getPath().trim().replace('\t', '\\');
				case 2: return String.valueOf(playbooks.get(row).size());
				case 3: return playbooks.get(row).playCount();
				// Column 0, and any index not listed above, shows the title.
				default: return playbooks.get(row).getTitle();
			}
		}

		public String getColumnName(int col) {
			switch(col) {
				case 1: return "Folder";
				case 2: return "# Chapters";
				case 3: return "# Plays";
				default: return "Title";
			}
		}
	};

	JTable table = new RowDraggableJTable(playbookTableModel) {

		public void notifyRowsReordered(int[] rowsFrom, int rowTo, int[] indicesTo, int startSelect, int stopSelect) {
			// rebuild the list in the new row order
			List<Playbook> sorted = new ArrayList<Playbook>();
			// indicesTo gives the old row indices in their new order. For example, [2, 0, 1] moves
			// the old third row to the top.
			for(int i : indicesTo) {
				sorted.add(playbooks.get(i));
			}
			playbooks = sorted;
			playbookTableModel.fireTableDataChanged();
			// A full data-changed event clears the JTable selection, so the moved rows are
			// reselected afterwards.
			getSelectionModel().setSelectionInterval(startSelect, stopSelect);
			setDirty(true);
		}

		public String toString(int row) {
			return playbooks.get(row).getTitle();
		}
	};
	JScrollPane scroll = new JScrollPane(table);
	JPanel editorPanel = new BorderPanel(scroll,
			new FlowPanel(0, 10, 0, addBooks, rmBooks));

	public PlaybookElement(DataTree topicTree) {
		super(topicTree);
		table.setGridColor(Color.lightGray);
		addBooks.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					// Without a FastDraw project, an error dialog is shown and nothing is added.
					Project p = ProjectManager.getLastFastDrawProject();
					if(p == null) {
						JOptionPane.showMessageDialog(ApplicationFrame.getInstance(),
								"Could not locate FastDraw data file.", Commons.getAppName(),
								JOptionPane.ERROR_MESSAGE);
						return;
					}
					PlaybookSelectorDialog dialog = new PlaybookSelectorDialog(ApplicationFrame.getInstance(), p);
					// A null selection leaves both the list and the dirty flag unchanged.
					if(dialog.selectedPlaybook != null) {
						playbooks.add(dialog.selectedPlaybook);
						playbookTableModel.fireTableDataChanged();
						setDirty(true);
					}
				} catch(Exception ex) {
					// Any exception is handed to the unhandled-exception handler instead of
					// escaping the listener.
					new UnhandledExceptionHandler().uncaughtException(ex);
				}
			}
		});
		rmBooks.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				int[]  sel = table.getSelectedRows();
				// *backwards* prevents incremental renumbering necessity
				for(int i = sel.length - 1; i >= 0; --i) {
					// getSelectedRows is ascending, so removing from the end keeps the lower
					// indices valid. Selection [1, 3] removes 3 and then 1. remove(int) removes by
					// index.
					playbooks.remove(sel[i]);
				}
				playbookTableModel.fireTableDataChanged();
				setDirty(true);
			}
		});
	}

	public JPanel getConfigurationPanel() {
		return null;
	}

	public JPanel getEditorPanel() {
		return editorPanel;
	}

	public void initConfiguration(DataTree config) {

	}

	public void storeConfiguration(DataTree config) {

	}

	public static final String PLAYBOOKIDS = "playbookids";

	public void initEditor(Document doc, DataTree config) {
		super.initEditor(doc, config);
		playbooks.clear();
		// ids is null when the key is absent.
		String[] ids = config.getStringArray(PLAYBOOKIDS);
		Project p = ProjectManager.getLastFastDrawProject();
		if(p == null) {
			// With no project, the list stays cleared and the method returns before the table
			// refresh and the dirty reset.
			return;
		}
		p.getPlaybooks();
		if(ids != null) {
			for(String id : ids) {
				Playbook playbook = p.getPlaybookByUUID(id);
				if(playbook == null) {
					// The placeholder keeps the original UUID, so storeEditor writes the same id
					// back instead of dropping it.
					playbook = new Playbook(p);
					playbook.setUUID(id);
					playbook.setTitle("Could not locate playbook");
				}
				playbooks.add(playbook);
			}
		}
		playbookTableModel.fireTableDataChanged();
		setDirty(false);
	}

	public void storeEditor(DataTree config) {
		// An unchanged list is not written, so the stored ids stay as loaded.
		if(!isDirty()) return;
		String[] ids = new String[playbooks.size()];
		for(int i = 0; i < ids.length; i++) {
			ids[i] = playbooks.get(i).getUUID();
		}
		config.put(PLAYBOOKIDS, ids);
	}

	protected void preprocessDefaults(DataTree config) {
		if(config.isEmpty()) {
			config.put(PLAYBOOKIDS, new String[0]);
		}
	}

	public boolean isEmpty(DataTree topicTree, DataTree defaultsTree) {
		// Emptiness is judged from the stored ids, not from the editor's list. A null tree, a
		// missing key or a zero-length array all count as empty.
		if(topicTree == null) return true;
		String[] ids = topicTree.getStringArray(PLAYBOOKIDS);
		return ids == null || ids.length == 0;
	}

	public PrimitiveSet getPrimitiveSet(FastScoutTemplate template, String id) {
		return null;
	}

	public Class<? extends Primitive> getPrimitiveClass() {
		return null;
	}

	public String getPrintTopicType() {
		return null;
	}

	public java.util.List<JEditorPane> getEditorPanes() {
		return new ArrayList<JEditorPane>();
	}
}
