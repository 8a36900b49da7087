/*
 * Provides an editor element for a personnel topic, built around a checklist of players, each with
 * its own subtree under lastData holding optional sections: photo, info table, stats table, recent
 * games, rich text, list, two-column list and FastDraw plays. Choosing a child in the topic tree
 * calls getChildEditor, which writes back the previous player through storePlayer and then loads
 * the chosen subtree into the one shared set of section widgets through initPlayer. A player's
 * subtree is first built by initPlayerDefaults, which copies the element defaults and runs the
 * embedded data queries with the player's name under a shared query cache. The section checkboxes
 * are element configuration and decide which parts are loaded, stored, imported and checked for
 * emptiness. The same widgets also edit the defaults tree, and isDefaults together with the
 * checkbox/label swap in getDefaultsPanel marks that mode.
 */
package com.wellarel.fastscout.elements;

import com.wellarel.commons.Commons;
import com.wellarel.commons.datatree.DataTree;
import com.wellarel.commons.datatree.DataTreeVisitor;
import com.wellarel.commons.datatree.Item;
import com.wellarel.commons.dictionary.ProductLevel;
import com.wellarel.commons.license.License;
import com.wellarel.commons.print.ImageManager;
import com.wellarel.commons.print.template.Primitive;
import com.wellarel.commons.print.template.PrimitiveSet;
import com.wellarel.commons.ui.JCheckList;
import com.wellarel.commons.ui.LinkButton;
import com.wellarel.commons.ui.ProgressWindow;
import com.wellarel.commons.ui.RowDraggableJTable;
import com.wellarel.commons.ui.editor.HtmlEditor;
import com.wellarel.commons.ui.editor.RichTextEditor;
import com.wellarel.commons.ui.layout.BorderPanel;
import com.wellarel.commons.ui.layout.FlowPanel;
import com.wellarel.commons.ui.layout.GridPanel;
import com.wellarel.commons.ui.layout.JInsetPanel;
import com.wellarel.commons.ui.layout.JSpacer;
import com.wellarel.commons.ui.layout.LeftSidePanel;
import com.wellarel.commons.ui.layout.MatrixLayout;
import com.wellarel.commons.ui.layout.TopPanel;
import com.wellarel.commons.ui.tree.Node;
import com.wellarel.commons.util.ArrayList2D;
import com.wellarel.commons.util.UnhandledExceptionHandler;
import com.wellarel.fastdraw.Project;
import com.wellarel.fastdraw.SeasonComboBox;
import com.wellarel.fastdraw.drawing.Play;
import com.wellarel.fastdraw.drawing.PlayRef;
import com.wellarel.fastscout.ApplicationFrame;
import com.wellarel.fastscout.documents.Document;
import com.wellarel.fastscout.fastdraw.PlaySelectorDialog;
import com.wellarel.fastscout.fastdraw.ProjectManager;
import com.wellarel.fastscout.images.Images;
import com.wellarel.fastscout.print.template.FastScoutTemplate;
import com.wellarel.fastscout.print.template.Personnel;
import com.wellarel.fastscout.stats.Query;
import com.wellarel.fastscout.stats.StatsClient;
import com.wellarel.fastscout.stats.StatsManager;
import com.wellarel.fastscout.topics.TopicChildLeaf;
import com.wellarel.fastscout.topics.TopicNode;
import com.wellarel.fastscout.ui.editor.FSRichTextEditor;
import com.wellarel.fastscout.ui.editor.FSRichTextList;
import com.wellarel.fastscout.ui.editor.FSRichTextTable;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.basic.BasicArrowButton;
import javax.swing.table.AbstractTableModel;

public class PersonnelElement extends Element {

	/**
	 * Wraps the recent-games element's editor panel and reports a preferred width of 2 pixels
	 * while keeping its preferred height, so the width of that nested editor does not decide the
	 * width of the surrounding section layout.
	 */
	public class RecentGamesPanel extends BorderPanel {
		public RecentGamesPanel() {
			super(recentGames.getEditorPanel());
		}

		@Override
		public Dimension getPreferredSize() {
			Dimension ps = recentGames.getEditorPanel().getPreferredSize();
			ps.width = 2;
			return ps;
		}
	}

	/**
	 * One entry in the player checklist. updatePlayerList sets onRoster from the full roster and
	 * inFilter from the position-filtered roster, so a player kept only because its tree is marked
	 * visible can show as off-roster or out of filter.
	 */
	class Player implements JCheckList.CheckListItem {
		String name;
		boolean onRoster; // true if player is on roster
		boolean inFilter; // false if excluded by the position filter
		JButton mergeWith = null;

		Player(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public boolean isOnRoster() {
			return onRoster;
		}

		public void setOnRoster(boolean onRoster) {
			this.onRoster = onRoster;
		}

		public boolean isInFilter() {
			return inFilter;
		}

		public void setInFilter(boolean inFilter) {
			this.inFilter = inFilter;
		}

		/**
		 * The merge arrow is created on the first call and only for players that are off the
		 * roster; roster players keep a null button. A new LeftSidePanel wrapper is returned on
		 * every call, while the button itself is reused.
		 */
		public JComponent getItemComponent() {
			if (mergeWith == null) {
				if (!onRoster) {
					mergeWith = new BasicArrowButton(BasicArrowButton.EAST);
					mergeWith.addActionListener(new ActionListener() {
						public void actionPerformed(final ActionEvent event) {
							// The popup lists every on-roster player as a merge target, under a
							// disabled title item; the chosen target is captured in p for the
							// confirmation and merge below.
							JPopupMenu popMerge = new JPopupMenu();
							JMenuItem mergeTitle = new JMenuItem("Merge Into:");
							mergeTitle.setEnabled(false);
							popMerge.add(mergeTitle);
							final ArrayList<Player> players = playerList.getArray();
							for (final Player p : players) {
								if (p.onRoster) {
									popMerge.add(new JMenuItem(new AbstractAction(p.getName()) {
										public void actionPerformed(final ActionEvent event) {
											// The warning text adds a second line only when the
											// target is already selected, since only then does it
											// have existing non-table data that importPlayerData
											// will overwrite.
											if (JOptionPane.YES_OPTION == JOptionPane.showConfirmDialog(ApplicationFrame.getInstance(),
													"<html>You have requested to merge the data for " + name
															+ " into " + p.name
															+ (selection.contains(p.name) ? ",<br>replacing non-table data for " + p.name : "")
															+ ".<br><br>"
															+ "Proceed?", "Confirm Merge", JOptionPane.OK_CANCEL_OPTION,
													JOptionPane.WARNING_MESSAGE)) {
												// Selecting the target first makes it part of
												// selection, and through playerSelectionListener
												// gives it a data tree, before its data is fetched
												// and merged.
												if (!selection.contains(p.name)) {
													playerList.select(players.indexOf(p));
												}
												assert (selection.contains(p.name));
												clearPlayerEditor(); // force player to finish editing
												DataTree pd = getPlayerData(p.name);
												// importPlayerData copies only the sections whose
												// checkboxes are on and never the tables; afterwards
												// the source player is deselected and the checklist
												// rebuilt from the new selection.
												importPlayerData(pd, getPlayerData(name));
												playerList.deselect(players.indexOf(Player.this));
												updatePlayerList();
												setDirty(true);
											}
										}
									}));
								}
							}
							// Shows the popup at the right edge of the arrow button, level with
							// its top.
							popMerge.show(mergeWith, mergeWith.getWidth(), 0);
						}
					});
					mergeWith.setToolTipText("Copy all non-Table data from this player to the selected player");
				}
			}
			return new LeftSidePanel(1, mergeWith);
		}

		@Override
		public String toString() {
			// Players outside the current position filter get a trailing " *", for example "P *".
			return name + (inFilter ? "" : " *");
		}
	}

	/**
	 * SECTION_SPACING is the gap used between sections and panels; PHOTO_SIZE is both the photo
	 * label's preferred size and the size icons are scaled to.
	 */
	public static final int SECTION_SPACING = 20, PHOTO_SIZE = 150;

	// properties
	boolean isLoading = false;
	/**
	 * True while the widgets edit the defaults tree rather than a player; it stops query
	 * substitution in initTableFromDefaults and initPlayer and disables the photo buttons.
	 */
	boolean isDefaults = false;
	/**
	 * storePlayer writes only while this is set; every widget change sets it through
	 * setPlayerDirty, and initPlayer and storePlayer clear it.
	 */
	boolean isPlayerDirty = false;

	/**
	 * Section switches. Their states are stored as configuration under the *_ENABLED keys; in the
	 * player editor they stay hidden and the matching labels show instead, and getDefaultsPanel
	 * swaps the two.
	 */
	JCheckBox photoCheck = new JCheckBox("Player Photo", true), infoTableCheck = new JCheckBox("Player Information", true), statsTableCheck = new JCheckBox("Player Stats", true), recentGamesCheck = new JCheckBox("Recent Games", false), textCheck = new JCheckBox("Text", true), listCheck = new JCheckBox("List", false), list2Check = new JCheckBox("2 Column List", false), fdPlaysCheck = new JCheckBox("FastDraw Plays", false);

	/**
	 * Headings shown in place of the section checkboxes while a player, not the defaults, is being
	 * edited.
	 */
	JLabel photoLabel = new JLabel("Player Photo"), infoTableLabel = new JLabel("Player Information"), statsTableLabel = new JLabel("Player Stats"), recentGamesLabel = new JLabel("Recent Games"), textLabel = new JLabel("Text"), listLabel = new JLabel("List"), list2Label = new JLabel("2 Column List"), fdPlaysLabel = new JLabel("FastDraw Plays");

	// photo
	String lastPhotoPath;
	/**
	 * photoViewButton's text holds the current photo path and doubles as the image key when
	 * viewing. photoDefault applies defaultPlayerPhoto, which yields a path only at ADVANCED level
	 * and an empty path otherwise.
	 */
	LinkButton photoBrowse = new LinkButton("Select Photo"), photoViewButton = new LinkButton("View Photo"), photoDefault = new LinkButton(License.getInstance().isAtLeastProductLevel(ProductLevel.BASIC) ? "Use Default Image" : "Remove Image");
	/**
	 * Per-player INCLUDEPHOTO flag; unticking it hides photoInfoPanel and marks the player dirty.
	 */
	JCheckBox photoViewCheck = new JCheckBox("Include Photo", true);
	JLabel photo = new JLabel();
	JPanel photoInfoPanel = new JPanel(new MatrixLayout(1, 2, SECTION_SPACING, 0)), photoPanel;

