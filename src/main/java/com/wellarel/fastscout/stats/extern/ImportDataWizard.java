/*
 * Runs a wizard that lets the user pick an Excel or CSV file, choose cells from it, and get them
 * back as HTML strings. doImport adds the source page and shows the wizard. The source page
 * validates the file, builds the matching importer, and appends the importer's own pages and then
 * the data page. The data page shows the importer as a table and, when the wizard finishes, copies
 * the selected cells into selectedData. If the user chose to link the data, each cell is wrapped
 * with the query that lets it be refreshed later.
 */
package com.wellarel.fastscout.stats.extern;

import com.wellarel.commons.Commons;
import com.wellarel.commons.dictionary.ProductLevel;
import com.wellarel.commons.license.License;
import com.wellarel.commons.ui.Wizard;
import com.wellarel.commons.ui.Wizard.Page;
import com.wellarel.commons.ui.layout.FlowPanel;
import com.wellarel.commons.util.ArrayList2D;
import com.wellarel.fastscout.ApplicationFrame;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FilenameFilter;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

public class ImportDataWizard
{
   private Wizard wizard;

   private Importer importer;
   private File selectedFile;
   private ArrayList2D<String> selectedData;

   Page selectSource = new Page(new BorderLayout(10, 10), "Select File to Import")
   {
      JLabel introText = new JLabel(
         "<html>" +
            "Welcome to the Stats Import Wizard!<br><br>" +
            "Please select the file containing the stats you would like to import.<br>" +
            "Supported files are Microsoft Excel spreadsheets with the .XLS or .XLSX extensions, and " +
            ".CSV files.");

      JTextField fileName = new JTextField(30);

      JButton browse = new JButton(new AbstractAction("Browse")
      {
         public void actionPerformed(ActionEvent e)
         {
            // Opens a native file dialog seeded with the current text and limited to the accepted
            // extensions.
            FileDialog fd = new FileDialog(ApplicationFrame.getInstance(), "Select File to Import", FileDialog.LOAD);
            fd.setFile(new File(fileName.getText().trim()).getAbsolutePath());
            fd.setFilenameFilter(accepted);
            fd.setVisible(true);
            // getFile is null when the dialog was cancelled, so the text field is left unchanged.
            if (fd.getFile() != null)
            {
               File f = new File(fd.getDirectory(), fd.getFile());
               if (validateFile(f))
               {
                  fileName.setText(f.getAbsolutePath());
               }
            }
            fd.dispose();
         }
      });

      FilenameFilter accepted = new FilenameFilter()
      {
         public boolean accept(File dir, String name)
         {
            // Extension checks ignore case, so DATA.CSV is accepted.
            return
               name.toLowerCase().endsWith(".xls") ||
                  name.toLowerCase().endsWith(".xlsx") ||
                  name.toLowerCase().endsWith(".csv");
         }
      };

      {
         setPreferredSize(new Dimension(700, 500));
         add(introText, BorderLayout.NORTH);
         add(new FlowPanel(fileName, 10, browse), BorderLayout.CENTER);
      }

      private boolean validateFile(File f)
      {
         // Each failing check shows its own message; only a file that exists, is readable and has
         // an accepted extension returns true.
         if (!f.exists())
         {
            JOptionPane.showMessageDialog(this, "The selected file does not exist.", Commons.getAppName(),
               JOptionPane.INFORMATION_MESSAGE);
         }
         else if (!f.canRead())
         {
            JOptionPane.showMessageDialog(this, "You do not have permission to read this file.", Commons.getAppName(),
               JOptionPane.INFORMATION_MESSAGE);
         }
         else if (!accepted.accept(f.getParentFile(), f.getName()))
         {
            JOptionPane.showMessageDialog(this, "Invalid file type.  Only XLS, XLSX and CSV files are supported.",
               Commons.getAppName(), JOptionPane.INFORMATION_MESSAGE);
         }
         else
            return true;

         return false;
      }

      @Override
      protected boolean confirmNext()
      {
         File f = new File(fileName.getText().trim());
         if (!validateFile(f))
            return false;

         selectedFile = f;

         try
         {
            // The extension is taken after the last dot, so team.week1.XLSX gives xlsx.
            String[] parts = f.getName().toLowerCase().split("\\.");
            String ext = parts[parts.length - 1];

            if (ext.equals("xls") || ext.equals("xlsx"))
               importer = new ExcelImporter(f);
            else if (ext.equals("csv"))
               importer = new CsvImporter(f);
            else
               return false;
         }
         catch (Exception ex)
         {
            JOptionPane.showMessageDialog(this,
               "<html>" +
                  "Couldn't open '" + f.getAbsolutePath() + "'.<br><br>" +
                  "Message: " + ex.getMessage() + "(" + ex.getClass().getName() + ")",
               Commons.getAppName(), JOptionPane.ERROR_MESSAGE);
            return false;
         }

         // A null list means the importer has no pages of its own.
         List<Page> wizardPages = importer.getWizardPages();
         if (wizardPages != null)
            for (Page page : wizardPages)
               wizard.add(page);
         wizard.add(selectData);
         return true;
      }

      @Override
      protected void notifyPageShown(Wizard w)
      {
         // Drops pages added by an earlier Next, so going back and choosing Next again does not
         // add them twice.
         if (importer != null)
            w.removeAfter(this);

         setButtonStates(true, false, true, false);
      }
   };

