/*
 * Backs a Swing table with one scrollable, read-only JDBC result set. The constructor creates the
 * statement and calls doQuery, which runs sql and counts its rows by jumping to the last row.
 * getValueAt then moves that same cursor to each requested row and reads the cell by column name,
 * while getColumnClass reports matching Java types. statement, resultSet and nrows are shared by
 * these methods. After close, reads fail and cells show an empty string.
 */
package com.wellarel.fastscout.stats.model;

import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import javax.swing.table.AbstractTableModel;

/** 
 * 
 *
 * This is a typical extension of the AbstractTableModel that uses data from a JDBC 
 * SQL database.  It requires passing in some information about the columns being requested.
 * 
 */

public class SQLTableModel extends AbstractTableModel {
   protected Connection conn;
   protected Statement statement;
   protected ResultSet resultSet;
   protected String sql;
   /**
    * Table column i is columns[i]; its length fixes ncols at construction.
    */
   protected SQLColumn columns[];
   /**
    * Set only by doQuery; stays 0 until a query succeeds.
    */
   protected int nrows;
   protected int ncols;
   
   public SQLTableModel(String sql, SQLColumn[] columns, Connection conn) {
      this.sql = sql;
      this.conn = conn;
      this.columns = columns;
      ncols = columns.length;
      try {
         // A scrollable result set is required, because doQuery calls last() and getValueAt calls
         // absolute(); a forward-only set would refuse both.
         statement = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
      } 
      catch ( SQLException exception ){
      }
      doQuery();
   }
   
   /**
    * Re-runs the same sql, so calling it again refreshes the table. getRow() after last() gives
    * the count, e.g. 25 rows leaves the cursor on row 25 and getRow returns 25; an empty result
    * gives 0. fireTableDataChanged makes attached tables re-read the count and cells.
    */
   public void doQuery() {
      if ( resultSet != null ) {
         try {
            resultSet.close();
            resultSet = null;        
         } 
         catch ( SQLException exception ) {
         }
      }
      try { 
         resultSet = statement.executeQuery(sql);
         resultSet.last();
         nrows = resultSet.getRow();
      } 
      catch ( SQLException exception ) {
      }
      fireTableDataChanged();
   }
   
   public int getRowCount() {
      return nrows;
   }
   
   public int getColumnCount() {
      return ncols;
   }
   
   /**
    * Table rows are 0-based and JDBC rows 1-based, so row 0 maps to absolute(1). Rows at or past
    * nrows give null.
    */
   public Object getValueAt(int row, int column) {
      if ( row >= nrows )
         return null;
      try {
         resultSet.absolute( 1 + row );
         switch ( columns[column].type ) {
            case Types.INTEGER:
               return resultSet.getInt(columns[column].name);
            case Types.BOOLEAN:
               return resultSet.getBoolean(columns[column].name);
            case Types.DATE: 
               return resultSet.getDate(columns[column].name);
            case Types.VARCHAR:
            default:
               return resultSet.getString(columns[column].name);
         }     
      }
      catch ( Exception exception ) {
         exception.printStackTrace();
         return "";
      }
   }
   
   @Override
   public String getColumnName(int column) {
      return columns[column].label;
   }
   
   @Override
   public Class<?> getColumnClass(int column) {
      // Must agree with the types getValueAt returns so JTable chooses matching renderers, e.g. a
      // check box for Boolean. DATE maps to java.sql.Date.
      switch ( columns[column].type ) {
         case Types.INTEGER:
            return Integer.class;
         case Types.BOOLEAN:
            return Boolean.class;
         case Types.DATE: 
            return Date.class;
         case Types.VARCHAR:
         default:
            return String.class;
      }
   }
   
   public ResultSet getResultSet() {
      return resultSet;
   }
   public void close() {
      try {
         resultSet.close();
         statement.close();
      }
      catch ( Exception exception) {
      }
   }
   
}