	/**
	 * Keys inside each player's subtree; RECENT_GAMES is also the subtree name within the
	 * defaults.
	 */
	public static final String INCLUDEPHOTO = "includePhoto", PHOTO = "photo", RECENT_GAMES = "recentGames";

	/**
	 * Configuration keys for the eight section checkboxes, read by initConfiguration and written
	 * by storeConfiguration.
	 */
	public static final String PHOTO_ENABLED = "photoEnabled", INFO_ENABLED = "infoEnabled", TABLE_ENABLED = "tableEnabled", GAMES_ENABLED = "gamesEnabled", TEXT_ENABLED = "textEnabled", LIST_ENABLED = "listEnabled", LIST2_ENABLED = "list2Enabled", FDPLAYS_ENABLED = "fdplaysEnabled";

	/**
	 * Element-level keys: PLAYERS holds the selected names in display order, PLAYIDS a player's
	 * play UUIDs, POSITIONS the ticked positions, and the last two the filter checkboxes.
	 */
	private static final String PLAYERS = "players", PLAYIDS = "playids", POSITIONS = "positions", ALL_PLAYERS = "allPlayers", INCLUDE_INACTIVE = "includeInactive";

	// player info
	FSRichTextTable infoTable;
	JInsetPanel infoTablePanel;

	// player stats
	FSRichTextTable statsTable;
	JInsetPanel statsTablePanel;

	// recent games
	CompetitionTableElement recentGames;
	/**
	 * recentGamesInner holds the narrow RecentGamesPanel; recentGamesPanel adds the section
	 * heading around it.
	 */
	JInsetPanel recentGamesInner, recentGamesPanel;

	// text
	RichTextEditor text;
	JPanel textPanel;

	// list
	FSRichTextList list;
	JPanel listPanel;

	// list (2 col)
	FSRichTextList listL, listR;
	GridPanel list2Grid;
	JPanel list2Panel;

	// FastDraw Plays
	LinkButton addPlays, rmPlays;
	/**
	 * Plays of the player being edited, in table order; the list is replaced on row drag, and
	 * storePlayer saves it as an array of UUIDs.
	 */
	List<Play> plays;
	AbstractTableModel playsTableModel;
	JTable playsTable;
	JScrollPane playsScroll;
	JPanel fdPlaysPanel;

	// filter positions
	JCheckBox showAllPlayers;
	JLabel positionSelectorLabel;
	/**
	 * Five columns of position checkboxes, with as many rows as needed.
	 */
	private GridLayout positionSelectorsLayout;
	JCheckList<String> positionSelectors;
	LinkButton posSelectAll, posSelectNone;
	JCheckBox includeInactive;
	JPanel positionSelectorPanel;

	// end section panels

	JPanel playerEditorPanel; // editor for a single player
	/**
	 * Scroll pane over playerEditorPanel; the same wrapper is returned for every player and for
	 * the defaults.
	 */
	JScrollPane editorScroll;
	JPanel editorScrollPanel; // wrapper for editorScroll, invalidatable

	// roster

	private AbstractAction syncRosterAction;

	/**
	 * Holds the chosen players and the unchosen filtered roster players; its checked items, in
	 * order, are mirrored in selection.
	 */
	JCheckList<Player> playerList;
	LinkButton playersSelectAll, playersSelectNone;
	JInsetPanel playerListPanel;
	JScrollPane playerListScroll;
	JTextField addPlayerTextField;
	JButton addPlayerButton;
	/**
	 * Runs syncRosterAction, which unticks selected players that drop out of the filtered roster
	 * query.
	 */
	LinkButton syncRoster;

	JInsetPanel addPlayerPanel;

	/**
	 * Third column of the player panel; getEditorPanel puts the position filter at its top.
	 */
	private LeftSidePanel playerCol3;

	JInsetPanel playerPanel;

	ActionListener addPlayerAction;

	/**
	 * On every item event the selection list is rebuilt from the checklist in its order. For a
	 * user change, not a load, the player's tree gets "visible" set to "yes" or "no"; a newly
	 * ticked player without a tree gets one from initPlayerDefaults, while unticking a player with
	 * no tree creates nothing. The topic tree's children are refreshed either way.
	 */
	private final ItemListener playerSelectionListener = new ItemListener() {
		public void itemStateChanged(final ItemEvent event) {
			selection.clear();
			for (final Player p : playerList.getSelection()) {
				selection.add(p.getName());
			}
			if (event.getItem() instanceof Player) {
				Player p = (Player)event.getItem();
				if (lastData != null && !isLoading) {
					final String name = p.getName();
					final boolean isSelected = selection.contains(name);
					DataTree pd = checkPlayerData(name);
					if (isSelected && pd == null) {
						pd = initPlayerDefaults(name);
					}
					if (pd != null) {
						pd.put("visible", isSelected ? "yes" : "no");
					}
				}
			}
			else {
				assert (false) : "Unexpected data type in Player list: " + event.getItem().getClass().getName();
			}
			ApplicationFrame.getTopicTree().updateChildren(PersonnelElement.this);
			if (!isLoading) {
				setDirty(true);
			}

		}
	};
	/**
	 * Selected player names in display order; topic-tree child index i always means
	 * selection.get(i), which is how getChildEditor, getChildLabel, isChildEmpty and getChildCount
	 * line up.
	 */
	private ArrayList<String> selection = new ArrayList<String>();
	private ItemListener sectionListener;

	private ChangeListener changeListener;

	private FocusListener focusListener;

	/**
	 * Element data tree holding one subtree per player, named by normalizePlayerDataName; null
	 * before initEditor or initializeInstance, and briefly during notifyChildrenReordered.
	 */
	protected DataTree lastData;

	/**
	 * Tree currently shown in the section widgets, either a player's subtree or, after
	 * initDefaults, the defaults tree; storePlayer and updatePlayerPhoto write into it.
	 */
	DataTree editingPlayer = null;

