/*
 * A table element whose default content is generated once per player. The defaults keep a header
 * row and one template row, and preprocessDefaults copies the template for each player in the
 * document, filling in "${player}" and adding the player to each span's sql attribute.
 * postprocessDefaults then drops rows showing "--" in every non-player cell, applies the
 * TableFilter, sorts on a chosen column, and keeps only the top or bottom rows by count or
 * percentage. The filter and the "Show:" combo boxes are added to the defaults dialog's toolbar
 * and saved by storeConfiguration. updateStats rebuilds the table through restoreDefaults after
 * asking the user.
 */
package com.wellarel.fastscout.elements;

import com.wellarel.commons.datatree.DataTree;
import com.wellarel.commons.dictionary.ProductLevel;
import com.wellarel.commons.license.License;
import com.wellarel.commons.ui.GraphicsUtil;
import com.wellarel.commons.ui.HoverButton;
import com.wellarel.commons.ui.ProgressWindow;
import com.wellarel.commons.ui.editor.RichTextTable;
import com.wellarel.commons.ui.layout.FlowPanel;
import com.wellarel.commons.util.ArrayList2D;
import com.wellarel.commons.util.Resources;
import com.wellarel.fastscout.ApplicationFrame;
import com.wellarel.fastscout.documents.Document;
import com.wellarel.fastscout.elements.filter.TableFilter;
import com.wellarel.fastscout.elements.filter.TableFilterDialog;
import com.wellarel.fastscout.stats.Query;
import com.wellarel.fastscout.topics.TopicDefaultsDialog;
import com.wellarel.fastscout.ui.editor.RestoreDefaultsAction;

