/*
 * Presents one worksheet of an Excel workbook, read through Apache POI, as an importer table. The
 * File constructor loads the workbook for the wizard, and the sheet is chosen on the selectSheet
 * page, whose hide handler sets the sheet that getValueAt and the counts read. The stored-tree
 * constructor keeps only the file and sheet names, and openDataSource loads the workbook again
 * when the file's modification time changes. Each cell is rendered as a string by its type, with
 * formulas shown by their cached result.
 */
package com.wellarel.fastscout.stats.extern;

import com.wellarel.commons.datatree.DataTree;
import com.wellarel.commons.ui.Wizard;
import com.wellarel.commons.ui.Wizard.Page;
import com.wellarel.commons.ui.layout.LeftSideLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JLabel;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

public class ExcelImporter extends Importer
{
   private static final String NAME = "name", SHEET = "sheet";

   private String fileName, sheetName;
   private long timestamp;

   private Workbook workbook;
   private Sheet sheet;

   public ExcelImporter(DataTree dt)
   {
      super(dt);

      // Missing entries default to empty strings, so describeDataSource and storeDataSource never
      // see null names from this path.
      fileName = dt.getString(NAME, "");
      sheetName = dt.getString(SHEET, "");
   }

   @Override
   public void openDataSource() throws Exception
   {
      long mod = new File(fileName).lastModified();
      // Loads when no workbook is held yet or when the file's modification time has changed since
      // the last load.
      if (workbook == null || mod != timestamp)
      {
         workbook = WorkbookFactory.create(new FileInputStream(fileName));
         // The sheet is found by its stored name; POI returns null when no sheet has that name.
         sheet = workbook.getSheet(sheetName);
         timestamp = mod;
      }
   }

   ExcelImporter(File file) throws IOException, InvalidFormatException
   {
      // sheetName and sheet stay null here until the sheet page is hidden.
      fileName = file.getPath();
      workbook = WorkbookFactory.create(new FileInputStream(file));
   }

   @Override
   public void storeDataSource()
   {
      DataTree dt = getDataSource();
      dt.put(NAME, fileName);
      dt.put(SHEET, sheetName);
   }

   @Override
   public String describeDataSource()
   {
      // Angle brackets are escaped because the description is placed inside HTML, as in
      // describeData.
      return sheetName.replace("<", "&lt;").replace(">", "&gt;")
            + " in " + fileName.replace("<", "&lt;").replace(">", "&gt;");
   }

   // Formulas are shown by their cached result.
   @Override
   public String getValueAt(int rowIndex, int columnIndex)
   {
      // A missing row gives null, while a missing or blank cell in an existing row gives a single
      // space.
      Row row = sheet.getRow(rowIndex);
      if (row != null)
      {
         Cell cell = row.getCell(columnIndex);

         if (cell != null)
         {
            switch (cell.getCellType())
            {
            case Cell.CELL_TYPE_FORMULA:
            {
               switch (cell.getCachedFormulaResultType())
               {
               case Cell.CELL_TYPE_STRING:
                  return cell.getStringCellValue();
               case Cell.CELL_TYPE_BOOLEAN:
                  return cell.getBooleanCellValue() ? "TRUE" : "FALSE";
               case Cell.CELL_TYPE_NUMERIC:
                  // Numbers are formatted with the cell's own data format, so 0.5 in a cell
                  // formatted 0% shows as 50%.
                  return new DataFormatter().formatRawCellContents(
                     cell.getNumericCellValue(),
                     cell.getCellStyle().getDataFormat(),
                     cell.getCellStyle().getDataFormatString());

               case Cell.CELL_TYPE_BLANK:
                  return " ";

               case Cell.CELL_TYPE_ERROR:
               default:
                  return "--";
               }
            }

            case Cell.CELL_TYPE_BOOLEAN:
            case Cell.CELL_TYPE_STRING:
               return new DataFormatter().formatCellValue(cell);
            case Cell.CELL_TYPE_NUMERIC:
               return new DataFormatter().formatRawCellContents(
                  cell.getNumericCellValue(),
                  cell.getCellStyle().getDataFormat(),
                  cell.getCellStyle().getDataFormatString());

            case Cell.CELL_TYPE_BLANK:
               return " ";

            case Cell.CELL_TYPE_ERROR:
            default:
               return "--";
            }

         }
         return " ";
      }
      return null;
   }

   @Override
   public int getRowCount()
   {
      // The last row number is zero-based, so a sheet whose last row is 9 reports 10 rows.
      return sheet.getLastRowNum() + 1;
   }

   @Override
   public int getColumnCount()
   {
      // getLastCellNum is one past the last cell index, so the largest value over all rows is the
      // column count. A row with no cells gives -1, which the maximum with 0 absorbs.
      if (sheet.getPhysicalNumberOfRows() > 0)
      {
         int cols = 0;
         for (Iterator it = sheet.iterator(); it.hasNext();)
         {
            Row r = (Row)it.next();
            cols = Math.max(cols, r.getLastCellNum());
         }
         return cols;
      }

      return 0;
   }

   Page selectSheet = new Page(new LeftSideLayout(0, 10), "Select Worksheet")
   {
      JLabel introText = new JLabel("Please select the worksheet you would like to use:");
      JComboBox pageSelect = new JComboBox();

      {
         add(introText);
         add(pageSelect);
      }

      @Override
      protected boolean isIncluded()
      {
         // The page is shown only when there is a choice to make.
         return workbook.getNumberOfSheets() > 1;
      }

      @Override
      protected void notifyPageShown(Wizard w)
      {
         pageSelect.removeAllItems();

         for (int i = 0; i < workbook.getNumberOfSheets(); ++i)
         {
            pageSelect.addItem(workbook.getSheetName(i));
         }

         // Restores an earlier choice when the page is shown again.
         if (sheetName != null)
         {
            pageSelect.setSelectedItem(sheetName);
         }

         setButtonStates(true, true, true, false);
      }

      @Override
      protected void notifyPageHidden(Wizard w, boolean back, boolean cancel)
      {
         // With a single sheet, its name is taken directly instead of from the combo box.
         if (workbook.getNumberOfSheets() == 1)
         {
            sheetName = workbook.getSheetName(0);
         }
         else
            sheetName = (String)pageSelect.getSelectedItem();

         sheet = workbook.getSheet(sheetName);
      }
   };

   @Override
   public List<Page> getWizardPages()
   {
      // The importer contributes this one page, which the wizard places before the data page.
      List<Page> ret = new ArrayList<Page>(1);

      ret.add(selectSheet);

      return ret;
   }
}
