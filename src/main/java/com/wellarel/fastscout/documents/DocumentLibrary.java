package com.wellarel.fastscout.documents;

import com.wellarel.commons.Commons;
import com.wellarel.commons.datatree.DataTree;
import com.wellarel.commons.datatree.Item;
import com.wellarel.commons.dictionary.Product;
import com.wellarel.commons.print.ImageManager;
import com.wellarel.commons.ui.Colors;
import com.wellarel.commons.ui.DefaultMultiLevelComboModel;
import com.wellarel.commons.ui.HoverButton;
import com.wellarel.commons.ui.MouseMultiAdapter;
import com.wellarel.commons.ui.MultiLevelComboPopup;
import com.wellarel.commons.ui.Rendering;
import com.wellarel.commons.ui.layout.BottomPanel;
import com.wellarel.fastdraw.util.FlatComboBox;
import com.wellarel.fastdraw.util.FlatComboBoxUI;
import com.wellarel.fastscout.ApplicationFrame;
import com.wellarel.fastscout.Data;
import com.wellarel.fastscout.OpponentLogoDialog;
import com.wellarel.fastscout.Preferences;
import com.wellarel.fastscout.flexfields.FlexEditor;
import com.wellarel.fastscout.flexfields.FlexField;
import com.wellarel.fastscout.images.Images;
import com.wellarel.fastscout.stats.StatsManager;
import com.wellarel.fastscout.ui.FSTextField;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.ItemSelectable;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.EventListenerList;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.plaf.basic.ComboPopup;

import org.jdesktop.swingx.JXDatePicker;
import org.jdesktop.swingx.plaf.basic.BasicDatePickerUI;

/**
 * Library to display documents - not limited to scouting reports
 * <p>
 * Shows a filtered and sorted list of {@link DataTree} documents that are mapped through the {@link DocumentManager}. Columns can be
 * shown or hidden from the column header popup, and moved or resized by dragging in the header.
 * <p>
 * Saves sort, filters and visible/hidden columns to preferences file
 */
public class DocumentLibrary extends JPanel implements ItemSelectable {
	// used extensively to centralize font choices
	public static final Font PLAIN_FONT = new Font("Dialog", Font.PLAIN, 11);
	public static final Font BOLD_FONT = new Font("Dialog", Font.BOLD, 11);
	// height of each table row
	public static final int ROW_HEIGHT = 18;
	// images used to indicate checked/not checked rows in column
	public static Image checkedImage = Images.getImage("checked.png");
	public static Image uncheckedImage = Images.getImage("unchecked.png");
	// images drawn in header when column is sorted
	public static Image sortDescImage = Images.getImage("sort_desc.png");
	public static Image sortAscImage = Images.getImage("sort_asc.png");
	// column width can't be less than this
	private static final int MIN_COLUMN_WIDTH = 20;
	// used for logo column display
	private static final int LOGO_COLUMN_WIDTH = 40;
	private static final int LOGO_SIZE = 16;
	// data tree we are filtering records from
	private DataTree data;
	// flag to make library read-only or not (disables logo editing and the document popup)
	private boolean readOnly;
	private Product product;
	// dynamically set document type label
	private String documentType;
	// columns currently being edited, moved or resized
	Column editingColumn = null;
	Column movingColumn = null;
	Column resizingColumn = null;
	// current sort
	Column sortColumn = null;
	boolean sortForward = true;
	// currently edited document
	DataTree editingDocument = null;
	// possible justifications of text in column
	public static final byte LEFT = 0;
	public static final byte CENTER = 1;
	public static final byte RIGHT = 2;
	// cell editors shared by the columns
	TextEditor textEditor = new TextEditor();
	DateEditor dateEditor = new DateEditor();
	ChoiceEditor choiceEditor = new ChoiceEditor();
	TeamChoiceEditor teamEditor = new TeamChoiceEditor();

	Column checkedColumn = new Column("") {
		{
			width = 25;
			editor = new CheckboxEditor();
		}

		@Override
		boolean include(DataTree document) {
			return true;
		}

		@Override
		String toString(DataTree document) {
			return document.getString("checked", "no").equals("yes") ? "yes" : "no";
		}

		@Override
		void paint(Graphics2D g, int y, DataTree document) {
			g.drawImage(document.getString("checked", "no").equals("yes") ? checkedImage : uncheckedImage, x + 4, y + 4, null);
		}

		@Override
		Object getValue(DataTree document) {
			// This serves as the click action: reading the value flips "checked" between "yes" and
			// "no" and repaints, returning nothing.
			document.put("checked", document.getString("checked", "no").equals("yes") ? "no" : "yes");
			tableView.repaint();
			return null;
		}

		@Override
		void setValue(DataTree document, Object value) {
		}
	};

	Column statsColumn = new Column("Stats Last Updated") {
		{
			width = 80;
		}

		@Override
		boolean include(DataTree document) {
			return true;
		}

		@Override
		String toString(DataTree document) {
			try {
				DateFormat format = FlexEditor.currentDateFormat;
				// A missing or unformattable date shows as blank.
				return format.format(document.getDate("statsLastUpdated"));
			} catch (Exception e) {
				return "";
			}
		}

		@Override
		void setValue(DataTree document, Object value) {
		}
	};

	Column logoColumn = new Column("Logo") {
		{
			width = 40;
		}

		@Override
		boolean include(DataTree document) {
			return true;
		}

		@Override
		String toString(DataTree document) {
			return document.getString("logo", "");
		}

		@Override
		void setValue(DataTree document, Object value) {
			if (!(value instanceof String))
				return;
		}

		@Override
		void doubleClickAction(DataTree document) {
			// Logo editing is blocked in read-only mode.
			if (!readOnly)
				new OpponentLogoDialog(ApplicationFrame.getInstance(), document);
		}

		@Override
		void paint(Graphics2D g, int y, DataTree document) {
			String logoLocator = document.getString("logo");
			if (logoLocator != null) {
				// prepImage requests the image; once it is ready the panel repaints so the logo
				// appears.
				ImageManager.ImageTask imageTask = new ImageManager.ImageTask(logoLocator) {
					@Override
					public void imageReady(boolean isReady) {
						if (isReady) {
							repaint();
						}
					}
				};
				ImageManager.prepImage(imageTask);
				// The icon is centred in the cell. With width 40 and a 16-pixel icon it is drawn
				// 12 pixels in from x and 1 pixel down in an 18-pixel row.
				ImageIcon ii = ImageManager.getImageIcon(logoLocator, LOGO_SIZE);
				if (ii != null)
				g.drawImage(ii.getImage(), x + width / 2 - ii.getIconWidth() / 2, y + ROW_HEIGHT / 2 - ii.getIconHeight() / 2, null);
			}
		}
	};

	/**
	 * Array list of ALL possible columns in this library
	 */
	private final ArrayList<Column> columns = new ArrayList<Column>();

