/*
 * A Swing panel for editing the players of one team in one season directly through a JDBC
 * connection. The season and team dropdowns drive buildQuery, which loads a Player/PlayerSeason
 * join into an editable table model; each cell edit is written back with its own UPDATE. A
 * right-click popup copies the selected players into another season or team, lists their games,
 * deletes unused players and, for NCAA databases, merges two players. The team list's filter
 * depends on the selected season and the conference checkbox, so CreateTeamWhereClause has to run
 * before each team.refresh.
 */
package com.wellarel.fastscout.stats.editor;

import com.wellarel.commons.Commons;
import com.wellarel.commons.ui.layout.BorderPanel;
import com.wellarel.commons.ui.layout.FlowPanel;
import com.wellarel.commons.ui.text.IntegerDocument;
import com.wellarel.commons.util.BrowserLauncher;
import com.wellarel.fastscout.stats.model.PlayerTableModel;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import javax.swing.AbstractAction;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.jdesktop.swingx.table.DatePickerCellEditor;

@SuppressWarnings("serial")
public class PlayerTableEditor extends BorderPanel {
    /**
     * Shared by every query in this panel and by the inner table model.
     */
    Connection conn;
    /**
     * Replaced on every buildQuery; the popup actions read its result set by table row position.
     */
    PlayerEditorModel tableModel;
    JTable table = new JTable();
    JScrollPane scroll = new JScrollPane(table);

    SQLChoice season;
    SQLChoice team;
    JCheckBox conferenceOnly;

    JButton gotoButton = new JButton("Go to Roster URL");

    /**
     * Fixed at construction; when true, the team list only offers teams with newly added players
     * in the selected season.
     */
    boolean newPlayersOnly = false;
    boolean showConference = false;

    /**
     * When non-null, the popup gets a Games Played menu that calls editCompetition(int,int,int) on
     * this object by reflection.
     */
    Object parent = null;

    /**
     * Builds the team dropdown's filter. In new-player mode it keeps teams with a player in the
     * selected season whose City is 'New' or starts with 'New 2011-' or 'New 2012-'. Otherwise the
     * self-comparison gives the optional " and Conference is not null" suffix a condition to
     * attach to. For example, with the box checked and newPlayersOnly false, the result is "
     * DisplayName = DisplayName   and Conference is not null".
     */
    public void CreateTeamWhereClause() {
        String newPlayerFilter = "";
        if(newPlayersOnly) {
            newPlayerFilter = " Id in (select TeamID from PlayerSeason inner join Player on PlayerSeason.PlayerID = Player.ID where PlayerSeason.SeasonID = " + season.getSelectedId() + " and (Player.City = 'New' or Player.City like 'New 2011-%' or Player.City like 'New 2012-%')) ";
        } else {
            newPlayerFilter = " DisplayName = DisplayName ";
        }
        String confOnlyFilter = conferenceOnly.isSelected() ? " and Conference is not null" : "";
        String where = String.format("%s %s",newPlayerFilter , confOnlyFilter);
        team.setWhereClause(where.trim().length() > 0 ? where : null);
    }

    public PlayerTableEditor(final Connection conn, boolean showConferenceOnly, boolean newPlayersOnly, Object parent) {
        super(3, 3);
        this.conn=conn;
        this.newPlayersOnly = newPlayersOnly;
        this.parent = parent;

        //see what kind of dropdowns to make
        conferenceOnly = new JCheckBox("Conf Only");
        // When requested, the box starts checked and each toggle rebuilds the team filter.
        // Otherwise it is hidden and unchecked, so the filter gets no conference condition.
        if(showConferenceOnly) {
        	conferenceOnly.setSelected(true);
        	conferenceOnly.addActionListener(new ActionListener() {
        		public void actionPerformed(ActionEvent e) {
        			CreateTeamWhereClause();
        			team.refresh();
        		}
        	});
        } else {
        	conferenceOnly.setVisible(false);
        	conferenceOnly.setSelected(false);
        }

        season=new SQLChoice(conn,"Season","Name","Name desc");
        team = new SQLChoice(conn,"Team","Name", null, "DisplayName");

        //add a where clause to the dropdown
        CreateTeamWhereClause();

        table.setGridColor(Color.lightGray);
        // Date columns are edited with a date picker, and Integer columns with a text field whose
        // document is an IntegerDocument.
        table.setDefaultEditor(Date.class,new DatePickerCellEditor());
        table.setDefaultEditor(Integer.class,new DefaultCellEditor(new JTextField(new IntegerDocument(),"",0)));
        // The popup trigger is checked on both press and release because platforms differ in which
        // of the two events reports it.
        table.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                if (e.isPopupTrigger()) {
                    showPopup(e.getX(), e.getY());
                }
            }

