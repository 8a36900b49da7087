/*
 * Print preview panel: a toolbar with page navigation, zoom, report and topic combos sits above a
 * scroll pane holding a PrintPreviewComponent, and the panel passes itself to that component as
 * its PrintPreviewEditor. Choosing a report saves its index in Preferences, sets currentReport and
 * calls rebuildPreview. That builds a FastScoutPrinter for currentDocument and currentReport,
 * shows page 0 and fills the topic combo from the printer's topic locations. Choosing a topic
 * jumps to its page. The updatingCombos flag keeps listeners quiet while refreshCombos replaces
 * models programmatically.
 */
package com.wellarel.fastscout.print;

import com.wellarel.commons.print.Location;
import com.wellarel.commons.print.Page;
import com.wellarel.commons.print.PrintPreviewComponent;
import com.wellarel.commons.print.PrintPreviewEditor;
import com.wellarel.commons.ui.layout.FlowPanel;
import com.wellarel.commons.ui.layout.JInsetPanel;
import com.wellarel.commons.ui.layout.JTitledPanel;
import com.wellarel.commons.ui.layout.TopPanel;
import com.wellarel.commons.ui.text.IntegerDocument;
import com.wellarel.fastdraw.util.FlatImageButton;
import com.wellarel.fastdraw.util.SteppedComboBox;
import com.wellarel.fastscout.ApplicationFrame;
import com.wellarel.fastscout.Data;
import com.wellarel.fastscout.Preferences;
import com.wellarel.fastscout.documents.Document;
import com.wellarel.fastscout.images.Images;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.LineBorder;

