/*
 * Runs an SQL script against a database. main takes a script path and opens the H2 stats database.
 * exec, also used by Build3DBs, splits the stream into statements at line ends.
 */
package com.wellarel.fastscout.stats.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class ExecSQL {
   public static void main(String[] args) throws Exception {
      Class.forName("org.h2.Driver");
  
      // The H2 database stats in the working directory's stats folder, the one Build3DBs reads.
      String url="jdbc:h2:" + new File(new File(System.getProperty("user.dir"), "stats"), "stats");
      Connection conn = DriverManager.getConnection(url, "sa", "");
      
      File script = new File( args[0] );
      exec( conn, new FileInputStream(script) );
   }

   /**
    * Lines starting with # or - are skipped. Other lines are joined without a newline, so SELECT *
    * followed by FROM t; becomes SELECT *FROM t;. A statement runs only when a line ends exactly
    * in a semicolon, and the semicolon is sent to the driver. Text after the last such line never
    * runs.
    */
   public static void exec( Connection conn, InputStream in ) throws IOException, SQLException {
      BufferedReader     reader;
  
      reader = new BufferedReader(new InputStreamReader(in));
      StringBuilder buf = new StringBuilder();
      
      for ( String line; (line=reader.readLine()) != null; ) {
         if ( line.startsWith("#") || line.startsWith("-") )
            continue;
         buf.append(line);
         if ( line.endsWith(";") ) {
            String sql = buf.toString();
            conn.createStatement().execute(sql);
            buf.setLength(0);
         }
      }
   
   }

}
