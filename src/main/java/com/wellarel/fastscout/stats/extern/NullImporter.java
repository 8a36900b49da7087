/*
 * Stands in for an importer whose file could not be opened: it holds no data, ignores open and
 * store calls, returns null for every cell, and adds " (missing)" to the description it is given.
 */
package com.wellarel.fastscout.stats.extern;

import com.wellarel.commons.ui.Wizard;

import java.util.List;

public class NullImporter extends Importer
{
   private String description;

   public NullImporter(String description)
   {
      this.description = description + " (missing)";
   }

   @Override
   public String describeDataSource()
   {
      return description;
   }

   @Override
   public void storeDataSource()
   {
      // do nothing.
   }

   @Override
   public void openDataSource() throws Exception
   {
      // do nothing.
   }

   @Override
   public List<Wizard.Page> getWizardPages()
   {
      return null;
   }

   @Override
   public String getValueAt(int row, int column)
   {
      return null;
   }

   public int getRowCount()
   {
      return 0;
   }

   public int getColumnCount()
   {
      return 0;
   }

}