	/**
	 * Builds and lays out every widget and wires the listeners. The element starts in
	 * player-editor mode, with section checkboxes hidden and section labels shown.
	 */
	public PersonnelElement(final DataTree data) {
		super(data);

		// photo
		photoInfoPanel.setBackground(Color.white);
		photoInfoPanel.add(photo);
		photoInfoPanel.add(new LeftSidePanel(0, photoBrowse, photoDefault, SECTION_SPACING, "Current Image:", photoViewButton));
		photoPanel = new LeftSidePanel(0, 0, false, photoLabel, photoViewCheck, photoInfoPanel, SECTION_SPACING);

		// info table
		infoTable = new FSRichTextTable() {
			@Override
			public Dimension getPreferredSize() {
				Dimension ps = super.getPreferredSize();
				ps.width = 2; // make small
				return ps;
			}
		};
		infoTablePanel = new LeftSidePanel(0, 0, true, infoTableLabel, infoTable, SECTION_SPACING);

		statsTable = new FSRichTextTable() {
			@Override
			public Dimension getPreferredSize() {
				Dimension ps = super.getPreferredSize();
				ps.width = 2; // make small
				return ps;
			}
		};
		statsTablePanel = new LeftSidePanel(0, 0, true, statsTableLabel, statsTable, SECTION_SPACING);

		// recent games
		recentGames = new CompetitionTableElement(getTopic().getDataTree(RECENT_GAMES), this) {
			@Override
			public DataTree getDefaults() {
				return PersonnelElement.this.getDefaults().putDataTree(RECENT_GAMES);
			}
		};
		recentGamesInner = new RecentGamesPanel();
		recentGamesPanel = new LeftSidePanel(0, 0, true, recentGamesLabel, recentGamesInner, SECTION_SPACING);

		// text
		text = new FSRichTextEditor() {
			// A fixed 20x200 preference gives the editor a 200-pixel height while leaving its
			// width to the layout; the list editors below use the same size.
			@Override
			public Dimension getPreferredSize() {
				return new Dimension(20, 200);
			};
		};
		textPanel = new LeftSidePanel(0, 0, true, textLabel, this.text, SECTION_SPACING);

		// list
		list = new FSRichTextList() {
			@Override
			public Dimension getPreferredSize() {
				return new Dimension(20, 200);
			};
		};
		listPanel = new LeftSidePanel(0, 0, true, listLabel, list, SECTION_SPACING);

		// list (2 col)
		listL = new FSRichTextList() {
			@Override
			public Dimension getPreferredSize() {
				return new Dimension(20, 200);
			};
		};
		listR = new FSRichTextList() {
			@Override
			public Dimension getPreferredSize() {
				return new Dimension(20, 200);
			};
		};
		// One row and two columns with a 5-pixel gap, left list beside right list.
		list2Grid = new GridPanel(1, 2, 5, 0, listL, listR);
		list2Panel = new LeftSidePanel(0, 0, true, list2Label, list2Grid, SECTION_SPACING);

		// FastDraw Plays
		addPlays = new LinkButton("Add Plays...");
		rmPlays = new LinkButton("Remove Selected Plays");
		plays = new ArrayList<Play>();
		// Four columns: play name, team, series and season label. Any exception while reading a
		// play leaves that cell as an empty string.
		playsTableModel = new AbstractTableModel() {
			public int getColumnCount() {
				return 4;
			}

			public int getRowCount() {
				return plays.size();
			}

			public Object getValueAt(final int row, final int col) {
				try {
					switch (col) {
						case 3:
							return SeasonComboBox.getLabel(plays.get(row).getSeason());
						case 2:
							return plays.get(row).getSeries().getText();
						case 1:
							return plays.get(row).getTeam().getText();
						default:
							return plays.get(row).getName();
					}
				}
				catch (final Exception e) {
					return "";
				}
			}

			@Override
			public String getColumnName(final int column) {
				switch (column) {
					case 1:
						return "Team";
					case 2:
						return "Series";
					case 3:
						return "Season";
					default:
						return "Name";
				}
			}
		};
		// Rows can be dragged to reorder them; each reorder rebuilds plays and marks the player
		// dirty.
		playsTable = new RowDraggableJTable(playsTableModel) {
			@Override
			public void notifyRowsReordered(final int[] from, final int anchor, final int[] to, final int leadFrom, final int leadTo) {
				// Entry i of the new list is the play at old index to[i]; for example to = {1, 0,
				// 2} swaps the first two plays. The dragged rows stay selected from leadFrom to
				// leadTo.
				final List<Play> reordered = new ArrayList<Play>();
				for (final int t : to) {
					reordered.add(plays.get(t));
				}
				plays = reordered;
				playsTableModel.fireTableDataChanged();
				getSelectionModel().setSelectionInterval(leadFrom, leadTo);
				setPlayerDirty(true);
			}

			@Override
			public String toString(final int viewRow) {
				return plays.get(viewRow).getName();
			}
		};
		playsScroll = new JScrollPane(playsTable);
		// Play table in the centre with the heading and the add/remove links above it, and a
		// spacer on the bottom side.
		fdPlaysPanel = new BorderPanel(//
				playsScroll, //
				new FlowPanel(0, 10, 0, fdPlaysLabel, addPlays, rmPlays), //
				null, new JSpacer(SECTION_SPACING, SECTION_SPACING), null);

		// filter positions
		showAllPlayers = new JCheckBox("Show All Players");
		positionSelectorLabel = new JLabel("Include Positions:");
		positionSelectorsLayout = new GridLayout(0, 5);
		positionSelectors = new JCheckList<String>(positionSelectorsLayout);
		posSelectAll = new LinkButton(new AbstractAction("Select All") {
			public void actionPerformed(final ActionEvent e) {
				positionSelectors.selectAll();
			}
		});
		posSelectNone = new LinkButton(new AbstractAction("Select None") {
			public void actionPerformed(final ActionEvent e) {
				positionSelectors.clearSelection();
			}
		});
		includeInactive = new JCheckBox("Include Inactive Players");
		// Filter column: show-all switch, position checkboxes with select-all/none links, and the
		// inactive-players switch.
		positionSelectorPanel = new LeftSidePanel(0, 0, true, //
				showAllPlayers, //
				positionSelectorLabel, //
				positionSelectors, //
				new FlowPanel(posSelectAll, SECTION_SPACING, posSelectNone), //
				includeInactive, //
				SECTION_SPACING //
				);

		// main panel
		playerEditorPanel = new LeftSidePanel(0, 0, true, //
				photoCheck, photoPanel, //
				infoTableCheck, infoTablePanel, //
				statsTableCheck, statsTablePanel, //
				recentGamesCheck, recentGamesPanel, //
				textCheck, textPanel, //
				listCheck, listPanel, //
				list2Check, list2Panel, //
				fdPlaysCheck, fdPlaysPanel //
				);

		// panel wrapping the editor scroll pane
		editorScroll = new JScrollPane(playerEditorPanel);
		// The returned panel's toString gives a UUID fixed for this instance.
		editorScrollPanel = new BorderPanel(editorScroll) {
			String uuid = UUID.randomUUID().toString();

			@Override
			public String toString() {
				return uuid;
			}
		};

		// Starts from doc.listPlayers(null, true, true) and removes the names returned for the
		// current position filter and inactive setting; any remaining name that is selected is
		// unticked, then the list is rebuilt and the element marked dirty.
		syncRosterAction = new AbstractAction("Sync Roster") {
			public void actionPerformed(ActionEvent e) {
				Document doc = getDocument(lastData);
				List<String> active = doc.listPlayers(null, true, true);
				active.removeAll(doc.listPlayers(getPositionsList(), false, includeInactive.isSelected()));
				List<Player> current = playerList.getArray();
				List<String> stringList = new ArrayList<String>();
				for (Player p : current) {
					stringList.add(p.getName());
				}
				for (String p : active) {
					if (selection.contains(p)) {
						playerList.deselect(stringList.indexOf(p));
					}
				}
				updatePlayerList();
				setDirty(true);
			}
		};
		// Player checkboxes laid out in two columns per row.
		playerList = new JCheckList<Player>(new MatrixLayout(0, 2, 5, 0, false), true);
		playersSelectAll = new LinkButton(new AbstractAction("Select All") {
			public void actionPerformed(final ActionEvent e) {
				playerList.selectAll();
			}
		});
		playersSelectNone = new LinkButton(new AbstractAction("Select None") {
			public void actionPerformed(final ActionEvent e) {
				playerList.clearSelection();
			}
		});
		// The checklist sits above the select-all/none links, and the whole panel scrolls.
		playerListPanel = new LeftSidePanel(0, 5, //
				playerList, new FlowPanel(playersSelectAll, 15, playersSelectNone));
		playerListScroll = new JScrollPane(playerListPanel);

		addPlayerTextField = new JTextField(15);
		addPlayerButton = new JButton("Add Player");

		syncRoster = new LinkButton(syncRosterAction);

		addPlayerPanel = new LeftSidePanel(0, 5, //
				"Add Player", addPlayerTextField, addPlayerButton);

		playerCol3 = new LeftSidePanel(positionSelectorPanel, syncRoster);
		// Three side-by-side columns: player checklist, add-player box, and the filter column with
		// the roster-sync link.
		playerPanel = new TopPanel(true, //
				playerListScroll, 10, //
				addPlayerPanel, 30, //
				playerCol3);

		// actions
		addPlayerAction = new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				final String name = addPlayerTextField.getText().trim();
				if (name.length() > 0) {
					final Player newItem = new Player(name);
					playerList.add(newItem, true);
					selection.add(name);
					getChildEditor(getPlayerIndex(name));
					setDirty(true);
				}
				addPlayerTextField.setText("");
				ApplicationFrame.getTopicTree().updateChildren(PersonnelElement.this);
			}

		};

		// FastDraw plays and the position filter need at least the BASIC license level.
		fdPlaysCheck.setVisible(License.getInstance().isAtLeastProductLevel(ProductLevel.BASIC));
		fdPlaysPanel.setVisible(License.getInstance().isAtLeastProductLevel(ProductLevel.BASIC));
		positionSelectorPanel.setVisible(License.getInstance().isAtLeastProductLevel(ProductLevel.BASIC));

		// style
		playsTable.setGridColor(Color.lightGray);
		playerEditorPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		playerListScroll.setPreferredSize(new Dimension(180, 200));
		playerListScroll.setBorder(BorderFactory.createEmptyBorder());
		playerListScroll.getViewport().setBackground(Color.white);
		playerPanel.setBackground(Color.white);
		playerPanel.setOpaque(true);
		playerPanel.setInsets(10, 10, 10, 10);
		playerPanel.setBorder(BorderFactory.createEtchedBorder());
		playerList.setBackground(Color.white);
		addPlayerButton.addActionListener(addPlayerAction);
		addPlayerTextField.addActionListener(addPlayerAction);

		// listeners
		playerList.addItemListener(playerSelectionListener);

