/*
 * Shows one team's box score for a competition as an editable Swing table backed by JDBC result
 * sets, and writes each edit straight back to the database. setCompetition first makes sure a
 * stats row exists for each player on the team's season roster and for both teams, inserting
 * missing rows and collecting duplicates into an HTML error dialog, then calls refresh to build
 * the queries and install a fresh BoxScoreModel. The model reads cells from scrollable result
 * sets, one row per player plus a final totals row taken from the team stats. setValueAt updates
 * the player row, re-sums the team column, and on a points change recomputes the winner before
 * re-running the queries. A popup on the name column moves a stats row to another player, and both
 * renderers compare the row index with tableModel.nrows to find the totals row.
 */
package com.wellarel.fastscout.stats.editor;

import com.wellarel.commons.ui.layout.BorderPanel;
import com.wellarel.commons.ui.text.IntegerDocument;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.UIResource;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

/**
 * Container for the box score editor.
 * The major functionality is provided by an editable data table, which is put into a scroll pane.
 */
public class BoxScoreEditor extends BorderPanel
{
  /**
   * Background of the name column in player rows; teamColor below fills the totals row in both
   * renderers, and textColor is the foreground of every cell drawn by intRenderer.
   */
  private static final Color playerColor = new Color(0x90c5dc);
  private static final Color teamColor = new Color(0x90dcb1);
  private static final Color textColor = new Color(0x333333);

  /**
   * Shared by the Integer and String columns, so it covers the name, the counts and the minutes
   * text; the colors are chosen by position only, and because they are set after super they
   * replace whatever colors super chose, including for selection.
   */
  private final TableCellRenderer intRenderer = new DefaultTableCellRenderer()
  {
    public Component getTableCellRendererComponent(JTable table,
      Object value, boolean isSelected, boolean hasFocus, int row, int column)
    {
      Component comp = super.getTableCellRendererComponent(table, value,
        isSelected, hasFocus, row, column);
      // nrows is the number of player rows, so it is also the index of the totals row: with 12
      // players, rows 0 to 11 are players and row 12 is the totals.
      if (row == tableModel.nrows) //totals row
        comp.setBackground(teamColor);
      else if (column == 0)
        comp.setBackground(playerColor);
      else
        comp.setBackground(Color.white);
      comp.setForeground(BoxScoreEditor.textColor);
      return comp;
    }
  };

  private final TableCellRenderer boleanRenderer = new BooleanRenderer();

