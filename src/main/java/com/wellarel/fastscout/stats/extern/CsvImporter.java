/*
 * Loads a comma-separated file into an in-memory grid of strings and serves that grid as an
 * importer table. The File constructor reads the file at once for the import wizard. The
 * stored-tree constructor restores only the path and leaves reading to openDataSource, which reads
 * again only when the file's modification time changes. Each line is split by one regex: quotes
 * are stripped, doubled quotes are collapsed, and columns are added when a wider line appears.
 */
package com.wellarel.fastscout.stats.extern;

import com.wellarel.commons.datatree.DataTree;
import com.wellarel.commons.ui.Wizard;
import com.wellarel.commons.util.ArrayList2D;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CsvImporter extends Importer
{
   private static final String NAME = "name";

   private String fileName;
   private long timestamp;

   private ArrayList2D<String> data;

   /**
    * Reads the file at once, so the wizard can show its table right away.
    */
   CsvImporter(File file) throws IOException
   {
      fileName = file.getPath();
      openDataSource();
   }

   public CsvImporter(DataTree dt)
   {
      super(dt);
      // Only the path is restored here; the grid stays null until openDataSource runs.
      fileName = dt.getString(NAME);
   }

   @Override
   public String describeDataSource()
   {
      return fileName;
   }

   @Override
   public void storeDataSource()
   {
      getDataSource().put(NAME, fileName);
   }

   @Override
   public void openDataSource() throws IOException
   {
      File file = new File(fileName);
      // Reads when nothing is loaded yet or when the modification time differs from the one
      // recorded at the last read.
      if (data == null || file.lastModified() != timestamp)
      {
         BufferedReader br = new BufferedReader(new FileReader(file));
         try
         {
            timestamp = file.lastModified();
            List<String> content = new LinkedList<String>();

            // The whole file is read before parsing, and the matcher is seeded from the first
            // line, so the file needs at least one line.
            for (String line; (line = br.readLine()) != null;)
               content.add(line);

            //                            .-- abc
            //                            |     .-- def (ignore whitespace)
            //                            |     |      .-- "hello "" world"
            Matcher m = Pattern.compile("\\s*(([^,\"][^,]*)?|(\"(([^\"]|\"\")*)\"))(,|$)").matcher(content.get(0));

            // Starts with one row per file line and a single column.
            data = new ArrayList2D<String>(content.size(), 1);
            int row = 0;

            for (String line : content)
            {
               // An empty line yields one empty value and takes a row.
               m.reset(line);
               int col = 0;
               while (m.find())
               {
                  // Columns are inserted one at a time, so the grid ends as wide as the longest
                  // line.
                  if (col == data.getColumnCount())
                     data.insertColumnAt(col);

                  // For the line  abc, "x""y"  the first find gives abc and a comma. The second
                  // skips the space and gives "x""y", which loses its outer quotes and becomes
                  // x"y.
                  String value = m.group(1);

                  if (value.startsWith("\""))
                     value = value.substring(1, value.length() - 1);
                  value = value.replace("\"\"", "\"");
                  data.set(row, col++, value);
                  // Group 6 is the separator. When it is the end of the line, stop, so the empty
                  // match at the end is not taken as one more value; the line  a,  still gives two
                  // values, a and an empty one.
                  if (m.group(6).length() == 0)
                     break;
               }
               row++;
            }
         }
         finally
         {
            br.close();
         }
      }
   }

   @Override
   public List<Wizard.Page> getWizardPages()
   {
      return null;
   }

   @Override
   public String getValueAt(int row, int column)
   {
      return data.get(row, column);
   }

   public int getRowCount()
   {
      return data.getRowCount();
   }

   public int getColumnCount()
   {
      return data.getColumnCount();
   }

}