		positionSelectorPanel.setBackground(Color.white);
		positionSelectors.setBackground(Color.white);
		// Position changes rebuild the player list only after data is loaded, never during
		// initPositionList.
		positionSelectors.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (lastData != null && !isLoading) {
					updatePlayerList();
					setDirty(true);
				}
			}
		});
		// Show All Players greys out the position checkboxes, since getPositionsList then ignores
		// their state and uses every position.
		showAllPlayers.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				final boolean isEnabled = !showAllPlayers.isSelected();
				positionSelectors.setEnabled(isEnabled);
				posSelectAll.setEnabled(isEnabled);
				posSelectNone.setEnabled(isEnabled);
				if (!isLoading) {
					updatePlayerList();
					setDirty(true);
				}
			}
		});
		includeInactive.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (!isLoading) {
					updatePlayerList();
					setDirty(true);
				}
			}
		});

		// A section checkbox is passed to initPlayer as the component to update, so only that
		// section is reloaded from editingPlayer; unticking loads nothing because initPlayer
		// checks isSelected first.
		sectionListener = new ItemListener() {
			public void itemStateChanged(final ItemEvent event) {
				adjustVisibleSections();
				initPlayer(editingPlayer, (Component)event.getItem());
				setPlayerDirty(true);
			}
		};
		photoCheck.addItemListener(sectionListener);
		infoTableCheck.addItemListener(sectionListener);
		statsTableCheck.addItemListener(sectionListener);
		recentGamesCheck.addItemListener(sectionListener);
		textCheck.addItemListener(sectionListener);
		listCheck.addItemListener(sectionListener);
		list2Check.addItemListener(sectionListener);
		fdPlaysCheck.addItemListener(sectionListener);

		// Any content edit marks the player dirty so the next storePlayer writes it.
		changeListener = new ChangeListener() {
			public void stateChanged(final ChangeEvent e) {
				setPlayerDirty(true);
			}
		};
		infoTable.addChangeListener(changeListener);
		statsTable.addChangeListener(changeListener);
		recentGames.addChangeListener(changeListener);
		text.addChangeListener(changeListener);
		list.addChangeListener(changeListener);
		listL.addChangeListener(changeListener);
		listR.addChangeListener(changeListener);

		// Every focus loss writes the current player back to its tree, so edits reach the data
		// even without switching players; storePlayer does nothing unless the player is dirty.
		focusListener = new FocusAdapter() {
			@Override
			public void focusLost(final FocusEvent e) {
				storePlayer(editingPlayer);
			}
		};
		infoTable.addFocusListener(focusListener);
		statsTable.addFocusListener(focusListener);
		recentGames.getRichTextTable().addFocusListener(focusListener);
		text.addFocusListener(focusListener);
		list.addFocusListener(focusListener);
		listL.addFocusListener(focusListener);
		listR.addFocusListener(focusListener);

		photoCheck.setOpaque(false);
		infoTableCheck.setOpaque(false);
		statsTableCheck.setOpaque(false);
		recentGamesCheck.setOpaque(false);
		textCheck.setOpaque(false);
		listCheck.setOpaque(false);
		list2Check.setOpaque(false);
		fdPlaysCheck.setOpaque(false);

		// Player-editor mode: section switches hidden, section headings shown, until
		// getDefaultsPanel swaps them.
		photoCheck.setVisible(false);
		infoTableCheck.setVisible(false);
		statsTableCheck.setVisible(false);
		recentGamesCheck.setVisible(false);
		textCheck.setVisible(false);
		listCheck.setVisible(false);
		list2Check.setVisible(false);
		fdPlaysCheck.setVisible(false);

		photoLabel.setVisible(true);
		infoTableLabel.setVisible(true);
		statsTableLabel.setVisible(true);
		recentGamesLabel.setVisible(true);
		textLabel.setVisible(true);
		listLabel.setVisible(true);
		list2Label.setVisible(true);
		fdPlaysLabel.setVisible(true);

		editorScroll.getViewport().setBackground(Color.white);

		playsScroll.setPreferredSize(new Dimension(20, 150));

		photo.setPreferredSize(new Dimension(PHOTO_SIZE, PHOTO_SIZE));
		photo.setBorder(BorderFactory.createEtchedBorder());
		photo.setHorizontalAlignment(SwingConstants.CENTER);
		// Loads the unscaled image under the path shown on the button into a modeless dialog, or
		// tells the user when no image is available.
		photoViewButton.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				ImageIcon icon = ImageManager.getImageIcon(photoViewButton.getText());
				if (icon == null) {
					JOptionPane.showMessageDialog(ApplicationFrame.getInstance(), "Sorry. No image available.", Commons.getAppName(), JOptionPane.INFORMATION_MESSAGE);
				}
				else {
					JDialog dialog = new JDialog(ApplicationFrame.getInstance(), photoViewButton.getText(), false);
					dialog.add(new JLabel(icon));
					dialog.pack();
					dialog.setVisible(true);
				}
			}
		});
		// Shows or hides the photo preview to match the per-player include flag.
		photoViewCheck.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				photoInfoPanel.setVisible(photoViewCheck.isSelected());
				setPlayerDirty(true);
			}
		});
		// The file browser starts from the last photo path; the returned path goes through
		// updatePlayerPhoto, which records it in the player's tree.
		photoBrowse.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				updatePlayerPhoto(ImageManager.browseImage("Select a player image....", lastPhotoPath));
				setPlayerDirty(true);
			}
		});
		// Resets to the player's default path, which is empty below ADVANCED level.
		photoDefault.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				updatePlayerPhoto(defaultPlayerPhoto(editingPlayer.getName()));
				setPlayerDirty(true);
			}
		});

		// fdplays buttons
		addPlays.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				try {
					Project project = ProjectManager.getLastFastDrawProject();
					if (project == null) {
						JOptionPane.showMessageDialog(ApplicationFrame.getInstance(), "Could not locate FastDraw data file.", Commons.getAppName(), JOptionPane.ERROR_MESSAGE);
					}
					else {
						PlaySelectorDialog dialog = new PlaySelectorDialog(ApplicationFrame.getInstance(), project);
						if (dialog.ok) {
							plays.addAll(dialog.viewer.getSelectedPlays());
							playsTableModel.fireTableDataChanged();
							setPlayerDirty(true);
						}
					}
				}
				catch (Exception ex) {
					new UnhandledExceptionHandler().uncaughtException(ex);
				}
			}
		});
		rmPlays.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// JTable returns the selected rows in ascending order, so removing from the last
				// index down keeps earlier indices valid; for selected rows {1, 3}, row 3 is
				// removed before row 1.
				int[] selected = playsTable.getSelectedRows();
				for (int i = selected.length - 1; i >= 0; i--) {
					plays.remove(selected[i]);
				}
				playsTableModel.fireTableDataChanged();
				setPlayerDirty(true);
			}
		});

	}

	/**
	 * Collects the editable panes of the ticked sections only; recent games also need BASIC level,
	 * and the two-column list adds the left panes before the right ones.
	 */
	@Override
	public List<JEditorPane> getEditorPanes() {
		List<JEditorPane> e = new ArrayList<JEditorPane>();
		if (infoTableCheck.isSelected())
			infoTable.listEditorPanes(e);
		if (statsTableCheck.isSelected())
			statsTable.listEditorPanes(e);
		if (recentGamesCheck.isSelected() && License.getInstance().isAtLeastProductLevel(ProductLevel.BASIC))
			e.addAll(recentGames.getEditorPanes());
		if (textCheck.isSelected())
			text.listEditorPanes(e);
		if (listCheck.isSelected())
			list.listEditorPanes(e);
		if (list2Check.isSelected())
			listL.listEditorPanes(e);
		if (list2Check.isSelected())
			listR.listEditorPanes(e);
		return e;
	}

	/**
	 * The section switches live in the defaults panel, so there is no separate configuration
	 * panel.
	 */
	@Override
	public JPanel getConfigurationPanel() {
		return null;
	}

	/**
	 * Switches the shared widgets to defaults mode: section checkboxes shown (license-gated),
	 * headings and the include-photo box hidden. Adding positionSelectorPanel here moves it,
	 * because a Swing component has only one parent, and getEditorPanel moves it back.
	 */
	@Override
	public JPanel getDefaultsPanel() {
		photoCheck.setVisible(true);
		infoTableCheck.setVisible(true);
		statsTableCheck.setVisible(true);
		recentGamesCheck.setVisible(License.getInstance().isAtLeastProductLevel(ProductLevel.BASIC));
		textCheck.setVisible(true);
		listCheck.setVisible(true);
		list2Check.setVisible(true);
		fdPlaysCheck.setVisible(License.getInstance().isAtLeastProductLevel(ProductLevel.BASIC));

		photoLabel.setVisible(false);
		infoTableLabel.setVisible(false);
		statsTableLabel.setVisible(false);
		recentGamesLabel.setVisible(false);
		textLabel.setVisible(false);
		listLabel.setVisible(false);
		list2Label.setVisible(false);
		fdPlaysLabel.setVisible(false);
		photoViewCheck.setVisible(false);

		if (License.getInstance().isAtLeastProductLevel(ProductLevel.BASIC)) {
			playerEditorPanel.add(positionSelectorPanel, 0);
		}

		return editorScrollPanel;
	}

	@Override
	public JPanel getEditorPanel() {
		// Reclaims the position filter from the defaults editor into the player panel's third
		// column.
		if (License.getInstance().isAtLeastProductLevel(ProductLevel.BASIC)) {
			playerCol3.add(positionSelectorPanel, 0);
		}
		return playerPanel;
	}

	/**
	 * When several table sections are on, stats comes first, then info, then recent games.
	 */
	@Override
	public FSRichTextTable getRichTextTable() {
		if (statsTableCheck.isSelected())
			return statsTable;
		if (infoTableCheck.isSelected())
			return infoTable;
		if (recentGamesCheck.isSelected())
			return recentGames.getRichTextTable();
		return null;
	}

	/**
	 * The single list wins over the two-column list, and the left column stands for the two-column
	 * list.
	 */
	@Override
	public FSRichTextList getRichTextList() {
		if (listCheck.isSelected())
			return list;
		if (list2Check.isSelected())
			return listL;
		return null;
	}

	/**
	 * Recent games and FastDraw plays stay hidden below BASIC level even when ticked.
	 */
	private void adjustVisibleSections() {
		photoPanel.setVisible(photoCheck.isSelected());
		infoTablePanel.setVisible(infoTableCheck.isSelected());
		statsTablePanel.setVisible(statsTableCheck.isSelected());
		recentGamesPanel.setVisible(License.getInstance().isAtLeastProductLevel(ProductLevel.BASIC) && recentGamesCheck.isSelected());
		textPanel.setVisible(textCheck.isSelected());
		listPanel.setVisible(listCheck.isSelected());
		list2Panel.setVisible(list2Check.isSelected());
		fdPlaysPanel.setVisible(License.getInstance().isAtLeastProductLevel(ProductLevel.BASIC) && fdPlaysCheck.isSelected());
	}

	/**
	 * Missing keys fall back to the checkbox defaults: photo, info, stats and text on, the rest
	 * off.
	 */
	@Override
	public void initConfiguration(final DataTree data) {
		photoCheck.setSelected(data.getBoolean(PHOTO_ENABLED, true));
		infoTableCheck.setSelected(data.getBoolean(INFO_ENABLED, true));
		statsTableCheck.setSelected(data.getBoolean(TABLE_ENABLED, true));
		recentGamesCheck.setSelected(data.getBoolean(GAMES_ENABLED, false));
		textCheck.setSelected(data.getBoolean(TEXT_ENABLED, true));
		listCheck.setSelected(data.getBoolean(LIST_ENABLED, false));
		list2Check.setSelected(data.getBoolean(LIST2_ENABLED, false));
		fdPlaysCheck.setSelected(data.getBoolean(FDPLAYS_ENABLED, false));

		adjustVisibleSections();
	}

	@Override
	public void storeConfiguration(final DataTree data) {
		data.put(PHOTO_ENABLED, photoCheck.isSelected());
		data.put(INFO_ENABLED, infoTableCheck.isSelected());
		data.put(TABLE_ENABLED, statsTableCheck.isSelected());
		data.put(GAMES_ENABLED, recentGamesCheck.isSelected());
		data.put(TEXT_ENABLED, textCheck.isSelected());
		data.put(LIST_ENABLED, listCheck.isSelected());
		data.put(LIST2_ENABLED, list2Check.isSelected());
		data.put(FDPLAYS_ENABLED, fdPlaysCheck.isSelected());
	}

	/**
	 * The defaults tree is edited as if it were a player. With isDefaults set, table and
	 * recent-games defaults are loaded without query substitution, and the empty photo disables
	 * the photo buttons.
	 */
	@Override
	public void initDefaults(final DataTree data) {
		isDefaults = true;

		initPositionList(data);

		editingPlayer = data;
		initPlayer(editingPlayer, null);

		updatePlayerPhoto("");

		showAllPlayers.setVisible(false);
		recentGames.initDefaults(data.putDataTree(RECENT_GAMES));
	}

	/**
	 * With a null updateComponent every ticked section is loaded and the player is marked clean at
	 * the end; with a section checkbox only that section is loaded and the dirty flag is left to
	 * the caller. A null player does nothing.
	 */
	private void initPlayer(final DataTree player, final Component updateComponent) {
		if (player == null)
			return;

		if (photoCheck.isSelected() && (updateComponent == null || updateComponent == photoCheck)) {
			photoViewCheck.setSelected(player.getBoolean(INCLUDEPHOTO, true));
			photoInfoPanel.setVisible(photoViewCheck.isSelected());
		}

		if (infoTableCheck.isSelected() && (updateComponent == null || updateComponent == infoTableCheck))
			loadTable(infoTable, "INFO", player, true);

		if (statsTableCheck.isSelected() && (updateComponent == null || updateComponent == statsTableCheck))
			loadTable(statsTable, "", player, true);

		if (recentGamesCheck.isSelected() && (updateComponent == null || updateComponent == recentGamesCheck)) {
			DataTree recentGames = player.getDataTree(RECENT_GAMES);
			DataTree defaultRecentGames = getDefaults().getDataTree(RECENT_GAMES);
			// A missing or empty recent-games subtree is created; outside defaults mode, and when
			// defaults exist, it is filled from the defaults, run through the queries with this
			// player's name, and stamped with the document's creation time.
			if (recentGames == null || recentGames.isEmpty()) {
				recentGames = // safe default
				player.putDataTree(RECENT_GAMES);
				if (defaultRecentGames != null && !isDefaults) {
					preprocessRecentGames(player);
					updatePlayerDataItems(recentGames, player.getName());
					postprocessRecentGames(recentGames);
					recentGames.markAllToTimestamp(getDocument().getCreationDate().getTime());
				}
			}
			this.recentGames.initEditor(getDocument(), recentGames);
		}
		if (textCheck.isSelected() && (updateComponent == null || updateComponent == textCheck)) {
			this.text.setText(player.getString("text", ""));
		}
		if (listCheck.isSelected() && (updateComponent == null || updateComponent == listCheck)) {
			loadList(list, "", player);
		}
		if (list2Check.isSelected() && (updateComponent == null || updateComponent == list2Check)) {
			loadList(listL, "L", player);
			loadList(listR, "R", player);
		}
		if (fdPlaysCheck.isSelected() && (updateComponent == null || updateComponent == fdPlaysCheck)) {
			// Each stored UUID is looked up in the last FastDraw project; one not found becomes a
			// PlayRef labelled "Could not find play", so the UUID survives a later store. Without
			// a project or stored ids the list stays empty.
			Project lastFastDrawProject = ProjectManager.getLastFastDrawProject();
			plays.clear();
			String[] playids = player.getStringArray(PLAYIDS);
			if (lastFastDrawProject != null && playids != null) {
				for (String uuid : playids) {
					Play play = lastFastDrawProject.getPlayByUUID(uuid);
					if (play == null) {
						play = new PlayRef(lastFastDrawProject, uuid);
						play.setName("Could not find play");
					}
					plays.add(play);
				}
			}
			playsTableModel.fireTableDataChanged();
		}

		if (updateComponent == null) {
			setPlayerDirty(false);
		}
	}

	/**
	 * A table counted as empty by isTableEmpty is rebuilt from the defaults with one fallback row;
	 * otherwise the stored flat array is used. Stored widths are kept only when their count
	 * matches the column count, else every column gets 75; for example 5 stored widths for 6
	 * columns give six widths of 75.
	 */
	private void loadTable(FSRichTextTable table, String suffix, DataTree player, boolean defaultColHeader) {
		String data[] = null;
		ArrayList2D<String> a;
		if (isTableEmpty(player, suffix)) {
			a = initTableFromDefaults(player, suffix, 1, true);
		}
		else {
			data = player.getStringArray("table" + suffix);
			a = new ArrayList2D<String>(data);
		}

		Integer[] widths = player.getIntegerArray("colWidths" + suffix);
		if (widths == null || widths.length != a.getColumnCount()) {
			widths = new Integer[a.getColumnCount()];
			for (int i = 0; i < widths.length; i++)
				widths[i] = 75;
		}
		table.setTable(a, widths);

		// The column header defaults to the caller's flag, true for both tables; the row header
		// defaults to off.
		table.setColHeader(player.getBoolean("includeColHeader" + suffix, defaultColHeader));
		table.setRowHeader(player.getBoolean("includeRowHeader" + suffix, false));
	}

	/**
	 * A missing list becomes three null entries; bulleted defaults to true and the number format
	 * to an empty string.
	 */
	private void loadList(FSRichTextList list, String suffix, DataTree source) {
		list.setList(source.getStringArray("list" + suffix, new String[3]));
		list.setBulleted(source.getBoolean("bulleted" + suffix, true));
		list.setItemLevels(source.getIntegerArray("itemLevels" + suffix));
		list.setNumberFormat(source.getString("numberFormat" + suffix, ""));
	}

	/**
	 * With a defaults table and outside defaults mode, each default cell is run through
	 * Query.updateDataInHtml with the player's name, and the result is written to the player with
	 * the size, widths and header flags under the suffixed keys ("tableINFO" for info, "table" for
	 * stats). Otherwise a blank grid of defaultRows x 6 cells is returned and the player tree is
	 * left as it is.
	 */
	private ArrayList2D<String> initTableFromDefaults(DataTree player, String suffix, int defaultRows, boolean markTimestamps) {
		DataTree defaults = getDefaults();

		String[] defaultTableData = defaults.getStringArray("table" + suffix);
		if (defaultTableData != null && !isDefaults) {
			String[] data = new String[defaultTableData.length];
			for (int i = 0; i < defaultTableData.length; i++) {
				data[i] = Query.updateDataInHtml(defaultTableData[i], player.getName(), getDocument(lastData).getStatsClient());
			}
			player.put("table" + suffix, data);
			// Fallbacks when the defaults lack a key: defaultRows rows, 6 columns, row header on,
			// column header off.
			player.put("rowCount" + suffix, defaults.getInteger("rowCount" + suffix, defaultRows));
			player.put("colCount" + suffix, defaults.getInteger("colCount" + suffix, 6));
			player.put("colWidths" + suffix, defaults.getIntegerArray("colWidths" + suffix));
			player.put("includeRowHeader" + suffix, defaults.getBoolean("includeRowHeader" + suffix, true));
			player.put("includeColHeader" + suffix, defaults.getBoolean("includeColHeader" + suffix, false));
			// Stamping with the document creation time rather than the current time;
			// restorePlayerTableDefaults passes false and leaves the timestamps alone.
			if (markTimestamps) {
				final long ts = getDocument().getCreationDate().getTime();
				((Item)player.get("table" + suffix)).setTimestamp(ts);
				((Item)player.get("rowCount" + suffix)).setTimestamp(ts);
				((Item)player.get("colCount" + suffix)).setTimestamp(ts);
				((Item)player.get("colWidths" + suffix)).setTimestamp(ts);
				((Item)player.get("includeRowHeader" + suffix)).setTimestamp(ts);
				((Item)player.get("includeColHeader" + suffix)).setTimestamp(ts);
			}
			return new ArrayList2D<String>(data);
		}
		else {
			return new ArrayList2D<String>(defaultRows, 6, "");
		}
	}

	/**
	 * Writes the position filter and then the edited defaults sections into the defaults tree; the
	 * section part is skipped unless something was changed.
	 */
	@Override
	public void storeDefaults(final DataTree data) {
		savePositionList(data);

		storePlayer(data);
	}

	/**
	 * Writes only ticked sections, so the data of unticked sections stays in the tree unchanged.
	 * Does nothing for a null or clean player, and marks the player clean afterwards.
	 */
	private void storePlayer(final DataTree player) {
		if (player == null)
			return;

		if (!isPlayerDirty)
			return;

		if (photoCheck.isSelected()) {
			player.put(INCLUDEPHOTO, photoViewCheck.isSelected());
		}
		if (infoTableCheck.isSelected())
			storeTable(infoTable, "INFO", player);

		if (statsTableCheck.isSelected())
			storeTable(statsTable, "", player);

		if (recentGamesCheck.isSelected()) {
			recentGames.storeEditor(player.putDataTree(RECENT_GAMES));
		}

		if (textCheck.isSelected()) {
			player.put("text", this.text.getText());
		}
		if (listCheck.isSelected()) {
			storeList(list, "", player);
		}
		if (list2Check.isSelected()) {
			storeList(listL, "L", player);
			storeList(listR, "R", player);
		}
		if (fdPlaysCheck.isSelected()) {
			String[] uuids = new String[plays.size()];
			for (int i = 0; i < uuids.length; i++) {
				uuids[i] = plays.get(i).getUUID();
			}
			player.put(PLAYIDS, uuids);
		}
		setPlayerDirty(false); // player was cleaned
	}

	/**
	 * bulleted and numbered are written as opposites; loadList reads only bulleted, while
	 * importPlayerData copies both.
	 */
	private void storeList(FSRichTextList list, String suffix, DataTree player) {
		player.put("list" + suffix, list.getList());
		player.put("bulleted" + suffix, list.isBulleted());
		player.put("numbered" + suffix, !list.isBulleted());
		player.put("itemLevels" + suffix, list.getItemLevels());
		player.put("numberFormat" + suffix, list.getNumberFormat());
	}

	/**
	 * The grid is saved flattened by toStringArray, with row and column counts and widths
	 * alongside.
	 */
	private void storeTable(FSRichTextTable table, String suffix, DataTree player) {
		player.put("table" + suffix, table.getTable().toStringArray());
		player.put("rowCount" + suffix, table.getRowCount());
		player.put("colCount" + suffix, table.getColumnCount());
		player.put("colWidths" + suffix, table.getWidths());
		player.put("includeColHeader" + suffix, table.isColHeader());
		player.put("includeRowHeader" + suffix, table.isRowHeader());
	}

	/**
	 * Re-runs the data queries on every selected player's tree under one query cache built from
	 * the defaults; getPlayerData creates a missing tree. When recent games are on, that subtree
	 * is first refilled from the defaults for the dynamic query columns. Cancelling stops the
	 * loop, but the cache is still cleared.
	 */
	@Override
	public void updateStats(final DataTree elementData, final Document doc, ProgressWindow.Status status) {
		cacheDataItems(getDefaults(), doc);
		for (Player p : playerList.getSelection()) {
			final String playername = p.getName();
			status.setMessage("Updating Stats for " + playername + " in " + getTopic().getString("configuration.name"));
			DataTree pd = getPlayerData(playername);
			DataTree preprocessRecentGames = null;

			if (recentGamesCheck.isSelected()) {
				preprocessRecentGames = preprocessRecentGames(pd); // set up for dynamic query columns
			}
			updatePlayerDataItems(pd, playername);
			if (preprocessRecentGames != null) {
				postprocessRecentGames(preprocessRecentGames); // remove dynamic query columns
			}
			status.advance();
			if (status.isCanceled()) {
				break;
			}
		}
		Query.clearQueryCache();
	}

	@Override
	public void initializeInstance(final DataTree data, final Document doc, ProgressWindow.Status status) {
		// The instance starts as a copy of the defaults, and the stored player list is dropped so
		// the rebuild below ticks every filtered roster player.
		setDocument(doc, data);
		data.copyFrom(getDefaults());
		lastData = data;
		cacheDataItems(getDefaults(), doc);

		data.remove(PLAYERS);
		// isLoading keeps the list rebuild from marking trees visible or the element dirty.
		isLoading = true;
		initPositionList(data);
		updatePlayerList(data, null);
		isLoading = false;
		// Trees are built for the whole roster returned by doc.listPlayers(null, false, true), not
		// just the ticked players; each build runs as a UI task, and the query cache filled above
		// is in use, so initPlayerDefaults leaves it alone.
		List<String> players = doc.listPlayers(null, false, true);
		status.increaseMax(players.size());
		for (final String p : players) {
			status.setMessage("Initializing " + p + " in " + getLabel());
			ProgressWindow.performUITask(new Runnable() {
				public void run() {
					initPlayerDefaults(p);
				}
			});
			status.advance();
			if (status.isCanceled()) {
				break;
			}
		}
		// The ticked names, in list order, become the stored player list.
		data.put(PLAYERS, getPlayerSelectionArray());

		Query.clearQueryCache();
	}

	/**
	 * Restores the filter and the player list from the stored PLAYERS order. At ADVANCED level
	 * each listed player's default photo path is registered with ImageManager; a
	 * NullPointerException on the way, such as from a missing parent tree, is swallowed.
	 */
	@Override
	public void initEditor(final Document doc, final DataTree data) {
		super.initEditor(doc, data); // set data in super

		lastData = data;
		isDefaults = false;
		isLoading = true;
		initPositionList(data);
		showAllPlayers.setVisible(true);
		isLoading = false;
		updatePlayerList(data, data.getStringArray(PLAYERS));

		if (License.getInstance().isAtLeastProductLevel(ProductLevel.ADVANCED)) {
			// pre-register available photos
			try {
				DataTree team = lastData.getParent();
				for (Player p : playerList.getArray()) {
					ImageManager.register("players/" + team.getString("league", "") + "/" + team.getString("team", "") + "/" + p.getName() + ".jpg");
				}
			}
			catch (NullPointerException e) {
			}
		}

		// When the selected tree node is one of this element's children, the selection moves to
		// the parent before updateChildren rebuilds those children.
		if (ApplicationFrame.getTopicTree().getSelectedNode() instanceof TopicChildLeaf) {
			if (((TopicChildLeaf)ApplicationFrame.getTopicTree().getSelectedNode()).getElement() == this) {
				ApplicationFrame.getTopicTree().setSelectedNode(((TopicChildLeaf)ApplicationFrame.getTopicTree().getSelectedNode()).getParent());
			}
		}
		ApplicationFrame.getTopicTree().updateChildren(this);
	}

	/**
	 * Names of ticked players in checklist order.
	 */
	private String[] getPlayerSelectionArray() {
		ArrayList<Player> selection = playerList.getSelection();
		String[] players = new String[selection.size()];
		for (int i = 0; i < players.length; i++) {
			players[i] = selection.get(i).getName();
		}
		return players;
	}

	private void updatePlayerList() {
		String[] values = getPlayerSelectionArray();
		updatePlayerList(lastData, values);
	}

	/**
	 * Rebuilds the checklist and selection from scratch: first the given names, ticked and in
	 * order; then any player tree marked visible "yes" not yet listed, also ticked; then the
	 * remaining filtered roster players, unticked. With values null every entry ends up ticked.
	 * For values {"B"}, a visible tree "C" and roster {A, B}, the list is B, C, A with only A
	 * unticked, and C shown as "C *".
	 */
	private void updatePlayerList(final DataTree data, String[] values) {
		selection.clear();
		playerList.removeAll();
		if (data == null) {
			return;
		}

		Document doc = getDocument(data);
		final List<String> roster = doc.listPlayers(getPositionsList(), false, includeInactive.isSelected());
		final List<String> fullRoster = doc.listPlayers(null, false, true);
		if (values != null) {
			for (String v : values) {
				addPlayerToPlayerList(v, true, roster.contains(v), fullRoster.contains(v));
			}
		}
		new DataTreeVisitor() {
			@Override
			protected boolean visitNode(final DataTree d) {
				final String name = d.getName();
				if ("yes".equals(d.getString("visible", "no")) && !selection.contains(name)) {
					addPlayerToPlayerList(name, true, roster.contains(name), fullRoster.contains(name));
				}
				return false;
			}
		}.walk(data);

		for (String p : roster) {
			if (!selection.contains(p)) {
				addPlayerToPlayerList(p, false, true, true);
			}
		}
		if (values == null) {
			// A null values array, as from initializeInstance, means no stored choice, so every
			// listed player is ticked.
			playerList.selectAll();
		}
		// Forces layout and repaint of the scrolled list and scrolls back to its top-left corner.
		playerList.invalidate();
		playerListScroll.revalidate();
		playerList.scrollRectToVisible(new Rectangle(0, 0, 1, 1)); // scroll to upper-left
		playerListScroll.repaint();
	}

	/**
	 * Creates a fresh entry per call; a ticked entry is also appended to selection, which keeps
	 * the two in step.
	 */
	private void addPlayerToPlayerList(String p, boolean selected, boolean inFilter, boolean onRoster) {
		Player player = new Player(p);
		player.setOnRoster(onRoster);
		player.setInFilter(inFilter);
		playerList.add(player, selected);
		if (selected) {
			selection.add(p);
		}
	}

	/**
	 * With Show All Players every known position is used, else only the ticked ones. An empty
	 * result or one containing "(NA)" gets a null entry instead of "(NA)"; for example {"G",
	 * "(NA)"} becomes {"G", null} and {} becomes {null}.
	 */
	private ArrayList<String> getPositionsList() {
		ArrayList<String> list = showAllPlayers.isSelected() ? positionSelectors.getArray() : positionSelectors.getSelection();
		if (list.size() == 0 || list.contains("(NA)")) {
			list.remove("(NA)");
			list.add(null);
		}
		return list;
	}

	/**
	 * The stored POSITIONS array holds the ticked positions and is added first, ticked; the
	 * league's positions from the stats query then follow unticked unless already present. The
	 * league comes from the parent tree, falling back to the application's league. Without a
	 * stored array every position is ticked.
	 */
	private void initPositionList(DataTree data) {
		if (!License.getInstance().isAtLeastProductLevel(ProductLevel.BASIC)) {
			return;
		}
		positionSelectors.removeAll();
		String[] exclude = data.getStringArray(POSITIONS);
		if (exclude != null) {
			for (String pos : exclude) {
				positionSelectors.add(pos, true);
			}
		}

		// add the league's remaining positions from the lookup table, unselected
		String league = data.getParent().getString("league", com.wellarel.fastscout.Data.getLeague());
		for (String pos : StatsManager.queryList("SELECT distinct position " + "FROM PLAYERSEASON " + "inner join season on playerseason.seasonid=season.id " + "inner join league on season.leagueid=league.id " + "where league.nick=? " + "order by position", league)) {
			// A null position from the query shows as "(NA)", which getPositionsList turns back
			// into null.
			if (pos == null)
				pos = "(NA)";
			if (!positionSelectors.contains(pos))
				positionSelectors.add(pos, false);
		}

		if (exclude == null)
			positionSelectors.selectAll();
		showAllPlayers.setSelected(data.getBoolean(ALL_PLAYERS, false));
		positionSelectors.setEnabled(!showAllPlayers.isSelected());
		includeInactive.setSelected(data.getBoolean(INCLUDE_INACTIVE, false));
	}

	/**
	 * POSITIONS is written only when some position is unticked or the key already exists, so an
	 * absent key keeps meaning "all ticked", which is what initPositionList assumes.
	 */
	private void savePositionList(DataTree data) {
		if (!License.getInstance().isAtLeastProductLevel(ProductLevel.BASIC)) {
			return;
		}
		ArrayList<String> selections = positionSelectors.getSelection();
		if ((selections.size() != positionSelectors.getArray().size()) || // not all selected
				data.getStringArray(POSITIONS) != null // or already stored
		) {
			data.put(POSITIONS, selections.toArray(new String[selections.size()]));
		}
		data.put(ALL_PLAYERS, showAllPlayers.isSelected());
		data.put(INCLUDE_INACTIVE, includeInactive.isSelected());
	}

	/**
	 * Writes the player order, filter and current player only when the element is dirty.
	 */
	@Override
	public void storeEditor(final DataTree data) {

		if (isDirty()) {
			data.put(PLAYERS, getPlayerSelectionArray());
			savePositionList(data);
			if (editingPlayer != null) {
				storePlayer(editingPlayer);
			}
		}
	}

	/**
	 * Empty defaults get an empty PLAYERS array.
	 */
	@Override
	protected void preprocessDefaults(DataTree defaults) {
		if (defaults.isEmpty()) {
			defaults.put(PLAYERS, new String[0]);
		}
	}

	/**
	 * Driven by the current selection rather than the given trees: no selected players, or any
	 * selected player whose child is empty, makes the element empty.
	 */
	@Override
	public boolean isEmpty(final DataTree current, final DataTree defaults) {
		if (current == null) {
			return true;
		}
		if (selection.size() == 0) {
			return true;
		}
		// if any child is empty, so are we
		for (int i = 0; i < selection.size(); i++) {
			if (isChildEmpty(i)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public PrimitiveSet getPrimitiveSet(FastScoutTemplate parent, String id) {
		return parent.getPersonnelElementById(id);
	}

	@Override
	public Class<? extends Primitive> getPrimitiveClass() {
		return Personnel.class;
	}

	@Override
	public String getPrintTopicType() {
		return "personnel";
	}

	/**
	 * One topic-tree child per selected player.
	 */
	@Override
	public int getChildCount() {
		return selection.size();
	}

	/**
	 * Records the path as lastPhotoPath and in the edited tree. An empty path shows the
	 * placeholder portrait and enables the buttons only outside defaults mode. Otherwise, when
	 * prepImage returns false, the label shows "Fetching Image..." and the task fills it in later.
	 */
	private void updatePlayerPhoto(String photo) {
		lastPhotoPath = photo;
		if (editingPlayer != null) {
			editingPlayer.put(PHOTO, photo);
		}
		this.photo.setIcon(null);
		photoViewButton.setText(photo);
		if (photo.equals("")) {
			this.photo.setIcon(Images.getImageIcon("Portrait.png", 100));
			photoBrowse.setEnabled(!isDefaults);
			photoDefault.setEnabled(!isDefaults);
			photoBrowse.setText("Select Photo");
		}
		else if (!ImageManager.prepImage(new ImageManager.ImageTask(photo) {
			@Override
			public void imageReady(final boolean success) {
				// The callback reads lastPhotoPath rather than the task's own path, so it shows
				// the image for the latest choice.
				ImageIcon icon = ImageManager.getImageIcon(lastPhotoPath, PHOTO_SIZE);
				if (icon != null) {
					PersonnelElement.this.photo.setText("");
					PersonnelElement.this.photo.setIcon(icon);
					PersonnelElement.this.photoBrowse.setText("Change Photo");
					PersonnelElement.this.photoViewButton.setEnabled(true);
				}
				else {
					imageUnavailable();
				}
			}

			@Override
			public void imageUnavailable() {
				// The placeholder is applied only when samePath(lastPhotoPath) holds for this
				// task.
				if (samePath(lastPhotoPath)) {
					PersonnelElement.this.photo.setText("");
					PersonnelElement.this.photo.setIcon(Images.getImageIcon("Portrait.png", 100));
					PersonnelElement.this.photoBrowse.setText("Select Photo");
					PersonnelElement.this.photoViewButton.setEnabled(false);
				}
			}
		})) {
			this.photo.setText("Fetching Image...");
		}
		// Outside defaults mode the topic tree is repainted, because child icons come from the
		// photo path.
		if (!isDefaults) {
			ApplicationFrame.getTopicTree().repaint();
		}
	}

	/**
	 * At ADVANCED level the path is "players/<league>/<team>/<player>.jpg" built from the parent
	 * tree, for example "players/L/T/P.jpg"; at lower levels it is empty.
	 */
	protected String defaultPlayerPhoto(String player) {
		DataTree team = lastData.getParent();
		return License.getInstance().isAtLeastProductLevel(ProductLevel.ADVANCED) ? "players/" + team.getString("league", "") + "/" + team.getString("team", "") + "/" + player + ".jpg" : "";
	}

	/**
	 * A stored PHOTO wins; otherwise, or with no tree at all, the default path is used.
	 */
	private String getPlayerPhotoPath(int index) {
		DataTree data = checkPlayerData(selection.get(index));
		String defaultPhoto = defaultPlayerPhoto(selection.get(index));
		return data == null ? defaultPhoto : data.getString(PHOTO, defaultPhoto);
	}

	private int getPlayerIndex(final String name) {
		return selection.indexOf(name);
	}

	/**
	 * Leaves defaults mode, writes back and drops the previous player, then loads or builds this
	 * player's tree, with a wait cursor during the query run, and fills every section and the
	 * photo.
	 */
	@Override
	public JPanel getChildEditor(int index) {
		isDefaults = false;
		clearPlayerEditor();
		editingPlayer = checkPlayerData(selection.get(index));
		if (editingPlayer == null) {
			Cursor oldCursor = ApplicationFrame.getInstance().getCursor();
			ApplicationFrame.getInstance().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			editingPlayer = initPlayerDefaults(selection.get(index));
			ApplicationFrame.getInstance().setCursor(oldCursor);
		}
		initPlayer(editingPlayer, null);
		updatePlayerPhoto(getPlayerPhotoPath(index));
		return editorScrollPanel;
	}

	/**
	 * Looks a tree up without creating one, returning null when absent; getPlayerData creates it.
	 */
	private DataTree checkPlayerData(String rawName) {
		final String name = normalizePlayerDataName(rawName);
		return lastData.getDataTree(name);
	}

	private DataTree getPlayerData(String rawName) {
		final String name = normalizePlayerDataName(rawName);
		return lastData.putDataTree(name);
	}

	/**
	 * Drops a two-character jersey prefix and every dot; for example "12 X.Y. Z" becomes "X.Y. Z"
	 * and then "XY Z".
	 */
	private String normalizePlayerDataName(String rawName) {
		return stripJerseyNumber(rawName).replaceAll("\\.", "");
	}

	/**
	 * Saves pending edits before detaching the widgets from the player.
	 */
	private void clearPlayerEditor() {
		if (editingPlayer != null) {
			storePlayer(editingPlayer);
		}
		editingPlayer = null;
	}

	/**
	 * An empty path gives no icon. An image not yet cached returns null now and starts a load that
	 * repaints the topic tree once icons change.
	 */
	@Override
	public ImageIcon getChildIcon(int index, int iconSize) {
		String path = getPlayerPhotoPath(index);
		if ("".equals(path)) {
			return null;
		}
		ImageIcon icon = ImageManager.getImageIcon(path, iconSize);
		if (icon == null) {
			ImageManager.prepImage(new ImageManager.ImageTask(path) {
				@Override
				public void imageReady(final boolean changedIcons) {
					if (changedIcons) {
						ApplicationFrame.getTopicTree().repaint();
					}
				}
			});
		}
		return icon;
	}

	/**
	 * Builds one query cache for the whole run; because that cache is in use, each per-player call
	 * sees ownsCache false and leaves it for the final clear.
	 */
	public void restorePlayerTableDefaults(ProgressWindow.Status progress) {
		cacheDataItems(getDefaults(), getDocument(lastData));
		for (final String player : selection) {
			ProgressWindow.performUITask(new Runnable() {
				public void run() {
					restorePlayerTableDefaults(player);
				}
			});
			progress.advance();
		}
		Query.clearQueryCache();
	}

	/**
	 * Writes back and drops the open player first. Only ticked table sections are rebuilt from the
	 * defaults, the info table with 1 fallback row and the stats table with 2, without new
	 * timestamps; recent games are refilled and requeried with the name passed in. A cache is
	 * built and cleared here only when none is already in use.
	 */
	public void restorePlayerTableDefaults(String player) {
		if (editingPlayer != null) {
			storePlayer(editingPlayer);
			editingPlayer = null;
		}

		boolean ownsCache = !Query.isCacheInUse();
		if (ownsCache) {
			cacheDataItems(getDefaults(), getDocument());
		}
		DataTree playerData = getPlayerData(player);
		if (infoTableCheck.isSelected()) {
			initTableFromDefaults(playerData, "INFO", 1, false);
		}
		if (statsTableCheck.isSelected()) {
			initTableFromDefaults(playerData, "", 2, false);
		}
		if (recentGamesCheck.isSelected()) {
			playerData = preprocessRecentGames(playerData);
			updatePlayerDataItems(playerData, player);
			postprocessRecentGames(playerData);
		}

		if (ownsCache) {
			Query.clearQueryCache();
		}
	}

	/**
	 * Gets or creates the player's recent-games subtree, copies the defaults' recent-games data
	 * into it and lets the recent-games element prepare it; callers must hand the returned subtree
	 * to postprocessRecentGames after querying.
	 */
	private DataTree preprocessRecentGames(DataTree playerData) {
		playerData = playerData.putDataTree(RECENT_GAMES); // set up for dynamic query columns
		playerData.copyFrom(getDefaults().getDataTree(RECENT_GAMES));
		recentGames.preprocessDefaults(playerData);
		return playerData;
	}

	private void postprocessRecentGames(DataTree playerData) {
		recentGames.postprocessDefaults(playerData);
	}

	/**
	 * Rebuilds the player's tree from the defaults, stamps every item with the current time in
	 * place of the creation time set by initPlayerDefaults, and reloads the widgets from it on the
	 * UI thread.
	 */
	public void restorePlayerDefaults(int childIndex) {
		final DataTree pd = initPlayerDefaults(selection.get(childIndex));
		pd.markAllToTimestamp(System.currentTimeMillis());
		ProgressWindow.performUITask(new Runnable() {
			public void run() {
				initPlayer(pd, null);
			}
		});
	}

	/**
	 * Empties this player's tree and copies the defaults in, so existing non-default data for the
	 * player is dropped. Then it runs the data queries with the player's name, sets the default photo, and
	 * stamps every item with the document creation date.
	 */
	private DataTree initPlayerDefaults(String player) {
		DataTree playerData = getPlayerData(player);
		for (Object o : playerData) playerData.remove(o instanceof Item ? ((Item) o).getName() : ((DataTree) o).getName());
		playerData.copyFrom(getDefaults());

		// When a caller such as initializeInstance already holds a cache, it is used and left for
		// that caller to clear.
		boolean ownsCache = !Query.isCacheInUse();
		if (ownsCache) {
			cacheDataItems(playerData, ApplicationFrame.getTopicTree().getDocumentNode().getDocument());
		}
		if (recentGamesCheck.isSelected()) {
			recentGames.preprocessDefaults(playerData.getDataTree(RECENT_GAMES));
		}
		// Queries run with the tree's normalized name, so "12 X.Y. Z" is queried as "XY Z".
		updatePlayerDataItems(playerData, playerData.getName());
		if (recentGamesCheck.isSelected()) {
			recentGames.postprocessDefaults(playerData.getDataTree(RECENT_GAMES));
		}

		if (ownsCache) {
			Query.clearQueryCache();
		}
		playerData.put(PHOTO, defaultPlayerPhoto(player));
		playerData.markAllToTimestamp(getDocument().getCreationDate().getTime());
		return playerData;
	}

	/**
	 * Order matters: the editor is opened so this player becomes editingPlayer, pending edits are
	 * stored, the queries are re-run under a fresh cache, and only then are the widgets reloaded
	 * from the updated tree. The wait cursor covers the whole run.
	 */
	public void updatePlayerData(final int childIndex) {
		Cursor oldCursor = ApplicationFrame.getInstance().getCursor();
		ApplicationFrame.getInstance().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		ProgressWindow.performUITask(new Runnable() {
			public void run() {
				getChildEditor(childIndex);
			}
		});
		final DataTree pd = getPlayerData(selection.get(childIndex));
		assert (pd != null && pd == editingPlayer);
		ProgressWindow.performUITask(new Runnable() {
			public void run() {
				storePlayer(pd);
			}
		});
		cacheDataItems(getDefaults(), getDocument());
		DataTree preprocessRecentGames = null;
		if (recentGamesCheck.isSelected()) {
			preprocessRecentGames = preprocessRecentGames(pd); // set up for dynamic query columns
		}
		updatePlayerDataItems(pd, pd.getName());
		if (preprocessRecentGames != null) {
			postprocessRecentGames(preprocessRecentGames); // remove dynamic query columns
		}
		Query.clearQueryCache();
		ProgressWindow.performUITask(new Runnable() {
			public void run() {
				initPlayer(pd, null);
			}
		});
		ApplicationFrame.getInstance().setCursor(oldCursor);
		return;
	}

	/**
	 * Walks the tree depth first, running every string and string-array item through
	 * Query.updateDataInHtml with the player's name and writing the result back under the same
	 * name; other item types are left as they are.
	 */
	void updatePlayerDataItems(DataTree pd, String playerName) {
		// update all data entries in player data
		StatsClient client = getDocument().getStatsClient();
		for (Object o : pd) {
			if (o instanceof Item) {
				Item i = (Item)o;
				switch (i.getType()) {
					case 1: // string item
						String updatedData = Query.updateDataInHtml((String)i.getData(), playerName, client);
						pd.put(i.getName(), updatedData);
						break;
					case 13: // string array item
						String[] data = (String[])i.getData();
						String[] updatedDataArray = new String[data.length];
						for (int j = 0; j < data.length; j++) {
							updatedDataArray[j] = Query.updateDataInHtml(data[j], playerName, client);
						}
						pd.put(i.getName(), updatedDataArray);
						break;
				}
			}
			else if (o instanceof DataTree) {
				updatePlayerDataItems((DataTree)o, playerName);
			}
		}
	}

	/**
	 * getPlayerJersey never returns null, so every label gets a two-character prefix and a space,
	 * such as "07 P" or "## P", which stripJerseyNumber removes again.
	 */
	@Override
	public String getChildLabel(int index) {
		String player = selection.get(index);
		String jersey = getPlayerJersey(player);
		return (jersey != null ? jersey + " " : "") + player;
	}

	/**
	 * Reads the player's number for the team, league and season of the document selected in the
	 * library, left-padded to two digits, taking only the first row; "##" when nothing is found.
	 */
	private String getPlayerJersey(String player) {
		Document doc = ApplicationFrame.getDocumentLibrary().getSelectedDocument();
		String n = StatsManager.queryString("SELECT TOP 1 LPAD( Number, 2, '0' ) FROM PlayerSeason " + " INNER JOIN Player on PlayerSeason.playerid=Player.id " + " INNER JOIN Team on Team.id=PlayerSeason.teamid " + " INNER JOIN League on League.id=Team.leagueid " + " INNER JOIN Season on Season.id=PlayerSeason.seasonid" + " WHERE Player.Name=? AND Team.name=? AND League.nick=? AND Season.name=?", player, doc.getTeam(), doc.getLeague(), doc.getSeason());
		return n == null ? "##" : n;
	}

	/**
	 * A child is empty when it has no tree, or when any ticked section lacks visible text: a table
	 * by isTableEmpty, text whose plain form is blank, a list with only blank items, or a
	 * two-column list blank on both sides. The photo and plays sections never count.
	 */
	@Override
	public boolean isChildEmpty(int index) {
		DataTree data = checkPlayerData(selection.get(index));
		if (data == null) {
			return true;
		}
		if (infoTableCheck.isSelected() && isTableEmpty(data, "INFO")) {
			return true;
		}
		if (statsTableCheck.isSelected() && isTableEmpty(data, "")) {
			return true;
		}
		if (recentGamesCheck.isSelected()) {
			recentGames.isEmpty(data.getDataTree(RECENT_GAMES), getDefaults().getDataTree(RECENT_GAMES));
		}
		if (textCheck.isSelected()) {
			String text = data.getString("text");
			if (text == null || "".equals(HtmlEditor.makePlainText(text).trim())) {
				return true;
			}
		}
		if (listCheck.isSelected()) {
			String[] list = data.getStringArray("list");
			if (list == null) {
				return true;
			}
			else {
				boolean hasText = false;
				for (String item : list) {
					if (!"".equals(HtmlEditor.makePlainText(item).trim())) {
						hasText = true;
					}
				}
				if (!hasText) {
					return true;
				}
			}
		}
		if (list2Check.isSelected()) {
			String[] listL = data.getStringArray("listL");
			boolean hasText = false;
			if (listL != null) {
				for (String itemL : listL) {
					if (!"".equals(HtmlEditor.makePlainText(itemL).trim())) {
						hasText = true;
					}
				}
			}
			String[] listR = data.getStringArray("listR");
			if (listR != null) {
				for (String itemR : listR) {
					if (!"".equals(HtmlEditor.makePlainText(itemR).trim())) {
						hasText = true;
					}
				}
			}
			if (!hasText) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The first two cells are skipped, so {"A", "B", "", " "} counts as empty, and a two-cell
	 * table always does.
	 */
	private boolean isTableEmpty(DataTree player, String suffix) {
		String[] table = player.getStringArray("table" + suffix);
		if (table == null) {
			return true;
		}
		else {
			boolean hasText = false;
			for (int i = 2; i < table.length; i++) { // skip the first two cells
				if (!"".equals(HtmlEditor.makePlainText(table[i]).trim())) {
					hasText = true;
				}
			}
			if (!hasText) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Players no longer in the tree get "visible" = "no"; the new order is read from the tree
	 * labels with jerseys stripped and duplicates skipped, marked "yes", stored as PLAYERS, and
	 * the editor rebuilt. While lastData is null the selection and position listeners skip their
	 * data updates.
	 */
	@Override
	public void notifyChildrenReordered(final TopicNode parent) {
		for (final String child : selection) {
			if (!parent.hasChild(child)) {
				DataTree data = checkPlayerData(child);
				if (data != null) {
					data.put("visible", "no");
				}
			}
		}
		selection.clear();
		for (final Node n : parent) {
			String label = stripJerseyNumber(n.getLabel());
			if (!selection.contains(label)) {
				selection.add(label);
				DataTree data = checkPlayerData(label);
				if (data != null) {
					data.put("visible", "yes");
				}
			}
		}
		String[] players = selection.toArray(new String[selection.size()]);
		lastData.put(PLAYERS, players);
		DataTree data = lastData;
		lastData = null;
		initEditor(getDocument(), data);
	}

	/**
	 * Strips the first three characters when the label starts with two characters that are each a
	 * digit or '#', then a space: "07 P" and "## P" become "P", while "7 P" is unchanged.
	 */
	public static String stripJerseyNumber(String label) {
		if (label.matches("^[#0-9][#0-9] .*")) {
			return label.substring(3);
		}
		return label;
	}

	/**
	 * Writes back and drops the open player, then copies the same-named player's tree from the
	 * other personnel element into this element's tree for that player.
	 */
	@Override
	public void importChildNode(TopicChildLeaf leaf, TopicNode node) {
		if (editingPlayer != null) {
			storePlayer(editingPlayer);
			editingPlayer = null;
		}
		final String localRef = normalizePlayerDataName(leaf.getLabel());
		DataTree pd = ((PersonnelElement)node.getElement()).lastData.getDataTree(localRef);
		importPlayerData(getPlayerData(localRef), pd);
	}

	/**
	 * Copies only ticked sections that exist in the source. The photo path follows the
	 * INCLUDEPHOTO flag; lists copy their items and the bulleted/numbered flags but not item
	 * levels or number format, and a missing right column becomes three null entries.
	 */
	private void importPlayerData(final DataTree target, final DataTree source) {
		if (photoCheck.isSelected() && source.getBoolean(INCLUDEPHOTO) != null) {
			target.put(INCLUDEPHOTO, source.getBoolean(INCLUDEPHOTO, true));
			target.put(PHOTO, source.getString(PHOTO, ""));
		}
		if (textCheck.isSelected() && source.getString("text") != null) {
			target.put("text", source.getString("text"));
		}
		if (listCheck.isSelected() && source.getStringArray("list") != null) {
			target.put("list", source.getStringArray("list"));
			target.put("bulleted", source.getBoolean("bulleted", true));
			target.put("numbered", source.getBoolean("numbered", false));

		}
		if (list2Check.isSelected() && source.getStringArray("listL") != null) {
			target.put("listL", source.getStringArray("listL"));
			target.put("bulletedL", source.getBoolean("bulletedL", true));
			target.put("numberedL", source.getBoolean("numberedL", false));
			target.put("listR", source.getStringArray("listR", new String[3]));
			target.put("bulletedR", source.getBoolean("bulletedR", true));
			target.put("numberedR", source.getBoolean("numberedR", false));
		}
		if (fdPlaysCheck.isSelected() && source.getStringArray(PLAYIDS) != null) {
			target.put(PLAYIDS, source.getStringArray(PLAYIDS));
		}
		// not importing player table data
	}

	@Override
	public boolean hasTable() {
		return statsTableCheck.isSelected() || infoTableCheck.isSelected() || recentGamesCheck.isSelected();
	}

	@Override
	public boolean hasList() {
		return listCheck.isSelected() || list2Check.isSelected();
	}

	@Override
	public boolean hasText() {
		return true;
	}

	/**
	 * Only true spreads to the element's dirty flag; clearing the player flag leaves the element
	 * dirty, so storeEditor still saves the player order and filter.
	 */
	protected void setPlayerDirty(boolean b) {
		isPlayerDirty = b;
		if (b) {
			setDirty(true);
		}
	}
}
