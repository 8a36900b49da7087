/*
 * Builds a recent-games table with one row per competition by expanding a stored header row and
 * template row into real rows. preprocessDefaults copies the template once per competition from
 * Query.listCompetitions, updateDataItems fills in the stats, and postprocessDefaults then drops
 * rows left without values; updateTable and the inherited restoreDefaults run these steps in that
 * order. A spinner sets how many games to scan, and a change rebuilds the table of the document
 * being edited. When a PersonnelElement parent is set, the table covers one player and the parent
 * fills the data items.
 */
package com.wellarel.fastscout.elements;

import com.wellarel.commons.Commons;
import com.wellarel.commons.datatree.DataTree;
import com.wellarel.commons.ui.LinkButton;
import com.wellarel.commons.ui.ProgressWindow;
import com.wellarel.commons.ui.editor.HtmlEditor;
import com.wellarel.commons.ui.layout.FlowPanel;
import com.wellarel.commons.ui.layout.JInsetPanel;
import com.wellarel.commons.util.ArrayList2D;
import com.wellarel.fastscout.ApplicationFrame;
import com.wellarel.fastscout.documents.Document;
import com.wellarel.fastscout.stats.Query;
import com.wellarel.fastscout.topics.TopicChildLeaf;
import com.wellarel.fastscout.topics.TopicNode;
import com.wellarel.fastscout.topics.TopicTree;
import com.wellarel.fastscout.ui.editor.RestoreDefaultsAction;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.text.ParseException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Competition Table element is a recent games table with one row per competition
 *
 */
public class CompetitionTableElement extends TableElement {

	/**
	 * Key for the game count in the data tree; readers fall back to 10 when it is absent.
	 */
	public static final String GAMES = "games";
	/**
	 * Starts at 10 and accepts 0 to 100 in steps of 1; storeEditor and updateTable write its value
	 * under GAMES.
	 */
	protected JSpinner nGamesChoice = new JSpinner(
			new SpinnerNumberModel(10, 0, 100, 1));

	/**
	 * Hidden while defaults are edited, shown again by initEditor.
	 */
	private LinkButton reloadNow = new LinkButton(new AbstractAction(
			"Reload Games") {
		public void actionPerformed(ActionEvent e) {
			try {
				// Commits typed text first; unparsable text is reset to the stored count, so
				// updateTable never reads a bad number.
				nGamesChoice.commitEdit();
			} catch (ParseException pe) {
				nGamesChoice.setValue(currentData.getInteger(GAMES, 10));
			}
			updateTable();
		}
	});

	/**
	 * True while the editor shows defaults rather than a document, which keeps the focus listener
	 * from offering a reload.
	 */
	private boolean isDefaults = false;
	/**
	 * Set only while initEditor moves the spinner, so loading does not mark the element dirty.
	 */
	private boolean isLoading = false;
	/**
	 * Data last passed to initEditor; null before the first call.
	 */
	private DataTree currentData = null;
	/**
	 * When set, the parent data tree's name is passed as the player to the competition query and
	 * the parent fills the data items.
	 */
	PersonnelElement parentElement = null;