  /**
   * Used by setCompetition, the popup action and BoxScoreModel for every query and update.
   */
  Connection conn;
  /**
   * Replaced as a whole by buildQuery and clear, each closing the previous model first.
   */
  BoxScoreModel tableModel;
  JTable table = new JTable();
  /**
   * With both scroll bars off, the visible height comes from getPreferredSize.
   */
  JScrollPane scroll = new JScrollPane(table, ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

  /**
   * Set by setCompetition and placed into the SQL of buildQuery and the parameters of setValueAt.
   */
  int competitionId;
  /**
   * Both team ids and names are loaded whatever side is shown, since the winner update compares
   * the two teams' points and the totals row shows the name of the shown side.
   */
  int homeTeamId;
  int awayTeamId;
  String homeTeam;
  String awayTeam;
  /**
   * Chooses whether the SQL filters on the competition's HomeTeamId or AwayTeamId column.
   */
  boolean home;

  /**
   * Cleared and refilled on each setCompetition in name order; it backs the name column's combo
   * editor and the entries of the reassignment popup.
   */
  Vector<PlayerName> playerNames = new Vector<PlayerName>();

  /**
   * The order here is the table's column order and the code depends on it: index 0 is the name, 1
   * and 2 are the boolean game flags, and the checks col <= 2 and col > 2 in the model treat every
   * later index as a summable count. Each name is used verbatim as the database column in SQL and
   * in result set lookups.
   */
  Column[] columns = new Column[] {
      new Column("Player", "Name", "Player", Types.VARCHAR, 400, false),
      new Column("CompetitionPlayerStats", "GamesPlayed", "G", Types.BOOLEAN, 0, true),
      new Column("CompetitionPlayerStats", "GamesStarted", "GS", Types.BOOLEAN, 0, true),
      new Column("CompetitionPlayerStats", "FieldGoalsMade", "FGM"),
      new Column("CompetitionPlayerStats", "FieldGoalsAttempted", "FGA"),
      new Column("CompetitionPlayerStats", "ThreePointMade", "3PM"),
      new Column("CompetitionPlayerStats", "ThreePointAttempted", "3PA"),
      new Column("CompetitionPlayerStats", "FreeThrowsMade", "FTM"),
      new Column("CompetitionPlayerStats", "FreeThrowsAttempted", "FTA"),
      new Column("CompetitionPlayerStats", "ReboundsOffensive", "OFF"),
      new Column("CompetitionPlayerStats", "ReboundsDefensive", "DEF"),
      new Column("CompetitionPlayerStats", "FoulsPersonal", "PF"),
      new Column("CompetitionPlayerStats", "Points", "PTS"),
      new Column("CompetitionPlayerStats", "Assists", "AST"),
      new Column("CompetitionPlayerStats", "Turnovers", "TO"),
      new Column("CompetitionPlayerStats", "Blocks", "BLK"),
      new Column("CompetitionPlayerStats", "Steals", "STL"),
      new Column("CompetitionPlayerStats", "SecondsPlayed", "MIN")
      };

  int ncols = columns.length; //total number of columns in result, from any of the underlying tables

  /**
   * This panel contains an editable table of player and team stats.
   * Editing a player's stat also triggers derivative calculations: for example,
   * a change in a player's points will cause the team's points to change accordingly.
   * @param conn a JDBC connection, for accessing the database
   * @param home show the home team rather than the away team
   */
  public BoxScoreEditor(Connection conn, boolean home)
  {
    super(3, 3, new Component[0]);
    this.conn = conn;
    this.home = home;

    // Integer columns are edited in a text field whose document is an IntegerDocument; the editor
    // hands the text back as a String, which setValueAt parses.
    table.setDefaultEditor(Integer.class, new DefaultCellEditor(
      new JTextField(new IntegerDocument(), "", 0)));
    table.setDefaultRenderer(Integer.class, intRenderer);
    table.setDefaultRenderer(String.class, intRenderer);
    table.setDefaultRenderer(Boolean.class, boleanRenderer);
    table.setGridColor(Color.lightGray);
    add(scroll, "Center");
  }

  /**
   * Height is one row per player, one for the totals row and one more row height, plus 2: with a
   * row height of 16 and 10 players that is 2 + 16 * 12 = 194.
   */
  @Override
  public Dimension getPreferredSize()
  {
    try
    {
      return new Dimension(100, 2 + table.getRowHeight() * (2 + tableModel.nrows));
    }
    catch (Exception e)
    {
      // Reached when no model exists yet, since tableModel is null until clear or buildQuery runs.
      return new Dimension(100, 100);
    }
  }

  public int getCompetition() { return competitionId; }
  /**
   * Runs in two phases, each in its own try, so an SQL error in the first is printed and the
   * second and the refresh still run.
   */
  public void setCompetition(int id)
  {
    competitionId = id;

    // Declared outside the try so finally can close them; closing a statement that was never
    // created throws, and the empty catch absorbs it.
    PreparedStatement check = null, insert = null, query = null;
    // Messages are joined with <br>; the <html> prefix is added only at the end so JOptionPane
    // renders the text as HTML.
    StringBuilder problem = new StringBuilder();
    playerNames.clear();
    try
    {
      check = conn.prepareStatement("SELECT COUNT(*) FROM CompetitionPlayerStats WHERE CompetitionId=? AND TeamId=? AND PlayerID=?");
      insert = conn.prepareStatement("INSERT INTO CompetitionPlayerStats (CompetitionId,TeamId,PlayerID) VALUES (?,?,?)");
      // Lists the players registered for the competition's season on the shown side's team, in
      // name order, which is also the order of the combo box and popup entries.
      query = conn.prepareStatement("SELECT PlayerId,TeamId,Player.Name FROM Player,Competition,PlayerSeason WHERE Player.id=PlayerSeason.PlayerId AND Competition.SeasonId=PlayerSeason.SeasonId AND Competition.id=" + id + " AND PlayerSeason.TeamId=" + (home ? "HomeTeamId" : "AwayTeamId") + " order by Player.Name");
      ResultSet rs = query.executeQuery();
      while (rs.next())
      {
        int playerId = rs.getInt(1);
        int teamId = rs.getInt(2);
        String name = rs.getString(3);
        playerNames.add(new PlayerName(name, playerId));

        //check to see that a row exists for this player
        check.setInt(1, id);
        check.setInt(2, teamId);
        check.setInt(3, playerId);
        ResultSet crs = check.executeQuery();
        crs.next();
        // The row count decides the action: 0 inserts an empty stats row, 1 needs nothing, and 2
        // or more adds a line to the problem report without touching the rows.
        switch(crs.getInt(1))
        {
          case 0:
            //no stats row exists, insert one to back-fill for the added player
            insert.setInt(1, id);
            insert.setInt(2, teamId);
            insert.setInt(3, playerId);
            insert.execute();
            break;

          case 1:
            //everything is ok
            break;

          default:
            //this will need cleaning up by the DBA
            problem.append("Duplicate player rows for ").append(name).append("<br>");
        }
      }
    }
    catch (SQLException e)
    {
      e.printStackTrace();
    }
    finally
    {
      try { check.close(); } catch (Exception e) {}
      try { insert.close(); } catch (Exception e) {}
      try { query.close(); } catch (Exception e) {}
    }

    try
    {
      check = conn.prepareStatement("SELECT COUNT(*) FROM CompetitionTeamStats WHERE CompetitionId=? AND TeamId=?");
      // New team rows start with GamesPlayed set to 1.
      insert = conn.prepareStatement("INSERT INTO CompetitionTeamStats (CompetitionId,TeamId,GamesPlayed) VALUES (?,?,1)");
      query = conn.prepareStatement("SELECT HomeTeamId,AwayTeamId,Home.Name,Away.Name FROM Competition,Team Home,Team Away WHERE Competition.id=? AND Competition.HomeTeamId=Home.id AND Competition.AwayTeamId=Away.id");
      query.setInt(1, id);
      ResultSet rs = query.executeQuery();
      // If the id matches no competition, the getInt call below throws SQLException, which is
      // printed, and the team ids and names keep their previous values.
      rs.next();
      homeTeamId = rs.getInt(1);
      awayTeamId = rs.getInt(2);
      homeTeam = rs.getString(3);
      awayTeam = rs.getString(4);

      //check to see that a row exists for each team
      check.setInt(1, id);
      check.setInt(2, homeTeamId);
      ResultSet crs = check.executeQuery();
      crs.next();
      switch(crs.getInt(1))
      {
        case 0:
          //no stats row exists, insert one for the team
          insert.setInt(1, id);
          insert.setInt(2, homeTeamId);
          insert.execute();
          break;

        case 1:
          //everything is ok
          break;

        default:
          //this will need cleaning up by the DBA
          problem.append("Duplicate home team rows<br>");
      }

      // The same check statement is reused with new parameters for the away team.
      check.setInt(1, id);
      check.setInt(2, awayTeamId);
      crs = check.executeQuery();
      crs.next();
      switch(crs.getInt(1))
      {
        case 0:
          //no stats row exists, insert one for the team
          insert.setInt(1, id);
          insert.setInt(2, awayTeamId);
          insert.execute();
          break;

        case 1:
          //everything is ok
          break;

        default:
          //this will need cleaning up by the DBA
          problem.append("Duplicate away team rows<br>");
      }
    }
    catch (SQLException e)
    {
      e.printStackTrace();
    }
    finally
    {
      try { check.close(); } catch (Exception e) {}
      try { insert.close(); } catch (Exception e) {}
      try { query.close(); } catch (Exception e) {}
    }

    // Refresh comes after both phases so rows inserted above appear in the table; the error dialog
    // follows it.
    refresh();
    if (problem.length() > 0)
    {
      problem.insert(0, "<html>");
      JOptionPane.showMessageDialog(null, problem.toString(), "Database error", JOptionPane.ERROR_MESSAGE);
    }
  }

  /**
   * Refresh the contents of this panel after a change elsewhere in the database.
   */
  public void refresh()
  {
    buildQuery();
  }

  /** Clear the panel. */
  public void clear()
  {
    // The empty model has nrows of -1, so getRowCount returns 0 and the table shows no rows.
    if (tableModel != null) tableModel.close();
    table.setModel(tableModel = new BoxScoreModel());
    validate();
  }

  /**
   * The player SQL joins the team's stats rows to Player and the competition, and the team SQL
   * picks the one team stats row; both are run by the new model, which reads result columns by
   * name.
   */
  public void buildQuery()
  {
    String playerSql = "SELECT * FROM Player,Competition,CompetitionPlayerStats WHERE Player.id=CompetitionPlayerStats.PlayerId AND CompetitionId=" + competitionId + " AND Competition.id=" + competitionId + " AND TeamId=" + (home ? "HomeTeamId" : "AwayTeamId") + " ORDER BY First,Last";
    String teamSql = "SELECT * FROM Competition,CompetitionTeamStats WHERE CompetitionId=" + competitionId + " AND Competition.id=" + competitionId + " AND TeamId=" + (home ? "HomeTeamId" : "AwayTeamId");
    if (tableModel != null) tableModel.close();
    // A new model opens its own statements and runs the queries at once, so the old one is closed
    // first to release its result sets.
    table.setModel(tableModel = new BoxScoreModel(playerSql, teamSql));
    // setModel rebuilds the table's columns from the model, so the name column width and combo
    // editor are set again after each new model.
    table.getColumnModel().getColumn(0).setPreferredWidth(200);
    table.getColumnModel().getColumn(0).setCellEditor(
      new DefaultCellEditor(new JComboBox(playerNames)));

    // Popup triggers are checked on both press and release because platforms differ in which event
    // carries the trigger.
    table.addMouseListener(new MouseAdapter()
    {
      public void mousePressed(MouseEvent e)
      {
        if (e.isPopupTrigger()) showPopup(e.getX(), e.getY());
      }
      public void mouseReleased(MouseEvent e)
      {
        if (e.isPopupTrigger()) showPopup(e.getX(), e.getY());
      }
    });
    validate();
  }

  /**
  * Show the popup menu for assigning the selected row to another player.
  * @param mx x coordinate
  * @param my y coordinate
  */
  private void showPopup(int mx, int my)
  {
    // Works from the table selection rather than the clicked point.
    if (table.getSelectedColumn() != 0) return; //only rows where a player's name is involved
    final int row = table.getSelectedRow();
    if (row < 0) return; //no row selected

    int CPS_ID = 0;
    String playerName = null;
    try
    {
      // JDBC rows are 1-based, hence 1 + row. For the totals row this positions past the last
      // player, the getString call throws, CPS_ID stays 0, and the method returns below.
      tableModel.getPlayerSet().absolute(1 + row);
      playerName = tableModel.getPlayerSet().getString("Player.Name");
      CPS_ID = tableModel.getPlayerSet().getInt("CompetitionPlayerStats.Id");
    }
    catch (SQLException sqle) {}
    if (CPS_ID == 0) return; //no stats row found

    // Copied into a final local so the anonymous actions can capture it.
    final int CPS_ID2 = CPS_ID;
    JPopupMenu popup = new JPopupMenu();

    JMenu change = new JMenu("Change selected row from " + playerName + " to");
    // One action per roster player: choosing it points the stats row at that player's id and
    // re-runs the model's queries; SQL errors are ignored and the table keeps its old contents.
    for (final PlayerName pn : playerNames)
      change.add(new AbstractAction(pn.name)
        {
          public void actionPerformed(ActionEvent e)
          {
            try
            {
              PreparedStatement update = conn.prepareStatement("UPDATE CompetitionPlayerStats SET PlayerId=? WHERE id=?");
              update.setInt(1, pn.id);
              update.setInt(2, CPS_ID2);
              update.executeUpdate();
              update.close();
              tableModel.doQuery();
            }
            catch (SQLException sqle) {}
          }
        });
    popup.add(change);

    // The coordinates come from the table's mouse event but are applied relative to this panel.
    popup.show(this, mx, my);
  }

  // ============================================================================

  class BoxScoreModel extends AbstractTableModel
  {
    /**
     * Scroll-insensitive, read-only result sets let getValueAt jump to any row with absolute;
     * edits go through separate UPDATE statements followed by a fresh query.
     */
    Statement playerStatement, teamStatement;
    ResultSet playerSet, teamSet;
    String playerSql, teamSql;
    /**
     * Count of player rows from the last query, or -1 in the empty model.
     */
    int nrows;
    boolean noQuery = false; //when set, edits do not re-run the query

    BoxScoreModel() { nrows = -1; }

    BoxScoreModel(String playerSql, String teamSql)
    {
      try
      {
        playerStatement = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        teamStatement = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
      }
      catch (SQLException sqle) {}
      this.playerSql = playerSql;
      this.teamSql = teamSql;
      doQuery();
    }

    /**
     * last then getRow gives the player count: with 9 rows, last lands on row 9 and nrows becomes
     * 9; with none, getRow returns 0 and only the totals row remains.
     */
    void doQuery()
    {
      try
      {
        playerSet = playerStatement.executeQuery(this.playerSql);
        playerSet.last();
        nrows = playerSet.getRow();
        teamSet = teamStatement.executeQuery(this.teamSql);
        // Positions on the team row once so the totals cells can read it without moving the
        // cursor.
        teamSet.first();
      }
      catch (SQLException sqle) {}
      // Fired even after a failed query so the table re-reads the row count and cells.
      fireTableDataChanged();
    }

    public int getRowCount()
    {
      return nrows + 1; //player rows plus the totals row
    }

    public int getColumnCount() { return ncols; }

    public Object getValueAt(int row, int col)
    {
      if (row > nrows) return null;
      if (row == nrows)
      {
        //totals row
        try
        {
          // Totals row: the team name in the first column, blanks for the two game flags and
          // minutes, and every other count read from the team stats row by the same column name.
          if (col == 0)
            return home ? homeTeam : awayTeam;
          else if (col <= 2 || "SecondsPlayed".equalsIgnoreCase(columns[col].name))
            return null;
          else
            return teamSet.getObject(columns[col].name);
        }
        catch (Exception e)
        {
          e.printStackTrace();
          return null;
        }
      }

      try
      {
        // Repositioned on every call because the table asks for cells in any order, and showPopup
        // moves the same cursor.
        playerSet.absolute(1 + row);
        if ("SecondsPlayed".equalsIgnoreCase(columns[col].name))
        {
          // Stored seconds are shown as m:ss, so 754 becomes 12:34; a value that is not an Integer
          // throws ClassCastException and the cell is left blank.
          Integer time = (Integer) playerSet.getObject(columns[col].name);
          if (time == null) return null;
          int min = time / 60, sec = time % 60;
          return String.format("%d:%02d", min, sec);
        }
        else if (columns[col].type == Types.BOOLEAN)
        {
          // getBoolean returns false for SQL NULL, so the check boxes show unchecked for missing
          // values.
          return playerSet.getBoolean(columns[col].name);
        }
        else
        {
          return playerSet.getObject(columns[col].name);
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
        return null;
      }
    }

    public String getColumnName(int col) { return columns[col].label; }
    /**
     * The class picks the editor and renderer: minutes are a String so they are typed as m:ss text
     * rather than in the integer editor.
     */
    public Class<?> getColumnClass(int col)
    {
      if ("SecondsPlayed".equalsIgnoreCase(columns[col].name))
        return String.class;
      switch (columns[col].type)
      {
        case Types.INTEGER: return Integer.class;
        case Types.BOOLEAN: return Boolean.class;
        default: return String.class;
      }
    }

    public boolean isCellEditable(final int row, final int col)
    {
      // The totals row is read-only because its counts are derived from the player rows.
      return columns[col].editable && row < nrows;
    }

    //after editing is complete, this method is called at the database level to update the cell and any dependent values
    public void setValueAt(Object value, int row, int col)
    {
      // Turns m:ss text back into seconds: "12:34" gives 754, "5" gives 300 because the missing
      // seconds part stays 0, and any unparsable part counts as 0.
      if ("SecondsPlayed".equalsIgnoreCase(columns[col].name))
      {
        String[] parts = ((String) value).split(":");
        int min = 0;
        int sec = 0;
        try { min = Integer.parseInt(parts[0]); } catch (Exception e) {}
        try { sec = Integer.parseInt(parts[1]); } catch (Exception e) {}
        value = String.valueOf(min * 60 + sec);
      }
      try
      {
        playerSet.absolute(1 + row);
        // Read before the update because the team re-sum below needs the player's team.
        int teamId = playerSet.getInt("TeamId");
        PreparedStatement update = conn.prepareStatement("UPDATE CompetitionPlayerStats SET " + columns[col].name + "=? WHERE ID=?");
        if (columns[col].type == Types.BOOLEAN)
          update.setInt(1, ((Boolean) value).booleanValue() ? 1 : 0);
        else
          try { update.setInt(1, Integer.parseInt((String) value)); } catch (NumberFormatException e) { update.setObject(1, null); }
        update.setInt(2, playerSet.getInt("CompetitionPlayerStats.id"));
        update.executeUpdate();
        update.close();

        //recalculate the team amount
        if (col > 2 && !"SecondsPlayed".equalsIgnoreCase(columns[col].name))
        {
          // Sets the team column to the sum over all of that team's player rows: players with 10,
          // 8 and 12 points give the team 30.
          update = conn.prepareStatement("UPDATE CompetitionTeamStats SET " + columns[col].name + "=(SELECT SUM(" + columns[col].name + ") FROM CompetitionPlayerStats WHERE CompetitionId=? AND TeamId=?) WHERE CompetitionId=? AND TeamId=?");
          update.setInt(1, competitionId);
          update.setInt(2, teamId);
          update.setInt(3, competitionId);
          update.setInt(4, teamId);
          update.executeUpdate();
          update.close();
        }
        if ("Points".equalsIgnoreCase(columns[col].name))
        {
          //set the winner
          PreparedStatement hcheck = conn.prepareStatement("SELECT Points FROM CompetitionTeamStats WHERE CompetitionId=? AND TeamId=?");
          hcheck.setInt(1, competitionId);
          hcheck.setInt(2, homeTeamId);
          ResultSet rs = hcheck.executeQuery();
          rs.next();
          // getInt returns 0 when the team's points are NULL.
          int homePoints = rs.getInt(1);
          hcheck.close();
          PreparedStatement acheck = conn.prepareStatement("SELECT Points FROM CompetitionTeamStats WHERE CompetitionId=? AND TeamId=?");
          acheck.setInt(1, competitionId);
          acheck.setInt(2, awayTeamId);
          rs = acheck.executeQuery();
          rs.next();
          int awayPoints = rs.getInt(1);
          acheck.close();
          PreparedStatement winUpdate = conn.prepareStatement("UPDATE CompetitionTeamStats SET GamesPlayed=1, GamesWon=1, GamesLost=0 WHERE CompetitionId=? AND TeamId=?");
          winUpdate.setInt(1, competitionId);
          // On equal points the comparison is false, so at 80 to 80 the away team gets the win and
          // the home team the loss.
          winUpdate.setInt(2, homePoints > awayPoints ? homeTeamId : awayTeamId);
          winUpdate.executeUpdate();
          winUpdate.close();
          PreparedStatement lossUpdate = conn.prepareStatement("UPDATE CompetitionTeamStats SET GamesPlayed=1, GamesWon=0, GamesLost=1 WHERE CompetitionId=? AND TeamId=?");
          lossUpdate.setInt(1, competitionId);
          lossUpdate.setInt(2, homePoints > awayPoints ? awayTeamId : homeTeamId);
          lossUpdate.executeUpdate();
          lossUpdate.close();
        }

        // Re-runs both queries so the totals row shows the new sum.
        if (!noQuery) doQuery();
      }
      catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Used by showPopup, which shares this cursor with getValueAt.
     */
    public ResultSet getPlayerSet() { return playerSet; }

    /**
     * Each close sits in its own try so a null or failing resource does not stop the rest; in the
     * empty model all four are null.
     */
    public void close()
    {
      try { playerSet.close(); } catch (Exception e) {}
      try { teamSet.close(); } catch (Exception e) {}
      try { playerStatement.close(); } catch (Exception e) {}
      try { teamStatement.close(); } catch (Exception e) {}
    }

  } //end class BoxScoreModel


  /** Column structure. */
  class Column
  {
    String table; //name of database table
    String name; //name of database column
    String label; //name to appear at top of table column
    int type; //one of the java.sql.Types constants
    int length; //used mainly for keys and strings
    boolean editable;

    /**
     * Shorthand for an editable integer count with length 0.
     */
    Column(String table, String name, String label)
    {
      this(table, name, label, Types.INTEGER, 0, true);
    }

    Column(String table, String name, String label, int type, int length, boolean editable)
    {
      this.table = table;
      this.name = name;
      this.label = label;
      this.type = type;
      this.length = length;
      this.editable = editable;
    }
  }

  /** This class maps a name onto a database id, so the combo box can display the name to the user. */
  class PlayerName
  {
    String name;
    int id;

    PlayerName(String name, int id) { this.name = name; this.id = id; }

    /**
     * The combo box and the name column show entries through this.
     */
    public String toString() { return name; }
  }

  /**
   * Check box renderer that paints a white background for player rows
   * and leaves the totals row in the team color without a check box.
   */
  class BooleanRenderer extends JCheckBox implements TableCellRenderer, UIResource
  {
    /**
     * Used for unfocused cells in place of the look-and-feel focus border.
     */
    private final Border noFocusBorder = new EmptyBorder(1, 1, 1, 1);
    /**
     * Set for each cell just before the same instance paints it, then read by paintComponent.
     */
    boolean paintCheck;

    public BooleanRenderer()
    {
      super();
      this.paintCheck = true; //paint the white background and check box by default
      setHorizontalAlignment(CENTER);
      setBorderPainted(true);
      // paintComponent fills the background itself.
      setOpaque(false); //override default JCheckBox opacity setting
    }

    public Component getTableCellRendererComponent(
      JTable table, Object value, boolean isSelected, boolean hasFocus,
      int row, int column)
    {
      if (row == BoxScoreEditor.this.tableModel.nrows)
      {
        //totals row: no check box, only the team color
        paintCheck = false;
      }
      else
      {
        paintCheck = true;
      }

      // A null value, as the totals row gives for the game flags, leaves the box unchecked.
      setSelected((value != null && ((Boolean) value).booleanValue()));
      if (hasFocus)
        setBorder(UIManager.getBorder("Table.focusCellHighlightBorder"));
      else
        setBorder(noFocusBorder);
      return this;
    }

    /**
     * Player rows are filled white before super draws the check box; the totals row is filled with
     * the team color and super is skipped, so no box appears.
     */
    protected void paintComponent(Graphics g)
    {
      //color the cell
      if (paintCheck)
      {
        //only white if there's a row; otherwise, leave color for team row
        g.setColor(Color.white);
        g.fillRect(0, 0, getWidth(), getHeight());
        super.paintComponent(g);
      }
      else
      {
        g.setColor(BoxScoreEditor.teamColor);
        g.fillRect(0, 0, getWidth(), getHeight());
      }
    }
  }
}
