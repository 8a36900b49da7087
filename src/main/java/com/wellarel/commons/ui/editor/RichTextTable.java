/*
 * Lays out a grid of CellEditor panes by hand: rows holds the cells row by row, widths holds one
 * width per column, and colSelectors and rowSelectors hold one check box per column and per row,
 * all kept parallel as the structure changes. Grid.doLayout puts the check boxes in an 18-pixel
 * strip and the cells one pixel apart, so the gray it paints shows as lines, and each row is as
 * tall as its tallest cell at the column width. Structural edits go through insertRowAt,
 * deleteRowAt, insertColumnAt and deleteColumnAt, which keep the lists and the sort column in step
 * and then call refresh, while the loading setters only relayout. Whole-row and whole-column
 * transfer goes through the Grid's TableTransferHandler, to which the cells' own handlers defer
 * while their row or column is checked.
 */
package com.wellarel.commons.ui.editor;

import com.wellarel.commons.ui.Colors;
import com.wellarel.commons.util.ArrayList2D;
import com.wellarel.commons.util.NaturalOrderComparator;
import com.wellarel.commons.util.UnhandledExceptionHandler;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.FocusManager;
import javax.swing.InputMap;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.TransferHandler;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.View;
import javax.swing.text.html.HTMLDocument;

/**
 * Editable table of rich-text cells with a column width each. Check boxes above the columns and
 * left of the rows select whole columns or whole rows (never both at once) for cut, copy and
 * paste; dragging a column's right border in the check box strip changes its width. The first
 * row and the first column can be marked as headers; a header row stays on top when the rows are
 * sorted by a column. A fixed row count of -1 lets the user add and remove rows; any other value
 * leaves the rows to the program. Change listeners hear about cell edits and every change of
 * structure, widths, headers or order.
 */
public class RichTextTable extends JPanel {
	/**
	 * Side of the check box strip along the top and the left, in pixels; a border drag can start
	 * only within this height.
	 */
	private static final int SELECTOR = 18;
	/**
	 * Width of columns added from the menus or by pastes.
	 */
	private static final int DEFAULT_WIDTH = 75;
	private static final Color HEADER = new Color(0xf0f0f0);

	/**
	 * At -1 users may insert, delete, cut and paste rows; any other value turns those off, and
	 * nothing here compares the value with the row count.
	 */
	protected int fixedRowCount = -1;
	protected List<JCheckBox> colSelectors = new ArrayList<JCheckBox>();
	private List<JCheckBox> rowSelectors = new ArrayList<JCheckBox>();
	/**
	 * rows.get(r).get(c) is the cell at row r, column c; every row holds one cell per entry of
	 * widths.
	 */
	private List<List<CellEditor>> rows = new ArrayList<List<CellEditor>>();
	private List<Integer> widths = new ArrayList<Integer>();
	private boolean colHeader;
	private boolean rowHeader;
	/**
	 * -1 when unsorted; the column inserts and deletes shift it so it keeps naming the same
	 * column.
	 */
	private int sortColumn = -1;
	private boolean sortDescending;
	private Grid grid = new Grid();

