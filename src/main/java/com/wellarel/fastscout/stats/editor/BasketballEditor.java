/*
 * A modal dialog that edits one basketball statistics database at a time: league details, seasons,
 * teams, players, schedule and per-game box scores, each on its own tab. Choosing a league in the
 * combo cleans and closes the current H2 connection, opens that league's file, brings its schema
 * up to date and rebuilds every tab on the new connection. Every editor shares the single
 * connection held in conn. Closing through Ok or the window runs the same cleanup and closes the
 * connection.
 */
package com.wellarel.fastscout.stats.editor;

import com.wellarel.commons.Commons;
import com.wellarel.commons.dictionary.Product;
import com.wellarel.commons.license.License;
import com.wellarel.commons.ui.layout.BorderPanel;
import com.wellarel.commons.ui.layout.FlowPanel;
import com.wellarel.commons.ui.layout.JInsetPanel;
import com.wellarel.commons.ui.layout.JSpacer;
import com.wellarel.commons.ui.layout.LeftSidePanel;
import com.wellarel.commons.ui.text.IntegerDocument;
import com.wellarel.commons.util.UnhandledExceptionHandler;
import com.wellarel.fastscout.ApplicationFrame;
import com.wellarel.fastscout.Data;
import com.wellarel.fastscout.Preferences;
import com.wellarel.fastscout.stats.StatsManager;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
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
import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class BasketballEditor extends JDialog  {

  /**
   * Tab indexes follow the order in which buildPanels adds the tabs, so a new or reordered tab
   * must change these values too.
   */
  public final static int PAGE_League = 0;
  public final static int PAGE_SEASONS = 1;
  public final static int PAGE_TEAMS = 2;
  public final static int PAGE_PLAYERS = 3;
  public final static int PAGE_SCHEDULE = 4;
  public final static int PAGE_BOXSCORE = 5;

  JComboBox leagueCombo = new JComboBox(StatsManager.getEditableLeagues());
  JLabel leagueLabel = new JLabel();
  JButton ok = new JButton("Ok");
  /**
   * Null until the first changeLeague call opens a league file, and replaced on each later league
   * switch.
   */
  Connection conn = null;
  JTabbedPane tabbedPane = new JTabbedPane(SwingConstants.LEFT, JTabbedPane.SCROLL_TAB_LAYOUT);
  
  JTextField leagueName;
  JTextField minutesPerGame;
  SQLTableEditor seasonEditor;
  SQLTableEditor teamEditor;
  PlayerTableEditor playerEditor;
  SQLChoice scheduleSeason;
  SQLTableEditor scheduleEditor;
  
  SQLChoice boxscoreSeason;
  SQLChoice boxscoreTeam;
  SQLChoice boxscoreCompetition;
  BoxScoreEditor homeEditor;
  BoxScoreEditor awayEditor;
  BoxScoreTeamEditor teamStatsEditor;

  
  /**
   * Primary key of the single League row read on opening; it is used in the League update and in
   * the LeagueId columns of the season and team editors.
   */
  private int leagueId;
  private String nick;
  /**
   * Tab shown after each rebuild; it must lie between PAGE_League and PAGE_BOXSCORE.
   */
  private int initialPage;
  
  
  /**
   * Starts the editor on its own, with no parent frame, first on the league the combo selects and
   * then on the first tab.
   */
  public static void main(String[] args)  {
    JInsetPanel.setBackgroundOpaque(false);    
    License.getInstance().init(Product.FASTSCOUT,java.util.prefs.Preferences.userNodeForPackage(Preferences.class),"4.2.1");
    Commons.init(null,Product.FASTSCOUT,"4.2.1");
    StatsManager.resetConnectionList();
    new BasketballEditor(null,null,0);
    }
  
  /**
   * Because the dialog is modal, setVisible(true) at the end blocks until close hides it. If no
   * editable league exists, the constructor shows an error and returns before building or showing
   * anything.
   */
  public BasketballEditor(Frame parent, String l, int page) throws HeadlessException {
    super(parent,"Edit Basketball Database",true);
    
    if (leagueCombo.getItemCount()<1) {
      JOptionPane.showMessageDialog(ApplicationFrame.getInstance(),"Please create a database first.",Commons.getAppName(),JOptionPane.ERROR_MESSAGE);
      return;
      }
    
    // release the shared stats connection while this dialog holds its own
    StatsManager.close();
    initialPage = page;
    leagueCombo.addItemListener(new ItemListener() {
      @Override
      public void itemStateChanged(ItemEvent e) {
        changeLeague((String)leagueCombo.getSelectedItem());
        }
      });
    ok.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        close();
        }
      });
    addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent e) {
        close();
        }
      });
    tabbedPane.setPreferredSize(new Dimension(850,500));
    // Tabs pick up changes made on other tabs only when selected. Players reloads, Schedule
    // rereads its season list and query, and Box Score rereads its season and game lists and
    // reloads the three stat editors for the selected game.
    tabbedPane.addChangeListener(new ChangeListener() {
      @Override
      public void stateChanged(ChangeEvent e) {
        if (tabbedPane.getSelectedIndex()==PAGE_PLAYERS)
          playerEditor.refresh();
        if (tabbedPane.getSelectedIndex()==PAGE_SCHEDULE) {
          scheduleSeason.refresh();
          scheduleEditor.buildQuery();
          }
        if (tabbedPane.getSelectedIndex()==PAGE_BOXSCORE) {
          boxscoreSeason.refresh();
          boxscoreCompetition.refresh();
          int id = boxscoreCompetition.getSelectedId();
          if (id>=0) {
            homeEditor.setCompetition(id);
            awayEditor.setCompetition(id);
            teamStatsEditor.setCompetition(id);
            }
          }
        }
      });
    // A null league name falls back to the combo's current selection.
    changeLeague(l==null ? (String)leagueCombo.getSelectedItem() : l);

    getContentPane().add(new FlowPanel(FlowLayout.LEFT,10,10,new Object[] {
      leagueCombo,leagueLabel}),BorderLayout.NORTH);
    getContentPane().add(tabbedPane,BorderLayout.CENTER);
    getContentPane().add(new FlowPanel(FlowLayout.CENTER,10,10,new Object[] {
      ok}),BorderLayout.SOUTH);
    
    // Closing the window is left to the windowClosing listener, so that path also runs
    // cleanDatabase and closes the connection.
    setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
    pack();
    Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
    // Centres the dialog on screen: half of the screen size minus the dialog size on each axis.
    setLocation((d.width-getWidth())/2,(d.height-getHeight())/2);
    setVisible(true);
    }

  /**
   * On the first call conn is still null, so the cleanup throws and the empty catch skips it. The
   * text fields are created anew because buildPanels places them on a rebuilt League tab.
   * leagueListener is already set here, since field initializers run before the constructor body.
   */
  private void changeLeague(String name) {
    nick = name;
    try {
      cleanDatabase();
      conn.close();
      }
    catch (Exception e) { }
    leagueName = new JTextField("",30);
    minutesPerGame = new JTextField(new IntegerDocument(),"",5);
    Statement s = null;
    try {
      // For a league named x the file is stats-x.h2.db in the stats folder, and the URL becomes
      // jdbc:h2: followed by that path without .h2.db.
      File file = new File(StatsManager.statsFolder,"stats-"+name+".h2.db");
      Class.forName("org.h2.Driver");
      String c = file.getAbsolutePath();
      // H2 expects the database path without its file extension
      String newPath = c.substring(0,c.length()-".h2.db".length());
      conn = DriverManager.getConnection("jdbc:h2:"+newPath,"sa","");
      conn.setAutoCommit(true);
      // The schema update must run before the League query, so that the MinutesPerGame column
      // exists when it is read.
      new BasketballSchemaUpdater(conn);
      s = conn.createStatement();
      ResultSet rs = s.executeQuery("select * from League");
      // Only the first League row is read; its Name, Nick, MinutesPerGame and id fill the label,
      // the fields and leagueId.
      rs.next();
      leagueLabel.setText(rs.getString("Name")+" ("+rs.getString("Nick")+")");
      leagueName.setText(rs.getString("Name"));
      minutesPerGame.setText(String.valueOf(rs.getInt("MinutesPerGame")));
      leagueId = rs.getInt("id");
      }
    catch (Exception e) { new UnhandledExceptionHandler().uncaughtException(e); }
    finally {
      // s is still null if opening the connection failed; the empty catch absorbs that.
      try { s.close(); }
      catch (Exception e) { }
      }
    leagueName.addFocusListener(leagueListener);
    minutesPerGame.addFocusListener(leagueListener);
    buildPanels();
    }

  /**
   * The statements run in order with autocommit on, so each one commits by itself. An SQLException
   * stops the remaining steps and is swallowed. Gamesstarted is set to 0 where it is null, rows
   * with no games played are removed, and then player and team stats rows are removed when the
   * game is missing or their team was neither its home nor its away team. Finally every team's
   * DisplayName is reset to its Name.
   */
  private void cleanDatabase() {
    try {
      conn.createStatement().execute("update CompetitionPlayerStats set gamesstarted = 0 where gamesstarted is null");
      conn.createStatement().execute("delete from CompetitionPlayerStats where gamesplayed is null OR gamesplayed=0");
      // remove stats rows whose team did not take part in the referenced game
      conn.createStatement().execute("delete from competitionplayerstats where id in (" +
        "     select cps.id" +
        "    from CompetitionPlayerStats cps" +
        "        left outer join Competition c" +
        " on cps.competitionid = c.id and cps.teamid in (c.hometeamid, c.awayteamid)" +
        "    where c.id is null)");
      conn.createStatement().execute("delete from competitionteamstats where id in (" +
        "     select cts.id" +
        "    from CompetitionTeamStats cts" +
        "        left outer join Competition c" +
        " on cts.competitionid = c.id and cts.teamid in (c.hometeamid, c.awayteamid)" +
        "    where c.id is null)");
      conn.createStatement().execute("update Team set DisplayName = Name");
      }
    catch (SQLException e) { }
    }

  private void close() {  
    cleanDatabase();
    try { conn.close(); }
    catch (Exception e) { }
    setVisible(false);
    }
  
  /**
   * Writes the league name and minutes per game back whenever either field loses focus, then
   * refreshes the header label, which keeps the nick read on opening.
   */
  FocusListener leagueListener = new FocusAdapter() {
    @Override
    public void focusLost(FocusEvent e) {
      PreparedStatement stmt = null;
      try {
        stmt = conn.prepareStatement("UPDATE League SET Name=?, MinutesPerGame=? WHERE id=?");
        stmt.setString(1,leagueName.getText());
        stmt.setInt(2,((IntegerDocument)minutesPerGame.getDocument()).getValue());
        stmt.setInt(3,leagueId);
        stmt.execute();
        leagueLabel.setText(leagueName.getText()+" ("+nick+")");
        }
      catch (Exception e2) { new UnhandledExceptionHandler().uncaughtException(e2); }
      finally {
        try { stmt.close(); }
        catch (Exception e3) { }
        }        
      }
    };
  
  /**
   * Tabs are cleared and rebuilt in the order PAGE_League to PAGE_BOXSCORE, each editor bound to
   * the current conn. Each editor's order is set before buildQuery.
   */
  private void buildPanels() {
    
    tabbedPane.removeAll();
    
    // League

    JInsetPanel leaguePanel = new LeftSidePanel(new Object[] {
      new JSpacer(20,20),
      "League Full Name:",leagueName,15,
      "Minutes Per Game:",minutesPerGame,
      });
    leaguePanel.setBorder(BorderFactory.createTitledBorder("League Information"));
    tabbedPane.add(leaguePanel,"League");

    // Seasons
    
    seasonEditor = new SQLTableEditor(conn,"Season",new SQLTableEditor.Column[] { 
      new SQLTableEditor.Column("Name",Types.VARCHAR,50),
      new SQLTableEditor.Column("Abrv",Types.VARCHAR,50),
      new SQLTableEditor.Column("Start",Types.DATE,0),
      new SQLTableEditor.Column("End",Types.DATE,0),
      new SQLTableEditor.Column("LeagueId",null,Types.INTEGER,0,null,null,Integer.valueOf(leagueId))
      });
    JInsetPanel seasonsPanel = new BorderPanel(new Component[] { seasonEditor });
    seasonsPanel.setBorder(BorderFactory.createTitledBorder("Seasons"));
    tabbedPane.add(seasonsPanel,"Seasons");
    seasonEditor.setOrderBy("Name");
    seasonEditor.buildQuery();

    // Teams

    teamEditor = new SQLTableEditor(conn,"Team", new SQLTableEditor.Column[] { 
      new SQLTableEditor.Column("Name",Types.VARCHAR,400),      
      new SQLTableEditor.Column("Nick",Types.VARCHAR,50),
      new SQLTableEditor.Column("Abrv",Types.VARCHAR,40),
      new SQLTableEditor.Column("City",Types.VARCHAR,40),
      new SQLTableEditor.Column("State",Types.VARCHAR,40),
      new SQLTableEditor.Column("Country",Types.VARCHAR,40),
      new SQLTableEditor.Column("Division",Types.VARCHAR,100),
      new SQLTableEditor.Column("Conference",Types.VARCHAR,100),
      new SQLTableEditor.Column("LeagueId",null,Types.INTEGER,0,null,null,Integer.valueOf(leagueId))
      });
    
    JInsetPanel teamsPanel = new BorderPanel(new Component[] { teamEditor }); 
    teamsPanel.setBorder(BorderFactory.createTitledBorder("Teams"));
    tabbedPane.add(teamsPanel,"Teams");
    teamEditor.setOrderBy("Name");
    teamEditor.buildQuery();
    
    // Players

    playerEditor = new PlayerTableEditor(conn,false,false,null);
    JInsetPanel playersPanel = new BorderPanel(new Component[] { playerEditor });
    playersPanel.setBorder(BorderFactory.createTitledBorder("Players"));
    tabbedPane.add(playersPanel,"Players");
    playerEditor.buildQuery();
    
    // Schedule

    scheduleSeason = new SQLChoice(conn,"Season","Name","Name desc");

    scheduleEditor = new SQLTableEditor(conn,"Competition", new SQLTableEditor.Column[] {
      new SQLTableEditor.Column("Start","Date",Types.DATE,0,null,null,null),
      new SQLTableEditor.Column("AwayTeamId","Away",Types.INTEGER,0,"Team","Name",null),
      new SQLTableEditor.Column("HomeTeamId","Home",Types.INTEGER,0,"Team","Name",null),
      new SQLTableEditor.Column("Type","Type",Types.VARCHAR,100,null,null,new String[] {"Regular Season","Pre-Season","Post Season"}),
      new SQLTableEditor.Column("Attendance",Types.INTEGER,0),
      new SQLTableEditor.Column("Neutral",Types.BOOLEAN,0),
      new SQLTableEditor.Column("Conference",Types.BOOLEAN,0),
      new SQLTableEditor.Column("SeasonId",null,Types.INTEGER,0,null,null,scheduleSeason),
    });
    
    JInsetPanel schedulePanel = new BorderPanel(3,3,new Component[] {
      scheduleEditor,
      new FlowPanel(new Object[] {"Season: ",scheduleSeason})
      });
    schedulePanel.setBorder(BorderFactory.createTitledBorder("Schedule"));
    tabbedPane.add(schedulePanel,"Schedule");
    scheduleEditor.setOrderBy("Start");
    scheduleEditor.buildQuery();
    
    // Box Score

    boxscoreSeason = new SQLChoice(conn,"Season","Name","Name desc");
    boxscoreTeam = new SQLChoice(conn,"Team","Name","Name");
    // The two parameters take their values from boxscoreSeason and boxscoreTeam. The query lists
    // games in that season where the team played home or away, labelled as the formatted start
    // date, then Away @ Home, ordered by date and then team names.
    boxscoreCompetition = new SQLChoice(conn,
      "SELECT Comp.id,CONCAT(FORMATDATETIME(Comp.Start,'"+getDatePattern()+"'),', ',Away.Name,' @ ',Home.Name) " +
      "from Competition Comp,Team Home,Team Away " +
      " WHERE SeasonId=? AND HomeTeamId=Home.id AND AwayTeamId=Away.id AND ? in (HomeTeamId,AwayTeamId) " +
      "ORDER BY Comp.Start,Away.Name,Home.Name",
      boxscoreSeason,boxscoreTeam);

    homeEditor = new BoxScoreEditor(conn,true);
    awayEditor = new BoxScoreEditor(conn,false);
    teamStatsEditor = new BoxScoreTeamEditor(conn);

    // Shared by all three choices, so changing season, team or game reloads both player box scores
    // and the team stats for the selected game, or clears them when no game is selected and the id
    // is negative.
    ItemListener itemListener = new ItemListener() {
      @Override
      public void itemStateChanged(ItemEvent e) {
        int competitionId = boxscoreCompetition.getSelectedId();
        if (competitionId>=0) {
          homeEditor.setCompetition(competitionId);
          awayEditor.setCompetition(competitionId);
          teamStatsEditor.setCompetition(competitionId);
          }
        else {
          homeEditor.clear();
          awayEditor.clear();
          teamStatsEditor.clear();
          }
        }
      };
    boxscoreSeason.addItemListener(itemListener);
    boxscoreTeam.addItemListener(itemListener);
    boxscoreCompetition.addItemListener(itemListener);
    LeftSidePanel leftSidePanel = new LeftSidePanel(0,5,true,new Object[] { awayEditor,homeEditor,teamStatsEditor });
    JScrollPane scroller = new JScrollPane(leftSidePanel);
    JInsetPanel boxscorePanel = new BorderPanel(3,3,new Component[] {
      scroller,
      new FlowPanel(new Object[] {
        "Season: ",boxscoreSeason,5,"Team: ",boxscoreTeam,5,"Game: ",boxscoreCompetition
      })      
    });

    boxscorePanel.setBorder(BorderFactory.createTitledBorder("Box Score"));
    tabbedPane.add(boxscorePanel,"Box Score");

    // If this changes the selected index, the change listener runs and refreshes the target tab.
    tabbedPane.setSelectedIndex(initialPage);
    
    }

  /**
   * Used in the box score query's FORMATDATETIME call; when Data.getDatePattern throws
   * NullPointerException, a fixed month-day-year pattern is used instead.
   */
  public static String getDatePattern() {
    try {
      return Data.getDatePattern();
      }
    catch (NullPointerException e) {
      return "MMM d, yyyy";
      }
    }

  }