import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Comparator;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class PlayerTableElement extends TableElement {

	/**
	 * Created by initConfiguration and used without a null check by postprocessDefaults and
	 * storeConfiguration, so initConfiguration must run first.
	 */
	TableFilter filter;

	private static final String ALL = "All";
	private static final String FIRST = "Top";
	private static final String LAST = "Bottom";

	JComboBox limitEnd = new JComboBox(new String[] { ALL, FIRST, LAST });
	/**
	 * storeConfiguration saves the selected index, not the text, so reordering these items changes
	 * what stored limits mean.
	 */
	JComboBox limitChoice = new JComboBox(new String[] { "1", "2", "3", "4",
			"5", "6", "7", "8", "9", "10", "11", "12", "25%", "50%" });

	/**
	 * Set by preprocessDefaults to the first column whose template cell holds "${player}". While
	 * it is -1, every column must contain "--" for a row to be dropped.
	 */
	int playerColumn = -1;
	
	public PlayerTableElement(DataTree topicTree) {
		super(topicTree);
		limitEnd.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				// Index 0 is ALL. Choosing it disables the count box and clears its selection.
				limitChoice.setEnabled(
					limitEnd.getSelectedIndex() != 0); // ALL
				if(!limitChoice.isEnabled()) {
					limitChoice.setSelectedIndex(-1);
				}
			}
		});
		// The element starts at ALL with no count selected.
		limitEnd.setSelectedIndex(0);
		limitChoice.setSelectedIndex(-1);
		limitChoice.setEnabled(false);
	}

	/**
	 * Shared by all instances, and right-click codes 0 and 1 both map to this rebuild action.
	 */
	private static Action[] actions = {
		new AbstractAction("Rebuild Table") {
			public void actionPerformed(ActionEvent e) {
				new RestoreDefaultsAction("rebuild the table").actionPerformed(e);
			}
		}
	};

	public JPanel getDefaultsPanel() {
		// Two fixed rows: the header and the template row that preprocessDefaults copies for each
		// player.
		table.setFixedRowCount(2);
		// The Filter button and the Show controls are added only at BASIC product level or higher.
		if(License.getInstance().isAtLeastProductLevel(ProductLevel.BASIC)) {
			// The panel is only returned here, so the dialog lookup runs later. If no
			// TopicDefaultsDialog ancestor is found by then, nothing is added.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					TopicDefaultsDialog dialog = GraphicsUtil.getComponentAncestor(
						TopicDefaultsDialog.class, editorPanel);
					if(dialog != null) {
						dialog.getToolbar().addSpacer();
						dialog.getToolbar().add(new HoverButton("Filter",
								Resources.createImageIcon("images/view_filter_32.png"),
								new AbstractAction() {
							public void actionPerformed(ActionEvent e) {
								TableFilterDialog tableFilterDialog = new TableFilterDialog(
									ApplicationFrame.getInstance(), filter, table);
								// A null filter from the dialog keeps the previous filter.
								if(tableFilterDialog.getFilter() != null) {
									filter = tableFilterDialog.getFilter();
								}
							}
						}, false));
						dialog.getToolbar().add(new FlowPanel(0, 2, 2, "Show:", limitEnd, limitChoice));
					}
				}
			});
		}
		return editorPanel;
	}

	@Override
	public void preprocessDefaults(DataTree returnedResults) {
		String[] tableSrc = returnedResults.getStringArray("table");
		ArrayList2D table = null;
		// Fewer than three strings fall back to a blank table of 2 rows by 6 columns.
		if(tableSrc == null || tableSrc.length < 3) {
			table = new ArrayList2D<String>(2, 6, "");
		} else {
			table = new ArrayList2D<String>(tableSrc);
		}

		Document doc = getDocument(returnedResults);
		cacheDataItems(returnedResults, doc);

		// add a row for each player, built from the template row
		var players = doc.listPlayers(null, false, false);
		for(String playerName : players) {
			// Each player's row is appended at the end, so the template stays at row 1 and is read
			// again for every cell.
			int row = table.getRowCount();
			table.insertRowAt(row);
			for(int col = 0; col < table.getColumnCount(); col++) {
				String cellspec = (String)table.get(1, col);
				if(cellspec.indexOf("${player}") != -1) {
					cellspec = cellspec.replace("${player}", playerName);
					if(playerColumn == -1) {
						playerColumn = col;
					}
				}
				int s = -1;
				// For a cell `<span sql="x=1">`, s is 0, a is 5 and b is 14 (the closing quote).
				// The text "$player=Name" is inserted there, giving `<span
				// sql="x=1$player=Name">`. A span without an sql attribute leaves a at -1 and is
				// skipped. The next search starts at s + 1.
				while((s = cellspec.indexOf("<span ", s + 1)) != -1) {
					String span = cellspec.substring(s, cellspec.indexOf(">", s) + 1);
					int a = span.indexOf(" sql=\"");
					int b = span.indexOf("\"", a + 8);
					if(a > 0 && b > 0 && a != b) {
						b += s;
						// insert
						cellspec = cellspec.substring(0, b) + 
								"$player=" + playerName + 
								cellspec.substring(b);
					}
				}
				table.set(row, col, cellspec);
			}
		}
		// The template row is removed only after every player row is built, leaving the header
		// plus one row per player.
		table.deleteRowAt(1);

		returnedResults.put("table", table.toStringArray());
		// keep the stored row and column counts in step with the table
		returnedResults.put("rowCount", table.getRowCount());
		returnedResults.put("colCount", table.getColumnCount());
	}

	@Override
	public void postprocessDefaults(DataTree returnedResults) {
		String[] tableSrc = returnedResults.getStringArray("table");
		ArrayList2D table = null;
		if(tableSrc == null || tableSrc.length < 3) {
			table = new ArrayList2D<String>(2, 6, "");
		} else {
			table = new ArrayList2D<String>(tableSrc);
		}
		// Walking bottom-up means deleting a row never shifts a row that has not been checked yet.
		for(int row = table.getRowCount() - 1; row > 0; row--) { // don't check header
			// Rows where every cell other than the player column holds
			// "--" are removed.
			boolean allDashes = true;
			for(int col = 0; col < table.getColumnCount(); col++) {
				String cell = (String)table.get(row, col);
				// A cell counts as dashes if "--" appears anywhere in it. The first other cell
				// without "--" keeps the row.
				if(cell.indexOf("--") == -1 && col != playerColumn) {
					allDashes = false;
					break;
				}
			}
			if(allDashes) {
				table.deleteRowAt(row);
			}
		}
		// When the header is included, the sort and the limit both skip row 0.
		Boolean includeColHeader = returnedResults.getBoolean("includeColHeader", true);

		filter.filter(table, includeColHeader);

		// Perform the sort
		int sortColumn = returnedResults.getInteger("sortColumn", -1);
		final boolean sortDesc = returnedResults.getBoolean("sortDescending", false);
		if(sortColumn != -1) {
			// the header row, if any, is left out of the sort
			table.sortRows(new Comparator<String>() {
				public int compare(String x, String y) {
					RichTextTable.SmartSortValue sx = new RichTextTable.SmartSortValue(x);
					RichTextTable.SmartSortValue sy = new RichTextTable.SmartSortValue(y);
					return sortDesc ?
						sy.compareTo(sx) : // note the reverse == DESC
						sx.compareTo(sy);
				}
			}, sortColumn, includeColHeader ? 1 : 0);
		}

		// Limit the choices if necessary
		if(limitEnd.getSelectedIndex() > 0 && limitChoice.getSelectedIndex() >= 0) { // NOT ALL
			// Counts data rows only. For 7 rows, 25% gives (int)(0.5 + 175 / 100.0) = 2 and 50%
			// gives (int)(0.5 + 3.5) = 4, so halves round up.
			int rowCount = table.getRowCount() - (includeColHeader ? 1 : 0);
			String limitChoiceText = limitChoice.getSelectedItem().toString();
			int limit;
			if(limitChoiceText.contains("%")) {
				// percentage
				limitChoiceText = limitChoiceText.replace("%", "");
				limit = (int)(0.5 + rowCount * Integer.parseInt(limitChoiceText) / 100.0);
			} else {
				// straight limit
				limit = Integer.parseInt(limitChoiceText);
			}
			// One is added so the header survives the trimming below.
			if(includeColHeader)
				limit += 1;
			if(limitEnd.getSelectedItem().equals(FIRST)) {
				// Top deletes from the end. Bottom deletes the first data row repeatedly, so a
				// header plus 5 rows limited to Bottom 2 deletes row 1 three times.
				while(table.getRowCount() > limit) {
					table.deleteRowAt(table.getRowCount() - 1);
				}
			} else { // it's LAST
				while(table.getRowCount() > limit) {
					table.deleteRowAt(includeColHeader ? 1 : 0);
				}
			}
		}

		returnedResults.put("table", table.toStringArray());
		// keep the stored row and column counts in step with the table
		returnedResults.put("rowCount", table.getRowCount());
		returnedResults.put("colCount", table.getColumnCount());
		Query.clearQueryCache();
	}

	public void updateStats(DataTree config, Document doc, ProgressWindow.Status status) {
		// "Yes to All" is recorded in the shared status, so later player tables in the same run
		// skip this prompt.
		boolean doit = status.get("PlayerTableElement.updateStats") != null;
		if(!doit) {
			String message = "<html>"+getTopic().getString("configuration.name")+
					" is a Player Table.  Update Stats <br>will completely rebuild the table content." +
					"<br><br>Do you want to Update this topic?";
			// Buttons map to indices 0 Yes, 1 Yes to All, 2 No, 3 Cancel, and "Yes to All" is the
			// initial choice. No, or closing the dialog, falls to default and leaves the table
			// alone. Cancel flags the whole run as cancelled.
			switch(JOptionPane.showOptionDialog(ApplicationFrame.getInstance(),
				message, "Update Stats", JOptionPane.YES_NO_CANCEL_OPTION,
				JOptionPane.WARNING_MESSAGE, null,
				new String[] { "Yes", "Yes to All", "No", "Cancel" }, 1)) {
				case 0: doit = true; break; // yes
				case 1: status.put("PlayerTableElement.updateStats", true); // yes to all
						doit = true; break;
				case 3: status.setCancel(true);
						return;
				default: break;
			}
		}
		if(doit) {
			restoreDefaults(config, doc, status);
		}
	}

	public Action getAction(int rclickInt) {
		switch(rclickInt) {
			case 0:
			case 1: return actions[0];
			default: return null;
		}
	}

	public Action[] getActions() {
		return actions;
	}

	@Override
	public void initConfiguration(DataTree config) {
		super.initConfiguration(config);
		filter = new TableFilter(config.getDataTree("filter"));
		limitEnd.setSelectedItem(config.getString("limitEnd", ALL));
		// limitEnd is set first so that its listener has enabled or cleared limitChoice before the
		// stored index is applied. A stored index of -1 means no count.
		limitChoice.setSelectedIndex(config.getInteger("limit", -1));
	}

	@Override
	public void storeConfiguration(DataTree config) {
		super.storeConfiguration(config);
		filter.storeFilter(config.putDataTree("filter"));
		// limitEnd is saved as its item text and limit as the selected index of limitChoice.
		config.put("limitEnd", limitEnd.getSelectedItem());
		config.put("limit", limitChoice.getSelectedIndex());
	}

	@Override
	public void initDefaults(DataTree defaults) {
		super.initDefaults(defaults);
		// keep only the first two rows
		while(table.getRowCount() > 2) {
			table.deleteRowAt(table.getRowCount() - 1);
		}
	}

	public boolean isEmpty(DataTree topicTree, DataTree defaultsTree) {
		if(super.isEmpty(topicTree, defaultsTree)) {
			return true;
		}
		// a lone column header row still counts as empty
		int rowCount = topicTree.getInteger("rowCount", 0);
		// rowCount is read from the stored tree and defaults to 0. With the header included, a
		// rowCount of 1 is empty. Without it, only 0 is empty.
		return rowCount <=
			(topicTree.getBoolean("includeColHeader", true) ? 1 : 0);
	}
}
