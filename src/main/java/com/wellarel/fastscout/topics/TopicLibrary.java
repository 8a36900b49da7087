/*
 * Shows the topics stored under the open file's "topics" tree as a custom-painted table with a
 * two-row header: captions on top and per-column filter widgets below. Each Column subclass
 * decides how a topic is shown, compared, filtered and edited. rebuildTopicList runs each topic
 * through every visible column's include test and sorts with the active column's comparator, and
 * TableView paints the resulting rows. Header mouse handling moves, resizes and sorts columns,
 * while table mouse handling selects rows and opens a shared editor over a cell. Column order,
 * widths, filters and sort state are saved to Preferences under keys ending in the file's uuid.
 */
package com.wellarel.fastscout.topics;

import com.wellarel.commons.Commons;
import com.wellarel.commons.datatree.DataTree;
import com.wellarel.commons.ui.Colors;
import com.wellarel.commons.ui.MouseMultiAdapter;
import com.wellarel.commons.ui.Rendering;
import com.wellarel.commons.ui.tree.Node;
import com.wellarel.fastdraw.util.FlatComboBox;
import com.wellarel.fastscout.ApplicationFrame;
import com.wellarel.fastscout.Data;
import com.wellarel.fastscout.Preferences;
import com.wellarel.fastscout.flexfields.FlexEditor;
import com.wellarel.fastscout.images.Images;
import com.wellarel.fastscout.ui.FSTextField;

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
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.DefaultComboBoxModel;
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

/**
 * Acts as an ItemSelectable whose one selected object is the highlighted topic; item listeners
 * hear about each selection change and also about each in-place edit.
 */
