/*
 * A Swing editor for a basketball database that reads connection definitions from a text file,
 * opens one JDBC connection at a time and builds a tabbed frame of table editors over it: league,
 * seasons, teams, players, a scrape schedule, games, box scores, new players and roster
 * management. Choosing another entry in the combo box runs changeLeague, which tidies and closes
 * the old connection, opens the new one and has buildPanels recreate every tab on the new
 * connection. The tab listener reloads a page's queries each time that page is shown. The schedule
 * and games pages hand a chosen game to editCompetition, which selects it on the box score page.
 * The conn field is shared by every editor and listener, and closing the window runs a clean-up
 * pass before the process exits.
 */
package com.wellarel.fastscout.stats.editor;

import com.wellarel.commons.Commons;
import com.wellarel.commons.dictionary.Product;
import com.wellarel.commons.ui.layout.BorderPanel;
import com.wellarel.commons.ui.layout.FlowPanel;
import com.wellarel.commons.ui.layout.JInsetPanel;
import com.wellarel.commons.ui.layout.JSpacer;
import com.wellarel.commons.ui.layout.LeftSidePanel;
import com.wellarel.commons.ui.text.IntegerDocument;
import com.wellarel.commons.util.BrowserLauncher;
import com.wellarel.commons.util.UnhandledExceptionHandler;
import com.wellarel.fastscout.stats.editor.SQLTableEditor.Column;
import com.wellarel.fastscout.stats.editor.scraper.espn;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.HeadlessException;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jdesktop.swingx.JXDatePicker;

/**
 * Basketball Database Editor to allow most of the database to be edited.
 */
public class JDBCBasketballEditor extends JFrame {
	
	// ======================== Database Definition Class ========================

	static class Database {
		/**
		 * One definition per usable line of the definitions file; getDatabases fills these five
		 * fields in the order they appear on the line.
		 */
		String nick;
		String driver;
		String url;
		String username;
		String password;

		/**
		 * Returning the nick makes the combo box show the nick, and RosterDataManagement receives
		 * the same string through db.toString().
		 */
		@Override
		public String toString() {
			return nick;
		}
	} 

	/**
	 * Set by changeLeague before buildPanels runs, because buildPanels decides from this nick
	 * whether to build the scrape schedule page.
	 */
	static Database currentDatabase = null;
	
	// ======================== Main Method ========================

	public static void main(String args[]) {
		JInsetPanel.setBackgroundOpaque(false);
		new JDBCBasketballEditor();
	}

