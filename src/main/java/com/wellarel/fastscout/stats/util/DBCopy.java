/*
 * Copies whole tables from one JDBC database to another, using a text file named by args[0]. Its
 * first four lines give the source driver class, URL, user and password. The next four give the
 * same for the target. Each later non-blank line names a table, and tables are copied in file
 * order with rows inserted by column position.
 */
package com.wellarel.fastscout.stats.util;

import java.io.BufferedReader;
import java.io.FileReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

public class DBCopy {
   public static void main(String[] args) throws Exception {
      BufferedReader     reader;
  
      reader = new BufferedReader(new FileReader(args[0]));
      // Java evaluates arguments left to right, so the URL, user and password lines are consumed
      // in that order.
      Class.forName( reader.readLine() );
      Connection oldConn = DriverManager.getConnection(reader.readLine(), reader.readLine(), reader.readLine() );
          
      Class.forName( reader.readLine() );
      Connection newConn = DriverManager.getConnection(reader.readLine(), reader.readLine(), reader.readLine() );
      newConn.setAutoCommit(true);
      
      for ( String line; (line=reader.readLine()) != null; ) {
         line = line.trim();
         if ( line.length() == 0 )
            continue;
         copyTable(line, oldConn, newConn);
      }
      
      newConn.close();
      oldConn.close();
      reader.close();
   }

   public static void copyTable(String tableName, Connection oldConn, Connection newConn) throws Exception {
      System.out.println(tableName);
      Statement stmt=oldConn.createStatement();
      ResultSet rs = stmt.executeQuery("select * from " + tableName);
      ResultSetMetaData rsmd = rs.getMetaData();
      int ncolums = rsmd.getColumnCount();
  
                 
      StringBuilder insert = new StringBuilder();
      insert.append("INSERT INTO ").append(tableName).append(" (");
      for ( int i=1; i<=ncolums; i++ ) {
         String cn = rsmd.getColumnName(i);
         // Season columns START and END are renamed STARTDATE and ENDDATE for the target.
         if ( "Season".equals(tableName) && (cn.equalsIgnoreCase("START") || cn.equalsIgnoreCase("END")) )
            cn = cn + "Date";
         insert.append(cn).append(",");         }
      insert.setLength(insert.length()-1);
      insert.append(") VALUES (");
      for ( int i=1; i<=ncolums; i++ )
         insert.append("?,");
      insert.setLength(insert.length()-1);
      insert.append(")");
      try {
         // SET IDENTITY_INSERT is SQL Server syntax that allows explicit identity values to be
         // inserted. Where the target rejects it, the SQLException is swallowed and copying
         // continues.
         newConn.createStatement().execute("SET IDENTITY_INSERT " + tableName + " ON");
      }
      catch ( SQLException ex ) {}
      PreparedStatement ins = newConn.prepareStatement(insert.toString());
      while ( rs.next() ) {
         for ( int i=1; i<=ncolums; i++ ) {
            ins.setObject(i, rs.getObject(i));
         }
         // Any failing insert throws out of main and stops the remaining tables. Rows already
         // inserted stay, since auto-commit is on.
         ins.execute();
      }
      try {
         // Turns explicit identity inserts back off before the next table. Only one table at a
         // time may have this on in SQL Server.
         newConn.createStatement().execute("SET IDENTITY_INSERT " + tableName + " OFF");
      }
      catch ( SQLException ex ) {}
   }

   
}