//-----------------------------------------------------------------------------+
@SuppressWarnings("serial")
public class FSPreviewEditor
   extends  JTitledPanel
   implements PrintPreviewEditor
{
   /**
    * Preference key for the zoom text, such as "100%", restored in the constructor.
    */
   public static final String PREVIEW_ZOOM = "preview.zoom";
   /**
    * Preference key for the selected report's index in the report combo, restored by
    * refreshCombos.
    */
   public static final String PREVIEW_REPORT = "preview.report";

   /**
    * Entries carry a percent sign, which getZoom strips before parsing.
    */
   JComboBox       zoomCombo = new JComboBox(new Object[] {"25%", "50%", "65%", "75%", "85%", "90%", "95%", "100%", // NOI18N
                                                         "125%", "150%", "200%", "300%", "400%", "500%"}); // NOI18N
   JTextField      page = new JTextField(new IntegerDocument(), "", 2); // NOI18N
   FlatImageButton back = new FlatImageButton(Images.getImageIcon("left_arrow.png"));
   FlatImageButton next = new FlatImageButton(Images.getImageIcon("right_arrow.png"));
   JButton         previousPage = new JButton("<<"); // NOI18N
   JButton         nextPage = new JButton(">>"); // NOI18N
   /**
    * True while refreshCombos swaps models, so the combo listeners don't save preferences, rebuild
    * the preview or jump pages on programmatic changes.
    */
   boolean         updatingCombos = false;

   /**
    * The popup opens 300 pixels wide while the closed combo is sized to the short prototype, so
    * long report names stay readable without widening the toolbar.
    */
   SteppedComboBox reportCombo = new SteppedComboBox()
      {
         {
            setPopupWidth(300);
            setMaximumRowCount(30);
            setPrototypeDisplayValue("XXXXXXXXXXX"); // NOI18N
         }

         public String getToolTipText(MouseEvent e)
         {
            try
            {
               // Shows the full selected name as a tooltip; with no selection, getSelectedItem
               // returns null and the catch returns no tooltip.
               return getSelectedItem().toString();
            }
            catch (Exception ex)
            {
               return null;
            }
         }
      };

   /**
    * Same sizing as the report combo; its items are Location objects from the printer.
    */
   SteppedComboBox topicCombo = new SteppedComboBox()
      {
         {
            setPopupWidth(300);
            setMaximumRowCount(30);
            setPrototypeDisplayValue("XXXXXXXXXXX"); // NOI18N
         }

         public String getToolTipText(MouseEvent e)
         {
            try
            {
               return getSelectedItem().toString();
            }
            catch (Exception ex)
            {
               return null;
            }
         }
      };

   /**
    * Receives this panel as its editor at construction.
    */
   PrintPreviewComponent previewComponent = new PrintPreviewComponent(this);
   JScrollPane           scrollpane = new JScrollPane(
      ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
      ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
   JInsetPanel           chapterToolbar;
   /**
    * Set by refreshCombos or by callers; rebuildPreview needs it and currentReport to be non-null.
    */
   public Document        currentDocument;
   public Report         currentReport;

//-----------------------------------------------------------------------------+

   public FSPreviewEditor()
   {
      // The title starts empty; setPage and clearPreview later set the panel name.
      super("", new BorderLayout(4, 4));

      setInset(10);

      scrollpane.setBorder(new LineBorder(Color.black));
      scrollpane.getViewport().setBackground(Color.lightGray);

      // Wrapping the page in an inset, gray flow panel shows it as a sheet on a gray background
      // inside the viewport.
      JInsetPanel pageHolder = new FlowPanel(new Object[] {previewComponent});
      pageHolder.setInsets(20);
      pageHolder.setBackground(Color.lightGray);
      scrollpane.getViewport().add(pageHolder);

      scrollpane.setWheelScrollingEnabled(true);
      // Sets a 15-pixel unit increment for arrow-button and wheel scrolling, which is otherwise
      // slow.
      scrollpane.getVerticalScrollBar().setUnitIncrement(15);
      scrollpane.getHorizontalScrollBar().setUnitIncrement(15);

      chapterToolbar = new TopPanel(0, 1, true, new Object[] {
          previousPage,
          page,
          nextPage,
          10,
          "Zoom: ", // NOI18N
          zoomCombo,
          10,
          "Report: ", // NOI18N
          reportCombo,
          10,
          "Topic: ", // NOI18N
          topicCombo});
      chapterToolbar.setOpaque(false);
      // The 9999 width lets the toolbar stretch across the panel, and its height matches the page
      // field.
      chapterToolbar.setPreferredSize(new Dimension(9999, page.getPreferredSize().height));

      add(chapterToolbar);
      add(scrollpane);

      // Restored before the listener is attached, so restoring the saved value does not save it
      // again or redraw.
      zoomCombo.setSelectedItem(Preferences.get(PREVIEW_ZOOM, "100%")); // NOI18N
      // zoomListener is a field initializer, so it is already set when the constructor body runs,
      // although it is declared below.
      zoomCombo.addActionListener(zoomListener);
      zoomCombo.setMaximumRowCount(30);

      previousPage.setToolTipText("Previous Page");
      nextPage.setToolTipText("Next Page");

      back.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent e)
            {
               // setPage lets the preview component settle the requested number and then displays
               // the page it actually shows.
               setPage(getPage() - 1);
            }
         });

      next.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent e)
            {
               setPage(getPage() + 1);
            }
         });

      previousPage.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent e)
            {
               setPage(getPage() - 1);
            }
         });

      nextPage.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent e)
            {
               setPage(getPage() + 1);
            }
         });

      page.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent e)
            {
               // Pressing Enter re-applies the typed number; text that does not parse goes to page
               // 1 through getPage.
               setPage(getPage());
            }
         });

      reportCombo.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent e)
            {
               // Ignores selection events fired while refreshCombos is rebuilding the models.
               if (updatingCombos) return;

               // The index is stored rather than the report, and refreshCombos restores it by
               // position.
               Preferences.putInt(PREVIEW_REPORT, reportCombo.getSelectedIndex());
               setReport((Report)reportCombo.getSelectedItem());
               rebuildPreview();
            }
         });

      topicCombo.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent e)
            {
               if (updatingCombos) return;

               // A topic without its own page jumps to the next sibling that has one, or to the
               // last page if none does. For example, with siblings [A (no page), B (page 5)],
               // choosing A shows page 5.
               Location loc = (Location)topicCombo.getSelectedItem();
               Page page = loc.getPage();
               if (page == null)
               {
                  // Advance to the nearest page
                  List<Location> siblings = loc.getParent().getChildren();
                  int idx = siblings.indexOf(loc);
                  for (int i = idx + 1; i < siblings.size(); i++)
                  {
                     Location lx = siblings.get(i);
                     page = lx.getPage();
                     if (page != null) break;
                  }

                  // If no page found advance to end
                  if (page == null)
                  {
                     // getPages is indexed from zero, so pageCount - 1 is the last page.
                     page = previewComponent.getPrinter().getPages().get(previewComponent.getPageCount() -  1);
                  }
               }
               setPage(page.getPageNumber());
            }
         });

      // Adding a component that is already in this container first removes it, so these calls
      // place the toolbar at NORTH and the scroll pane at CENTER.
      add(scrollpane, BorderLayout.CENTER);
      add(chapterToolbar, BorderLayout.NORTH);
   }

   //--------------------------------------------------------------------------
   //

   public Insets getInsets()
   {
      // Trims 4 pixels from the top inset the titled panel reports, tightening the space above the
      // toolbar.
      Insets insets = super.getInsets();
      insets.top -= 4;
      return insets;
   }