	/**
	 * Sorted array list of columns displayed in this library (subset of columns)
	 */
	private final ArrayList<Column> sortedColumns = new ArrayList<Column>();
	// used for header drawing
	static final GradientPaint headerGradient = new GradientPaint(0, 0, Color.white, 0, 21, Color.lightGray);
	// main body is view of document data
	TableView tableView = new TableView();
	// header is view of columns
	HeaderView headerView = new HeaderView();
	// scroll pane containing library
	JScrollPane scrollPane = new JScrollPane(tableView, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
	// custom corner button used to set columns
	JButton cornerButton = new JButton(Images.getImageIcon("tinymenu.png"));
	// optional global search string for all columns
	private String globalFilter = null;
	// the selected document
	private int selection = -1;
	// subset of the data trees for current view
	private ArrayList<DataTree> documents = new ArrayList<DataTree>();

	// cursors to indicate draggable edges of column header
	static final Cursor resizeCursor = Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR);
	static final Cursor defaultCursor = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);

	/*
	 * resize and dragging
	 */
	MouseMultiAdapter headerMouseAdapter = new MouseMultiAdapter() {
		int dragX = 0;
		int initX = 0;
		// which button is being dragged
		int button = -1;

		public void mouseClicked(MouseEvent me) {
			DataTree selectedDoc = getSelectedDocumentData();
			Column column = getColumnAt(me.getX());
			// Sorting reacts only to clicks in the label row; clicks in the filter row are
			// ignored.
			if (column == null || me.getY() > 19)
				return;

			// Clicking the sorted column again flips its direction; a newly chosen column starts
			// forward.
			if (column == sortColumn) {
				sortForward = !sortForward;
			} else {
				sortColumn = column;
				sortForward = true;
			}
			saveFilterSort();
			Collections.sort(documents, column.getComparator(sortForward));

			// Sorting changes row indexes, so the previously selected document is selected again
			// by identity.
			setSelectedDocument(selectedDoc);
		}

		public void mousePressed(MouseEvent me) {
			button = me.getButton();
			// inhibit all edits
			textEditor.setVisible(false);
			dateEditor.setVisible(false);
			choiceEditor.setVisible(false);
			teamEditor.setVisible(false);
			editingDocument = null;
			editingColumn = null;
			movingColumn = null;
			headerView.requestFocus();
			// The popup trigger is checked on both press and release because platforms differ on
			// which event carries it.
			if (me.isPopupTrigger())
				showColumnsPopup(headerView, me.getX(), me.getY());
		}

		public void mouseReleased(MouseEvent e) {
			button = -1;

			// The dropped column is reinserted before the first column whose left edge lies right
			// of its dragged x, or appended if none does. movingColumn is cleared before layout so
			// the columns pack normally again.
			if (movingColumn != null) {
				sortedColumns.remove(movingColumn);
				for (int i = 0; i < sortedColumns.size(); i++) {
					Column c = sortedColumns.get(i);
					if (movingColumn.x < c.x) {
						sortedColumns.add(i, movingColumn);
						movingColumn = null;
						break;
					}
				}
				if (movingColumn != null) {
					sortedColumns.add(movingColumn);
					movingColumn = null;
				}
				movingColumn = null;
				layoutColumns();
				saveSortedColumns();
				repaint();
			}
			// inhibit all edits
			textEditor.setVisible(false);
			dateEditor.setVisible(false);
			choiceEditor.setVisible(false);
			teamEditor.setVisible(false);
			editingDocument = null;
			editingColumn = null;
			movingColumn = null;

			saveSortedColumns();
			if (e.isPopupTrigger()) {
				showColumnsPopup(headerView, e.getX(), e.getY());
			}
		}

		public void mouseEntered(MouseEvent me) {
		}

		public void mouseExited(MouseEvent me) {
			setCursor(defaultCursor);
		}

		public void mouseDragged(MouseEvent me) {
			// Only left-button drags move or resize. The button is recorded on press and reset to
			// -1 on release.
			if (button != MouseEvent.BUTTON1)
				return;

			// resize
			if (resizingColumn != null) {
				// Width follows the pointer from the column's left edge and never drops below
				// MIN_COLUMN_WIDTH (20).
				resizingColumn.width = Math.max(MIN_COLUMN_WIDTH, me.getX() - resizingColumn.x);
				layoutColumns();
				repaint();
				return;
			}

			// move
			if (movingColumn == null) {
				movingColumn = getColumnAt(me.getX());
				if (movingColumn == null)
					return;
				// dragX - initX is the offset between the pointer and the column's left edge when
				// the drag starts. It is kept for the whole drag so the column does not jump to
				// the pointer.
				dragX = me.getX();
				initX = movingColumn.x;
			}
			movingColumn.x = me.getX() - (dragX - initX);
			layoutColumns();
			repaint();
		}

		public void mouseMoved(MouseEvent me) {
			// this is so that the cursor will change shapes at the edges
			if (me.getY() < 20) {
				for (Column column : sortedColumns) {
					if (me.getX() > column.x + column.width - 4 && me.getX() <= column.x + column.width) {
						setCursor(resizeCursor);
						resizingColumn = column;
						return;
					}
				}
			}
			setCursor(defaultCursor);
			resizingColumn = null;
		}

		public void mouseWheelMoved(MouseWheelEvent e) {
		}

	};

	/*
	 * document selection
	 */
	MouseMultiAdapter tableMouseAdapter = new MouseMultiAdapter() {
		// A double-click opens the edit dialog only when a row is selected.
		public void mouseClicked(MouseEvent me) {
			// bring up document properties dialog
			if (me.getClickCount() == 2 && selection >= 0 && documents != null && documents.size() > 0)
				new NewScoutDialog(ApplicationFrame.getInstance(), NewScoutDialog.DialogMode.Edit);
		}

		public void mousePressed(MouseEvent me) {
			// inhibit all edits
			textEditor.setVisible(false);
			dateEditor.setVisible(false);
			choiceEditor.setVisible(false);
			teamEditor.setVisible(false);
			editingDocument = null;
			editingColumn = null;

			// Row index is y / ROW_HEIGHT, e.g. y=40 is row 2. Presses below the last row are
			// ignored.
			int selectedIndex = me.getY() / ROW_HEIGHT;
			if (selectedIndex >= documents.size() || selectedIndex < 0)
				return;

			// select new object if pressed without holding down button
			if (selection != selectedIndex) {
				setSelectedDocument(documents.get(selectedIndex));
			}
			if (me.isPopupTrigger())
				showPopup(tableView, me.getX(), me.getY());
		}

		public void mouseReleased(MouseEvent me) {
			int selectedIndex = me.getY() / ROW_HEIGHT;
			if (selectedIndex >= documents.size() || selectedIndex < 0)
				return;

			if (selection != selectedIndex) {
				setSelectedDocument(documents.get(selectedIndex));
			}
			if (me.isPopupTrigger())
				showPopup(tableView, me.getX(), me.getY());
		}

		public void mouseEntered(MouseEvent me) {
		}

		public void mouseExited(MouseEvent me) {
		}

		public void mouseDragged(MouseEvent me) {
			int selectedIndex = me.getY() / ROW_HEIGHT;
			if (selectedIndex >= documents.size() || selectedIndex < 0)
				return;

			if (selection != selectedIndex) {
				setSelectedDocument(documents.get(selectedIndex));
			}
		}

		public void mouseMoved(MouseEvent me) {
		}

		public void mouseWheelMoved(MouseWheelEvent e) {
		}
	};

	// list of listeners to table movement/selection
	private EventListenerList listenerList = new EventListenerList();

	/*
	 * Actions
	 */
	public Action copyDocumentAction = new AbstractAction("Copy " + Commons.getConfigValue("Document")) {
		public void actionPerformed(ActionEvent e) {
			new NewScoutDialog(ApplicationFrame.getInstance(), NewScoutDialog.DialogMode.Copy);
		}
	};

	// generic edit dialog used for entering basic document properties
	public Action editDocumentAction = new AbstractAction("Edit " + Commons.getConfigValue("Document") + " Properties") {
		public void actionPerformed(ActionEvent e) {
			new NewScoutDialog(ApplicationFrame.getInstance(), NewScoutDialog.DialogMode.Edit);
		}
	};

	public Action hideDocumentAction = new AbstractAction("Delete " + Commons.getConfigValue("Document")) {
		public void actionPerformed(ActionEvent e) {
			if (getSelectedDocumentData() == null)
				return;
			if (JOptionPane.showConfirmDialog(ApplicationFrame.getInstance(), "Are you sure you want to delete " + documentType + "'"
					+ getSelectedDocumentData().getString("scout") + "'?", product.getName(), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
				// Deleting only flags the document as hidden; the rebuild then leaves it out.
				getSelectedDocumentData().put("hide", true);
				rebuildDocumentList();
			}
		}
	};

	// toolbar buttons
	public final JPanel toolbar = new BottomPanel(new Object[] { new HoverButton(copyDocumentAction), new HoverButton(hideDocumentAction) });

	public void setDateFormat(SimpleDateFormat f) {
		dateEditor.setFormats(new DateFormat[] { f });
	}

	private void rebuildColumns() {
		columns.clear();
		if (data == null)
			return;
		columns.add(logoColumn);
		for (FlexField field : Data.getFlexFields(data)) {
			Column column = null;
			int type = field.getType();
			// team lists always get the team column
			if (field.getList().equalsIgnoreCase("teams"))
				type = 3;
			switch (type) {
			case 0:
				column = new FlexTextColumn(field);
				break;
			case 1:
				column = new FlexListColumn(field);
				break;
			case 2:
				column = new FlexDateColumn(field);
				break;
			case 3:
				column = new FlexTeamColumn(field);
				break;
			default:
				continue;
			}
			customizeColumnTitle(column);
			columns.add(column);
		}
		columns.add(statsColumn);
	}

	/**
	 * Save which columns are visible in this library with widths/justification info so it can be restored later
	 */
	private void saveSortedColumns() {
		if (data == null)
			return;
		StringBuffer sb = new StringBuffer();
		for (Column c : sortedColumns) {
			// The checkbox column has an empty label and is never written. Each line is
			// "label\twidth\tjustification", e.g. "Team\t80\t0". The key includes the file's uuid
			// so each data file keeps its own layout.
			if (c.label.length() > 0)
				sb.append(c.label).append('\t').append(c.width).append('\t').append(c.justification).append('\n');
		}
		Preferences.put("documentlibrary3.sortedColumns." + data.getString("file.uuid"), sb.toString());
		Preferences.flush();
		// Column changes also persist the current sort and filters.
		saveFilterSort();
	}

	/**
	 * Retrieve a column by its name
	 * 
	 * @param columnName
	 *            label for column
	 */
	private Column getColumn(String columnName) {
		for (Column c : columns) {
			if (c.label.equals(columnName))
				return c;
		}
		return null;
	}

	/**
	 * Restore previous visible/hidden columns including widths and justifications.
	 */
	private void loadSortedColumns() {
		sortedColumns.clear();
		if (data == null)
			return;
		try {
			StringTokenizer st = new StringTokenizer(Preferences.get("documentlibrary3.sortedColumns." + data.getString("file.uuid"), null), "\n",
					false);
			while (st.hasMoreTokens()) {
				StringTokenizer innerSt = new StringTokenizer(st.nextToken(), "\t", false);
				while (innerSt.hasMoreTokens()) {
					Column c = getColumn(innerSt.nextToken());
					// An unknown label ends the restore: columns already read stay visible and the
					// remaining saved lines are ignored.
					if (c == null)
						return;
					// Each saved line is read as label, width, justification in turn; a value that
					// fails to parse leaves the column's current setting.
					try {
						c.width = Integer.parseInt(innerSt.nextToken());
					} catch (Exception e) {
					}
					try {
						c.justification = (byte) Integer.parseInt(innerSt.nextToken());
					} catch (Exception e) {
					}
					sortedColumns.add(c);
				}
			}
		} catch (Exception e) {
		}

		// If nothing was restored, every column is shown, but only when there are more than three.
		// columns always holds the logo and stats columns, so this needs at least two flex
		// columns.
		if (sortedColumns.size() == 0) {
			// if none are set, it's probably that this is the first time. set all columns visible
			if (columns.size() > 3) {
				sortedColumns.addAll(columns);
			}
		}
	}

	/**
	 * Display label for Dialog and Columns changes according to our configuration
	 * 
	 * @param column
	 */
	private void customizeColumnTitle(Column column) {
		// Only the "scout" field is relabelled, with the configured document type.
		if (column.label.equals("scout")) {
			column.caplabel = documentType;
		}
	}

	/**
	 * Save current sort and filter values to preferences file
	 */
	private void saveFilterSort() {
		if (data == null)
			return;
		StringBuilder sb = new StringBuilder();
		for (Column column : sortedColumns) {
			if (column.filter != null) {
				String v = (String) column.getFilterValue();
				// Empty filters and "< All >" mean no filtering, so they are not stored.
				if (v == null || v.equals("") || v.equals("< All >"))
					continue;
				sb.append(column.label).append("=").append(v).append(";");
			}
		}
		Preferences.put("documentlibrary3.filter." + data.getString("file.uuid"), sb.toString());
		Preferences.put("documentlibrary3.globalFilter." + data.getString("file.uuid"), globalFilter != null ? globalFilter : "");
		Preferences.put("documentlibrary3.sort." + data.getString("file.uuid"), sortColumn != null ? sortColumn.label : "");
		Preferences.putBoolean("documentlibrary3.sortOrder." + data.getString("file.uuid"), sortForward);
		Preferences.flush();
	}

	/**
	 * Restore current sort and filter values from preferences file
	 */
	private void loadFilterSort() {
		if (data == null)
			return;
		clearFilterSort();
		String[] s = Preferences.get("documentlibrary3.filter." + data.getString("file.uuid"), "").split("[=;]");
		String filter = Preferences.get("documentlibrary3.globalFilter." + data.getString("file.uuid"), "");
		String sort = Preferences.get("documentlibrary3.sort." + data.getString("file.uuid"), "");
		sortForward = Preferences.getBoolean("documentlibrary3.sortOrder." + data.getString("file.uuid"), true);
		// Saved filters are stored as "label=value;" pairs, so splitting on '=' and ';' puts
		// labels at even and values at odd indexes. "team=Red;" gives ["team", "Red"]. Labels with
		// no matching column are skipped.
		for (int i = 0; i < s.length / 2; i++) {
			Column column = getColumn(s[i * 2]);
			if (column != null)
				column.setFilterValue(s[i * 2 + 1]);
		}
		if (!filter.equals(""))
			globalFilter = filter;
		if (!sort.equals(""))
			sortColumn = getColumn(sort);
	}

	/**
	 * Clear every column's filter and any set sorts
	 */
	private void clearFilterSort() {
		sortColumn = null;
		globalFilter = null;
		for (Column column : sortedColumns) {
			if (column.filter != null)
				column.clearFilterValue();
		}
	}

	/**
	 * Bring all our columns into one space and calculate their width/placement so they can be drawn by the TableView and the header filter lists
	 * can be displayed.
	 */
	private void layoutColumns() {
		int x = 0;
		// While a column is dragged, each other column keeps its packed position until its right
		// edge passes the dragged x. From then on it is shifted right by the dragged column's
		// width, opening a gap. With widths 80 and 80 and a 40-wide column dragged to x=100, the
		// first stays at 0 and the second moves from 80 to 120.
		if (movingColumn != null) {
			for (Column column : sortedColumns) {
				if (column == movingColumn)
					continue;
				if (x + column.width < movingColumn.x) {
					column.x = x;
					x += column.width;
				} else {
					column.x = x + movingColumn.width;
					x += column.width;
				}
			}
		} else {
			for (Column column : sortedColumns) {
				column.x = x;
				x += column.width;
			}
		}
		headerView.removeAll();
		for (Column column : sortedColumns) {
			if (column.filter != null) {
				headerView.add(column.filter);
				// Filters sit in the second header row: y=21, 19 pixels high, inset one pixel
				// inside the column borders.
				column.filter.setBounds(column.x + 1, ROW_HEIGHT + 3, column.width - 2, ROW_HEIGHT + 1);
			}
		}
		// Index 0 puts the dragged column's filter on top in z-order, so it stays visible while it
		// overlaps the others.
		if (movingColumn != null && movingColumn.filter != null)
			headerView.add(movingColumn.filter, 0);
		headerView.invalidate();
		tableView.invalidate();
		scrollPane.validate();
	}

	/**
	 * Repopulate document list from store: with filter and sort applied, for repainting
	 */
	private void rebuildDocumentList() {
		// The current selection is kept across the rebuild. With none, the document stored under
		// "lastDoc" is tried; the NullPointerException covers a null data tree.
		DataTree selDocument = getSelectedDocumentData();
		if (selDocument == null)
			try {
				selDocument = data.getDataTree(Preferences.get("lastDoc", ""));
			} catch (NullPointerException ex) {
			}
		documents.clear();

		// deal with lists -- empty them and add the "< All >" item
		for (Column column : columns) {
			// Each list column's choices are reset to just "< All >" before being refilled from
			// the documents.
			if (column instanceof FlexListColumn) {
				((FlexListColumn) column).choices.clear();
				((FlexListColumn) column).choices.add("< All >");
			}
		}

		// With no data the list stays empty and no selection event is fired.
		if (data == null)
			return;

		// This is a case-insensitive "contains" test. The global text is quoted so regex
		// characters match literally, and wrapped in ".*" so find() accepts it anywhere. With no
		// global filter the pattern is ".*", which matches anything.
		Matcher matcher = Pattern.compile("(?i).*" + (globalFilter == null ? "" : Pattern.quote(globalFilter)) + ".*").matcher("");
		// Documents flagged "hide" are skipped; deleting a document only sets that flag.
		documentLoop: for (Object o : data.getDataTree("documents")) {
			// search all else for strings, filtering each column with filter and global search value
			if (o instanceof DataTree && (((DataTree) o).getBoolean("hide") == null || !((DataTree) o).getBoolean("hide"))) {
				// deal with lists -- for CHOICE LIST and TEAMS
				for (Column column : columns) {
					// Choices are gathered from every non-hidden document before the column
					// filters are tested, so the drop-downs also list values outside the current
					// filter. Team columns are list columns too, so both branches feed the same
					// vector.
					if (column instanceof FlexListColumn || column instanceof FlexTeamColumn) {
						String value = (String) column.getValue((DataTree) o);
						if (column instanceof FlexTeamColumn) {
						if (!((FlexListColumn) column).choices.contains(value))
						((FlexListColumn) column).choices.add(value);
						} else {
						if (!((FlexListColumn) column).choices.contains(value))
						((FlexListColumn) column).choices.add(value);
						}
					}
				}
				// deal with other search
				for (Column column : sortedColumns) {
					if (!column.include((DataTree) o))
						continue documentLoop;
				}
				// deal with search all: some item must be a matching string
				if (globalFilter != null) {
					// The document is kept if any string item (type 1) contains the search text;
					// otherwise it is dropped.
					boolean found = false;
					for (Object value : (DataTree) o) {
						if (!(value instanceof Item) || ((Item) value).getType() != 1)
							continue;
						matcher.reset((String) ((Item) value).getData());
						if (matcher.find()) {
							found = true;
							break;
						}
					}
					if (!found)
						continue documentLoop;
				}
				documents.add((DataTree) o);
			}
		}

		// sorting
		if (sortColumn != null)
			Collections.sort(documents, sortColumn.getComparator(sortForward));

		// sort list choices
		Comparator<String> reverse = Collections.reverseOrder();
		// "< All >" is taken out before sorting and put back at index 0, which include() and
		// clearFilterValue() rely on as the no-filter entry. Seasons sort in reverse natural
		// order, other lists ascending. A failed sort is printed and leaves the list as it was.
		for (Column column : columns) {
			if (column instanceof FlexListColumn && ((FlexListColumn) column).choices != null) {
				((FlexListColumn) column).choices.remove("< All >");
				if (((FlexListColumn) column).listname.equalsIgnoreCase("seasons")) {
					Collections.sort(((FlexListColumn) column).choices, reverse);
				} else {
					try {
						Collections.sort(((FlexListColumn) column).choices);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				((FlexListColumn) column).choices.add(0, "< All >");
			}
		}

		// fire selection event to set related controls
		setSelectedDocument(selDocument);
	}

	/*
	 * constructor
	 */
	@Inject
	DocumentLibrary(Product product, @Named("Document") String documentType) {
		this.product = product;
		this.documentType = documentType;
		setLayout((new BorderLayout(0, 0)));

		scrollPane.setBorder(null);
		scrollPane.setColumnHeaderView(headerView);
		scrollPane.setCorner(JScrollPane.UPPER_RIGHT_CORNER, cornerButton);
		add(scrollPane, BorderLayout.CENTER);
		
		tableView.addMouseListener(tableMouseAdapter);
		tableView.addMouseMotionListener(tableMouseAdapter);
		tableView.addMouseWheelListener(tableMouseAdapter);
		headerView.addMouseListener(headerMouseAdapter);
		headerView.addMouseMotionListener(headerMouseAdapter);
		headerView.addMouseWheelListener(headerMouseAdapter);
		cornerButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				showColumnsPopup(cornerButton, 0, cornerButton.getHeight());
			}
		});
	}

	/**
	 * helper function for finding the column under a certain pixel
	 */
	Column getColumnAt(int hitX) {
		for (Column column : sortedColumns) {
			if (hitX >= column.x && hitX < column.x + column.width)
				return column;
		}
		return null;
	}

	/*
	 * selection events
	 */
	public void addItemListener(ItemListener l) {
		listenerList.add(ItemListener.class, l);
	}

	public void removeItemListener(ItemListener l) {
		listenerList.remove(ItemListener.class, l);
	}

	public void fireItemSelected() {
		// Guaranteed to return a non-null array
		Object[] listeners = listenerList.getListenerList();
		// Process the listeners last to first, notifying those
		// that are interested in this event
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == ItemListener.class) {
				((ItemListener) listeners[i + 1]).itemStateChanged(new ItemEvent(this, ItemEvent.ITEM_FIRST, getSelectedDocumentData(),
						ItemEvent.SELECTED));
			}
		}
	}

	/**
	 * this is an attempt to standardize our getSelectable concept
	 */
	public Object[] getSelectedObjects() {
		return new Object[] { getSelectedDocumentData() };
	}

	/**
	 * Get raw DataTree for selected document
	 */
	public DataTree getSelectedDocumentData() {
		// Returns null when nothing is selected, no data is set, or the stored index lies past the
		// current list.
		if (selection == -1 || data == null || documents.size() == 0 || selection >= documents.size())
			return null;
		return documents.get(selection);
	}

	/**
	 * Get document manager mapped wrapper for selected document.
	 */
	public Document getSelectedDocument() {
		DataTree dt = getSelectedDocumentData();
		return dt == null ? null : Commons.getInstance(DocumentManager.class).getDocument(dt);
	}

	/**
	 * Select and make the passed document visible in the library view, firing an ItemEvent.
	 */
	public void setSelectedDocument(DataTree document) {
		textEditor.setVisible(false);
		dateEditor.setVisible(false);
		choiceEditor.setVisible(false);
		teamEditor.setVisible(false);

		// A document not in the filtered list, or null, falls back to the first row when there are
		// rows.
		int selectedIndex = documents.indexOf(document);
		if (selectedIndex == -1 && documents.size() > 0)
			selectedIndex = 0;

		if (selectedIndex != -1)
			tableView.scrollRectToVisible(new Rectangle(0, selectedIndex * ROW_HEIGHT, tableView.getWidth(), ROW_HEIGHT));

		repaint();
		// Listeners are notified only when the selected document changes. The event is posted with
		// invokeLater so it runs after the current event handling.
		if (getSelectedDocumentData() != document) {
			this.selection = selectedIndex;
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					fireItemSelected();
				}
			});
		}
	}

	/**
	 * makes sure this document will be visible by setting any filter that is keeping it hidden to its value and makes it the current selection.
	 */
	public void setFilterAndDocument(DataTree document) {
		// Each column that excludes the document gets its filter set to that document's own value
		// so the document passes. The list is rebuilt only if some filter changed.
		boolean _dirty = false;
		for (Column column : sortedColumns) {
			if (column.include(document))
				continue;
			column.setFilterValue(column.toString(document));
			_dirty = true;
		}
		if (_dirty) {
			selection = -1;
			rebuildDocumentList();
		}
		setSelectedDocument(document);
	}

	/**
	 * selects the first document listed in this library.
	 */
	public void selectFirstVisibleDocument() {
		if (documents.size() == 0)
			setSelectedDocument(null);
		else
			setSelectedDocument(documents.get(0));
	}

	/**
	 * get current list of visible/filtered entries
	 */
	public ArrayList<DataTree> getDocumentsInFilter() {
		ArrayList<DataTree> list = new ArrayList<DataTree>();
		// A copy, so callers cannot change the displayed list.
		list.addAll(documents);
		return list;
	}

	/**
	 * how many documents are being displayed
	 */
	public int getDocumentsInFilterCount() {
		return documents.size();
	}

	/**
	 * Tag all documents in the currently filtered View
	 */
	public void checkAllInFilter() {
		for (DataTree document : documents)
			document.put("checked", "yes");
		repaint();
	}

	/*
	 * Untag all documents in the currently filtered View
	 */
	public void uncheckAllInFilter() {
		for (DataTree document : documents)
			document.put("checked", "no");
		repaint();
	}

	/**
	 * change active data spine
	 */
	public void setData(DataTree data, boolean readOnly) {
		this.data = data;
		this.readOnly = readOnly;
		updateStructure();
	}

	/**
	 * set all dynamic items that may have changed from the data spine (sort/filter/hidden columns/ and subsequently document list)
	 */
	public void updateStructure() {
		// Order matters: columns must exist before saved visibility can be matched by label, and
		// the list must be built once before saved filters are restored.
		rebuildColumns();
		loadSortedColumns();
		rebuildDocumentList();
		// Runs after the first rebuild because that rebuild fills the list columns' choice
		// vectors, which back the filter combo models. A non-editable JComboBox only selects a
		// saved value that is already in its model. updateView then rebuilds again with the
		// restored filters and sort.
		loadFilterSort();
		updateView();
	}

	/**
	 * call this after changing filter
	 */
	public void updateView() {
		rebuildDocumentList();
		layoutColumns();
		repaint();
	}

	/**
	 * hide all cell editors before repainting
	 */
	public void repaint() {
		// This override can be called from the JPanel constructor before the editor fields are
		// initialized; the catch covers the null editors at that point.
		try {
			textEditor.setVisible(false);
			dateEditor.setVisible(false);
			choiceEditor.setVisible(false);
			teamEditor.setVisible(false);
		} catch (Exception e) {
		}
		super.repaint();
	}

	/**
	 * filter all objects by string. null or "" clears this
	 */
	public void setGlobalSearchString(String filter) {
		// A blank or whitespace-only search clears the global filter; otherwise the trimmed text
		// is used.
		if (filter == null || filter.trim().length() == 0)
			globalFilter = null;
		else
			globalFilter = filter.trim();
		saveFilterSort();
		updateView();
	}

	/*
	 * chooser popup controls column show/hide
	 */
	private void showColumnsPopup(Component source, int x, int y) {
		JPopupMenu popupMenu = new JPopupMenu();
		for (final Column column : columns) {
			final JCheckBoxMenuItem chk = new JCheckBoxMenuItem(column == checkedColumn ? "Checked" : column.caplabel, sortedColumns.contains(column));
			chk.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Checking appends the column at the right end; unchecking removes it.
					if (chk.isSelected() && !sortedColumns.contains(column)) {
						sortedColumns.add(column);
					} else {
						sortedColumns.remove(column);
					}
					updateView();
					saveSortedColumns();
				}
			});
			popupMenu.add(chk);
		}
		popupMenu.show(source, x, y);
	}

	public final void showPopup(Component source, int x, int y) {
		// Read-only libraries show no document popup.
		if (readOnly)
			return;
		JPopupMenu popupMenu = new JPopupMenu();
		popupMenu.add(copyDocumentAction);
		popupMenu.add(hideDocumentAction);
		popupMenu.addSeparator();
		popupMenu.add(editDocumentAction);
		popupMenu.show(source, x, y);
	}

	// ********************************************************
	// inner classes////////////////////////////////
	// ********************************************************

	/*
	 * this is used for interactive editing of cells
	 */
	interface ColumnEditor {
		Object getValue();

		void setValue(Object value);

	}

	/*
	 * simple text editor
	 */
	class TextEditor extends FSTextField implements ColumnEditor {
		Column editing = null;

		TextEditor() {
			setFont(PLAIN_FONT);
			setBorder(null);
			setOpaque(true);
			setBackground(Color.white);

			addTextChangedByUserListener(new TextListener() {
				// fired while editing
				public void textValueChanged(TextEvent e) {
					// Each keystroke is written into the document. editing records the column so
					// finishEdit knows a change was made.
					try {
						editingColumn.setValue(editingDocument, getText());
						editing = editingColumn;
					} catch (Exception ex) {
					}
				}
			});

			addFocusListener(new FocusAdapter() {
				@Override
				public void focusLost(FocusEvent e) {
					finishEdit();
				}
			});

			addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					finishEdit();
				}
			});
		}

		private void finishEdit() {
			if (editing != null) {
				DocumentLibrary.this.firePropertyChange(editing.label, null, getText());
				// hack it -- we've lost the ability to edit its value...
				if (editing.getFilterValue() != null) {
					DataTree doc = editingDocument;
					rebuildDocumentList();
					if (getSelectedDocumentData() != doc) {
						editing.clearFilterValue();
						rebuildDocumentList();
						setSelectedDocument(doc);
					}
				}
				editing = null;
			}

		}

		public Object getValue() {
			return getText();
		}

		public void setValue(Object value) {
			setTextWithoutFiringEvent((String) value);
		}
	}

	/*
	 * simple date editor
	 */
	class DateEditor extends JXDatePicker implements ColumnEditor {
		DateEditor() {
			setFont(PLAIN_FONT);
			setOpaque(true);
			setFormats(new DateFormat[] { FlexEditor.currentDateFormat });
			getEditor().setBorder(null);
			setLayout(new BorderLayout(0, 0));
			// The picker's button is removed and the remaining parts fill the cell. A press on the
			// text field toggles the calendar popup instead.
			for (Component comp : getComponents())
				if (comp instanceof JButton)
					remove(comp);
			Component c[] = getComponents();
			for (Component comp : c)
				add(comp, BorderLayout.CENTER);
			getEditor().addMouseListener(new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent e) {
					((BasicDatePickerUI) getUI()).toggleShowPopup();
				}
			});

			addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					editingColumn.setValue(editingDocument, getValue());
					DocumentLibrary.this.firePropertyChange(editingColumn.label, null, getValue());
				}
			});
		}

		public Object getValue() {
			try {
				return getDate();
			} catch (Exception e2) {
				return "";
			}
		}

		public void setValue(Object value) {
			// Strings are parsed with the current date format, then the older one. If both fail,
			// the picker is cleared.
			if (value instanceof Date) {
				setDate((Date) value);
			} else
				try {
					setDate(FlexEditor.currentDateFormat.parse((String) value));
				} catch (Exception ex) {
					try {
						setDate(FlexEditor.oldDateFormat.parse((String) value));
					} catch (Exception e) {
						setDate(null);
					}
				}
		}
	}

	/*
	 * simple choice editor
	 */
	class ChoiceEditor extends FlatComboBox implements ColumnEditor {
		ChoiceEditor() {
			setFont(PLAIN_FONT);
			setOpaque(true);
			addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					Object oldValue = editingColumn.getValue(editingDocument);
					Object newValue = getSelectedItem();
					if (oldValue.equals(newValue))
						return;
					// The document is kept so it can be reselected if the new value makes this
					// column's filter hide it.
					DataTree doc = editingDocument;
					editingColumn.setValue(editingDocument, newValue);
					DocumentLibrary.this.firePropertyChange(editingColumn.label, oldValue, newValue);
					// hack it -- we've lost the ability to edit its value...
					if (editingColumn.getFilterValue() != null) {
						rebuildDocumentList();
					}
					if (getSelectedDocumentData() != doc) {
						editingColumn.clearFilterValue();
						rebuildDocumentList();
						setSelectedDocument(doc);
					}
				}
			});
		}

		public Object getValue() {
			return getSelectedItem();
		}

		public void setValue(Object value) {
			setSelectedItem(value);
		}
	}

	/*
	 * hierarchical choice editor
	 */
	class TeamChoiceEditor extends ChoiceEditor {
		TeamChoiceEditor() {
			super();
			setUI(new FlatComboBoxUI() {
				@Override
				protected ComboPopup createPopup() {
					return new MultiLevelComboPopup<>(comboBox, true);
				}
			});
			setMaximumRowCount(16);
		}
	}

	/*
	 * checkbox "editor"
	 */
	class CheckboxEditor implements ColumnEditor {
		public Object getValue() {
			return null;
		}

		public void setValue(Object value) {
		}
	}

	/*
	 * default design for column properties
	 * 
	 */
	abstract class Column {
		// x location of left edge for this column
		int x = 0;
		// width of column
		int width = 80;
		// left, center, right justification
		byte justification = LEFT;
		// raw label used for flex field db
		String label;
		// caps label used as column name
		String caplabel;
		// filter component that resides between column headers
		JComponent filter;
		// editor component that resides within cell
		ColumnEditor editor;

		// default constuctor
		Column(String s) {
			label = s;
			caplabel = FlexEditor.upCase(s);
		}

		abstract boolean include(DataTree document);

		abstract String toString(DataTree document);

		/**
		 * Field Data (Possibly formatted Object)
		 */
		Object getValue(DataTree document) {
			return toString(document);
		}

		void prepareEditor() {
		};

		void doubleClickAction(DataTree document) {
		};

		abstract void setValue(DataTree document, Object value);

		// return object displayed by filters. for time this is a string but in the future it could be anything!
		Object getFilterValue() {
			if (filter instanceof JTextField)
				return ((JTextField) filter).getText();
			else
				try {
					if (filter instanceof JComboBox)
						return ((JComboBox) filter).getSelectedItem();
				} catch (Exception ex) {
				}
			return null;
		}

		void setFilterValue(String s) {
			if (filter instanceof JTextField) {
				((JTextField) filter).setText(s);
				if (filter instanceof TextFilter)
					((TextFilter) filter).value = s == null || s.trim().length() == 0 ? null : s.toLowerCase();
			} else
				try {
					if (filter instanceof JComboBox)
						((JComboBox) filter).setSelectedItem(s);
				} catch (Exception ex) {
				}
		}

		void clearFilterValue() {
			if (filter instanceof JTextField) {
				((JTextField) filter).setText("");
				if (filter instanceof TextFilter)
					((TextFilter) filter).value = null;
			} else
				try {
					if (filter instanceof JComboBox)
						((JComboBox) filter).setSelectedIndex(0);
				} catch (Exception ex) {
				}

		}

		// default paint method uses toString
		void paint(Graphics2D g, int rowY, DataTree document) {
			String s = toString(document);
			if (s != null) {
				g.drawString(s, x + 3, rowY + ROW_HEIGHT - 4);
			}
		}

		// default sort method uses toString
		Comparator<DataTree> getComparator(final boolean forward) {
			return new Comparator<DataTree>() {
				public int compare(DataTree document1, DataTree document2) {
					// Ordering uses the displayed text, ignoring case; forward=false negates the
					// result.
					return (forward ? 1 : -1) * Column.this.toString(document1).compareToIgnoreCase(Column.this.toString(document2));
				}
			};
		}

	}

	/*
	 * text filter shown in the column header
	 */
	class TextFilter extends JTextField {
		String value = null;

		TextFilter() {
			setBorder(null);
			setOpaque(true);
			setBackground(Color.white);
			// Off macOS the filter applies on every keystroke; on macOS it applies only when Enter
			// is pressed.
			if (!System.getProperty("os.name").startsWith("Mac")) {
				getDocument().addDocumentListener(new DocumentListener() {
					public void changedUpdate(DocumentEvent e) {
						applyFilter();
					}

					public void removeUpdate(DocumentEvent e) {
						changedUpdate(e);
					}

					public void insertUpdate(DocumentEvent e) {
						changedUpdate(e);
					}
				});
			} else {
				addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						applyFilter();
					}
				});
			}

		}

		private void applyFilter() {
			// The text is lower-cased once so include() can compare case-insensitively. Blank text
			// becomes null, meaning no filtering.
			value = getText().toLowerCase();
			if (value.trim().length() == 0)
				value = null;
			updateView();
			// updateView re-lays out the header, removing and re-adding every filter component.
			// Focus is requested back so typing can continue in this field.
			requestFocus();
		}
	}

	class FlexTextColumn extends Column {
		// default constuctor
		FlexTextColumn(final FlexField flex) {
			super(flex.getLabel());
			filter = new TextFilter();
			editor = textEditor;
		}

		boolean include(DataTree document) {
			// A document without this field is excluded whenever the filter has text.
			if (((TextFilter) filter).value == null)
				return true;
			String value = document.getString(label);
			if (value == null)
				return false;
			return (value.toLowerCase().indexOf(((TextFilter) filter).value) != -1);
		}

		String toString(DataTree document) {
			String value = document.getString(label);
			if (value == null)
				return "";
			return value;
		}

		@Override
		void setValue(DataTree document, Object value) {
		}
	};

	/*
	 * Custom column for list attributes
	 */
	class FlexListColumn extends Column {
		// raw label for DB lookup 'seasons', 'vintage', ect
		String listname;
		// of values used to populate computed JComboBox
		Vector<String> choices = new Vector<String>();

		// default constuctor creates underlying JComboBox
		FlexListColumn(final FlexField flex) {
			super(flex.getLabel());
			listname = flex.getList();

			editor = choiceEditor;

			// The filter model wraps this same choices vector, which rebuildDocumentList refills.
			choices.add("< All >");
			filter = new FlatComboBox(new DefaultComboBoxModel(choices));
			((JComboBox) filter).setMaximumRowCount(30);
			((JComboBox) filter).setFont(BOLD_FONT);

			// reload list every time it becomes visible. this is in case document list is changed by previous filter
			((JComboBox) filter).addPopupMenuListener(new PopupMenuListener() {
				public void popupMenuCanceled(PopupMenuEvent e) {
				}

				public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
				}

				// The model is rebuilt from choices each time the popup opens, and the previous
				// selection is restored because a new model loses it.
				public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
					Object val = ((JComboBox) filter).getSelectedItem();
					((JComboBox) filter).setModel(new DefaultComboBoxModel<String>(choices));
					// have to reset selected since creating a new ComboBoxModel kills its value
					if (val == null)
						((JComboBox) filter).setSelectedIndex(0);
					else
						((JComboBox) filter).setSelectedItem(val);
				}
			});

			((JComboBox) filter).addItemListener(new ItemListener() {
				// Each filter change is saved and the list is rebuilt at once.
				public void itemStateChanged(ItemEvent e) {
					saveFilterSort();
					rebuildDocumentList();
					tableView.revalidate();
				}
			});

		}

		boolean include(DataTree document) {
			// Index 0 is always "< All >". The match is case-insensitive; a document lacking the
			// field throws inside the try and is excluded.
			if (((JComboBox) filter).getSelectedIndex() == 0)
				return true;
			String value = (String) ((JComboBox) filter).getSelectedItem();
			String documentValue = document.getString(label) == null ? null : toString(document);
			try {
				return documentValue.toLowerCase().equals(value.toLowerCase());
			} catch (Exception ex) {
				return false;
			}
		}

		String toString(DataTree document) {
			String s = document.getString(label);
			return s == null ? "" : s;
		}

		void prepareEditor() {
			DataTree currentDocument = getSelectedDocumentData();
			if (listname.equalsIgnoreCase("teams"))
				choiceEditor.setModel(new DefaultComboBoxModel(StatsManager.getTeams(listname, currentDocument == null ? null
						: currentDocument.getString("league"), false)));
			else
				choiceEditor.setModel(new DefaultComboBoxModel(StatsManager.getList(listname, currentDocument == null ? null
						: currentDocument.getString("league"), false)));
		}

		void setValue(DataTree document, Object value) {
			if (!value.equals(document.getString(label))) {
			}
		}
	}

	class FlexTeamColumn extends FlexListColumn {
		FlexTeamColumn(final FlexField flex) {
			super(flex);
			editor = teamEditor;
		}

		void prepareEditor() {
			DataTree currentDocument = getSelectedDocumentData();
			teamEditor.setModel(new DefaultMultiLevelComboModel(StatsManager.getTeams2(currentDocument == null ? Data.getLeague() : currentDocument
					.getString("league"), false)));
		}

		String toString(DataTree document) {
			String s = document.getString(label);
			return StatsManager.getTeamDisplayName(document.getString("league"), s);
		}
	}

	class FlexDateColumn extends Column {
		// date columns have no header filter
		FlexDateColumn(final FlexField flex) {
			super(flex.getLabel());
			editor = dateEditor;
			filter = null;
		}

		@Override
		boolean include(DataTree document) {
			return true;
		}

		/**
		 * get label as specified by current user locality format
		 */
		@Override
		String toString(DataTree document) {
			// A missing item shows as "". Strings are shown as stored; dates use the current
			// format.
			Object value = null;
			try {
				value = ((Item) document.get(label)).getData();
			} catch (Exception e1) {
				return "";
			}
			if (value instanceof Date) {
				return FlexEditor.currentDateFormat.format((Date) value);
			} else if (value instanceof String) {
				return (String) value;
			} else
				return "";
		}

		/**
		 * get value as a Date Object
		 */
		@Override
		Object getValue(DataTree document) {
			// This accepts a stored Date, or a string in the current and then the older date
			// format. Anything else yields null.
			Object value = null;
			try {
				value = ((Item) document.get(label)).getData();
			} catch (Exception e1) {
				return null;
			}
			if (value instanceof Date) {
				return value;
			} else {
				if (value instanceof String)
					try {
						return FlexEditor.currentDateFormat.parse((String) value);
					} catch (Exception e) {
						try {
							return FlexEditor.oldDateFormat.parse((String) value);
						} catch (Exception e1) {
							return null;
						}
					}
			}
			return null;
		}

		@Override
		void setValue(DataTree document, Object value) {
		}

		@Override
		Comparator<DataTree> getComparator(final boolean forward) {
			return new Comparator<DataTree>() {
				public int compare(DataTree document1, DataTree document2) {
					Date d1 = null;
					Date d2 = null;
					try {
						d1 = (Date) getValue(document1);
					} catch (Exception e) {
						try {
							d1 = FlexEditor.currentDateFormat.parse(FlexDateColumn.this.toString(document1));
						} catch (Exception e1) {
							try {
								d1 = FlexEditor.oldDateFormat.parse(FlexDateColumn.this.toString(document1));
							} catch (Exception e2) {
							}
						}
					}
					try {
						d2 = (Date) getValue(document2);
					} catch (Exception e) {
						try {
							d2 = FlexEditor.currentDateFormat.parse(FlexDateColumn.this.toString(document2));
						} catch (Exception e1) {
							try {
								d2 = FlexEditor.oldDateFormat.parse(FlexDateColumn.this.toString(document2));
							} catch (Exception e2) {
							}
						}
					}
					// Missing or unparsable dates sort after all others whatever the direction.
					if (d1 == null || d2 == null)
						return d1 == null ? (d2 == null ? 0 : 1) : -1;
					try {
						return (forward ? 1 : -1) * d1.compareTo(d2);
					} catch (Exception e) {
						return 0;
					}
				}
			};
		}
	}

	/*
	 * a table used for a library
	 */
	class TableView extends JComponent {
		TableView() {
			setFont(PLAIN_FONT);
			setLayout(null);
			add(textEditor);
			add(dateEditor);
			add(choiceEditor);
			add(teamEditor);
			textEditor.setVisible(false);
			dateEditor.setVisible(false);
			choiceEditor.setVisible(false);
			teamEditor.setVisible(false);
		}

		/*
		 * simply size map to document count
		 */
		public Dimension getPreferredSize() {
			try {
				// Content width is the right edge of the last visible column. With no visible
				// columns get() throws, and a 100-pixel width is used.
				Column lastc = sortedColumns.get(sortedColumns.size() - 1);
				return new Dimension(lastc.x + lastc.width, documents.size() * ROW_HEIGHT);
			} catch (Exception ex) {
			}
			return new Dimension(100, documents.size() * ROW_HEIGHT);
		}

		// draw document lines
		protected void paintComponent(Graphics g) {
			// turn on antialiasing
			Rendering.push(g, Rendering.normalRenderingHints);
			Graphics2D g2d = (Graphics2D) g;
			Color prevColor = g2d.getColor();
			// background
			g2d.setColor(Color.white);
			g2d.fillRect(0, 0, getWidth(), getHeight());
			// alternating stripe color
			g2d.setColor(Colors.highlight);

			// only paint the rows visible at the current scrollbar position
			int startY = scrollPane.getVerticalScrollBar().getValue();
			// Only rows visible at the scroll position are painted; the extra 2 cover partial rows
			// at top and bottom. A scroll value of 45 with a 180-high view gives rows 2 through
			// 13.
			int startRow = startY / ROW_HEIGHT;
			int endRow = startRow + ((scrollPane.getHeight() / ROW_HEIGHT) + 2);

			// Stripes go on odd rows, starting at the first odd row at or after startRow.
			for (int y = startRow % 2 == 0 ? startRow + 1 : startRow; y < endRow; y += 2) {
				g2d.fillRect(0, y * ROW_HEIGHT, getWidth(), ROW_HEIGHT);
			}
			// draw selection background
			if (selection != -1) {
				g2d.setColor(Colors.selection);
				g2d.fillRect(0, selection * ROW_HEIGHT, getWidth(), ROW_HEIGHT);
			}
			// last row that has a document to draw
			int linesToDraw = Math.min(endRow, documents.size());
			g2d.setColor(prevColor);
			for (Column column : sortedColumns) {
				Shape oldClip = g2d.getClip();
				// Clipping to the column keeps long values from spilling into the next column.
				g2d.clipRect(column.x, 0, column.width, getHeight());
				// draw left aligned texts
				for (int i = startRow; i < linesToDraw; i++) {
					column.paint(g2d, i * ROW_HEIGHT, documents.get(i));
				}
				g2d.setClip(oldClip);
			}
			// draw vertical divider
			g2d.setColor(Color.lightGray);
			for (Column column : sortedColumns) {
				// right edge of columns
				g2d.drawLine(column.x + column.width, 0, column.x + column.width, getHeight());
			}
			Rendering.pop(g);
		}
	}

	/*
	 * a header used for a library
	 */
	class HeaderView extends JComponent {
		HeaderView() {
			setFont(BOLD_FONT);
			setLayout(null);
		}

		/*
		 * size to the columns' total width, with room for labels and filters
		 */
		public Dimension getPreferredSize() {
			try {
				Column lastc = sortedColumns.get(sortedColumns.size() - 1);
				// 41 pixels: the label row sits above the line at y=20, the filter row above the
				// line at y=40.
				return new Dimension(lastc.x + lastc.width, 41);
			} catch (Exception ex) {
			}
			return new Dimension(100, 41);
		}

		// draw column header lines
		protected void paintComponent(Graphics g) {
			// turn on antialiasing
			Rendering.push(g, Rendering.normalRenderingHints);
			Graphics2D g2d = (Graphics2D) g;
			Color prevColor = g2d.getColor();

			// gradient background
			g2d.setPaint(headerGradient);
			g2d.fillRect(0, 0, getWidth(), 21);
			g2d.setColor(prevColor);

			for (Column column : sortedColumns) {
				Shape oldClip = g2d.getClip();
				g2d.clipRect(column.x, 0, column.width, getHeight());
				g2d.drawString(column.caplabel, column.x + 3, ROW_HEIGHT - 4);
				g2d.setClip(oldClip);
			}
			// draw horizontal dividers
			g2d.setColor(Color.gray);
			g2d.drawLine(0, 20, getWidth(), 20);
			g2d.setColor(Color.darkGray);
			g2d.drawLine(0, 40, getWidth(), 40);

			g2d.setColor(Color.lightGray);
			for (Column column : sortedColumns) {
				// right edge of columns
				g2d.drawLine(column.x + column.width, 0, column.x + column.width, getHeight());
			}
			// draw sort indicator in selected column
			if (sortColumn != null)
				g2d.drawImage(sortForward ? sortAscImage : sortDescImage, sortColumn.x + sortColumn.width - 12, 3, null);
			Rendering.pop(g);
		}
	}
}