            public void mouseReleased(MouseEvent e) {
                if (e.isPopupTrigger()) {
                    showPopup(e.getX(), e.getY());
                }
            }
        });

        // A season change can change which teams qualify in new-player mode, so the filter is
        // rebuilt before the team list reloads. A team change reloads the table.
        season.addItemListener(new ItemListener() {
        	public void itemStateChanged(ItemEvent e) {
        		CreateTeamWhereClause();
                team.refresh();
            }
        });
        team.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                buildQuery();
            }
        });
        gotoButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                gotoRosterURL();
            }
        });

        add(new FlowPanel(conferenceOnly,5,"Team: ",team,10,"Season: ",season,10,gotoButton), "North");
        add(scroll,"Center");
    }

    /**
     * Unlike refresh, this recomputes the team filter between the season and team reloads, so the
     * team list follows a changed season.
     */
    public void refresh2() {
        season.refresh();
        CreateTeamWhereClause();
        team.refresh();
        buildQuery();
    }


    public void refresh() {
        season.refresh();
        team.refresh();
        buildQuery();
    }

    /**
     * Opens the first rosterURL stored for the selected team. No row means nothing happens, and
     * any error is silently ignored.
     */
    public void gotoRosterURL() {
        String sql="select rosterURL from TeamURL where teamID = ?";
        PreparedStatement pstmt = null;
        try {
            pstmt = conn.prepareStatement(sql);
            pstmt.setInt(1, team.getSelectedId());
            ResultSet resultSet = pstmt.executeQuery();
            if(resultSet.next())
            {
                BrowserLauncher.openURL(resultSet.getString(1));
            }
        } catch (Exception ef) { 
        } finally {
            // The close call is wrapped because pstmt is still null if prepareStatement failed.
            try { pstmt.close(); } catch (Exception ef) {}
        }
    }

    /**
     * Closes the previous model before replacing it. Rows are ordered by First, Last, and table
     * row r is result-set row r+1, which the popup actions rely on.
     */
    public void buildQuery() {
        if(tableModel!=null) tableModel.close();
        String sql="SELECT * FROM Player,PlayerSeason WHERE Player.id=PlayerSeason.PlayerId AND SeasonId="+season.getSelectedId()+" AND TeamId="+team.getSelectedId()+" ORDER BY First,Last";
        table.setModel(tableModel=new PlayerEditorModel(sql,conn));
    }

    /**
     * Rebuilds the whole menu on each trigger so that its entries reflect the current dropdown
     * contents and row selection.
     */
    private void showPopup(int x, int y) {
        final JPopupMenu popup = new JPopupMenu();

        // Season menu
        JMenu seasonMenu = new JMenu("Selected players also play in season");
        // Each season entry copies the selected players into that season under the current team.
        // The count check skips players already listed there; otherwise Number and Position are
        // carried over with Active=1. The dropdown then switches to the target season.
        for (final SQLChoice.Value newSeason : season) {
            seasonMenu.add(new AbstractAction(newSeason.getLabel()) {
                public void actionPerformed(ActionEvent e) {
                    try {
                        PreparedStatement pstmt=conn.prepareStatement("SELECT COUNT(*) FROM PlayerSeason WHERE PlayerId=? AND SeasonId=? AND TeamId=?");
                        PreparedStatement ins=conn.prepareStatement("INSERT INTO PlayerSeason (PlayerId,SeasonId,TeamId,Number,Position,Active) VALUES(?,?,?,?,?,1)");
                        for(int r : table.getSelectedRows()) {
                            ResultSet rs=tableModel.getResultSet();
                            // JDBC rows are 1-based and table rows 0-based, so selected rows 0 and
                            // 2 map to result-set rows 1 and 3.
                            rs.absolute(1+r);

                            pstmt.setInt(1,rs.getInt("Player.id"));
                            pstmt.setInt(2,newSeason.getId());
                            pstmt.setInt(3,team.getSelectedId());
                            ResultSet count=pstmt.executeQuery();
                            count.next();
                            if(count.getInt(1)<=0) {
                                ins.setInt(1,rs.getInt("Player.id"));
                                ins.setInt(2,newSeason.getId());
                                ins.setInt(3,team.getSelectedId());
                                ins.setInt(4,rs.getInt("PlayerSeason.Number"));
                                ins.setString(5,rs.getString("PlayerSeason.Position"));
                                ins.execute();
                            }
                        }
                        season.setSelectedItem(newSeason);
                        pstmt.close();
                        ins.close();
                    } catch(Exception x) {
                        x.printStackTrace();
                    }
                }
            });
        }
        popup.add(seasonMenu);

        // Team menu
        JMenu teamMenu = new JMenu("Selected players also play for team");
        // Same as the season menu, but keeps the current season and adds the players to the chosen
        // team, then selects that team.
        for (final SQLChoice.Value newTeam : team) {
            teamMenu.add(new AbstractAction(newTeam.getLabel()) {
                public void actionPerformed(ActionEvent e) {
                    try {
                        PreparedStatement pstmt=conn.prepareStatement("SELECT COUNT(*) FROM PlayerSeason WHERE PlayerId=? AND SeasonId=? AND TeamId=?");
                        PreparedStatement ins=conn.prepareStatement("INSERT INTO PlayerSeason (PlayerId,SeasonId,TeamId,Number,Position,Active) VALUES(?,?,?,?,?,1)");
                        for(int r : table.getSelectedRows()) {
                            ResultSet rs=tableModel.getResultSet();
                            rs.absolute(1+r);

                            pstmt.setInt(1,rs.getInt("Player.id"));
                            pstmt.setInt(2,season.getSelectedId());
                            pstmt.setInt(3,newTeam.getId());
                            ResultSet count=pstmt.executeQuery();
                            count.next();
                            if(count.getInt(1)<=0) {
                                ins.setInt(1,rs.getInt("Player.id"));
                                ins.setInt(2,season.getSelectedId());
                                ins.setInt(3,newTeam.getId());
                                ins.setInt(4,rs.getInt("PlayerSeason.Number"));
                                ins.setString(5,rs.getString("PlayerSeason.Position"));
                                ins.execute();
                            }
                        }
                        team.setSelectedItem(newTeam);
                        pstmt.close();
                        ins.close();
                    } catch(Exception x) {
                        x.printStackTrace();
                    }
                }
            });
        }
        popup.add(teamMenu);
        popup.addSeparator();

        // Games played menu
        if(parent != null) {
            JMenu gamesMenu = new JMenu("Games Played");
            String gamesSql="select Start, Away.Name as AwayName, Home.Name as AwayName, Competition.Id from Competition inner join Team Home on Competition.HomeTeamId = Home.Id inner join Team Away on Competition.AwayTeamId = Away.Id where Competition.SeasonId = ? and Competition.ID in (select CompetitionID from CompetitionPlayerStats where PlayerId = ?) order by Start desc";
            PreparedStatement pstmt = null;
            try {
                ResultSet rs = tableModel.getResultSet();
                rs.absolute(1+table.getSelectedRow());
                final int playerId = rs.getInt("Player.id");
                // Team and season are captured when the menu is built, so later dropdown changes
                // do not affect what the entries pass on.
                final int teamId = team.getSelectedId();
                final int seasonId = season.getSelectedId();
                pstmt = conn.prepareStatement(gamesSql);
                pstmt.setInt(1, seasonId);
                pstmt.setInt(2, playerId);
                ResultSet resultSet = pstmt.executeQuery();
                while(resultSet.next()) {
                    String gameString = String.format("%s %s @ %s", resultSet.getDate(1),resultSet.getString(2),resultSet.getString(3));
                    final int competitionId = resultSet.getInt(4);
                    gamesMenu.add(new AbstractAction(gameString) {
                        public void actionPerformed(ActionEvent e) {
                            try {
                                // The parent needs a public editCompetition(int,int,int). Lookup
                                // or invocation failures are only printed.
                                Method method = parent.getClass().getMethod("editCompetition", int.class, int.class, int.class);
                                method.invoke(parent, competitionId, seasonId, teamId);
                            } catch(Exception ef) {
                                System.out.println(ef.getMessage());
                            }
                        }
                    });
                }
            } catch (Exception e) {
            } finally {
                // If building fails partway, the menu is still added with whatever entries were
                // created before the failure.
                try { pstmt.close(); } catch (Exception ef) {}
            }
            popup.add(gamesMenu);
            popup.addSeparator();
        }

        // Delete menu
        popup.add(new AbstractAction("Delete selected players") {
            public void actionPerformed(ActionEvent e) {
                if(0==JOptionPane.showConfirmDialog(table,
                        "<html>Are you sure you want to delete the selected players for the current team and season?<br><br>(Note: Players will not be deleted if they are in use.)",
                        Commons.getAppName(), JOptionPane.YES_NO_OPTION)) {
                    for(int r : table.getSelectedRows()) {
                        try {
                            ResultSet rs=tableModel.getResultSet();
                            rs.absolute(1+r);

                            int pid=rs.getInt("Player.id");
                            int psid=rs.getInt("PlayerSeason.id");

                            PreparedStatement pstmt=conn.prepareStatement("SELECT COUNT(*) FROM CompetitionPlayerStats,Competition WHERE CompetitionPlayerStats.CompetitionId=Competition.id AND SeasonId=? AND TeamId=? and PlayerId=?");
                            pstmt.setInt(1, season.getSelectedId());
                            pstmt.setInt(2, team.getSelectedId());
                            pstmt.setInt(3, pid);
                            ResultSet count=pstmt.executeQuery();
                            count.next();
                            if(count.getInt(1)<=0) {
                                conn.createStatement().execute("DELETE FROM PlayerSeason WHERE id="+psid);
                                conn.createStatement().execute("DELETE FROM Player WHERE id="+pid);
                            }
                        } catch(Exception x) {
                            x.printStackTrace();
                        }
                    }
                    tableModel.doQuery();
                }
            }
        });

        // Merge menu
        if((table.getSelectedRowCount()==1)&&(JDBCBasketballEditor.currentDatabase!=null)&&(JDBCBasketballEditor.currentDatabase.nick.contains("NCAA"))) {
            try {
                ResultSet rs=tableModel.getResultSet();
                rs.absolute(1+table.getSelectedRow());
                final int fid=rs.getInt("Player.id");
                final String fn=rs.getString("Player.Name");

                JMenu mergeMenu=new JMenu("Merge "+fn+" into");
                // Rewinds the cursor so every other player in the current result set becomes a
                // merge target. The source player is skipped.
                rs.beforeFirst();
                while(rs.next()) {
                    final int tid=rs.getInt("Player.id");
                    if(fid==tid) continue;
                    final String tn=rs.getString("Player.Name");
                    mergeMenu.add(new AbstractAction(tn) {
                        public void actionPerformed(ActionEvent e) {
                            if(0==JOptionPane.showConfirmDialog(table,
                                    "<html>Are you sure you want to merge "+fn+" into "+tn+"?<br><br>",
                                    Commons.getAppName(), JOptionPane.YES_NO_OPTION)) {
                                try {
                                    // Records the source name as a SourceIdentifier mapped to the
                                    // target player, with DataSourceId 1. A failure here is
                                    // ignored so that the merge below still runs.
                                    PreparedStatement stmt=conn.prepareStatement("INSERT INTO PlayerMapping (PlayerId, DataSourceId, SourceIdentifier) values (?,1,?)");
	                            stmt.setInt(1,tid);
                                    stmt.setString(2,fn);
                                    stmt.executeUpdate();
	                            stmt.close();
                                } catch(SQLException x) {
	                        }
                                try {
                                    // Moves all stats rows from the source player to the target,
                                    // then removes the source's PlayerSeason rows and Player row.
                                    Statement stmt=conn.createStatement();
                                    stmt.execute("UPDATE CompetitionPlayerStats SET PlayerId="+tid+" WHERE PlayerId="+fid);
                                    stmt.execute("DELETE FROM PlayerSeason WHERE PlayerId="+fid);
                                    stmt.execute("DELETE FROM Player WHERE id="+fid);
                                    stmt.close();
                                } catch(SQLException x) {
                                    x.printStackTrace();
                                }
                                // The refresh reloads the dropdowns, so the team id is saved and
                                // restored to keep the same team selected.
                                int saveTid=team.getSelectedId();
                                refresh();
                                team.setSelectedId(saveTid);
                            }
                        }
                    });
                }
                popup.add(mergeMenu);
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        }

        popup.show(this, x, y);
    }

    /**
     * Extends PlayerTableModel so that every cell is editable and one extra blank row follows the
     * data as the place to type a new player.
     */
    class PlayerEditorModel extends PlayerTableModel {
        PlayerEditorModel(String sql,Connection conn) { super(sql,conn); }
        public boolean isCellEditable(int row,int col) { return true; }
        public int getRowCount() { return super.getRowCount()+1; }
        public void setValueAt(Object o,int r,int c) {
            try {
                int pid,psid;
                // Editing the extra row first inserts a blank Player and a PlayerSeason for the
                // current season and team, taking both ids from the generated keys. The edited
                // value is then applied to those new rows.
                if(r==nrows) {
                    Statement stmt=conn.createStatement();
                    stmt.executeUpdate("INSERT INTO Player (Name,First,Last) VALUES ('','','')",
                            Statement.RETURN_GENERATED_KEYS);
                    ResultSet ids=stmt.getGeneratedKeys(); ids.next();
                    pid=ids.getInt(1);
                    stmt.executeUpdate("INSERT INTO PlayerSeason (PlayerId,SeasonId,TeamId) VALUES("+pid+","+season.getSelectedId()+","+team.getSelectedId()+")",
                            Statement.RETURN_GENERATED_KEYS);
                    ids=stmt.getGeneratedKeys(); ids.next();
                    psid=ids.getInt(1);
                    stmt.close();
                } else {
                    // For existing rows, the two ids come from the result set row that matches the
                    // table row.
                    resultSet.absolute(1+r);
                    pid=resultSet.getInt("Player.id");
                    psid=resultSet.getInt("PlayerSeason.id");
                }
                // The column metadata names the target table and column. The WHERE ID uses the
                // Player id for Player columns and the PlayerSeason id for anything else.
                PreparedStatement stmt=conn.prepareStatement("UPDATE "+columns[c].table+" SET "+columns[c].name+"=? WHERE ID=?");
                switch(columns[c].type) {
                    case Types.INTEGER:
                        // Typed text is parsed, and a non-numeric string stores NULL: "12" stores
                        // 12, while "abc" stores NULL.
                        if(o instanceof String) {
                            try {
                                stmt.setInt(1,Integer.parseInt((String)o));
                            } catch(NumberFormatException x) {
                                stmt.setObject(1,null);
                            }
                        } else {
                            stmt.setInt(1,(Integer)o);
                        }
                        break;
                    case Types.BOOLEAN:
                        // Booleans are stored as 1 or 0.
                        stmt.setInt(1,(Boolean)o?1:0);
                        break;
                    case Types.DATE:
                        // A null value clears the date; otherwise the java.util.Date from the
                        // picker is converted to java.sql.Date.
                        if(o==null) stmt.setDate(1,null);
                        else stmt.setDate(1,new java.sql.Date(((java.util.Date)o).getTime()));
                        break;
                    case Types.VARCHAR:
                        // Strings longer than the column are cut to fit: with length 10,
                        // "Christopher" becomes "Christophe".
                        if(((String)o).length()>columns[c].length) o=((String)o).substring(0,columns[c].length);
                        stmt.setString(1,(String)o);
                        break;
                    default:
                        // Any other column type throws. The exception is caught below and printed,
                        // so no update is made.
                        throw new UnsupportedOperationException();
                }
                stmt.setInt(2,columns[c].table.equalsIgnoreCase("Player")?pid:psid);
                stmt.executeUpdate();
                // Fills Name from the trimmed First and Last only when Name is blank and both
                // parts are non-empty. For example, First " Ann" and Last "Lee " give "Ann Lee".
                conn.createStatement().execute("UPDATE Player SET Name=CONCAT(TRIM(First),' ',TRIM(Last)) WHERE LENGTH(TRIM(Name))=0 AND LENGTH(First)>0 AND LENGTH(LAST)>0 AND ID="+pid);
                // Re-queries so the table shows the new row and any derived name, with a fresh
                // blank row at the end.
                doQuery();
            } catch(Exception x) {
                x.printStackTrace();
            }
        }
    }
}
