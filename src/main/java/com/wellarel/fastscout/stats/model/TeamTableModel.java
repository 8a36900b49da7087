/*
 * Shows team rows from a JDBC query in a Swing table by handing these eleven column descriptors to
 * SQLTableModel, which runs the query at once.
 */
package com.wellarel.fastscout.stats.model;

import java.sql.Connection;
import java.sql.Types;

public class TeamTableModel extends SQLTableModel {
   /**
    * Entries span the Team and TeamURL tables, so the query must return every looked-up column
    * name here, for example through a join. A missing name makes that cell show an empty string
    * after a printed stack trace.
    */
   static SQLColumn[] teamColumns = {
      new SQLColumn("Team",     "DisplayName",    "DisplayName",       Types.VARCHAR,     400),
      new SQLColumn("Team",     "Nick",           "First",             Types.VARCHAR,      50),
      new SQLColumn("Team",     "Abrv",           "Last",              Types.VARCHAR,      40),
      new SQLColumn("Team",     "Division",       "Division",          Types.VARCHAR,     100),
      new SQLColumn("Team",     "Conference",     "Conference",        Types.VARCHAR,     100),
      new SQLColumn("TeamURL",  "ScheduleURL",    "ScheduleURL",       Types.VARCHAR,     200),
      new SQLColumn("TeamURL",  "RosterURL",      "RosterURL",         Types.VARCHAR,     200),
      new SQLColumn("Team",     "Name",           "Name",              Types.VARCHAR,     400),
      new SQLColumn("Team",     "City",           "City",              Types.VARCHAR,      40),
      new SQLColumn("Team",     "State",          "State",             Types.VARCHAR,      40),
      new SQLColumn("Team",     "Country",        "Country",           Types.VARCHAR,      40),
   };

   public TeamTableModel(String sql, Connection conn) {
      super(sql, teamColumns, conn);

   }

}
