/*
 * Splits one H2 stats database into one database per league. For each League row, main opens a new
 * database, runs the basketball.sql schema script on it, and then calls copyTable for each table.
 * Order matters: League, Season, Venue, Team and the league's players are copied strictly.
 * PlayerSeason and the competition tables are then copied whole with insert errors ignored, so
 * only rows the new database accepts are kept.
 */
package com.wellarel.fastscout.stats.util;

import com.wellarel.fastscout.stats.editor.BasketballEditor;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

public class Build3DBs {
   public static void main(String[] args) throws Exception {
      Class.forName("org.h2.Driver");
  
      // The source is the H2 database stats in the working directory's stats folder. Each league is
      // written to its own database file beside it, named stats-<NICK>, where the program reads it.
      String folder="jdbc:h2:" + new File(System.getProperty("user.dir"), "stats") + File.separator;
      String url=folder + "stats";
      Connection oldConn = DriverManager.getConnection(url, "sa", "");
      
      Statement stmt = oldConn.createStatement();
      // One pass per league; oldConn stays open throughout and is closed after the last league.
      ResultSet rs = stmt.executeQuery("SELECT * FROM League");
      while ( rs.next() ) {
         int leagueId = rs.getInt("ID");
         String nick = rs.getString("NICK");

         // The target name comes from the league's NICK, so two leagues with the same nick write
         // into the same database.
         url=folder + "stats-" + nick;
         Connection newConn = DriverManager.getConnection(url, "sa", "");
         // Creates the schema before any copy; the script is loaded from the classpath beside
         // BasketballEditor and run by ExecSQL.exec.
         ExecSQL.exec(newConn, BasketballEditor.class.getResourceAsStream("basketball.sql"));
         // With auto-commit on, each inserted row is committed on its own, so a skipped failing
         // insert does not undo earlier rows.
         newConn.setAutoCommit(true);
         
         Build3DBs.copyTable("League", "SELECT * FROM League WHERE Id="+leagueId, oldConn, newConn, false);
         Build3DBs.copyTable("Season", "SELECT * FROM Season WHERE LeagueId="+leagueId, oldConn, newConn, false);
         Build3DBs.copyTable("Venue", "SELECT * FROM Venue", oldConn, newConn, false);
         Build3DBs.copyTable("Team", "SELECT * FROM Team WHERE LeagueId="+leagueId, oldConn, newConn, false);
         // Only players with a PlayerSeason row on a team of this league are copied. DISTINCT
         // keeps a player who played several seasons to one id in the list.
         Build3DBs.copyTable("Player", "SELECT * from Player where Id in " +
            "( select distinct PlayerId from Player, PlayerSeason, Team where " +
                           "PLayer.id=PlayerSeason.playerid AND " + 
                           "Team.id=PlayerSeason.teamid AND " + 
                           "LeagueId="+leagueId+
                        " ) ", 
                            oldConn, newConn, false);
         // Copies every source row and relies on ignoreErrors: true to keep going when an insert
         // fails.
         Build3DBs.copyTable("PlayerSeason", "SELECT * FROM PlayerSeason", oldConn, newConn, true);
         Build3DBs.copyTable("Competition", "SELECT * FROM Competition", oldConn, newConn, true);
         Build3DBs.copyTable("CompetitionTeamStats", "SELECT * FROM CompetitionTeamStats", oldConn, newConn, true);
         Build3DBs.copyTable("CompetitionPlayerStats", "SELECT * FROM CompetitionPlayerStats", oldConn, newConn, true);
         
              
         newConn.close();
      }
      oldConn.close();
   }

   /**
    * Builds the INSERT from the query's metadata and copies each row by column position. For
    * example, columns A, B and C give INSERT INTO T (A,B,C) VALUES (?,?,?). With ignoreErrors
    * false, the first failing insert throws and stops main.
    */
   public static void copyTable(String tableName, String query, Connection oldConn, Connection newConn, boolean ignoreErrors) throws Exception {
      System.out.println(tableName);
      Statement stmt=oldConn.createStatement();
      ResultSet rs = stmt.executeQuery(query);
      ResultSetMetaData rsmd = rs.getMetaData();
      int ncolums = rsmd.getColumnCount();
  
                 
      StringBuilder insert = new StringBuilder();
      insert.append("INSERT INTO ").append(tableName).append(" (");
      for ( int i=1; i<=ncolums; i++ ) {
         String cn = rsmd.getColumnName(i);
         // Season columns STARTDATE and ENDDATE lose their last four characters and become START
         // and END in the target's insert list.
         if ( "Season".equals(tableName) && (cn.equalsIgnoreCase("STARTDATE") || cn.equalsIgnoreCase("ENDDATE")) )
            cn = cn.substring(0, cn.length()-4);
         insert.append(cn).append(",");
      }
      // Drops the trailing comma left by the loop, here and again after the placeholders.
      insert.setLength(insert.length()-1);
      insert.append(") VALUES (");
      for ( int i=1; i<=ncolums; i++ )
         insert.append("?,");
      insert.setLength(insert.length()-1);
      insert.append(")");
      PreparedStatement ins = newConn.prepareStatement(insert.toString());
      while ( rs.next() ) {
         for ( int i=1; i<=ncolums; i++ ) 
            ins.setObject(i, rs.getObject(i));
         try { ins.execute(); } catch (SQLException ex) { 
            if ( !ignoreErrors ) throw ex; }
      }
   }
   
}