	public CompetitionTableElement(DataTree topic) {
		super(topic);

		JInsetPanel insetPanel = new FlowPanel(0, 5, 0,
				"Show last ", nGamesChoice, " games", 10, reloadNow);
		insetPanel.setInsets(5, 0, 0, 0);

		editorPanel.add(insetPanel, BorderLayout.NORTH);

		// Listens on the spinner, its editor and the editor's text field, since focus may sit on
		// any of them while typing.
		nGamesChoice.addFocusListener(updateListener);
		nGamesChoice.getEditor().addFocusListener(updateListener);
		((JSpinner.NumberEditor) nGamesChoice.getEditor()).getTextField()
				.addFocusListener(updateListener);

		nGamesChoice.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				if (!isLoading) {
					setDirty(true);
				}
			}
		});
	}

	/**
	 * Restores the template rows from defaults before expanding, so earlier competition rows are
	 * not expanded again. setDirty(true) comes last because initEditor clears the dirty flag.
	 */
	private void updateTable() {
		currentData.put("table", getDefaults().getStringArray("table", new String[0]));
		currentData.put(GAMES, (Integer) nGamesChoice.getValue());
		preprocessDefaults(currentData);

		if (parentElement != null) {
			parentElement.updatePlayerDataItems(currentData, currentData.getParent().getName());
		} else {
			updateDataItems(currentData, getDocument(currentData));
		}

		postprocessDefaults(currentData);
		initEditor(getDocument(), currentData);
		table.revalidate();
		setDirty(true);
	}

	/**
	 * Scopes the table to one player of the given PersonnelElement.
	 */
	CompetitionTableElement(DataTree topic, PersonnelElement parentElement) {
		this(topic);
		this.parentElement = parentElement;
	}

	@Override
	public JPanel getDefaultsPanel() {
		// Pins the defaults editor to the header row and the template row.
		table.setFixedRowCount(2);

		return editorPanel;
	}

	@Override
	public void preprocessDefaults(DataTree defaults) {
		String[] tableData = defaults.getStringArray("table");
		ArrayList2D<String> table;

		// Otherwise a blank table of 2 rows and 6 columns is used, giving a header and an empty
		// template row.
		if (tableData != null && tableData.length >= 3) {
			table = new ArrayList2D<String>(tableData);
		} else {
			table = new ArrayList2D<String>(2, 6, "");
		}

		int nGames = defaults.getInteger(GAMES, 10);
		Document document = getDocument(defaults);
		String playerName = (parentElement == null) ? null : defaults.getParent().getName();

		// Standalone tables prime the query cache here; postprocessDefaults clears it under the
		// same condition.
		if (parentElement == null) {
			cacheDataItems(defaults, document);
		}

		for (String competition : Query.listCompetitions(document.getStatsClient(), nGames, playerName)) {
			// Rows are appended in the order returned, so the template stays at index 1 until it
			// is deleted.
			int row = table.getRowCount();
			table.insertRowAt(row);

			for (int col = 0; col < table.getColumnCount(); col++) {
				// copy the template
				String cell = table.get(1, col);

				if (cell == null) {
					cell = "";
				} else {
					// For example, "${competition} goals" becomes "Cup goals" for a competition
					// named Cup.
					if (cell.indexOf("${competition}") != -1) {
						cell = cell.replace("${competition}", competition);
					}
				}

				// process the template for competition
				int offset = -1;

				// Inside each span tag, "$competition=<name>" goes just before the closing quote
				// of the sql attribute, so <span sql="goals"> becomes <span
				// sql="goals$competition=Cup">; the quote search starts past the opening quote.
				while ((offset = cell.indexOf("<span ", offset + 1)) != -1) {
					String span = cell.substring(offset, cell.indexOf(">",
							offset) + 1);

					int newOffset = span.indexOf(" sql=\"");
					int newOffset2 = span.indexOf("\"", newOffset + 8);

					if (newOffset > 0 && newOffset2 > 0
							&& newOffset != newOffset2) {
						cell = cell.substring(0, offset + newOffset2)
								+ "$competition=" + competition
								+ cell.substring(offset + newOffset2);
					}
				}

				table.set(row, col, cell);
			}
		}
		// remove the template row
		table.deleteRowAt(1);

		defaults.put("table", table.toStringArray());
		defaults.put("rowCount", table.getRowCount());
		defaults.put("colCount", table.getColumnCount());

	}

	@Override
	public void postprocessDefaults(DataTree defaults) {
		String[] tableData = defaults.getStringArray("table");
		ArrayList2D<String> table;

		if (tableData != null && tableData.length >= 3) {
			table = new ArrayList2D<String>(tableData);
		} else {
			table = new ArrayList2D<String>(2, 6, "");
		}

		// Walks from the bottom so deletions do not shift rows still to be checked, and stops
		// above row 0 so the header is kept. A row survives only if some cell has visible text
		// without "--".
		for (int row = table.getRowCount() - 1; row > 0; row--) {
			boolean foundSql = false;

			for (int col = 0; col < table.getColumnCount(); col++) {
				if (!HtmlEditor.makePlainText(table.get(row, col)).equals("")
						&& (table.get(row, col).indexOf("--") == -1)) {
					foundSql = true;
					break;
				}
			}

			if (!foundSql) {
				table.deleteRowAt(row);
			}
		}

		defaults.put("table", table.toStringArray());
		defaults.put("rowCount", table.getRowCount());
		defaults.put("colCount", table.getColumnCount());

		// clean up caches
		if (parentElement == null) {
			// Pairs with the cacheDataItems call that preprocessDefaults makes for standalone
			// tables.
			Query.clearQueryCache();
		}
	}


	@Override
	public void updateStats(DataTree currentData, Document document,
			ProgressWindow.Status updateStatus) {
		// Per-player tables and runs after "Yes to All" skip the prompt; that choice is kept in
		// the shared status for the rest of the run.
		boolean doUpdate = ((parentElement != null) || updateStatus.get("CompetitionTableElement.updateStats") != null);

		if (!doUpdate) {
			// Option 1, "Yes to All", is preselected; "No" or closing the dialog skips only this
			// table.
			switch (JOptionPane
					.showOptionDialog(
							ApplicationFrame.getInstance(),
							"<html>"
									+ getTopic().getString(Element.TOPIC_NAME)
									+ " is a Recent Games Table.  Update Stats "
									+ "<br>will completely rebuild the table content.<br><br>"
									+ "Do you want to Update this topic?",
							"Update Stats", JOptionPane.YES_NO_CANCEL_OPTION,
							JOptionPane.WARNING_MESSAGE, null, new String[] {
									"Yes", "Yes to All", "No", "Cancel" }, 1)) {
			case 0: // "Yes"
				doUpdate = true;
				break;

			case 1: // "Yes to All"
				updateStatus.put("CompetitionTableElement.updateStats", true);
				doUpdate = true;
				break;

			// "Cancel" cancels the whole run; any other result leaves doUpdate false and skips only
			// this table.
			case 3: // "Cancel"
				updateStatus.setCancel(true);
				return;
			}
		}

		if (doUpdate) {
			// restoreDefaults empties the data and rebuilds it from defaults, so any manual edits
			// in the table are lost.
			restoreDefaults(currentData, document,
					updateStatus);
		}
	}


	/**
	 * One action shared by all instances; getAction returns it for both the update-stats and the
	 * defaults IDs and returns null for any other ID.
	 */
	private static Action[] actions = {
		new AbstractAction("Rebuild Table") {
		public void actionPerformed(ActionEvent e) {
			(new RestoreDefaultsAction("rebuild the table")).actionPerformed(e);
		}
	} };

	@Override
	public Action getAction(int actionID) {
		switch (actionID) {
		case Element.UPDATE_STATS_ACTION_ID:
		case Element.DEFAULTS_ACTION_ID:
			return actions[0];

		default:
			return null;
		}
	}

	@Override
	public Action[] getActions() {
		return actions;
	}


	@Override
	public boolean isEmpty(DataTree defaults, DataTree currentData) {
		if (super.isEmpty(defaults, currentData)) {
			return true;
		}

		// A table with only its header counts as empty: rowCount 1 with includeColHeader unset
		// gives 1 <= 1, so true.
		return (defaults.getInteger("rowCount", 0) <= (defaults.getBoolean("includeColHeader", true) ? 1 : 0));
	}


	@Override
	public void initDefaults(DataTree defaults) {
		super.initDefaults(defaults);

		// Set after super, because the inherited initDefaults calls initEditor, which clears this
		// flag and shows the link.
		isDefaults = true;

		reloadNow.setVisible(false);
		// Trims the table to the header and template rows.
		while (table.getRowCount() > 2) {
			table.deleteRowAt(table.getRowCount() - 1);
		}
	}

	@Override
	public void initEditor(Document document, DataTree currentData) {
		super.initEditor(document, currentData);

		try {
			// The finally block clears the flag even if setting the value throws, so later spinner
			// changes still mark the element dirty.
			isLoading = true;
			nGamesChoice.setValue(currentData.getInteger(GAMES, 10));

			reloadNow.setVisible(true);
			isDefaults = false;
			this.currentData = currentData;
		} finally {
			isLoading = false;
		}

		setDirty(false);
	}

	@Override
	public void storeEditor(DataTree defaults) {
		// Writes nothing unless something changed, so an untouched spinner does not add a game
		// count.
		if (isDirty()) {
			super.storeEditor(defaults);

			defaults.put(GAMES, (Integer) nGamesChoice.getValue());
		}
	}

	private FocusListener updateListener = new FocusAdapter() {
		@Override
		public void focusLost(FocusEvent e) {
			try {
				nGamesChoice.commitEdit();
			} catch (ParseException pe) {
				nGamesChoice.setValue(currentData.getInteger(GAMES, 10));
			}

			// Offers a reload only when a document is open and the spinner differs from the stored
			// count. Focus moving onto the Reload Games link gets no prompt, since that link
			// reloads by itself.
			if (!isDefaults && currentData != null
					&& !nGamesChoice.getValue().equals(currentData.getInteger(GAMES))) {
				if (e.getOppositeComponent() != reloadNow) {
					TopicTree topics = ApplicationFrame.getTopicTree();

					// select this table's topic so the user sees which table will be replaced
					if (parentElement != null && topics.getSelectedNode() instanceof TopicChildLeaf) {
						if (((TopicChildLeaf) topics.getSelectedNode()).getParent().getElement() != parentElement
								|| !topics.getSelectedNode().getLabel().equals(currentData.getParent().getName())) {
							topics.setSelectedNode(topics.getTopicNode(currentData.getParent().getParent().getName()).getNode(currentData.getParent().getName()));
						}
					} else if (!(topics.getSelectedNode() instanceof TopicNode)
							|| ((TopicNode) topics.getSelectedNode()).getElement() != CompetitionTableElement.this) {
						topics.setSelectedNode(topics.getTopicNode(currentData.getName()));
					}

					if (JOptionPane.YES_OPTION == JOptionPane.showConfirmDialog(ApplicationFrame.getInstance(), "<html>Would you like to reload the list of games now?<br><br>" +
							"This will replace all data in the table.", Commons.getAppName(), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE)) {
						updateTable();
					} else {
						// Declining puts the spinner back to the stored count, so the next focus
						// loss does not ask again.
						nGamesChoice.setValue(currentData.getInteger(GAMES, 10));
					}
				}
			}
		}
	};

}
