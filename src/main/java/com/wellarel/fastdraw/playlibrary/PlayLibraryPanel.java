/*
 * The list model is rebuilt by updateStructure from the current project's plays, sorted by name
 * and filtered again on every edit of the search text. Check state lives on the plays themselves,
 * so updateView only has to repaint. The selection is passed on to the play editor, and a press in
 * the check-box strip toggles that row's play. getCheckedPlays scans the whole project, so checks
 * on plays hidden by the filter still count.
 */
package com.wellarel.fastdraw.playlibrary;

import com.wellarel.fastdraw.Project;
import com.wellarel.fastdraw.drawing.Play;
import com.wellarel.fastdraw.drawing.PlayEditor;
import com.wellarel.fastdraw.util.PlayComparator;
import com.wellarel.fastdraw.util.SearchTextField;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * The current project's plays, each with a check box, narrowed to the names holding the search
 * text. The selected play is shown in the play editor; a click on a check box checks or unchecks
 * its play (Play.checked).
 */
public class PlayLibraryPanel extends JPanel {
	/** Width of the check box at the left of a row. */
	private static final int CHECK_WIDTH = 22;

	private final SearchTextField search = new SearchTextField(15);
	private final DefaultListModel<Play> model = new DefaultListModel<Play>();
	private final JList<Play> list = new JList<Play>(model);
	private final Comparator<Play> order = PlayComparator.getComparator(PlayComparator.PLAY_NAMES);

	/** Plays are listed by name; the last two arguments are unused. */
	public PlayLibraryPanel(final PlayEditor playEditor, Integer unused, boolean unused2) {
		super(new BorderLayout(0, 5));
		// One check box serves as the stamp for every row and is set from the play on each call;
		// it holds no state of its own.
		list.setCellRenderer(new ListCellRenderer<Play>() {
			private final JCheckBox box = new JCheckBox();

			public Component getListCellRendererComponent(JList<? extends Play> l, Play play, int index, boolean selected, boolean focus) {
				box.setText(play.getName());
				box.setSelected(play.checked);
				box.setBackground(selected ? l.getSelectionBackground() : l.getBackground());
				box.setForeground(selected ? l.getSelectionForeground() : l.getForeground());
				return box;
			}
		});
		list.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent ev) {
				int index = list.locationToIndex(ev.getPoint());
				// locationToIndex returns the nearest row, so presses below the last row map to
				// the last play and the strip test applies to them too.
				if (index >= 0 && ev.getX() < CHECK_WIDTH) {
					// The flag is flipped on the play object itself, so it lasts across rebuilds
					// of the list.
					model.get(index).checked = !model.get(index).checked;
					updateView();
				}
			}
		});
		list.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent ev) {
				playEditor.setCurrentPlay(list.getSelectedValue(), false, false);
			}
		});
		search.getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent ev) {
				updateStructure();
			}

			public void removeUpdate(DocumentEvent ev) {
				updateStructure();
			}

			public void changedUpdate(DocumentEvent ev) {
				updateStructure();
			}
		});
		add(search, BorderLayout.NORTH);
		add(new JScrollPane(list), BorderLayout.CENTER);
		// Fills the list at construction; it stays empty while there is no current project.
		updateStructure();
	}

	/** Lists the plays of the current project again. */
	public void updateStructure() {
		model.clear();
		if (Project.getCurrent() == null)
			return;
		// Lower-casing both sides makes the match case-insensitive, and an empty search text
		// matches every name.
		String filter = search.getText().toLowerCase();
		for (Play play : sorted(Project.getCurrent().getPlays()))
			if (play.getName().toLowerCase().contains(filter))
				model.addElement(play);
	}

	/** Shows changed names and checks. */
	public void updateView() {
		list.repaint();
	}

	/** Checks the plays listed, those matching the search text. */
	public void checkAllInFilter() {
		// Only the listed rows are checked, so plays hidden by the search keep their state.
		for (int i = 0; i < model.size(); i++)
			model.get(i).checked = true;
		updateView();
	}

	public void uncheckAll() {
		// Unlike checkAllInFilter, this clears the checks of every play in the project, listed or
		// not.
		Project.getCurrent().setAllPlaysChecked(false);
		updateView();
	}

	/** The checked plays of the project, listed or not, in the library's order. */
	public List<Play> getCheckedPlays() {
		List<Play> checked = new ArrayList<Play>();
		for (Play play : sorted(Project.getCurrent().getPlays()))
			if (play.checked)
				checked.add(play);
		return checked;
	}

	private List<Play> sorted(List<Play> plays) {
		// Sorting a copy leaves the order of the project's own list untouched.
		List<Play> copy = new ArrayList<Play>(plays);
		copy.sort(order);
		return copy;
	}
}