   Page selectData = new Page(new BorderLayout(10, 10), "Select data to Import")
   {
      JLabel introText = new JLabel(
         "<html>" +
            "Select the portion of the data to import, then click 'Done'; if the " +
            "entire table is desired, no selection is required.");

      JLabel tipText = new JLabel("<html>" +
         "Hint: to select an area, click and drag from one corner of the area to the " +
         "other.  To extend a selection, hold Shift while clicking.");

      JTable dataTable;

      @Override
      protected void notifyPageShown(Wizard w)
      {
         // The page is rebuilt on each showing, so the table always reflects the importer that is
         // current.
         removeAll();

         add(introText, BorderLayout.NORTH);
         add(tipText, BorderLayout.SOUTH);

         dataTable = new JTable(importer);
         dataTable.setGridColor(Color.lightGray);
         dataTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
         dataTable.setShowGrid(true);
         dataTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
         dataTable.setCellSelectionEnabled(true);
         dataTable.getTableHeader().setReorderingAllowed(false);

         add(new JScrollPane(dataTable), BorderLayout.CENTER);

         setButtonStates(true, true, true, true);
      }

      @Override
      protected void notifyPageHidden(Wizard w, boolean back, boolean finished)
      {
         // Leaving the page without finishing copies nothing.
         if (!finished)
            return;

         // Linking is offered only at the BASIC product level or above, and the user can still
         // decline it.
         boolean attachSource = License.getInstance().isAtLeastProductLevel(ProductLevel.BASIC);

         if (attachSource)
            if (JOptionPane.showConfirmDialog(this,
               "Would you like this data to be updated when Stats are updated?",
               Commons.getAppName() + " - Import Stats",
               JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION)
               attachSource = false;

         if (attachSource)
            importer.storeDataSource();

         // No selection means the whole table; rows and columns are defaulted separately.
         if (dataTable.getSelectedRowCount() == 0)
            dataTable.setRowSelectionInterval(0, dataTable.getRowCount() - 1);

         if (dataTable.getSelectedColumnCount() == 0)
            dataTable.setColumnSelectionInterval(0, dataTable.getColumnCount() - 1);

         selectedData = new ArrayList2D<String>(dataTable.getSelectedRowCount(), dataTable.getSelectedColumnCount());

         // outR and outC pack the selected cells together, so selected rows 1 and 4 land in output
         // rows 0 and 1.
         for (int r = 0, outR = 0; r < dataTable.getRowCount(); r++)
            if (dataTable.isRowSelected(r))
            {
               for (int c = 0, outC = 0; c < dataTable.getColumnCount(); c++)
                  if (dataTable.isColumnSelected(c))
                  {
                     // A null cell leaves its output slot unset, but outC still advances so later
                     // cells keep their positions.
                     if (importer.getValueAt(r, c) != null)
                     {
                        String value = importer.getValueAt(r, c).replace("<", "&lt;").replace(">", "&gt;");
                        // A linked value is an extern span, the form Query.updateDataInHtml refreshes.
                        if (attachSource)
                           value = "&nbsp;<span class=\"extern\" extern=\"" +
                              importer.getQueryFor(r, c) + "\">" + value + "</span>&nbsp;";
                        selectedData.set(outR, outC, value);
                     }
                     outC++;
                  }
               outR++;
            }
      }
   };

   public ImportDataWizard(JFrame parentFrame)
   {
      wizard = new Wizard(parentFrame, "Import Data");
   }

   public ArrayList2D<String> doImport()
   {
      wizard.add(selectSource);
      wizard.show();
      return selectedData;
   }
}
