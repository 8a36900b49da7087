/*
 * Plain holder of five public, mutable fields, set once by the constructor in the order table,
 * name, label, type, length.
 */
package com.wellarel.fastscout.stats.model;

/**
 * One column of an SQL-backed table: its table and column in the database, its header label,
 * its java.sql.Types type and, for text, the longest value the column holds.
 */
public class SQLColumn {
   public String table;
   public String name;
   public String label;
   public int type;
   public int length;

   public SQLColumn(String table, String name, String label, int type, int length) {
      this.table = table;
      this.name = name;
      this.label = label;
      this.type = type;
      this.length = length;
   }
}