public class TopicLibrary extends JPanel implements ItemSelectable {
	public static final Font	PLAIN_FONT			= new Font("Dialog", Font.PLAIN, 11);
	public static final Font	BOLD_FONT			= new Font("Dialog", Font.BOLD, 11);
	/**
	 * Height in pixels of one table row; a row index is always derived as y / ROW_HEIGHT, so a
	 * click at y=40 hits row 2.
	 */
	public static final int		ROW_HEIGHT			= 18;
	public static Image			checkedImage		= Images.getImage("checked.png");
	public static Image			uncheckedImage		= Images.getImage("unchecked.png");
	public static Image			sortDescImage		= Images.getImage("sort_desc.png");
	public static Image			sortAscImage		= Images.getImage("sort_asc.png");
	/**
	 * Lower bound applied while resizing by drag, so a column can never be dragged narrower than
	 * 20 pixels.
	 */
	private static final int	MIN_COLUMN_WIDTH	= 20;
	public static final String	TOPIC_NAME			= "configuration.name";
	public static final String	TOPIC_DESCRIPTION	= "configuration.description";
	/**
	 * Display names for the Type column and its filter; entry i pairs with TOPIC_TYPE_TYPES[i], so
	 * both arrays must keep the same order and length.
	 */
	private static final String	TOPIC_TYPE_CHOICES[] = {
		"< All >",
		"Text",
		"List",
		"Table",
		"Player Table",
		"Recent Games",
		"Box Score",
		"FastDraw Play Calls",
		"Personnel",
		"FastDraw Plays",
		"FastDraw Playbook",
	};
	/**
	 * Class-name stems matched by TypeColumn.toString; index 0 matches the filter's show-all
	 * entry.
	 */
	private static final String	TOPIC_TYPE_TYPES[] = {
		"< All >",
		"Text",
		"List",
		"Table",
		"PlayerTable",
		"CompetitionTable",
		"BoxScore",
		"PlayCall",
		"Personnel",
		"Plays",
		"Playbook",
	};
	/**
	 * Column whose cell editor is open, paired with editingDocument; both are cleared by a mouse
	 * press anywhere in the table or header.
	 */
	Column						editingColumn		= null;
	/**
	 * Column being dragged to a new position; while it is set, layoutColumns opens a gap for it.
	 */
	Column						movingColumn		= null;
	/**
	 * Column whose right edge is under the pointer, set by mouseMoved; a drag then resizes it
	 * instead of moving a column.
	 */
	Column						resizingColumn		= null;
	/**
	 * Column whose comparator orders the rows; when null, rows keep the order in which the topics
	 * tree yields them.
	 */
	Column						sortColumn			= null;
	boolean						sortForward			= true;
	DataTree					editingDocument		= null;
	TextEditor					textEditor			= new TextEditor();
	ChoiceEditor				choiceEditor		= new ChoiceEditor();
	/**
	 * Checkbox column with an empty caption. Its initializer runs when TopicLibrary is constructed
	 * and sets "visible" to "yes" on every topic found under the topic tree's category nodes.
	 */
	Column						checkedColumn		= new Column("CHK") {
		{
			caplabel = "";
			width = 25;
			editor = new CheckboxEditor();

			for (Node rootNode : ApplicationFrame.getTopicTree().getDocumentNode()) {
				if (!(rootNode instanceof CategoryNode)) { continue; }
				String	category = ((CategoryNode)rootNode).getLabel();
				for (Node topicNode : rootNode) {
					if (!(topicNode instanceof TopicNode)) { continue; }
					((TopicNode)topicNode).getElement().getTopic().put("visible", "yes");
				}
			}
		}
		boolean include(DataTree topic) {
			return true;
		}
		String toString(DataTree topic) {
			return topic.getString("visible", "no").equals("yes")?"yes":"no";
		}
		void paint(Graphics2D g, int y, DataTree topic) {
			g.drawImage(topic.getString("visible", "no").equals("yes")?checkedImage:uncheckedImage, x + 4, y + 4, null);
		}
		// The table's mouse release calls this to seed the editor, so each release on a cell flips
		// "visible" between yes and no and repaints; the returned null goes to
		// CheckboxEditor.setValue, which ignores it.
		Object getValue(DataTree topic) {
			topic.put("visible", topic.getString("visible", "no").equals("yes")?"no":"yes");
			tableView.repaint();
			return null;
		}
		void setValue(DataTree topic, Object value) {
		}
	};
	/**
	 * Every available column in creation order; getColumn, the column popup and the saved filters
	 * use this list.
	 */
	private ArrayList<Column>	columns				= new ArrayList<Column>();
	/**
	 * Visible columns in display order; painting, hit-testing, filtering and saving widths all
	 * walk this list, so a hidden column's filter does not restrict the rows.
	 */
	private ArrayList<Column>	sortedColumns		= new ArrayList<Column>();
	/**
	 * Gradient spans the 21-pixel caption band painted by HeaderView.
	 */
	static final GradientPaint	headerGradient		= new GradientPaint(0, 0, Color.white, 0, 21, Color.lightGray); 
	TableView					tableView			= new TableView();
	HeaderView					headerView			= new HeaderView();
	JScrollPane					scrollPane			= new JScrollPane(tableView, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
	JButton						cornerButton		= new JButton(Images.getImageIcon("tinymenu.png")); 
	private String				globalFilter		= null;
	/**
	 * Index into topics of the highlighted row, or -1 when there is none; rebuildTopicList
	 * refreshes it through setSelectedTopic after refilling topics.
	 */
	private int					selection			= -1;
	/**
	 * Rows currently shown, meaning the filtered and sorted topics.
	 */
	private ArrayList<DataTree>	topics				= new ArrayList<DataTree>();
	static final Cursor			resizeCursor		= Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR);
	static final Cursor			defaultCursor		= Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
	/**
	 * Header handling: a click on the caption row sorts, a drag resizes when resizingColumn was
	 * armed by hovering an edge and otherwise moves a column, and a release commits a move.
	 */
	MouseMultiAdapter			headerMouseAdapter	= new MouseMultiAdapter() {
		// Pointer x and column x when a move starts, which keeps the grab offset: with the column
		// at 100 and the press at 130, dragging to 200 places the column at 170.
		int	dragX	= 0;
		int	initX	= 0;
		int	button	= -1;
		// Only the caption row (y up to 19) sorts. Clicking the current sort column flips its
		// direction; clicking another column starts it ascending.
		public void mouseClicked(MouseEvent e) {
			Column column = getColumnAt(e.getX()); 
			if (column == null || e.getY() > 19) { return; }
			if (column == sortColumn) {
				sortForward = !sortForward;
			} else {
				sortColumn = column;
				sortForward = true;
			}
			rebuildTopicList();
		}
		// Any press closes open editors and ends a move. The popup trigger is checked both here
		// and on release because platforms differ on which event carries it.
		public void mousePressed(MouseEvent e) {
			button = e.getButton();
			textEditor.setVisible(false);
			choiceEditor.setVisible(false);
			editingDocument = null;
			editingColumn = null;
			movingColumn = null;
			headerView.requestFocus();
			if (e.isPopupTrigger()) { showColumnsPopup(headerView, e.getX(), e.getY()); } 
		}
		public void mouseReleased(MouseEvent e) {
			button = -1;
			// Reinserts the moved column before the first remaining column whose x lies right of
			// its drop x, or at the end if there is none. With the others at 0 and 145 and a drop
			// at 50, it lands before the column at 145.
			if (movingColumn != null) {
				sortedColumns.remove(movingColumn);
				for (int i=0; i<sortedColumns.size(); i++) {
					Column destinationColumn = sortedColumns.get(i);
					if (movingColumn.x < destinationColumn.x) {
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
			textEditor.setVisible(false);
			choiceEditor.setVisible(false);
			editingDocument = null;
			editingColumn = null;
			movingColumn = null;
			saveSortedColumns();
			if (e.isPopupTrigger()) { showColumnsPopup(headerView, e.getX(), e.getY()); } 
		}
		public void mouseEntered(MouseEvent e) {}
		public void mouseExited(MouseEvent e) {
			setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}
		public void mouseDragged(MouseEvent e) {
			// Only left-button drags move or resize a column.
			if (button != MouseEvent.BUTTON1) { return; }
			if (resizingColumn != null) {
				// Width follows the pointer relative to the column's left edge and never drops
				// below MIN_COLUMN_WIDTH.
				resizingColumn.width = Math.max(MIN_COLUMN_WIDTH, e.getX() - resizingColumn.x);
				layoutColumns();
				repaint();
				return;
			}
			// The first drag event picks the column under the pointer and records the offsets;
			// later events only shift that column.
			if (movingColumn == null) {
				movingColumn = getColumnAt(e.getX());
				if (movingColumn == null) { return; }
				dragX	= e.getX();
				initX	= movingColumn.x;
			}
			movingColumn.x = e.getX() - (dragX - initX);
			layoutColumns();
			repaint();
		}
		public void mouseMoved(MouseEvent e) {
			// Within the caption band, a pointer in the last 4 pixels before a column's right edge
			// arms resizing. Leaving that zone disarms it, so resizingColumn always follows the
			// current hover.
			if (e.getY() < 20) {
				for (Column column : sortedColumns) {
					if (e.getX() > column.x + column.width - 4 &&
						e.getX() <= column.x + column.width) {
						setCursor(resizeCursor);
						resizingColumn = column;
						return;
					}
				}
			}
			setCursor(defaultCursor);
			resizingColumn = null;
		}
		public void mouseWheelMoved(MouseWheelEvent e) {}
	};
	/**
	 * Press and drag select the row under the pointer; release also opens the clicked column's
	 * editor over that cell.
	 */
	MouseMultiAdapter		tableMouseAdapter	= new MouseMultiAdapter() {
		public void mouseClicked(MouseEvent e) {}
		public void mousePressed(MouseEvent e) {
			tableView.requestFocus();
			textEditor.setVisible(false);
			choiceEditor.setVisible(false);
			editingDocument = null;
			editingColumn = null;
			// Rows past the last topic, and negative y, are ignored.
			int	index = e.getY()/ROW_HEIGHT;
			if (index >= topics.size() || index < 0) { return; }
			if (selection != index) { setSelectedTopic(topics.get(index)); }
			if (e.isPopupTrigger()) { showPopup(tableView, e.getX(), e.getY()); }
		}
		public void mouseReleased(MouseEvent e) {
			int	index = e.getY()/ROW_HEIGHT;
			if (index >= topics.size() || index < 0) { return; }
			if (selection != index) { setSelectedTopic(topics.get(index)); }
			if (e.isPopupTrigger()) {
				showPopup(tableView, e.getX(), e.getY());
			} else {
				Column	column = getColumnAt(e.getX());
				// A Component editor is laid 1 pixel inside the cell borders and focused.
				// CheckboxEditor is not a Component, so for that column only the getValue toggle
				// takes effect.
				if (column != null && column.editor != null) {
					editingDocument = topics.get(index);
					editingColumn= column;
					// prepareEditor runs first so the shared choice editor has this column's model
					// before setValue selects the current value.
					column.prepareEditor();
					column.editor.setValue(column.getValue(editingDocument));
					if (column.editor instanceof Component) {
						((Component)column.editor).setBounds(column.x + 1, index*ROW_HEIGHT + 1, column.width - 2, ROW_HEIGHT - 2);
						((Component)column.editor).setVisible(true);
						((Component)column.editor).validate();
						((Component)column.editor).requestFocus();
					} 
				}
			}
		}
		public void mouseEntered(MouseEvent e) {}
		public void mouseExited(MouseEvent e) {}
		public void mouseDragged(MouseEvent e) {
			int	index = e.getY()/ROW_HEIGHT;
			if (index >= topics.size() || index < 0) { return; }
			if (selection != index) { setSelectedTopic(topics.get(index)); }
		}
		public void mouseMoved(MouseEvent e) {}
		public void mouseWheelMoved(MouseWheelEvent e) {}
	};
	private EventListenerList	listenerList	= new EventListenerList();

	/**
	 * Recreates the filterable columns, which resets their filter state, and reuses the single
	 * checkedColumn. The two stable sorts order topics by category and then by name within each
	 * category: B/Zed, A/Kick, B/Alpha becomes A/Kick, B/Alpha, B/Zed.
	 */
	private void rebuildColumns() {
		columns.clear();
		if (!Data.isFileOpen()) { return; }
		columns.add(checkedColumn);
		columns.add(new CategoryColumn());
		columns.add(new NameColumn());
		columns.add(new TypeColumn());
		columns.add(new DescriptionColumn());
		Collections.sort(topics, columns.get(2).getComparator(sortForward));
		Collections.sort(topics, columns.get(1).getComparator(sortForward));
	}

	/**
	 * Writes visible columns as "label.width" lines in display order and the non-empty filters of
	 * all columns as "label=value" lines. It then writes the global filter, the sort label and the
	 * direction. A combo filter left on "< All >" is still written, because only null or empty
	 * values are skipped.
	 */
	public void saveSortedColumns() {
		if (!Data.isFileOpen()) { return; }
		StringBuffer	buffer = new StringBuffer();
		for (Column column : sortedColumns) {
			if (column.label.length() <= 0) { continue; }
			buffer.append(column.label).append('.').append(column.width).append('\n'); 
		}
		Preferences.put("topiclibrary.sortedColumns." + Data.data.getString("file.uuid"), buffer.toString());
		buffer.setLength(0);
		for (Column column : columns) {
			if (column.getFilterValue() == null || column.getFilterValue().equals("")) { continue; }
			buffer.append(column.label).append('=').append(column.getFilterValue().toString()).append('\n'); 
		}
		Preferences.put("topiclibrary.filter." + Data.data.getString("file.uuid"), buffer.toString());
		Preferences.put("topiclibrary.globalFilter." + Data.data.getString("file.uuid"), globalFilter == null?"":globalFilter);
		Preferences.put("topiclibrary.sortColumn." + Data.data.getString("file.uuid"), sortColumn == null?"":sortColumn.label);
		Preferences.putBoolean("topiclibrary.sortForward." + Data.data.getString("file.uuid"), sortForward);
		Preferences.flush();
	}

	private Column getColumn(String label) {
		for (Column column : columns) { if (column.label.equals(label)) { return column; } }
		return null;
	}

	/**
	 * Parses what saveSortedColumns wrote, splitting on "." or newline and then on "=" or newline,
	 * so labels must not contain those characters. Any exception, such as a label that matches no
	 * column, silently ends loading and keeps what was read so far. With no saved sort column,
	 * Topic Name ascending is used.
	 */
	private void loadSortedColumns() {
		sortedColumns.clear();
		try {
			StringTokenizer	tokenizer = new StringTokenizer(Preferences.get("topiclibrary.sortedColumns." + Data.data.getString("file.uuid"), ""), ".\n", false);
			while (tokenizer.hasMoreTokens()) {
				Column	column = getColumn(tokenizer.nextToken());
				column.width = Integer.parseInt(tokenizer.nextToken());
				sortedColumns.add(column);
			}
			StringTokenizer	filterTokenizer = new StringTokenizer(Preferences.get("topiclibrary.filter." + Data.data.getString("file.uuid"), ""), "=\n", false);
			while (filterTokenizer.hasMoreTokens()) {
				Column	column = getColumn(filterTokenizer.nextToken());
				String	value = filterTokenizer.nextToken();
				if (!"".equals(value)) { column.setFilterValue(value); }
			}
			globalFilter = Preferences.get("topiclibrary.globalFilter." + Data.data.getString("file.uuid"), globalFilter);
			if ("".equals(globalFilter)) { globalFilter = null; }
			String sortColumnName = Preferences.get("topiclibrary.sortColumn." + Data.data.getString("file.uuid"), "");
			if (!sortColumnName.equals("")) {
				sortColumn = getColumn(sortColumnName);
				sortForward = Preferences.getBoolean("topiclibrary.sortForward." + Data.data.getString("file.uuid"), sortForward);
			} else {
				sortColumn = getColumn("Topic Name");
				sortForward = true;
			}
		} catch (Exception ex) {}
		// If nothing was restored, every column is shown in creation order.
		if (sortedColumns.size() == 0) { sortedColumns.addAll(columns); }
	}
	
	/**
	 * Gives each visible column its x as the running sum of widths. During a move, columns ending
	 * left of the moved column's x keep their place and every later one shifts right by the moved
	 * width. For widths 25, 80 and 120 with the 120 column at x=50, the others sit at 0 and 145.
	 */
	private void layoutColumns() {
		int x = 0;
		if (movingColumn != null) {
			for (Column column : sortedColumns) {
				if (column == movingColumn) { continue; }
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
		// Filters are re-added on each layout and placed on the second header row, 21 pixels down.
		// The moved column's filter goes to index 0 so it is drawn above the filters it overlaps.
		headerView.removeAll();
		for (Column column : sortedColumns) {
			if (column.filter != null) {
				headerView.add(column.filter); 
				column.filter.setBounds(column.x + 1, ROW_HEIGHT + 3, column.width - 2, 19); 
			}
		}
		if (movingColumn != null && movingColumn.filter != null) { headerView.add(movingColumn.filter, 0); }
		headerView.invalidate(); 
		tableView.invalidate();
		scrollPane.validate();
	}

	/**
	 * Remembers the selected topic and refills topics. Entries are skipped if they are not
	 * DataTrees, carry a "hide" value, or fail any visible column's include. The remaining rows
	 * are sorted, and the selection is then restored, falling back to the first row.
	 */
	private void rebuildTopicList() {
		DataTree	selectedTopic = getSelectedTopic();
		topics.clear();
		if (Data.isFileOpen()) {
			Pattern	globalFilterPattern = Pattern.compile("(?i).*" + globalFilter + ".*");
			Matcher	m = globalFilterPattern.matcher("");
			topicloop: for (Object object : Data.data.getDataTree("topics")) {
				if (!(object instanceof DataTree)) { continue; }
				if (((DataTree)object).getBoolean("hide") != null) { continue; }
				for (Column column : sortedColumns) { if (!column.include((DataTree)object)) { continue topicloop; } }
				topics.add((DataTree)object);
			}
			if (sortColumn != null) { Collections.sort(topics, sortColumn.getComparator(sortForward)); }
		}
		setSelectedTopic(selectedTopic);
		tableView.revalidate(); 
	}

	/**
	 * Both adapters receive clicks, motion and wheel events; the corner button opens the column
	 * chooser just below itself.
	 */
	public TopicLibrary() {
		setLayout(new BorderLayout(0, 0));
		scrollPane.setColumnHeaderView(headerView);
		scrollPane.setCorner(JScrollPane.UPPER_RIGHT_CORNER, cornerButton);
		add(scrollPane, BorderLayout.CENTER);
		tableView.addMouseListener			(tableMouseAdapter); 
		tableView.addMouseMotionListener	(tableMouseAdapter); 
		tableView.addMouseWheelListener		(tableMouseAdapter); 
		headerView.addMouseListener			(headerMouseAdapter);
		headerView.addMouseMotionListener	(headerMouseAdapter);
		headerView.addMouseWheelListener	(headerMouseAdapter);
		cornerButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				showColumnsPopup(cornerButton, 0, cornerButton.getHeight());
			}
		});
	}

	/**
	 * Hit-tests against the visible columns' current x with the right edge exclusive, so x=25 with
	 * a first column 25 wide belongs to the second column.
	 */
	Column getColumnAt(int x) {
		for (Column column : sortedColumns) { if (x >= column.x && x < column.x + column.width) { return column; } }
		return null;
	}

	public void addItemListener(ItemListener listener) {
		listenerList.add(ItemListener.class, listener);
	}
	
	public void removeItemListener(ItemListener listener) {
		listenerList.remove(ItemListener.class, listener);
	}
	
	/**
	 * Walks the listener array from the end in type/listener pairs, as EventListenerList stores
	 * them. Each ItemListener gets a SELECTED event carrying the current topic, which is null when
	 * the table is empty.
	 */
	public void fireItemSelected() {
		Object listeners[] = listenerList.getListenerList();
		for (int i=listeners.length-2; i>=0; i-=2) {
			if (listeners[i] == ItemListener.class) {
				((ItemListener)listeners[i+1]).itemStateChanged(
					new ItemEvent(this, ItemEvent.ITEM_STATE_CHANGED, getSelectedTopic(), ItemEvent.SELECTED)
				);
			}
		}
	}
	
	public Object[] getSelectedObjects() {
		return new Object[] { getSelectedTopic() };
	}
	
	/**
	 * Reads through the selection index, so the result is only meaningful against the current
	 * topics list.
	 */
	public DataTree getSelectedTopic() {
		return selection == -1?null:topics.get(selection);
	}
	
	/**
	 * An unknown or null topic selects row 0 when rows exist, so selection is -1 only for an empty
	 * list. Listeners are notified afterwards on the event thread, once the current event has
	 * finished.
	 */
	public void setSelectedTopic(DataTree topic) {
		textEditor.setVisible(false);
		choiceEditor.setVisible(false);
		selection = topics.indexOf(topic);
		if (selection == -1 && topics.size() > 0) { selection = 0; }
		if (selection != -1) {
			tableView.scrollRectToVisible(new Rectangle(0, selection*ROW_HEIGHT, tableView.getWidth(), ROW_HEIGHT));
		}
		repaint();
		SwingUtilities.invokeLater(new Runnable() { public void run() {
			fireItemSelected();
		}});
	}
	
	public void selectFirstVisibleTopic() {
		if (topics.size() == 0) {
			setSelectedTopic(null);
		} else {
			setSelectedTopic(topics.get(0));
		}
	}
	
	/**
	 * Returns a copy, so later rebuilds do not change a list the caller already holds.
	 */
	public ArrayList<DataTree> getTopicsInFilter() {
		ArrayList<DataTree> result = new ArrayList<DataTree>();
		result.addAll(topics);
		return result;
	}
	
	public int getTopicsInFilterCount() {
		return topics.size();
	}
	
	/**
	 * Sets "checked" only on the rows that pass the current filters; filtered-out topics keep
	 * their value.
	 */
	public void checkAllInFilter() {
		for (DataTree topic : topics) {
			topic.put("checked", "yes");
		}
		repaint();
	}
	
	public void uncheckAllInFilter() {
		for (DataTree topic : topics) {
			topic.put("checked", "no");
		}
		repaint();
	}
	
	/**
	 * Order matters: the columns must exist before saved labels can be resolved, and the rows are
	 * rebuilt only after the filters are restored.
	 */
	public void updateStructure() {
		rebuildColumns();
		loadSortedColumns();
		updateView();
	}
	
	public void updateView() {
		rebuildTopicList();
		layoutColumns();
		repaint();
	}
	
	/**
	 * Makes the given topic visible. Each visible column whose filter value would exclude the
	 * topic takes the topic's own value as its filter, so a Category filter on Offense becomes
	 * Defense for a Defense topic. The view is then rebuilt and the topic selected.
	 */
	public void updateView(DataTree topic) {
		for (Column column : sortedColumns) {
			if (column.getFilterValue() == null) { continue; }
			if (!column.include(topic)) { column.setFilterValue(column.toString(topic)); }
		}
		updateView();
		setSelectedTopic(topic);
		repaint();
	}
	
	/**
	 * Every repaint hides both cell editors and so closes any open edit; code that must repaint
	 * during an edit calls the superclass version instead. The catch covers calls made before the
	 * editor fields are initialized.
	 */
	@Override
	public void repaint() {
		try {
			textEditor.setVisible(false);
			choiceEditor.setVisible(false);
		} catch (Exception ex) {}
		super.repaint();
	}
	
	/**
	 * Blank or null input stores null; any other input stores the trimmed text.
	 */
	public void setGlobalSearchString(String searchString) {
		if (searchString == null || searchString.trim().length() == 0) { globalFilter = null; }
		else { globalFilter = searchString.trim(); }
		updateView();		
	}
	
	/**
	 * Lists every column as a checkbox that is ticked when the column is visible. Ticking appends
	 * the column at the right end and unticking removes it; the view and preferences are then
	 * refreshed.
	 */
	private void showColumnsPopup(Component component, int x, int y) {
		JPopupMenu	popup = new JPopupMenu();
		for (final Column c : columns) {
			// The checkbox column has an empty caption, so it is listed as "Checked".
			final JCheckBoxMenuItem	chk = new JCheckBoxMenuItem(c == checkedColumn?"Checked":c.label, sortedColumns.contains(c));
			chk.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if (chk.isSelected() && !sortedColumns.contains(c)) { sortedColumns.add(c); }
					else { sortedColumns.remove(c); }
					updateView();
					saveSortedColumns();
				}
			});
			popup.add(chk);
		}
		popup.show(component, x, y);
	}
	
	final public void showPopup(Component component, int x, int y) {}
	
	/**
	 * Row area with a null layout that holds the two editors, which a mouse release positions over
	 * a cell.
	 */
	class TableView extends JComponent {
		TableView() {
			setFont(PLAIN_FONT);
			setLayout(null);
			add(textEditor);
			add(choiceEditor);
			textEditor.setVisible(false);
			choiceEditor.setVisible(false);
		}
		public boolean isFocusable() {
			return true;
		}

		/**
		 * Width reaches the right edge of the last visible column. With no visible column, get(-1)
		 * throws and a width of 100 is used. Height is one row per topic.
		 */
		public Dimension getPreferredSize() {
			try {
				Column	column = sortedColumns.get(sortedColumns.size() - 1);
				return new Dimension(column.x + column.width, topics.size()*ROW_HEIGHT);
			} catch (Exception ex) {
				return new Dimension(100, topics.size()*ROW_HEIGHT);
			}
		}
		
		/**
		 * Paints only the rows near the viewport. Scrolled to 95 in a 360-pixel viewport,
		 * firstFullRow is 5 and lastPartialRow is 27; odd rows 5 to 25 get the stripe, and
		 * existing rows 5 to 26 are drawn.
		 */
		protected void paintComponent(Graphics graphics) {
			Rendering.push(graphics, Rendering.normalRenderingHints);
			Graphics2D	g = (Graphics2D)graphics;
			Color		color = g.getColor();
			g.setColor(Color.white);
			g.fillRect(0, 0, getWidth(), getHeight());
			g.setColor(Colors.highlight);
			int firstFullRow	= scrollPane.getVerticalScrollBar().getValue()/ROW_HEIGHT;
			int lastPartialRow	= firstFullRow + (scrollPane.getHeight()/ROW_HEIGHT) + 2;
			int rowIndex = firstFullRow;
			if (rowIndex % 2 == 0) { rowIndex++; }
			for (; rowIndex<lastPartialRow; rowIndex+=2) { g.fillRect(0, rowIndex*ROW_HEIGHT, getWidth(), ROW_HEIGHT); }
			if (selection != -1) {
				g.setColor(Colors.selection);
				g.fillRect(0, selection*ROW_HEIGHT, getWidth(), ROW_HEIGHT);
			}
			int lastTopic = Math.min(lastPartialRow, topics.size());
			g.setColor(color);
			// Each column is clipped to its own bounds so long text stops at the column edge, and
			// the previous clip is restored before the next column.
			for (Column column : sortedColumns) {
				Shape clip = g.getClip();
				g.clipRect(column.x, 0, column.width, getHeight());
				for (int i=firstFullRow; i<lastTopic; i++) {
					column.paint(g, i*ROW_HEIGHT, topics.get(i));
				}
				g.setClip(clip);
			}
			g.setColor(Color.lightGray);
			for (Column column : sortedColumns) {
				g.drawLine(column.x + column.width, 0, column.x + column.width, getHeight());
			}
			Rendering.pop(graphics);
		}
		
		/**
		 * Ctrl+D asks for confirmation, then removes the selected topic from the topics tree by
		 * its node name and rebuilds the rows. Every other key goes to the default handling.
		 */
		protected void processKeyEvent(KeyEvent e) {
			if ((e.getModifiersEx() & KeyEvent.CTRL_DOWN_MASK) != 0 && e.getID() == KeyEvent.KEY_PRESSED && e.getKeyCode() == KeyEvent.VK_D) {
				if (JOptionPane.OK_OPTION == JOptionPane.showConfirmDialog(
					ApplicationFrame.getInstance(),
					"Are you sure you want to permanently delete topic " + getSelectedTopic().getString(TOPIC_NAME) + "?",
					Commons.getAppName(), JOptionPane.YES_NO_OPTION
				)) {
					Data.data.getDataTree("topics").remove(getSelectedTopic().getName());
					rebuildTopicList();
				}
			} else {
				super.processKeyEvent(e);
			}
		}
	}
	
	/**
	 * Header 41 pixels tall: captions and the sort arrow occupy the top 21 pixels, and filter
	 * widgets sit below.
	 */
	class HeaderView extends JComponent {
		HeaderView() {
			setFont(BOLD_FONT);
			setLayout(null);
		}

		public Dimension getPreferredSize() {
			try {
				Column	column = sortedColumns.get(sortedColumns.size() - 1);
				return new Dimension(column.x + column.width, 41);
			} catch (Exception ex) {
				return new Dimension(100, 41);
			}
		}
		
		protected void paintComponent(Graphics graphics) {
			Rendering.push(graphics, Rendering.normalRenderingHints);
			Graphics2D	g = (Graphics2D)graphics;
			Color		color = g.getColor();
			g.setPaint(headerGradient);
			g.fillRect(0, 0, getWidth(), 21);
			g.setColor(color);
			for (Column column : sortedColumns) {
				Shape clip = g.getClip();
				g.clipRect(column.x, 0, column.width, getHeight());
				g.drawString(column.caplabel, column.x + 3, ROW_HEIGHT - 4);
				g.setClip(clip);
			}
			g.setColor(Color.gray);
			g.drawLine(0, 20, getWidth(), 20);
			g.setColor(Color.darkGray);
			g.drawLine(0, 40, getWidth(), 40);
			g.setColor(Color.lightGray);
			for (Column column : sortedColumns) {
				g.drawLine(column.x + column.width, 0, column.x + column.width, getHeight());
			}
			if (sortColumn != null) {
				// The arrow is drawn 12 pixels inside the sort column's right edge, using the
				// ascending image for forward order.
				g.drawImage(sortForward?sortAscImage:sortDescImage, sortColumn.x + sortColumn.width - 12, 3, null);
			}
			Rendering.pop(graphics);
		}
	}
	
	/**
	 * Editor contract: before the editor is shown, setValue seeds it with the value from
	 * Column.getValue.
	 */
	interface ColumnEditor {
		Object getValue();
		void setValue(Object text);
	}
	
	/**
	 * On each change the user types, the text is written to the topic through the column's
	 * valueEdited, and item listeners are told. setValue fills the field without taking that path.
	 * Failures, such as no column being edited, are swallowed.
	 */
	class TextEditor extends FSTextField implements ColumnEditor {
		TextEditor() {
			setFont(PLAIN_FONT);
			setBorder(null);
			setOpaque(true);
			setBackground(Color.white);
			addTextChangedByUserListener(new TextListener() {
				public void textValueChanged(TextEvent e) {
					try {
						editingColumn.valueEdited(editingDocument, getText());						
					} catch (Exception ex) {}
					fireItemSelected();
				}
			});
		}
		public Object getValue() {
			return getText();
		}
		public void setValue(Object text) {
			setTextWithoutFiringEvent((String)text);
		}
	}
	
	/**
	 * Marker editor that makes the checkbox column editable; it is not a Component, so nothing is
	 * shown.
	 */
	class CheckboxEditor implements ColumnEditor {
		public Object getValue() {
			return null;
		}
		public void setValue(Object text) {
		}
	}
	
	/**
	 * Each selection change writes through valueEdited. The setSelectedItem call in setValue can
	 * fire the same path, so Column.setValue implementations receive the current value too.
	 */
	class ChoiceEditor extends FlatComboBox implements ColumnEditor {
		ChoiceEditor() {
			setFont(PLAIN_FONT);
			setOpaque(true);
			addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					try {
						editingColumn.valueEdited(editingDocument, getSelectedItem());
					} catch (Exception ex) {}
					fireItemSelected();
				}
			});
		}
		public Object getValue() {
			return getSelectedItem();
		}
		public void setValue(Object text) {
			setSelectedItem(text);
		}
	}
	
	/**
	 * value holds the lowercased filter text, or null when blank, and is what NameColumn and
	 * DescriptionColumn test. On Mac systems it updates only on Enter; elsewhere it updates on
	 * every document change.
	 */
	class TextFilter extends JTextField {
		String value = null;
		TextFilter() {
			setBorder(null);			
			setOpaque(true);
			setBackground(Color.white);
			if (!System.getProperty("os.name").startsWith("Mac")) {
				getDocument().addDocumentListener(new DocumentListener() {
					public void changedUpdate(DocumentEvent e) { applyFilter(); }
					public void removeUpdate(DocumentEvent e) { changedUpdate(e); }
					public void insertUpdate(DocumentEvent e) { changedUpdate(e); }
				});
			} else {
				addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) { applyFilter(); }
				});
			}
		}
		/**
		 * Focus is requested after updateView because layoutColumns removes and re-adds the filter
		 * fields in the header.
		 */
		private void applyFilter() {
			value = getText().toLowerCase();
			if (value.trim().length() == 0) { value = null; }
			updateView();
			requestFocus();
		}
	}
	
	/**
	 * One table column. label identifies it in preferences, caplabel is the header caption, filter
	 * is the optional header widget and editor the optional cell editor. x is recomputed by
	 * layoutColumns, while width can be changed by the user and is saved.
	 */
	abstract class Column {
		int			x			= 0;
		int			width		= 80;
		String		label;
		String		caplabel;
		JComponent	filter;
		ColumnEditor editor;
		
		Column(String label) {
			this.label = label;
			caplabel = FlexEditor.upCase(label);
		}
		abstract boolean include(DataTree topic); 
		abstract String toString(DataTree topic);
		Object getValue(DataTree topic) { return toString(topic); }
		void prepareEditor() {}
		abstract void setValue(DataTree topic, Object value);
		/**
		 * Editing the value the rows are sorted by clears the sort. The header is repainted
		 * through the superclass repaint so that the open editor stays visible.
		 */
		void valueEdited(DataTree topic, Object value) {
			setValue(topic, value);
			if (sortColumn == this) {
				sortColumn = null;
				TopicLibrary.super.repaint();
			}
		}
		/**
		 * Returns the text for text fields, the selected item for combos, and null for columns
		 * without a filter.
		 */
		Object getFilterValue() {
			if (filter instanceof JTextField) {
				return ((JTextField)filter).getText();
			} else try {
				return filter instanceof JComboBox?((JComboBox)filter).getSelectedItem():null;
			} catch (Exception ex) {
				return null;
			}
		}
		/**
		 * For a TextFilter the lowercased value is also set directly, because on Mac setText fires
		 * no action event that would update it.
		 */
		void setFilterValue(String value) {
			if (filter instanceof JTextField) {
				((JTextField)filter).setText(value); 
				if (filter instanceof TextFilter) { ((TextFilter)filter).value = value == null || value.trim().length() == 0 ? null : value.toLowerCase(); }
			} else if (filter instanceof JComboBox) {
				((JComboBox)filter).setSelectedItem(value);
			}
		}
		void paint(Graphics2D g, int y, DataTree topic) {
			g.drawString(toString(topic), x + 3, y + ROW_HEIGHT - 4);
		}
		/**
		 * Compares display strings case-insensitively and negates the result for descending order.
		 * The parameter shadows the field, so the direction is fixed when the comparator is
		 * created.
		 */
		Comparator<DataTree>	getComparator(final boolean sortForward) {
			return new Comparator<DataTree>() {
				public int compare(DataTree topic1, DataTree topic2) {
					return (sortForward?1:-1)*Column.this.toString(topic1).compareToIgnoreCase(Column.this.toString(topic2)); 
				}
			};
		}
	}
	
	/**
	 * Shows, edits and filters the configuration.name value; a missing name shows as empty and
	 * fails any active filter.
	 */
	class NameColumn extends Column {
		NameColumn() {
			super("Topic Name");
			filter		= new TextFilter();
			editor		= textEditor;
			width		= 120;
		}
		/**
		 * Substring match against the lowercased filter, so "kick" includes "Onside Kick".
		 */
		boolean include(DataTree topic) {
			if (((TextFilter)filter).value == null) { return true; }
			String	string = topic.getString(TOPIC_NAME);
			if (string == null) { return false; }
			return string.toLowerCase().indexOf(((TextFilter)filter).value) != -1;
		}
		String toString(DataTree topic) {
			String	string = topic.getString(TOPIC_NAME);
			return string == null?"":string; 
		}
		void setValue(DataTree topic, Object value) {
			topic.put(TOPIC_NAME, (String)value);
		}
	}

	/**
	 * Same behaviour as NameColumn, but for configuration.description, and starts 600 pixels wide.
	 */
	class DescriptionColumn extends Column {
		DescriptionColumn() {
			super("Description");
			filter		= new TextFilter();
			editor		= textEditor;
			width		= 600;
		}
		boolean include(DataTree topic) {
			if (((TextFilter)filter).value == null) { return true; }
			String string = topic.getString(TOPIC_DESCRIPTION);
			if (string == null) { return false; }
			return string.toLowerCase().indexOf(((TextFilter)filter).value) != -1;
		}
		String toString(DataTree topic) {
			String	string = topic.getString(TOPIC_DESCRIPTION);
			return string == null?"":string;
		}
		void setValue(DataTree topic, Object value) {
			topic.put(TOPIC_DESCRIPTION, (String)value);
		}
	}
	
	/**
	 * Categories come first from the topic tree: each category node's label is written into its
	 * topics' "category" key. Categories found only in the data are then added, and the list is
	 * sorted. Index 0 of the filter, "< All >", disables filtering.
	 */
	class CategoryColumn extends Column {
		Vector<String>	categories = new Vector<String>();
		CategoryColumn() {
			super("Category");  
			for (Node rootNode : ApplicationFrame.getTopicTree().getDocumentNode()) {
				if (!(rootNode instanceof CategoryNode)) { continue; }
				String	category = ((CategoryNode)rootNode).getLabel();
				categories.add(category);
				for (Node topicNode : rootNode) {
					if (!(topicNode instanceof TopicNode)) { continue; }
					((TopicNode)topicNode).getElement().getTopic().put("category", category);
				}
			}
			for (Object object : Data.data.getDataTree("topics")) {
				if (!(object instanceof DataTree)) { continue; }
				String category = ((DataTree)object).getString("category");
				if (category != null && !categories.contains(category)) { categories.add(category); }
			}
			Collections.sort(categories);
			Vector<String>	categoryChoices = new Vector<String>();
			categoryChoices.add("< All >");
			categoryChoices.addAll(categories);
			editor = choiceEditor;
			filter = new FlatComboBox(categoryChoices);
			((JComboBox)filter).setMaximumRowCount(30);
			((JComboBox)filter).setFont(BOLD_FONT);
			// Starts on the first real category; when there is none, the exception is swallowed
			// and "< All >" stays selected.
			try {
				((JComboBox)filter).setSelectedIndex(1);
			} catch (Exception ex) {}
			((JComboBox)filter).addItemListener(new ItemListener() {
				// Combo filters rebuild the rows directly on each change, without a new column
				// layout.
				public void itemStateChanged(ItemEvent e) {
					rebuildTopicList();
				}
			});
		}
		boolean include(DataTree topic) {
			if (((JComboBox)filter).getSelectedIndex() == 0) { return true; }
			String	selectedChoice = (String)((JComboBox)filter).getSelectedItem();
			String	category = topic.getString("category");
			try {
				return category.equals(selectedChoice);
			} catch (Exception ex) {
				return false;
			}
		}
		String toString(DataTree topic) {
			String	string = topic.getString("category");
			return string == null?"":string; 
		}
		/**
		 * The choice editor is shared, so its model is swapped to this column's categories before
		 * each edit.
		 */
		void prepareEditor() {
			choiceEditor.setModel(new DefaultComboBoxModel<String>(categories));
		}
		/**
		 * Writes only when the value differs, so a selection that repeats the current category
		 * changes nothing.
		 */
		void setValue(DataTree topic, Object value) {
			if (!value.equals(topic.getString("category"))) { topic.put("category", (String)value); }
		}
	}

	/**
	 * Read-only column with no editor that shows a topic's kind, derived from its "class" value.
	 */
	class TypeColumn extends Column {
		TypeColumn() {
			super("Type"); 
			editor		= null;
			filter		= new FlatComboBox(TOPIC_TYPE_CHOICES);
			((JComboBox)filter).setMaximumRowCount(30);
			((JComboBox)filter).setFont(BOLD_FONT);
			((JComboBox)filter).addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					rebuildTopicList();
				}
			});
		}
		/**
		 * Index 0 is "< All >"; otherwise the topic's display type must equal the chosen entry.
		 */
		boolean include(DataTree topic) {
			if (((JComboBox)filter).getSelectedIndex() == 0) { return true; }
			String	selectedChoice = (String)((JComboBox)filter).getSelectedItem();
			try {
				return selectedChoice.equals(toString(topic));
			} catch (Exception ex) {
				return false;
			}
		}
		/**
		 * Takes the text between the last '.' and the last "Element", so "x.y.PlayerTableElement"
		 * yields "PlayerTable", shown as "Player Table". A missing class, a name without
		 * "Element", or an unknown stem gives an empty string.
		 */
		String toString(DataTree topic) {
			try {
				String	className = topic.getString("class");
				String	sourceClass = className.substring(className.lastIndexOf('.') + 1, className.lastIndexOf("Element"));
				for (int i=0; i<TOPIC_TYPE_TYPES.length; i++) {
					if (TOPIC_TYPE_TYPES[i].equals(sourceClass)) { return TOPIC_TYPE_CHOICES[i]; }
				}
				return "";
			} catch (Exception ex) {
				return "";
			}
		}
		void setValue(DataTree topic, Object value) {
		}
	}
}