	public RichTextTable() {
		super(new BorderLayout());
		add(new JScrollPane(grid), BorderLayout.CENTER);
		// Focus given to the panel passes to the grid, whose key bindings hold cut, copy and
		// paste.
		addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				if (!isAncestorOf(e.getComponent()))
					grid.requestFocusInWindow();
			}
		});
	}

	/**
	 * Subclasses overriding this must pass their cell through configureCellEditor so its edits and
	 * focus reach the table.
	 */
	protected CellEditor createCellEditor(String html, int baseWidth) {
		return configureCellEditor(new CellEditor(html, baseWidth, new HTMLDocument()));
	}

	/**
	 * Cell edits become changes of the table, and focus moving into or out of the table becomes
	 * the table's own focus event.
	 */
	protected CellEditor configureCellEditor(CellEditor cell) {
		// CellEditor.setText fires nothing, so only user edits become table changes.
		cell.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				fireTableChanged();
			}
		});
		cell.addFocusListener(new FocusListener() {
			public void focusGained(FocusEvent e) {
				forward(e);
			}

			public void focusLost(FocusEvent e) {
				forward(e);
			}

			// Only focus moving to or from a component outside the table is sent as the panel's
			// own event, so moving between cells is silent; a null opposite is dropped as well.
			private void forward(FocusEvent e) {
				if (e.getOppositeComponent() != null && !isAncestorOf(e.getOppositeComponent()))
					processFocusEvent(e);
			}
		});
		return cell;
	}

	protected TableTransfer createTableTransfer(ArrayList2D<String> table, ArrayList<Integer> selectRows, int action) {
		return new TableTransfer(table, selectRows, action);
	}

	public void addChangeListener(ChangeListener listener) {
		listenerList.add(ChangeListener.class, listener);
	}

	protected void fireTableChanged() {
		ChangeEvent event = new ChangeEvent(this);
		for (ChangeListener listener : listenerList.getListeners(ChangeListener.class))
			listener.stateChanged(event);
	}

	/**
	 * Selection wins over header shading: with colHeader set, a row 0 cell shows the header color
	 * unless its row or column box is checked.
	 */
	private void updateBackgrounds() {
		for (int r = 0; r < rows.size(); r++) {
			for (int c = 0; c < widths.size(); c++) {
				boolean header = colHeader && r == 0 || rowHeader && c == 0;
				rows.get(r).get(c).setBackground(isSelected(r, c) ? Colors.selection : header ? HEADER : Colors.background);
			}
		}
	}

	/** Relayouts, recolors and reports a change. */
	private void refresh() {
		relayout();
		fireTableChanged();
	}

	/** Relayouts and recolors; the setters load the table with this and report no change. */
	private void relayout() {
		updateBackgrounds();
		grid.invalidate();
		revalidate();
		repaint();
	}

	/** Replaces all cells; widths holds one width per column. */
	public void setTable(ArrayList2D<String> table, Integer[] widths) {
		// Boxes, cells and lists are emptied in place rather than replaced, because each box keeps
		// a reference to the list of the other kind that it clears. The headers and the sort
		// settings are kept, and no change is reported.
		grid.removeAll();
		rows.clear();
		rowSelectors.clear();
		colSelectors.clear();
		// A copy, so later column edits do not write into the caller's array.
		this.widths = new ArrayList<Integer>(Arrays.asList(widths));
		for (int c = 0; c < widths.length; c++)
			colSelectors.add(createSelector(rowSelectors));
		for (int r = 0; r < table.getRowCount(); r++) {
			List<CellEditor> row = new ArrayList<CellEditor>();
			for (int c = 0; c < widths.length; c++)
				row.add(newCell(table.get(r, c), c));
			rows.add(row);
			rowSelectors.add(createSelector(colSelectors));
		}
		relayout();
	}

	public ArrayList2D<String> getTable() {
		ArrayList2D<String> table = new ArrayList2D<String>(getRowCount(), getColumnCount(), "");
		for (int r = 0; r < getRowCount(); r++) {
			for (int c = 0; c < getColumnCount(); c++)
				table.set(r, c, getText(r, c));
		}
		return table;
	}

	private CellEditor newCell(String html, int column) {
		// newCell reads the column's width from widths, so a new column's width must be there
		// before its cells are made.
		CellEditor cell = createCellEditor(html == null ? "" : html, widths.get(column));
		grid.add(cell);
		return cell;
	}

	/** A row or column check box; selecting it clears the check boxes of the other kind. */
	private JCheckBox createSelector(final List<JCheckBox> others) {
		// others is captured, so rowSelectors and colSelectors must stay the same list objects.
		// Checking a box clears only boxes of the other kind, so several rows or several columns
		// can be checked together.
		final JCheckBox box = new JCheckBox();
		box.setFocusable(false);
		box.setOpaque(false);
		box.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (box.isSelected()) {
					for (JCheckBox other : others)
						other.setSelected(false);
					grid.requestFocusInWindow();
				}
				// Runs on checking and on unchecking, so the colors always follow the boxes.
				updateBackgrounds();
			}
		});
		grid.add(box);
		return box;
	}

	private boolean isSelected(int row, int column) {
		return rowSelectors.get(row).isSelected() || colSelectors.get(column).isSelected();
	}

	public void clearSelection() {
		for (JCheckBox box : rowSelectors)
			box.setSelected(false);
		for (JCheckBox box : colSelectors)
			box.setSelected(false);
	}

	private static ArrayList<Integer> selected(List<JCheckBox> boxes) {
		ArrayList<Integer> indexes = new ArrayList<Integer>();
		for (int i = 0; i < boxes.size(); i++) {
			if (boxes.get(i).isSelected())
				indexes.add(i);
		}
		return indexes;
	}

	/** Column (x) and row (y) of a cell, or null when it is not in this table. */
	private Point positionOf(CellEditor cell) {
		// Scans row by row, so the cost grows with the table; a cell removed from the table gives
		// null.
		for (int r = 0; r < rows.size(); r++) {
			int c = rows.get(r).indexOf(cell);
			if (c >= 0)
				return new Point(c, r);
		}
		return null;
	}

	public void setFixedRowCount(int fixedRowCount) {
		this.fixedRowCount = fixedRowCount;
	}

	public int getRowCount() {
		return rows.size();
	}

	public int getColumnCount() {
		return widths.size();
	}

	public Integer[] getWidths() {
		// A copy of the widths, so callers cannot change them.
		return widths.toArray(new Integer[widths.size()]);
	}

	public String getText(int row, int column) {
		return rows.get(row).get(column).getText();
	}

	public void setText(int row, int column, String html) {
		rows.get(row).get(column).setText(html);
	}

	public void listEditorPanes(List<JEditorPane> panes) {
		for (List<CellEditor> row : rows)
			panes.addAll(row);
	}

	/** The header cell's text, or "Col #n" (counted from 1) without a header or text. */
	public String getColumnTitle(int column) {
		// With the header on and "Price" in row 0 of column 2, the title is "Price"; with the
		// header off or that cell blank, it is "Col #3".
		String title = colHeader && !rows.isEmpty() ? rows.get(0).get(column).getPlainText() : "";
		return title.length() > 0 ? title : "Col #" + (column + 1);
	}

	/**
	 * The box is inserted at the same index, so rowSelectors stays parallel with rows; the new row
	 * is not placed by the sort order.
	 */
	private void insertRowAt(int row) {
		List<CellEditor> cells = new ArrayList<CellEditor>();
		for (int c = 0; c < widths.size(); c++)
			cells.add(newCell("", c));
		rows.add(row, cells);
		rowSelectors.add(row, createSelector(colSelectors));
		refresh();
	}

	public void deleteRowAt(int row) {
		// The row's cells and its box leave the grid as well, so they are neither laid out nor
		// painted.
		for (CellEditor cell : rows.remove(row))
			grid.remove(cell);
		grid.remove(rowSelectors.remove(row));
		refresh();
	}

	/** Returns false, changing nothing, for an index outside 0 to the column count. */
	public boolean insertColumnAt(int column, int width) {
		if (column < 0 || column > widths.size())
			return false;
		// Width goes in first because newCell reads it at the new index: inserting at 1 into [75,
		// 100] gives [75, width, 100], and every new cell takes width.
		widths.add(column, width);
		colSelectors.add(column, createSelector(rowSelectors));
		for (List<CellEditor> row : rows)
			row.add(column, newCell("", column));
		// A sort column at or right of the insert moves right: sorting by 2 and inserting at 1
		// makes it 3.
		if (sortColumn >= column)
			sortColumn++;
		refresh();
		return true;
	}

	/** Returns false, changing nothing, for the last remaining column. */
	public boolean deleteColumnAt(int column) {
		// Keeps at least one column, so getColumnTitle and the layout always have a column to work
		// with.
		if (widths.size() <= 1)
			return false;
		widths.remove(column);
		grid.remove(colSelectors.remove(column));
		for (List<CellEditor> row : rows)
			grid.remove(row.remove(column));
		// Deleting the sort column leaves the table unsorted; deleting a column left of it moves
		// it down one.
		if (sortColumn == column)
			sortColumn = -1;
		else if (sortColumn > column)
			sortColumn--;
		refresh();
		return true;
	}

	public Boolean isColHeader() {
		return colHeader;
	}

	public void setColHeader(Boolean colHeader) {
		// Only relayouts; the popup's header items fire the change themselves.
		this.colHeader = colHeader;
		relayout();
	}

	public Boolean isRowHeader() {
		return rowHeader;
	}

	public void setRowHeader(Boolean rowHeader) {
		this.rowHeader = rowHeader;
		relayout();
	}

	/** -1 for unsorted. */
	public Integer getSortColumn() {
		return sortColumn;
	}

	/**
	 * Only stores the column; doSortByColumn applies it.
	 */
	public void setSortColumn(Integer sortColumn) {
		this.sortColumn = sortColumn;
	}

	public Boolean isSortDescending() {
		return sortDescending;
	}

	public void setSortDescending(Boolean sortDescending) {
		this.sortDescending = sortDescending;
	}

	/**
	 * Orders the rows below a header row by the sort column's SmartSortValue. Equal values keep
	 * their order. Reports a change only when the order changed.
	 */
	public void doSortByColumn() {
		// -1 and stale indexes leave the rows as they are.
		if (sortColumn < 0 || sortColumn >= getColumnCount())
			return;
		// A view of rows, so setting its elements reorders the rows themselves; with the column
		// header on it starts at row 1, or is empty when there are no rows.
		List<List<CellEditor>> body = rows.subList(colHeader ? Math.min(1, rows.size()) : 0, rows.size());
		// Each row's key is parsed once instead of at every comparison, and the identity map finds
		// a row by the list object itself rather than by comparing cells.
		final Map<List<CellEditor>, SmartSortValue> keys = new IdentityHashMap<List<CellEditor>, SmartSortValue>();
		for (List<CellEditor> row : body)
			keys.put(row, new SmartSortValue(row.get(sortColumn).getText()));
		List<List<CellEditor>> sorted = new ArrayList<List<CellEditor>>(body);
		// Collections.sort is stable and descending only negates the result, so equal values keep
		// their order both ways.
		Collections.sort(sorted, new Comparator<List<CellEditor>>() {
			public int compare(List<CellEditor> a, List<CellEditor> b) {
				int order = keys.get(a).compareTo(keys.get(b));
				return sortDescending ? -order : order;
			}
		});
		// An unchanged order leaves the table untouched and reports nothing.
		if (!sorted.equals(body)) {
			for (int i = 0; i < sorted.size(); i++)
				body.set(i, sorted.get(i));
			refresh();
		}
	}

	/**
	 * The popup of the cell holding the focus; else the table's own: paste table data, add a row
	 * or column, then the shared items.
	 */
	public void showPopup(Component invoker, Point point) {
		Component focus = FocusManager.getCurrentKeyboardFocusManager().getPermanentFocusOwner();
		// The table check keeps a cell of another table from showing its menu here.
		if (focus instanceof CellEditor && ((CellEditor) focus).getTable() == this) {
			((CellEditor) focus).showPopup(invoker, point);
			return;
		}
		JPopupMenu menu = new JPopupMenu();
		if (TransferHelper.checkClipboard(3) && TransferHelper.isTable()) {
			menu.add(new AbstractAction("Paste Table Data") {
				public void actionPerformed(ActionEvent e) {
					// The paste action pastes into the component named as the event's source, so
					// the grid's TableTransferHandler gets the data.
					e.setSource(grid);
					TransferHandler.getPasteAction().actionPerformed(e);
				}
			});
		}
		if (fixedRowCount == -1) {
			menu.add(new AbstractAction("Add Row") {
				public void actionPerformed(ActionEvent e) {
					insertRowAt(getRowCount());
				}
			});
		}
		menu.add(new AbstractAction("Add Column") {
			public void actionPerformed(ActionEvent e) {
				insertColumnAt(getColumnCount(), DEFAULT_WIDTH);
			}
		});
		menu.addSeparator();
		buildSharedPopup(menu);
		menu.show(invoker, point.x, point.y);
	}

	/** Items for the whole table: the header switches and the sort order. */
	protected void buildSharedPopup(JPopupMenu menu) {
		// Each toggle applies through the setter, which only relayouts, and then reports the
		// change.
		JCheckBoxMenuItem columnHeader = new JCheckBoxMenuItem(new AbstractAction("Column Header") {
			public void actionPerformed(ActionEvent e) {
				setColHeader(!colHeader);
				fireTableChanged();
			}
		});
		columnHeader.setSelected(colHeader);
		menu.add(columnHeader);
		JCheckBoxMenuItem rowHeaderItem = new JCheckBoxMenuItem(new AbstractAction("Row Header") {
			public void actionPerformed(ActionEvent e) {
				setRowHeader(!rowHeader);
				fireTableChanged();
			}
		});
		rowHeaderItem.setSelected(rowHeader);
		menu.add(rowHeaderItem);
		JMenu sort = new JMenu("Sort Rows By");
		// Starts at -1 so the first item is Not Sorted; the item for the current sortColumn is
		// checked.
		for (int c = -1; c < getColumnCount(); c++) {
			final int column = c;
			JRadioButtonMenuItem item = new JRadioButtonMenuItem(new AbstractAction(c < 0 ? "Not Sorted" : getColumnTitle(c)) {
				public void actionPerformed(ActionEvent e) {
					setSortColumn(column);
					doSortByColumn();
					// Fires even when the order is unchanged, since the sort settings changed.
					fireTableChanged();
				}
			});
			item.setSelected(c == sortColumn);
			sort.add(item);
		}
		sort.addSeparator();
		JCheckBoxMenuItem descending = new JCheckBoxMenuItem(new AbstractAction("Descending") {
			public void actionPerformed(ActionEvent e) {
				setSortDescending(!sortDescending);
				doSortByColumn();
				fireTableChanged();
			}
		});
		descending.setSelected(sortDescending);
		sort.add(descending);
		menu.add(sort);
	}

	/** Inserts the transfer's columns at tableStartColumn, adding rows the data needs when rows are free. */
	protected void insertPastedColumns(TableTransfer data, int tableStartColumn, int pastedColumnCount) {
		ArrayList2D<String> table = data.getTable();
		// With free rows, rows are added until there are as many as in the data. With fixed rows,
		// data rows past the end are dropped, and short data leaves the remaining cells blank.
		while (fixedRowCount == -1 && getRowCount() < table.getRowCount())
			insertRowAt(getRowCount());
		for (int c = 0; c < pastedColumnCount; c++) {
			insertColumnAt(tableStartColumn + c, DEFAULT_WIDTH);
			// Example: pasting 2 columns of 5 rows at column 1 into a 3-row table with free rows
			// first adds 2 rows, then fills new columns 1 and 2 with all 5 rows.
			for (int r = 0; r < Math.min(getRowCount(), table.getRowCount()); r++)
				setText(r, tableStartColumn + c, table.get(r, c));
		}
	}

	/**
	 * A cell: its preferred height is that of its text laid out at its column's width. It is
	 * selected when its row or column is.
	 */
	public class CellEditor extends HtmlEditor {
		/**
		 * The column width, which the Grid's drag handler updates; it is both the preferred width
		 * and the width the text wraps at.
		 */
		private int baseWidth;

		public CellEditor(String html, int baseWidth, HTMLDocument doc) {
			super(doc);
			this.baseWidth = baseWidth;
			// Set after super so the pane has its document and kit; setText fires nothing and
			// clears the undo history.
			setText(html);
		}

		public RichTextTable getTable() {
			return RichTextTable.this;
		}

		@Override
		public boolean isSelected() {
			Point p = positionOf(this);
			return p != null && RichTextTable.this.isSelected(p.y, p.x);
		}

		@Override
		public int getEditorContext() {
			// The table-cell context, which tells TransferHelper what may be pasted here.
			return 3;
		}

		@Override
		public void clearItemSelection() {
			// A left press in a cell clears every row and column box of the table.
			clearSelection();
		}

		@Override
		public Dimension getPreferredSize() {
			// The root view is sized to the width inside the insets with unbounded height, then
			// asked how tall the wrapped text is; baseWidth 75 with 2-pixel side insets wraps at
			// 71, and the top and bottom insets are added to the height.
			Insets insets = getInsets();
			View root = getUI().getRootView(this);
			root.setSize(baseWidth - insets.left - insets.right, Integer.MAX_VALUE);
			return new Dimension(baseWidth, (int) root.getPreferredSpan(View.Y_AXIS) + insets.top + insets.bottom);
		}

		@Override
		public void buildPopup(JPopupMenu menu, Component invoker) {
			super.buildPopup(menu, invoker);
			// Fixed when the menu opens, so the items act on the row and column the cell had then.
			final Point p = positionOf(this);
			menu.addSeparator();
			// Row items appear only while the rows are free.
			if (fixedRowCount == -1) {
				menu.add(new AbstractAction("Insert Row Above") {
					public void actionPerformed(ActionEvent e) {
						insertRowAt(p.y);
					}
				});
				menu.add(new AbstractAction("Insert Row Below") {
					public void actionPerformed(ActionEvent e) {
						insertRowAt(p.y + 1);
					}
				});
				menu.add(new AbstractAction("Delete Row") {
					public void actionPerformed(ActionEvent e) {
						deleteRowAt(p.y);
					}
				});
			}
			menu.add(new AbstractAction("Insert Column Left") {
				public void actionPerformed(ActionEvent e) {
					insertColumnAt(p.x, DEFAULT_WIDTH);
				}
			});
			menu.add(new AbstractAction("Insert Column Right") {
				public void actionPerformed(ActionEvent e) {
					insertColumnAt(p.x + 1, DEFAULT_WIDTH);
				}
			});
			menu.add(new AbstractAction("Delete Column") {
				public void actionPerformed(ActionEvent e) {
					deleteColumnAt(p.x);
				}
			});
			menu.addSeparator();
			buildSharedPopup(menu);
		}
	}

	/**
	 * Holds the check boxes and the cells; the gray background between the cells draws the grid
	 * lines. Its transfer handler moves whole rows or columns.
	 */
	private class Grid extends JPanel {
		/**
		 * -1 while no border drag is under way.
		 */
		private int resizeColumn = -1;
		/**
		 * Distance from the column width to the press point, which keeps the border under the
		 * mouse while dragging.
		 */
		private int resizeOffset;

		Grid() {
			// No layout manager; doLayout places every child.
			super(null);
			// White shows only in the check box strip; paintComponent covers the rest with gray.
			setBackground(Color.white);
			setFocusable(true);
			setTransferHandler(new TableTransferHandler());
			// Bound for when the grid or a descendant has focus; a focused cell handles these keys
			// first with its own bindings, and its handler passes the work back here while its row
			// or column is checked.
			ActionMap amap = getActionMap();
			amap.put(TransferHandler.getCutAction().getValue(Action.NAME), TransferHandler.getCutAction());
			amap.put(TransferHandler.getCopyAction().getValue(Action.NAME), TransferHandler.getCopyAction());
			amap.put(TransferHandler.getPasteAction().getValue(Action.NAME), TransferHandler.getPasteAction());
			InputMap imap = getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
			imap.put(KeyStroke.getKeyStroke("ctrl X"), TransferHandler.getCutAction().getValue(Action.NAME));
			imap.put(KeyStroke.getKeyStroke("ctrl C"), TransferHandler.getCopyAction().getValue(Action.NAME));
			imap.put(KeyStroke.getKeyStroke("ctrl V"), TransferHandler.getPasteAction().getValue(Action.NAME));
			MouseAdapter mouse = new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent e) {
					// Taking focus from the cells lets the grid's key bindings act on checked rows
					// or columns.
					requestFocusInWindow();
					if (e.isPopupTrigger()) {
						showPopup(Grid.this, e.getPoint());
						return;
					}
					resizeColumn = getBorderAt(e);
					// Example: width 75 and a press at x 170 give offset 95, so a drag to x 200
					// sets the width to 105.
					if (resizeColumn >= 0)
						resizeOffset = e.getX() - widths.get(resizeColumn);
				}

				@Override
				public void mouseReleased(MouseEvent e) {
					// A release after a drag reports the width change once, since the drag itself
					// reports nothing.
					if (e.isPopupTrigger())
						showPopup(Grid.this, e.getPoint());
					else if (resizeColumn >= 0)
						refresh();
					resizeColumn = -1;
				}

				@Override
				public void mouseDragged(MouseEvent e) {
					if (resizeColumn < 0)
						return;
					// No column gets narrower than 10 pixels.
					int width = Math.max(10, e.getX() - resizeOffset);
					widths.set(resizeColumn, width);
					// Each cell's baseWidth follows, so the row heights are recomputed at the new
					// width.
					for (List<CellEditor> row : rows)
						row.get(resizeColumn).baseWidth = width;
					grid.invalidate();
					RichTextTable.this.revalidate();
					repaint();
				}

				@Override
				public void mouseMoved(MouseEvent e) {
					setCursor(getBorderAt(e) >= 0 ? Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR) : Cursor.getDefaultCursor());
				}
			};
			addMouseListener(mouse);
			addMouseMotionListener(mouse);
		}

		/** The column whose right border is within 3 pixels of the mouse in the check box strip, or -1. */
		private int getBorderAt(MouseEvent e) {
			// Only the top strip counts. With widths [75, 100], column 0's border lies at 19 + 75
			// = 94, so x from 91 to 97 picks column 0.
			if (e.getY() > SELECTOR)
				return -1;
			for (int c = 0; c < widths.size(); c++) {
				if (Math.abs(e.getX() - getColumnX(c) - widths.get(c)) <= 3)
					return c;
			}
			return -1;
		}

		private int getColumnX(int column) {
			// Columns start after the strip and a 1-pixel line, and each is followed by another
			// line: widths [75, 100] give x 19 and 95, and 196 for index 2, the total width.
			int x = SELECTOR + 1;
			for (int c = 0; c < column; c++)
				x += widths.get(c) + 1;
			return x;
		}

		private int getRowHeight(List<CellEditor> row) {
			// A row with no cells is 0 pixels tall.
			int height = 0;
			for (CellEditor cell : row)
				height = Math.max(height, cell.getPreferredSize().height);
			return height;
		}

		@Override
		public void doLayout() {
			// Check boxes are at most 18 pixels wide and, for rows, at most as tall as the row, so
			// narrow columns and short rows crop them.
			for (int c = 0; c < widths.size(); c++)
				colSelectors.get(c).setBounds(getColumnX(c), 0, Math.min(widths.get(c), SELECTOR), SELECTOR);
			int y = SELECTOR + 1;
			for (int r = 0; r < rows.size(); r++) {
				List<CellEditor> row = rows.get(r);
				int height = getRowHeight(row);
				rowSelectors.get(r).setBounds(0, y, SELECTOR, Math.min(height, SELECTOR));
				for (int c = 0; c < row.size(); c++)
					row.get(c).setBounds(getColumnX(c), y, widths.get(c), height);
				y += height + 1;
			}
		}

		@Override
		public Dimension getPreferredSize() {
			int y = SELECTOR + 1;
			for (List<CellEditor> row : rows)
				y += getRowHeight(row) + 1;
			// Width and height include the strip and every 1-pixel line.
			return new Dimension(getColumnX(widths.size()), y);
		}

		@Override
		protected void paintComponent(Graphics g) {
			super.paintComponent(g);
			Dimension size = getPreferredSize();
			g.setColor(Color.gray);
			// Gray fills from the strip's inner corner across the table; the cells paint over it,
			// leaving their 1-pixel gaps as grid lines.
			g.fillRect(SELECTOR, SELECTOR, size.width - SELECTOR, size.height - SELECTOR);
		}
	}

	/**
	 * Copies the selected rows, or else the selected columns; a move deletes them afterwards
	 * (selected rows only while rows are free). Pasted rows go before the first selected row, else
	 * below the row of the focused cell, else at the end; pasted columns likewise. Table data from
	 * other programs pastes as rows.
	 */
	private class TableTransferHandler extends TransferHandler {
		/**
		 * createTransferable gets no action, so the action of the clipboard export under way is
		 * kept here for createTableTransfer.
		 */
		private int exportAction;

		@Override
		public int getSourceActions(JComponent c) {
			return COPY_OR_MOVE;
		}

		@Override
		public void exportToClipboard(JComponent comp, Clipboard clip, int action) {
			exportAction = action;
			super.exportToClipboard(comp, clip, action);
		}

		@Override
		protected Transferable createTransferable(JComponent c) {
			ArrayList<Integer> selectRows = selected(rowSelectors);
			ArrayList<Integer> selectColumns = selected(colSelectors);
			if (selectRows.isEmpty() && selectColumns.isEmpty())
				return null;
			// Checked rows are copied whole; otherwise the checked columns are copied over every
			// row.
			boolean byRows = !selectRows.isEmpty();
			// Two checked rows of a 3-column table give a 2 by 3 block; one checked column of a
			// 4-row table gives 4 by 1.
			ArrayList2D<String> data = new ArrayList2D<String>(byRows ? selectRows.size() : getRowCount(),
					byRows ? getColumnCount() : selectColumns.size(), "");
			for (int r = 0; r < data.getRowCount(); r++) {
				for (int col = 0; col < data.getColumnCount(); col++)
					data.set(r, col, getText(byRows ? selectRows.get(r) : r, byRows ? col : selectColumns.get(col)));
			}
			// A null row list marks the data as columns for importData.
			return createTableTransfer(data, byRows ? selectRows : null, exportAction);
		}

		@Override
		protected void exportDone(JComponent source, Transferable data, int action) {
			if (action != MOVE || data == null)
				return;
			ArrayList<Integer> selectRows = selected(rowSelectors);
			ArrayList<Integer> selectColumns = selected(colSelectors);
			// Deleted from the highest index down so lower indexes stay valid, so rows [1, 3] lose
			// 3 and then 1; with fixed rows the loop stops at once.
			for (int i = selectRows.size() - 1; i >= 0 && fixedRowCount == -1; i--)
				deleteRowAt(selectRows.get(i));
			// deleteColumnAt refuses the last column, so cutting every column leaves one.
			for (int i = selectColumns.size() - 1; i >= 0; i--)
				deleteColumnAt(selectColumns.get(i));
		}

		@Override
		public boolean canImport(JComponent comp, DataFlavor[] flavors) {
			return TableTransfer.hasOurFlavor(flavors) || TransferHelper.checkFlavorsImportable(flavors, 3) && TransferHelper.isTable();
		}

		@Override
		public boolean importData(JComponent comp, Transferable t) {
			if (!TransferHelper.checkTransferable(t, 3) || !TransferHelper.isTable())
				return false;
			try {
				// For internal data the TableTransfer object itself comes through the local-object
				// flavor; otherwise the table comes from the cleaner.
				TableTransfer transfer = TransferHelper.isInternal() ? (TableTransfer) t.getTransferData(TableTransfer.internalFlavor) : null;
				ArrayList2D<String> data = transfer != null ? transfer.getTable() : TransferHelper.getCleaner().getTableData();
				Component focus = FocusManager.getCurrentKeyboardFocusManager().getPermanentFocusOwner();
				Point cell = focus instanceof CellEditor ? positionOf((CellEditor) focus) : null;
				// Copied columns paste as columns, before the first checked column, else right of
				// the focused cell, else at the end.
				if (transfer != null && transfer.rows == null) {
					ArrayList<Integer> selectColumns = selected(colSelectors);
					int column = !selectColumns.isEmpty() ? selectColumns.get(0) : cell != null ? cell.x + 1 : getColumnCount();
					insertPastedColumns(transfer, column, data.getColumnCount());
					return true;
				}
				// Row pastes need free rows.
				if (fixedRowCount != -1)
					return false;
				ArrayList<Integer> selectRows = selected(rowSelectors);
				// Example: with no row checked and focus in row 2, the data goes in from row 3.
				// Each row is filled up to the smaller column count, so extra data columns are
				// dropped.
				int row = !selectRows.isEmpty() ? selectRows.get(0) : cell != null ? cell.y + 1 : getRowCount();
				for (int r = 0; r < data.getRowCount(); r++) {
					insertRowAt(row + r);
					for (int c = 0; c < Math.min(getColumnCount(), data.getColumnCount()); c++)
						setText(row + r, c, data.get(r, c));
				}
				return true;
			} catch (Exception e) {
				new UnhandledExceptionHandler().uncaughtException(e);
				return false;
			}
		}
	}

	/**
	 * Rows or columns of a table on the clipboard: within this program as the object itself, else
	 * as an HTML table or as tab-separated lines of plain text. selectRows lists the source rows of
	 * whole copied rows and is null for copied columns.
	 */
	public static class TableTransfer implements Transferable {
		/**
		 * A JVM-local object flavor, so within this program the TableTransfer object itself is
		 * passed and keeps its row list.
		 */
		private static DataFlavor internalFlavor;
		private static DataFlavor[] flavors;

		static {
			try {
				internalFlavor = new DataFlavor("application/x-java-jvm-local-objectref;class=" + TableTransfer.class.getName(),
						TableTransfer.class.getName(), TableTransfer.class.getClassLoader());
				// The internal flavor comes first, then HTML, then plain text.
				flavors = new DataFlavor[] { internalFlavor, HtmlEditor.TextTransfer.htmlStringFlavor, DataFlavor.stringFlavor };
			} catch (ClassNotFoundException e) {
				throw new ExceptionInInitializerError(e);
			}
		}

		private final ArrayList2D<String> table;
		/**
		 * null for copied columns.
		 */
		private final ArrayList<Integer> rows;

		/** action is the TransferHandler action the data leaves its table with. */
		public TableTransfer(ArrayList2D<String> table, ArrayList<Integer> selectRows, int action) {
			this.table = table;
			this.rows = selectRows;
		}

		public ArrayList2D<String> getTable() {
			return table;
		}

		public static boolean hasOurFlavor(DataFlavor[] flavors) {
			for (DataFlavor flavor : flavors) {
				// match compares the MIME type and representation class.
				if (flavor.match(internalFlavor))
					return true;
			}
			return false;
		}

		public DataFlavor[] getTransferDataFlavors() {
			return flavors;
		}

		public boolean isDataFlavorSupported(DataFlavor flavor) {
			for (DataFlavor f : flavors) {
				if (f.match(flavor))
					return true;
			}
			return false;
		}

		public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
			if (internalFlavor.match(flavor))
				return this;
			boolean html = HtmlEditor.TextTransfer.htmlStringFlavor.match(flavor);
			if (!html && !DataFlavor.stringFlavor.match(flavor))
				throw new UnsupportedFlavorException(flavor);
			// Built fresh for each request: HTML becomes a table whose cells hold each cell's body
			// markup, and plain text becomes one line per row with tabs between the cells, so
			// cells reading a and b give "a\tb\n".
			StringBuilder sb = new StringBuilder(html ? "<html><body><table>\n" : "");
			for (int r = 0; r < table.getRowCount(); r++) {
				sb.append(html ? "<tr>" : "");
				for (int c = 0; c < table.getColumnCount(); c++) {
					String cell = table.get(r, c);
					if (html)
						sb.append("<td>").append(HtmlEditor.innerHTML(cell)).append("</td>");
					else
						sb.append(c > 0 ? "\t" : "").append(HtmlEditor.makePlainText(cell));
				}
				sb.append(html ? "</tr>\n" : "\n");
			}
			return sb.append(html ? "</table></body></html>\n" : "").toString();
		}
	}

	/**
	 * Orders cell values as a reader would: numbers (with thousands commas or a percent sign)
	 * by value and before text, text in natural order ignoring case, so "Game 2" comes before
	 * "Game 10".
	 */
	public static class SmartSortValue implements Comparable<SmartSortValue> {
		private final String text;
		private final Double number;

		public SmartSortValue(String html) {
			// Comparison uses the text a reader sees; a parse failure throws
			// IllegalArgumentException.
			text = html == null ? "" : HtmlEditor.makePlainText(html);
			// Thousands commas are removed and non-breaking spaces become spaces before the number
			// test, so "1,250%" becomes "1250%".
			String plain = text.replace(",", "").replace('\u00a0', ' ').trim();
			// Optional sign, digits with an optional fraction or a bare fraction such as ".5",
			// then an optional percent sign, which is dropped, so "50%" and "50" compare equal;
			// "1.2.3" stays text.
			number = plain.matches("[-+]?(\\d+\\.?\\d*|\\.\\d+)%?") ? Double.valueOf(plain.replace("%", "")) : null;
		}

		public int compareTo(SmartSortValue other) {
			// Two numbers compare by value, and a number sorts before any text, so "9" comes
			// before "apple".
			if (number != null && other.number != null)
				return number.compareTo(other.number);
			if (number != null || other.number != null)
				return number != null ? -1 : 1;
			// Text against text goes to the natural order comparison, ignoring case.
			return NaturalOrderComparator.compareNaturalIgnoreCaseAscii(text, other.text);
		}
	}
}