	// ======================== Constants and Statics  ========================
	/* Reads the database definitions from BasketballDatabases.txt in the working directory;
	 * their nicks are shown in the combobox... */
	static Vector<Database> getDatabases() {
		Vector<Database> result = new Vector<Database>();
		try {
			File f = new File(System.getProperty("user.dir"),
					"BasketballDatabases.txt");

			// When the file is missing, the user sees a message and an empty vector is returned,
			// so the combo box starts with no entries.
			if (f.exists()) {
				BufferedReader in = new BufferedReader(new FileReader(f));
				String line = null;
				while ((line = in.readLine()) != null) {
					if (line.startsWith("#"))
						continue; // It's a comment...

					// Fields are separated by one or more spaces. Every non-comment line must hold
					// at least five: nick, driver, url, username, password. A blank or shorter
					// line is skipped.
					String parts[] = line.split(" +");
					// Fields after the fifth are ignored. Because any run of spaces splits the
					// line, no field, the password included, can contain a space.
					if (parts.length < 5)
						continue;

					Database d = new Database();
					d.nick = parts[0];
					d.driver = parts[1];
					d.url = parts[2];
					d.username = parts[3];
					d.password = parts[4];
					result.add(d);
				}
				in.close();
			} else {
				JOptionPane
						.showMessageDialog(null,
								"Cannot Locate BasketballDatabases.txt File.  Exiting.");
			}
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
		return result;
	}

	// Swing Components
	JComboBox leagueCombo = new JComboBox(getDatabases()); // Way to specify
															// which DB to use
	JLabel leagueLabel = new JLabel(); // Name of League
	JButton ok = new JButton("Close");
	JButton findButton = new JButton("Find");
	JTextField findText = new JTextField(25);

	// Connections
	Connection conn = null;

	/**
	 * These indexes must follow the order in which buildPanels adds its tabs. The non-NCAA branch
	 * adds a placeholder tab so that the Games tab stays at 5 and the tabs after it keep their
	 * numbers.
	 */
	public static final int PAGE_League = 0, PAGE_SEASONS = 1, PAGE_TEAMS = 2, PAGE_PLAYERS = 3,
			PAGE_SCRAPER = 4, PAGE_GAMES = 5, PAGE_BOXSCORE = 6, PAGE_NEWPLAYERS = 7, PAGE_ROSTERDATAMANAGEMENT = 8;

	JTabbedPane tabbedPane = new JTabbedPane(JTabbedPane.LEFT, JTabbedPane.SCROLL_TAB_LAYOUT);

	// League Page
	JTextField leagueName;
	JTextField minutesPerGame;

	// Season Page
	SQLTableEditor seasonEditor;

	// Teams Page
	TeamTableEditor teamEditor;

	// Players Page
	PlayerTableEditor playerEditor;
	
	// Roster Data Management Page
	RosterDataManagement rosterDataManagement;

	// Schedule Page
	SQLChoice scheduleSeason;
	SQLTableEditor scheduleEditor;

	// Scraper Page
	SQLChoice scraperSeason;
	SQLTableEditor scraperEditor;
	JButton gotoGame;
	JButton gotoUrl;
	JButton updateSchedule;
	JCheckBox ignoreCompleted;
	JXDatePicker gameDate;

	// Game Page
	JButton gotoGame2;
	JXDatePicker gameDate2;

	// Boxscore Page
	SQLChoice boxscoreSeason;
	SQLChoice boxscoreTeam;
	SQLChoice boxscoreCompetition;
	JCheckBox conferenceOnlyBoxScore;
	SQLChoice conference;
	SQLChoice conference2;
	BoxScoreEditor homeEditor;
	BoxScoreEditor awayEditor;
	BoxScoreTeamEditor teamStatsEditor;
	JButton pasteData;

	// Teams Page
	JCheckBox conferenceOnly;

	// Boxscore Page
	JButton finishGame;
	JButton gotoCompetitionURL;

	// New Players Page
	PlayerTableEditor playerEditor2;

	/**
	 * Holds the Box Score tab panel; buildPanels assigns it.
	 */
	private JInsetPanel boxscorePanel;
	/**
	 * The id of the League row read in changeLeague; leagueListener uses it in the WHERE clause of
	 * its update.
	 */
	private int leagueId;
	/**
	 * While this is true, refreshListener ignores item events. Code that changes several box score
	 * selectors in a row sets it first and then refreshes once, instead of reloading the box
	 * scores after each change.
	 */
	private boolean changeInProgress;
	
	// Modify League Listener
	FocusListener leagueListener = new FocusAdapter() { // This sits on all the of the League fields and fires when one of the loses focus
		// Whichever of the two fields loses focus, both are written back together, and the header
		// label is updated to the new name only when the update succeeds.
		@Override
		public void focusLost(FocusEvent e) {
			PreparedStatement ps = null;
			try {
				ps = conn
						.prepareStatement("UPDATE League SET Name=?, MinutesPerGame=? WHERE id=?");
				ps.setString(1, leagueName.getText());
				// The minutes field was created with an IntegerDocument, so the cast holds and the
				// number comes from the document rather than from parsing the text.
				ps.setInt(2, ((IntegerDocument) minutesPerGame.getDocument())
						.getValue());
				ps.setInt(3, leagueId);
				ps.execute();
				leagueLabel.setText(leagueName.getText());
			} catch (Exception ex) {
				new UnhandledExceptionHandler().uncaughtException(ex);
			} finally {
				try {
					ps.close();
				} catch (Exception ex) {
				}
			}
		}
	};
	
	// ======================== Constructor ========================

	public JDBCBasketballEditor() throws HeadlessException {
		super("Edit Basketball Database");		
		Commons.init(this, Product.JDBC_BASKETBALL_EDITOR, "4.2.1");		
		// The first connection and all the tabs are built before the listeners are attached and
		// before the frame is packed, so pack() measures tabs that already exist.
		changeLeague((Database) leagueCombo.getSelectedItem());
		leagueCombo.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				changeLeague((Database) leagueCombo.getSelectedItem());
			}
		});
		findButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				findText(findText.getText());
			}
		});
		ok.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				close();
			}
		});
		// Paired with DO_NOTHING_ON_CLOSE below: the window close button, like the Close button,
		// goes through close(), so the clean-up queries run before exit.
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent we) {
				close();
			}
		});
		
		tabbedPane.setPreferredSize(new Dimension(850, 500));
		// Each time a tab is shown, its data is reloaded from the database. The scrape page checks
		// for null because its fields are null for databases whose nick does not contain NCAA.
		tabbedPane.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent ce) {
				if (tabbedPane.getSelectedIndex() == PAGE_PLAYERS)
					playerEditor.refresh();
				if (tabbedPane.getSelectedIndex() == PAGE_ROSTERDATAMANAGEMENT)
					rosterDataManagement.refresh();
				if (tabbedPane.getSelectedIndex() == PAGE_SCRAPER) {
					if (scraperSeason != null)
						scraperSeason.refresh();
					if (scraperEditor != null)
						scraperEditor.buildQuery();
				}
				if (tabbedPane.getSelectedIndex() == PAGE_GAMES) {
					scheduleSeason.refresh();
					scheduleEditor.buildQuery();
				}
				if (tabbedPane.getSelectedIndex() == PAGE_BOXSCORE) {
					// The three selectors are refreshed with their item events suppressed, and
					// refreshBoxScores then runs once for the final selection.
					changeInProgress = true;
					boxscoreSeason.refresh();
					boxscoreTeam.refresh();
					boxscoreCompetition.refresh();

					changeInProgress = false;
					refreshBoxScores();
				}
				if (tabbedPane.getSelectedIndex() == PAGE_NEWPLAYERS)
					playerEditor2.refresh2();

			}
		});

		getContentPane().add(
				new FlowPanel(FlowLayout.LEFT, 10, 10, new Object[] {
						leagueCombo, leagueLabel }), BorderLayout.NORTH);
		getContentPane().add(tabbedPane, BorderLayout.CENTER);
		getContentPane()
				.add(new FlowPanel(FlowLayout.CENTER, 10, 10, new Object[] {
						findText, 1, findButton, 30, ok }), BorderLayout.SOUTH);

		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		pack();
		// Centers the packed frame. For example, a 1920-pixel-wide screen and a 900-pixel-wide
		// frame give x = (1920 - 900) / 2 = 510.
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		setLocation((screenSize.width - getWidth()) / 2,
				(screenSize.height - getHeight()) / 2);
		setVisible(true);
	}
	
	/**
	 * Replaces two fixed substrings of a stored box score URL before it is opened in the browser.
	 * A URL that contains neither substring is returned unchanged.
	 */
	private String BoxScoreProcessUrl(String url) {
		url = url.replace("http://data.ncaa.com/jsonp", "www.ncaa.com");
		url = url.replace("/boxscore.json","#boxscore");
		return url;
	}

	/**
	 * Only the Teams, scrape schedule and Games tabs support searching; every other tab shows a
	 * message. An empty search string does nothing.
	 */
	private void findText(String text) {
		JTable table = null;
		switch (tabbedPane.getSelectedIndex()) {
		case PAGE_TEAMS:
			table = teamEditor.table;
			break;
		case PAGE_SCRAPER:
			table = scraperEditor.table;
			break;
		case PAGE_GAMES:
			table = scheduleEditor.table;
			break;
		}

		if (table == null) {
			JOptionPane.showMessageDialog(null, "Find not supported on this page.");
			return;
		}
		
		if(text.length() > 0) {
			// The search starts on the row after the current selection and wraps around. For
			// example, with 10 rows and row 7 selected it checks rows 8 and 9, then rows 0 to 7.
			// With no selection, getSelectedRow() is -1, so the search starts at row 0 and the
			// wrap loop is empty.
			int startRow = Math.max(table.getSelectedRow() + 1, 0);
			int foundRow = -1;
			int foundCol = 0;
			
			for (int row = startRow; row < table.getRowCount(); row++) {
				if (foundInRow(table, row, text)) {
					foundRow = row;
					break;
				}
			}
			
			if (foundRow < 0) {
				for (int row = 0; row < startRow; row++) {
					if (foundInRow(table, row, text)) {
						foundRow = row;
						break;
					}
				}
			}
			
			if(foundRow >= 0) {
				// A match always selects column 0 of the found row. If no row matches, the
				// selection is left as it was.
				table.changeSelection(foundRow, foundCol, false, false);
			}
		}
	}

	/**
	 * Each cell is matched on the text its renderer would display, not on the raw model value, so
	 * a column that stores an id but shows a name is searched by the name. The text is read by
	 * calling getText reflectively. A renderer without that method throws, and its cell is
	 * skipped. The match is case-insensitive.
	 */
	private boolean foundInRow(JTable table, int row, String text) {
		for (int col = 0; col < table.getColumnCount(); col++) {
			String rendered = null;
			try {
				Object valueObj = table.getValueAt(row, col);
				/* This tries to get the rendered string for purposes of searching... */
				Component rendererComp = table.getCellRenderer(row, col).getTableCellRendererComponent(table, valueObj, false, false, row, col);
				Method getTextMethod = rendererComp.getClass().getMethod("getText");
				rendered = getTextMethod.invoke(rendererComp).toString();
			} catch (Exception ex) {
			}
			if (rendered != null && rendered.toUpperCase().contains(text.toUpperCase()))
				return true;
		}
		
		return false;
	}

	/**
	 * The old connection is cleaned and closed first. When no connection is open yet, the
	 * exception is absorbed by the empty catch.
	 */
	private void changeLeague(Database db) {
		try {
			cleanDatabase();
			conn.close();
		} catch (Exception ex) {
		}

		currentDatabase = db;
		// New text fields are created on every switch, so a field from the previous league, which
		// still carries leagueListener, is never shown again; buildPanels puts these new fields on
		// the League tab.
		leagueName = new JTextField("", 30);
		minutesPerGame = new JTextField(new IntegerDocument(), "", 5);

		Statement statement = null;
		try {
			Class.forName(db.driver);
			conn = DriverManager.getConnection(db.url, db.username, db.password);
			conn.setAutoCommit(true);

			statement = conn.createStatement();
			// The session time zone is set once per connection, before any query runs.
			statement.execute("SET time_zone='EST'");

			// Only the first row of League is read; it supplies the header label, both editable
			// fields and leagueId.
			ResultSet rs = statement.executeQuery("select * from League");
			rs.next();
			leagueLabel.setText(rs.getString("Name") + " (" + rs.getString("Nick") + ")");
			leagueName.setText(rs.getString("Name"));
			minutesPerGame.setText(String.valueOf(rs.getInt("MinutesPerGame")));
			leagueId = rs.getInt("id");
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				statement.close();
			} catch (Exception ex) {
			}
		}

		leagueName.addFocusListener(leagueListener);
		minutesPerGame.addFocusListener(leagueListener);
		buildPanels();
	}
	
	/**
	 * Runs four tidy-up statements in order: missing games-started counts become 0, player rows
	 * with no games played are deleted, then player and team stat rows are deleted when no
	 * Competition row has their competition id with their team as home or away team. An
	 * SQLException stops the remaining statements silently.
	 */
	private void cleanDatabase() {
		try {
			conn.createStatement()
			.execute(
					"update CompetitionPlayerStats set gamesstarted = 0 where gamesstarted is null");
			conn.createStatement()
			.execute(
					"delete from CompetitionPlayerStats where gamesplayed is null OR gamesplayed=0");
			conn.createStatement()
			.execute(
					"delete from competitionplayerstats where id in ("
							+ "     select cps.id"
							+ "    from CompetitionPlayerStats cps "
							+ "       left outer join Competition c on cps.competitionid = c.id and cps.teamid in (c.hometeamid, c.awayteamid)"
							+ "    where c.id is null)");

			conn.createStatement()
			.execute(
					"delete from competitionteamstats where id in ("
							+ "     select cts.id"
							+ "    from CompetitionTeamStats cts "
							+ "       left outer join Competition c on cts.competitionid = c.id and cts.teamid in (c.hometeamid, c.awayteamid)"
							+ "    where c.id is null)");
		} catch (SQLException sex) {
		}
	}

	/**
	 * Tidies the database, closes the connection and ends the process. This is the only exit path,
	 * because the frame's default close operation does nothing.
	 */
	private void close() {
		cleanDatabase();
		try {
			conn.close();
		} catch (Exception e) {
		}
		setVisible(false);
		System.exit(0);
	}

	// Build each of the panels...
	@SuppressWarnings("unchecked")
	private void buildPanels() {
		// Every tab is removed and recreated against the current conn, so no editor from the
		// previous league keeps a reference to the old connection.
		tabbedPane.removeAll();
		Database db = (Database) leagueCombo.getSelectedItem();

		// League Page
		JInsetPanel p = new LeftSidePanel(new Object[] { new JSpacer(20, 20),
				"League Full Name:", leagueName, Integer.valueOf(15),
				"Minutes Per Game:", minutesPerGame });
		p.setBorder(BorderFactory.createTitledBorder("League Information"));
		tabbedPane.add(p, "League");

		// Season Page
		seasonEditor = new SQLTableEditor(
				conn,
				"Season",
				new Column[] {
						new Column("Name", Types.VARCHAR, 50),
						new Column("Abrv", Types.VARCHAR, 50),
						new Column("StartDate", Types.DATE, 0),
						new Column("EndDate", Types.DATE, 0),
						new Column("LeagueId", null, Types.INTEGER, 0, null,
								null, Integer.valueOf(leagueId)) });

		p = new BorderPanel(new Component[] { seasonEditor });
		p.setBorder(BorderFactory.createTitledBorder("Seasons"));
		tabbedPane.add(p, "Seasons");
		
		seasonEditor.setOrderBy("Name");
		seasonEditor.setInsertFromDialog(true, this);
		seasonEditor.buildQuery();
		
		// Teams page
		conferenceOnly = new JCheckBox("Include Conference Teams Only");
		conferenceOnly.setSelected(true);

		teamEditor = new TeamTableEditor(conn, conferenceOnly.isSelected());
		
		conferenceOnly.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				teamEditor.buildQuery(conferenceOnly.isSelected());
			}
		});

		p = new BorderPanel(new Component[] { teamEditor, conferenceOnly });
		p.setBorder(BorderFactory.createTitledBorder("Teams"));
		tabbedPane.add(p, "Teams");

		// Players Page
		playerEditor = new PlayerTableEditor(conn, true, false, this);
		
		p = new BorderPanel(new Component[] { playerEditor });
		p.setBorder(BorderFactory.createTitledBorder("Players"));
		tabbedPane.add(p, "Players");
		playerEditor.buildQuery();
	
		
		// Scraper Page (NCAA Only)
		if (currentDatabase.nick.contains("NCAA")) {

			// The scrape schedule page is built only when the current nick contains NCAA;
			// otherwise the else branch adds a blank tab at the same index.
			scraperSeason = new SQLChoice(conn, "Season", "Name", "Name desc");
			gameDate = new JXDatePicker(new Date());
			conference = new SQLChoice(conn, "ConferenceList", "Conference",
					"Conference asc");
			// An empty conference selection clears the filter and lets the team drop-downs list
			// every team. Otherwise, games are limited to those whose home team is in the chosen
			// conference, and both team drop-downs list only that conference's teams. Either way,
			// the table is queried again.
			conference.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent ie) {
					if (conference.getSelectedString() == null
							|| conference.getSelectedString().length() == 0) {
						scraperEditor.setWhere(null);
						for (Column c : scraperEditor.columns)
							if (c.name.equals("AwayTeamId")
									|| c.name.equals("HomeTeamId"))
								c.choice.setSQLTable("Team", "Name", "Name");
					} else {
						scraperEditor
								.setWhere(" EXISTS (select * from Team where ID = HomeTeamID and Conference='"
										+ conference.getSelectedString() + "')");
						for (Column c : scraperEditor.columns)
							if (c.name.equals("AwayTeamId")
									|| c.name.equals("HomeTeamId"))
								c.choice.setSQL("select Id, Name from Team where Conference = '"
										+ conference.getSelectedString()
										+ "' order by Name");
					}
					scraperEditor.buildQuery();
				}
			});

			// The fixed indexes used by the buttons and by createCompetition refer to positions in
			// this array: 0 GameDate, 2 away team, 3 home team, 4 BoxScoreURL, 5 Status, 6
			// CompetitionId, 10 SeasonId and 11 ID. Reordering these columns means updating every
			// one of those reads.
			scraperEditor = new SQLTableEditor(
					conn,
					"Schedule",
					new Column[] {
							new Column("GameDate", "GameDate", Types.DATE, 0,
									null, null, gameDate),
							new Column("GameTime", "GameTime", Types.TIME, 0,
									null, null, null),
							new Column("AwayTeamId", "Away", Types.INTEGER, 0,
									"Team", "Name", null),
							new Column("HomeTeamId", "Home", Types.INTEGER, 0,
									"Team", "Name", null),
							new Column("BoxScoreURL", "URL", Types.VARCHAR, 200,
									null, null, null),
							new Column("Status", "Status", Types.INTEGER, 0,
									null, null, null),
							new Column("CompetitionId", "Comp ID",
									Types.INTEGER, 0, null, null, null),
							new Column("Created", "Created", Types.TIMESTAMP,
									0, null, null, null),
							new Column("Source", "Source", Types.VARCHAR, 45,
									null, null, null),
							new Column("Scraped", "Scraped", Types.TIMESTAMP,
									0, null, null, null),
							new Column("SeasonId", "SeasonId", Types.INTEGER,
									0, null, null, scraperSeason),
							new Column("ID", "ID", Types.INTEGER, 0, null,
									null, null),
							new Column("IsNeutral", Types.BOOLEAN, 0) });

			// Opens the selected row's box score URL in the browser. It does nothing when no row
			// is selected or the URL cell is empty.
			gotoUrl = new JButton(new AbstractAction("Go To Box URL") {
				public void actionPerformed(ActionEvent ae) {
					int row = scraperEditor.table.getSelectedRow();
					if (row == -1)
						return;

					Object boxScoreUrl = scraperEditor.tableModel.getValueAt(row, 4);
					if (boxScoreUrl == null)
						return;
					
					String url = boxScoreUrl.toString();					
					BrowserLauncher.openURL(BoxScoreProcessUrl(url));
				}
			});

			// Resolves the selected schedule row to a competition id, first from the CompetitionId
			// column, then by lookup, then, if the user agrees, by creating a competition. It
			// refuses a game whose schedule Status is -1, then opens the game on the box score
			// page.
			gotoGame = new JButton(new AbstractAction("Go To Game") {
				public void actionPerformed(ActionEvent ae) {
					int row = scraperEditor.table.getSelectedRow();
					if (row == -1)
						return;

					// Competition ID in the column
					int competitionId = 0;

					Object competitionIdObj = scraperEditor.tableModel
							.getValueAt(row, 6);
					if (competitionIdObj != null)
						try {
							competitionId = Integer.parseInt(competitionIdObj
									.toString());
						} catch (Exception ex) {
						}

					// If there is no stored id, the code looks for a competition with the same
					// home team, away team and start date, and writes any id it finds back into
					// the row.
					if (competitionId == 0) {
						// Try to match by finding a matching competition...
						Statement statement = null;
						try {
							statement = conn.createStatement();
							Date date = (Date) scraperEditor.tableModel
									.getValueAt(row, 0);
							int homeTeamId = (Integer) scraperEditor.tableModel
									.getValueAt(row, 3);
							int awayTeamId = (Integer) scraperEditor.tableModel
									.getValueAt(row, 2);
							String dateStr = date.toString();

							ResultSet rs = statement
									.executeQuery("select ID from Competition where HomeTeamId="
											+ homeTeamId
											+ " and AwayTeamId="
											+ awayTeamId
											+ " and Date(Start)='"
											+ dateStr
											+ "'");
							if (rs.next()) {
								competitionId = rs.getInt("ID");
								scraperEditor.tableModel.setValueAt(
										competitionId, row, 6);
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						} finally {
							try {
								statement.close();
							} catch (Exception ex) {
							}
						}
					}

					boolean grabLock = false;

					// Declining the dialog ends the action. A newly created competition is written
					// into the row, and the lock check below is skipped.
					if (competitionId == 0) {
						if (JOptionPane
								.showConfirmDialog(
										JDBCBasketballEditor.this,
										"<html>The selected game has not been scraped yet.<br>Do you want to create this game manually?",
										"Create Game",
										JOptionPane.YES_NO_OPTION,
										JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION)
							return;

						// Create Competition
						competitionId = createCompetition(row);

						if (competitionId != 0) {
							scraperEditor.tableModel.setValueAt(competitionId,
									row, 6);
							// Status -1 is the value the check below treats as "being edited".
							scraperEditor.tableModel.setValueAt(-1, row, 5);
							grabLock = true;
						}
					}

					// Reads the row's current Status from the database by its ID column. A value
					// of -1 stops the action with a message; any other value, and a failed query,
					// let it continue.
					if (!grabLock) {
						// Make sure it's not already being edited...
						String sql = "select Status from Schedule where id = ?";

						PreparedStatement statement = null;
						try {
							statement = conn.prepareStatement(sql);
							statement
									.setInt(1,
											(Integer) scraperEditor.tableModel
											.getValueAt(row, 11));

							ResultSet rs = statement.executeQuery();
							if (rs.next() && rs.getInt(1) == -1)
								JOptionPane.showMessageDialog(null,
										"This game is already being edited.");
							else
								grabLock = true;

						} catch (Exception e) {
						} finally {
							try {
								statement.close();
							} catch (Exception e) {
							}
						}
						if(!grabLock)
							return;
					}

					// Opens the box score page on the row's season and home team.
					if (competitionId != 0 && grabLock) {
						Integer season = (Integer) scraperEditor.tableModel
								.getValueAt(row, 10);
						Integer homeTeamId = (Integer) scraperEditor.tableModel
								.getValueAt(row, 3);
						editCompetition(competitionId, season, homeTeamId);
					}
				}
			});

			ignoreCompleted = new JCheckBox("Ignore Completed");
			ignoreCompleted.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent ae) {
					// When the box is ticked, only rows with Status at or below 0, or at or above
					// 100, are listed; when it is cleared, the filter is removed.
					scraperEditor.where = ignoreCompleted.isSelected() ? " (Status <= 0 or Status >= 100) "
							: null;
							scraperEditor.buildQuery();
				}
			});

			updateSchedule = new JButton("Check for Updates");
			updateSchedule.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent ae) {
					// The check runs only when the selected nick is exactly NCAAB or WNCAAB; any
					// other league does nothing. The update is done entirely by constructing the
					// scraper object, which is not kept, and any failure is swallowed.
					String cmd = null;
					if(leagueCombo.getSelectedItem().toString().equals("NCAAB")){
						cmd = "http://espn.go.com/mens-college-basketball/schedule?date=";
					}
					else if(leagueCombo.getSelectedItem().toString().equals("WNCAAB")){
						cmd = "http://espn.go.com/womens-college-basketball/schedule?date=";
					}
					
					if (cmd != null) {
						try {
							Date date = gameDate.getDate();
							Calendar c = Calendar.getInstance();
							c.setTime(date);
							// The window runs from 3 days before to 14 days after the picked date.
							// For example, a picked date of the 10th scans from the 7th to the
							// 24th.
							c.add(Calendar.DAY_OF_YEAR, -3);
							Date dt1=c.getTime();
							
							c.setTime(date);
							c.add(Calendar.DAY_OF_YEAR, 14);
							Date dt2=c.getTime();
							espn e = new espn(dt1, dt2, cmd, conn);
						} catch (Exception e) {
						}
					}
				}
			});

			p = new BorderPanel(
					3,
					3,
					new Component[] {
							scraperEditor,
							new FlowPanel(new Object[] { ignoreCompleted,
									Integer.valueOf(5), "Game Date Filter: ",
									gameDate, Integer.valueOf(10),
									"Conf: ", conference, Integer.valueOf(10),
									gotoUrl, Integer.valueOf(5), updateSchedule }),
									null, gotoGame });
			p.setBorder(BorderFactory.createTitledBorder("Scraper Schedule"));
			tabbedPane.add(p, "Schedule");
			scraperEditor.setOrderBy("GameDate, GameTime, ID desc");
			scraperEditor.setInsertFromDialog(true, this);
			scraperEditor.buildQuery();
		} else {
			// Nulling these fields is what the tab listener tests before refreshing this page.
			scraperSeason = null;
			scraperEditor = null;
			tabbedPane.add(new JLabel(""), "Scraper");
		}

		// Schedule Page
		scheduleSeason = new SQLChoice(conn, "Season", "Name", "Name desc");
		gameDate2 = new JXDatePicker(new Date());
		conference2 = new SQLChoice(conn, "ConferenceList", "Conference",	"Conference asc");
		
		conference2.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent ie) {
				if (conference2.getSelectedString() == null || conference2.getSelectedString().length() == 0) {
					scheduleEditor.setWhere(null);
					for (Column c : scheduleEditor.columns)
						if (c.name.equals("AwayTeamId") || c.name.equals("HomeTeamId"))
							c.choice.setSQLTable("Team", "Name", "Name");
				} else {
					scheduleEditor.setWhere(" EXISTS (select * from Team where ID = HomeTeamID and Conference='" + conference2.getSelectedString() + "')");
					for (Column c: scheduleEditor.columns)
						if (c.name.equals("AwayTeamId") || c.name.equals("HomeTeamId"))
							c.choice.setSQL("select Id, Name from Team where Conference = '" + conference2.getSelectedString() + "' order by Name");
				}
				scheduleEditor.buildQuery();
			}
		});
		
		// Column positions matter to gotoGame2: 0 is the competition ID and 2 is AwayTeamId.
		scheduleEditor = new SQLTableEditor(conn, "Competition",
				new Column[] {
						new Column("ID", "ID", Types.INTEGER, 0, null, null, null),
						new Column("Start", "Date", Types.DATE, 0, null, null, gameDate2),
						new Column("AwayTeamId", "Away", Types.INTEGER, 0,"Team", "Name", null),
						new Column("HomeTeamId", "Home", Types.INTEGER, 0, "Team", "Name", null),
						new Column("Type", "Type", Types.VARCHAR, 100, null,null, new String[] { "Regular Season", "Pre-Season", "Post Season" }),
						new Column("Attendance", Types.INTEGER, 0),
						new Column("Neutral", Types.BOOLEAN, 0),
						new Column("Conference", Types.BOOLEAN, 0),
						new Column("SeasonId", null, Types.INTEGER, 0, null,	null, scheduleSeason) });

		// Registers two deletes keyed by CompetitionID with the editor, so a competition's player
		// and team stat rows are tied to deleting the competition.
		scheduleEditor.addSubDeleteStatement("DELETE FROM CompetitionPlayerStats where CompetitionID=?");
		scheduleEditor.addSubDeleteStatement("DELETE FROM CompetitionTeamStats where CompetitionID=?");
		scheduleEditor.orderBy = "Date(GameDate), HomeTeamId";
		// Opens the selected competition on the box score page, using the Games page's season and
		// the row's away team. A row whose ID is not an Integer is ignored.
		gotoGame2 = new JButton(new AbstractAction("Go To Game") {
			public void actionPerformed(ActionEvent ae) {
				int row = scheduleEditor.table.getSelectedRow();
				if (row == -1)
					return;

				Object competitionIdObj = scheduleEditor.tableModel.getValueAt(row, 0);
				if (!(competitionIdObj instanceof Integer))
					return;

				if (((Integer) competitionIdObj).intValue() == 1)
					return;

				editCompetition((Integer) competitionIdObj,	scheduleSeason.getSelectedId(),	(Integer) scheduleEditor.tableModel.getValueAt(row, 2));
			}
		});

		p = new BorderPanel(
				3,
				3,
				new Component[] {
						scheduleEditor,
						new FlowPanel(new Object[] { "Season: ", scheduleSeason,
								Integer.valueOf(10), "Game Date Filter: ",
								gameDate2, Integer.valueOf(10), "Conf: ", conference2 }),
								null, gotoGame2 });
		p.setBorder(BorderFactory.createTitledBorder("Games"));
		tabbedPane.add(p, "Games");
		scheduleEditor.setOrderBy("Start");
		scheduleEditor.setInsertFromDialog(true, this);
		scheduleEditor.buildQuery();

		// Boxscore Page
		conferenceOnlyBoxScore = new JCheckBox("Conf Only");
		conferenceOnlyBoxScore.setSelected(true);
		conferenceOnlyBoxScore.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				// Switches the team list between teams that have a Conference value and all teams,
				// then reloads it.
				boxscoreTeam.setWhereClause(conferenceOnlyBoxScore
						.isSelected() ? "Conference is not null" : null);
				boxscoreTeam.refresh();
			}
		});

		gotoCompetitionURL = new JButton(new AbstractAction("Goto Boxscore") {
			public void actionPerformed(ActionEvent ae) {
				// Looks up the box score URL from the Schedule row of the selected game and opens
				// it; nothing happens when there is no such row.
				int competitionId = boxscoreCompetition.getSelectedId();
				String url = getBoxScoreURLForCompetition(conn, competitionId);
				if (url != null)
					BrowserLauncher.openURL(BoxScoreProcessUrl(url));
			};
		});

		finishGame = new JButton(new AbstractAction("Finish Boxscore") {
			public void actionPerformed(ActionEvent ae) {
				// Only rows still at Status 0 or below are moved to 2, so finishing an already
				// finished game changes nothing. Errors are swallowed, and the view returns to the
				// scrape tab either way.
				String sql = "update Schedule set Status = 2 where CompetitionId=? and Status <= 0";
				int competitionId = boxscoreCompetition.getSelectedId();
				PreparedStatement statement = null;
				try {
					statement = conn.prepareStatement(sql);
					statement.setInt(1, competitionId);
					statement.executeUpdate();
				} catch (Exception ex) {
				} finally {
					try {
						statement.close();
					} catch (Exception ex) {
					}
				}

				tabbedPane.setSelectedIndex(PAGE_SCRAPER);
			}
		});

		boxscoreSeason = new SQLChoice(conn, "Season", "Name", "Name desc");
		boxscoreTeam = new SQLChoice(conn, "Team", "Name", conferenceOnlyBoxScore.isSelected() ? "Conference is not null"
				: null, "DisplayName");
		// Lists the games of the chosen team in the chosen season, newest first, each labeled with
		// its start date and time and "away @ home". The two placeholders, season and then team,
		// are in the same order as the two selectors passed after the query.
		boxscoreCompetition = new SQLChoice(
				conn,
				"SELECT Comp.id,CONCAT(DATE_FORMAT(Comp.Start,'%a %b %e %Y %k:%i'),', ',Away.Name,' @ ',Home.Name) from Competition Comp,Team Home,Team Away  WHERE SeasonId=? AND HomeTeamId=Home.id AND AwayTeamId=Away.id AND ? in (HomeTeamId,AwayTeamId) ORDER BY Comp.Start DESC,Away.Name,Home.Name",
				boxscoreSeason, boxscoreTeam);
		homeEditor = new BoxScoreEditor(conn, true);
		awayEditor = new BoxScoreEditor(conn, false);
		teamStatsEditor = new BoxScoreTeamEditor(conn);

		pasteData = new JButton(new AbstractAction("Paste Data") {
			public void actionPerformed(ActionEvent ae) {
				new PasteBoxScoreBasketball(JDBCBasketballEditor.this, homeEditor,
						awayEditor, conn, boxscoreSeason
						.getSelectedId());
				refreshBoxScores();
			}
		});

		// One listener serves all three selectors. Any selection change reloads the box score
		// editors unless changeInProgress is set.
		ItemListener refreshListener = new ItemListener() {
			public void itemStateChanged(ItemEvent ie) {
				if (!changeInProgress)
					refreshBoxScores();
			}
		};

		boxscoreSeason.addItemListener(refreshListener);
		boxscoreTeam.addItemListener(refreshListener);
		boxscoreCompetition.addItemListener(refreshListener);

		// The away editor is placed before the home editor, then the team stats editor, and the
		// scroll pane holds all three.
		p = new LeftSidePanel(FlowLayout.LEFT, 5, true, new Object[] {
				awayEditor, homeEditor, teamStatsEditor });
		JScrollPane sp = new JScrollPane(p);
		boxscorePanel = new BorderPanel(3,3, new Component[] { sp, new FlowPanel(new Object[] {
				"Season: ", boxscoreSeason, Integer.valueOf(5),
				"Team: ", boxscoreTeam, Integer.valueOf(5),
				conferenceOnlyBoxScore, Integer.valueOf(5),
				"Game: ", boxscoreCompetition,
				Integer.valueOf(10), pasteData, Integer.valueOf(10),
				finishGame, Integer.valueOf(10), gotoCompetitionURL }) });
		boxscorePanel.setBorder(BorderFactory
				.createTitledBorder("Box Score"));
		tabbedPane.add(boxscorePanel, "Box Score");

		// NewPlayers Page
		playerEditor2 = new PlayerTableEditor(conn, true, true, this);
		p = new BorderPanel(new Component[] { playerEditor2 });
		p.setBorder(BorderFactory.createTitledBorder("New Players"));
		tabbedPane.add(p, "New Players");		
		playerEditor2.buildQuery();

		//Roster Data Management Page
		rosterDataManagement = new RosterDataManagement(conn, db.toString());
		p = new BorderPanel(new Component[] { rosterDataManagement });
		p.setBorder(BorderFactory.createTitledBorder("Roster Mgt."));
		tabbedPane.add(p, "Roster Mgt.");
	}

	/**
	 * Returns the ScheduleURL of the first TeamURL row for the team, or null when there is no row
	 * or the query fails.
	 */
	private String getScheduleURL(Connection conn, int teamId) {
		String result = null;
		PreparedStatement s = null;
		try {
			s = conn.prepareStatement("select ScheduleURL from TeamURL where TeamId = ?");
			s.setInt(1, teamId);
			ResultSet rs = s.executeQuery();
			if (rs.next())
				result = rs.getString(1);
		} catch (Exception e) {
		} finally {
			try {
				s.close();
			} catch (Exception ex) {
			}
		}
		return result;
	}

	/**
	 * Returns the BoxScoreURL of the first Schedule row for the competition, or null when there is
	 * no row or the query fails.
	 */
	private String getBoxScoreURLForCompetition(Connection conn, int competitionId) {
		String result = null;
		PreparedStatement s = null;
		try {
			s = conn.prepareStatement("select BoxScoreURL from Schedule where CompetitionId = ?");
			s.setInt(1, competitionId);
			ResultSet rs = s.executeQuery();
			if (rs.next())
				result = rs.getString(1);
		} catch (Exception e) {
		} finally {
			try {
				s.close();
			} catch (Exception ex) {
			}
		}
		return result;
	}

	/**
	 * Inserts a Regular Season competition for a scrape schedule row and returns its generated id,
	 * or 0 on an SQLException. The venue is taken from the home team, and the Conference flag is
	 * the SQL comparison of the two teams' conferences.
	 */
	@SuppressWarnings({ "resource", "unused" })
	private Integer createCompetition(int row) {
		PreparedStatement s = null;
		Integer competitionId = 0;
		try {
			s = conn
					.prepareStatement(
							"INSERT INTO Competition (SeasonId, Start, HomeTeamId, AwayTeamId, Type, Attendance,  Neutral, VenueId, Conference) "
									+ "VALUES (?,?,?,?,'Regular Season',0,0,(SELECT VenueId FROM Team WHERE Team.Id=?), "
									+ "(SELECT HomeTeam.Conference=AwayTeam.Conference FROM Team AS HomeTeam, Team AS AwayTeam WHERE HomeTeam.id=? AND AwayTeam.id=?))",
									Statement.RETURN_GENERATED_KEYS);
			// Parameters 3, 5 and 6 are the home team id (column 3); parameters 4 and 7 are the
			// away team id (column 2). The season comes from column 10, and the date is bound as
			// the string form of the row's Date.
			s.setInt(1, (Integer) scraperEditor.tableModel.getValueAt(row, 10));
			s.setString(2, ((Date) scraperEditor.tableModel.getValueAt(row, 0)).toString());
			s.setInt(3, (Integer) scraperEditor.tableModel.getValueAt(row, 3));
			s.setInt(4, (Integer) scraperEditor.tableModel.getValueAt(row, 2));
			s.setInt(5, (Integer) scraperEditor.tableModel.getValueAt(row, 3));
			s.setInt(6, (Integer) scraperEditor.tableModel.getValueAt(row, 3));
			s.setInt(7, (Integer) scraperEditor.tableModel.getValueAt(row, 2));
			s.executeUpdate();

			// The id of the new row comes from the generated keys requested through
			// RETURN_GENERATED_KEYS.
			ResultSet rs = s.getGeneratedKeys();
			rs.next();
			competitionId = rs.getInt(1);
			rs.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return competitionId;
	}

	/**
	 * A selected id of 0 or more loads that competition into all three editors; a negative id
	 * clears them.
	 */
	private void refreshBoxScores() {
		int competitionId = boxscoreCompetition.getSelectedId();
		if (competitionId >= 0) {
			homeEditor.setCompetition(competitionId);
			awayEditor.setCompetition(competitionId);
			teamStatsEditor.setCompetition(competitionId);
		} else {
			homeEditor.clear();
			awayEditor.clear();
			teamStatsEditor.clear();
		}
	}

	/**
	 * The selectors are set outer to inner, because the competition list depends on season and
	 * team. Item-driven refreshes are suppressed meanwhile, and switching to the box score tab
	 * makes its change listener reload the selectors and then the box scores.
	 */
	public void editCompetition(int competitionId, int season, int teamId) {
		changeInProgress = true;
		boxscoreSeason.setSelectedId(season);
		boxscoreTeam.setSelectedId(teamId);
		boxscoreCompetition.setSelectedId(competitionId);
		changeInProgress = false;
		tabbedPane.setSelectedIndex(JDBCBasketballEditor.PAGE_BOXSCORE);
	}
}