//-----------------------------------------------------------------------------+

   public void refreshCombos()
   {
      // Without an explicit report, the selection comes from the stored preference index.
      refreshCombos(null);
   }

   /**
    * Reloads the report list, restores the selection, and picks up the selected library document.
    * It does not rebuild the preview, so rebuildPreview must follow for the change to show.
    */
   public void refreshCombos(Report report)
   {
      try
      {
         // Reset in finally, so an exception here still re-enables the combo listeners.
         updatingCombos = true;

         if (!Data.isFileOpen())
         {
            reportCombo.setModel(new DefaultComboBoxModel(new String[0]));
            topicCombo.setModel(new DefaultComboBoxModel(new String[0]));
         }

         // The report model is reloaded from Report.getReports() in every case, including after
         // the clearing above.
         reportCombo.setModel(new DefaultComboBoxModel(Report.getReports()));
         try
         {
            // The stored index can be out of range when the report list has changed; the resulting
            // exception is swallowed and the model's default selection stays.
            reportCombo.setSelectedIndex(Preferences.getInt(PREVIEW_REPORT, 0));
         }
         catch (Exception e)
         {
            // Ignore it
         }
         // The preview always follows whichever document is selected in the document library at
         // refresh time.
         setDocument(ApplicationFrame.getDocumentLibrary().getSelectedDocument());

         if (report != null)
         {
            // An explicit report takes precedence over the remembered index.
            setReport(report);
         }
         else
         {
            setReport((Report)reportCombo.getSelectedItem());
         }
      }
      finally
      {
         updatingCombos = false;
      }
   }

   //--------------------------------------------------------------------------
   //

   public void setDocument(Document document)
   {
      this.currentDocument = document;
   }

   //--------------------------------------------------------------------------
   //

   public void setReport(Report report)
   {
      // A null report is ignored, and the previous currentReport stays.
      if (report != null)
      {
         this.currentReport = report;
         // Reselects the entry with the report's uuid, since the combo holds its own copies, and
         // only when the combo differs, which avoids a needless selection event.
         for (int i = 0; i < reportCombo.getItemCount(); i++)
            if (i != reportCombo.getSelectedIndex() && report.getUuid().equals(((Report)reportCombo.getItemAt(i)).getUuid()))
               reportCombo.setSelectedIndex(i);
      }
   }

   public Report getReport()
   {
      return currentReport;
   }

//-----------------------------------------------------------------------------+

   public void rebuildPreview()
   {
      // Both a document and a report are needed to build a printer; otherwise the preview is
      // emptied.
      if (currentDocument != null && currentReport != null)
      {
         // A fresh printer is built on every rebuild, so template and data changes since the last
         // preview are picked up.
         FastScoutPrinter printer = new FastScoutPrinter(currentDocument, currentReport);
         previewComponent.setPrinter(printer);
         setPage(0);
         // getTopicLocations reads the location tree that FastScoutPrinter.getContents builds, so
         // it is called after the printer has been set and a page shown.
         topicCombo.setModel(new DefaultComboBoxModel(printer.getTopicLocations().toArray()));
      }
      else
      {
         clearPreview();
      }
   }

   //--------------------------------------------------------------------------
   //

   public void clearPreview()
   {
      previewComponent.setPrinter(null);
      topicCombo.setModel(new DefaultComboBoxModel());
      // With "0" in the field, getPage returns 0, so the arrow buttons compute from 0.
      page.setText("0"); // NOI18N
      setName("Print Preview"); // NOI18N
   }

//-----------------------------------------------------------------------------+

   public int getPage()
   {
      // Empty or non-numeric text yields 1 instead of an exception.
      try
      {
         return Integer.parseInt(page.getText());
      }
      catch (Exception e)
      {
         return 1;
      }
   }

   public void setPage(int pageNum)
   {
      previewComponent.showPage(pageNum);
      // The field shows the component's current page, not the requested number, so an out-of-range
      // request is replaced by whatever the component chose.
      page.setText(String.valueOf(previewComponent.getPageNumber()));
      setName("Print Preview  -  Page " + previewComponent.getPageNumber() + " of " + previewComponent.getPageCount());
   }

//-----------------------------------------------------------------------------+

   public float getZoom()
   {
      try
      {
         // The percent sign becomes a space, which Float.parseFloat ignores, so "85%" parses to
         // 85. The result is a percentage, not a fraction.
         float z = Float.parseFloat(zoomCombo.getSelectedItem().toString().replace('%', ' '));
         // Values below 1 are clamped to 1, and unparseable text falls back to 100.
         if (z < 1)
            z = 1;
         return z;
      }
      catch (Exception e)
      {
         return 100;
      }
   }

   //--------------------------------------------------------------------------
   //

   public JFrame getAppFrame()
   {
      return ApplicationFrame.getInstance();
   }

   public java.util.prefs.Preferences getPreferencesNode()
   {
      // The preferences node is the one for ApplicationFrame's package.
      return java.util.prefs.Preferences.userNodeForPackage(ApplicationFrame.class);
   }


   //--------------------------------------------------------------------------
   //

   private ActionListener zoomListener = new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            // Saves the new zoom, then re-shows the current page so it redraws at that size.
            Preferences.put(PREVIEW_ZOOM, zoomCombo.getSelectedItem().toString());
            previewComponent.showPage(previewComponent.getPageNumber());
         }
      };
}
