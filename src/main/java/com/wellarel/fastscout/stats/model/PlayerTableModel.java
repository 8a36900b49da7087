/*
 * Shows player rows from a JDBC query in a Swing table. The thirteen column descriptors below go
 * to SQLTableModel, which runs the query at once and reads each cell by column name, using the
 * declared SQL type.
 */
package com.wellarel.fastscout.stats.model;

import java.sql.Connection;
import java.sql.Types;

public class PlayerTableModel extends SQLTableModel {
   
   /**
    * Array order is the table's column order. The query passed to the constructor must return a
    * column for each entry's looked-up name. Otherwise getValueAt prints a stack trace and shows
    * an empty string in that cell.
    */
   static SQLColumn[] playerColumns = { 
       new SQLColumn("Player",       "Name",        "Name",        Types.VARCHAR,    400),
       new SQLColumn("Player",       "First",       "First",       Types.VARCHAR,    100),
       new SQLColumn("Player",       "Last",        "Last",        Types.VARCHAR,    100),
       new SQLColumn("PlayerSeason", "Number",      "Number",      Types.INTEGER,    0),
       new SQLColumn("PlayerSeason", "Position",    "Position",    Types.VARCHAR,    10),
       new SQLColumn("PlayerSeason", "Class",       "Class",       Types.VARCHAR,    50),
       new SQLColumn("Player",       "Height",      "Ht (in.)",    Types.INTEGER,    0),
       new SQLColumn("Player",       "Weight",      "Wt (lb.)",    Types.INTEGER,    0),
       new SQLColumn("Player",       "City",        "City",        Types.VARCHAR,    50),
       new SQLColumn("Player",       "State",       "State",       Types.VARCHAR,    50),
       new SQLColumn("Player",       "Country",     "Country",     Types.VARCHAR,    50),
       new SQLColumn("Player",       "Birthdate",   "Birthdate",   Types.DATE,       0),
       new SQLColumn("PlayerSeason", "Active",      "Active",      Types.BOOLEAN,    0), 
     };
                               
   /**
    * The superclass constructor runs the query immediately, so conn must already be open.
    */
   public PlayerTableModel(String sql, Connection conn) {
      super(sql, playerColumns, conn);
      }
                              

}
