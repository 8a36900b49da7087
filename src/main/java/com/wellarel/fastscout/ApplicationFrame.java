/*
 * Builds the main window as a Guice singleton and gives the rest of the program static access to
 * its parts. The left side of a split pane holds the document library. The right side is a card
 * panel that switches between the topic editor and the print preview, chosen by the toolbar mode
 * (0 or 1). Selecting a document in the library feeds it to the topic tree and the preview, and
 * updateUI pushes the current Data into the same components. Window bounds, mode, divider position
 * and last document are saved to Preferences on exit and read back by restoreSettings. Optional
 * passwords read from a text file gate the topic library and the reports dialog.
 */
package com.wellarel.fastscout;

import com.wellarel.commons.Commons;
import com.wellarel.commons.dictionary.Product;
import com.wellarel.commons.icons.Icons;
import com.wellarel.commons.license.License;
import com.wellarel.commons.print.ImageManager;
import com.wellarel.commons.statusbar.StatusBar;
import com.wellarel.commons.statusbar.XMLStandardCampaignProvider;
import com.wellarel.commons.ui.layout.BorderPanel;
import com.wellarel.commons.ui.layout.JInsetPanel;
import com.wellarel.commons.util.Resources;
import com.wellarel.commons.util.UnhandledExceptionHandler;
import com.wellarel.fastdraw.stencil.Stencil;
import com.wellarel.fastdraw.util.SearchTextField;
import com.wellarel.fastscout.documents.Document;
import com.wellarel.fastscout.documents.DocumentLibrary;
import com.wellarel.fastscout.print.FSPreviewEditor;
import com.wellarel.fastscout.stats.StatsManager;
import com.wellarel.fastscout.topics.TopicTree;
import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Singleton;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;

/**
 *         Constructs and maintains the FastScout GUI.
 */
@Singleton
public class ApplicationFrame extends JFrame  {
  
  static {
    // Runs once when the class loads, so resources and the license field are ready before the
    // injector builds any instance.
    Resources.init(ApplicationFrame.class);
    License.password = ApplicationFrame.class.getName();
  }

  // card names
  public static final String TOPICEDITOR = "TOPICEDITOR";
  public static final String PRINTPREVIEW = "PRINTPREVIEW";

  // static singletons
  static @Inject Injector injector;
  /**
   * Filled by Guice static injection. The constructor uses both, so static injection must happen
   * before the first getInstance call.
   */
  static @Inject Product product;

  public static ApplicationFrame getInstance() {
    return (injector==null) ? null : injector.getInstance(ApplicationFrame.class);
  }
  
  private final Menubar menubar;
  private final Toolbar toolbar;
  private final StatusBar statusbar;
  private final SearchTextField searchField = new SearchTextField(10);
  private final TopicTree topicTree = new TopicTree();
  private final EditorPanel editorPanel;
  private final FSPreviewEditor printPreview = new FSPreviewEditor();

  /**
   * Stay null unless setPasswords finds a matching line, and null means the area needs no
   * password.
   */
  private String topicsPassword = null;
  private String reportsPassword = null;
  
  CardLayout cardRight = new CardLayout(0,0) ;
  /**
   * Every mode returns a zero minimum size, so the right-hand panel never stops the split pane's
   * divider.
   */
  JPanel cardPanelRight = new JPanel (cardRight) {
    public Dimension getMinimumSize () {
      // mode 0: topic editor, mode 1: print preview
      switch (toolbar.getMode()) {
      case 0:
        return new Dimension(0,0);
      case 1:
        return new Dimension(0,0);
      }
      return new Dimension(0,0);
    }
  };

  JPanel topicPanel;
  JPanel previewPanel;
  DocumentLibrary documentLibrary;
  JInsetPanel libraryPanel;
  JSplitPane split;

  public static EditorPanel getEditorPanel () {
    return getInstance().editorPanel;
  }
  public static FSPreviewEditor getPrintPreviewEditor () {
    return getInstance().printPreview;
  }
  public static TopicTree getTopicTree () {
    return getInstance().topicTree;
  }
  public static DocumentLibrary getDocumentLibrary () {
    return getInstance().documentLibrary;
  }
  /**
   * @return application menubar
   */
  public static Menubar getMenubar () {
    return getInstance().menubar;
  }
  /**
   * @return application toolbar
   */
  public static Toolbar getToolbar () {
    return getInstance().toolbar;
  }
  /**
   * @return application statusbar
   */
  public static StatusBar getStatusbar () {
    return getInstance().statusbar;
  }
  /**
   * @return current document selected in the document library
   */
  public static Document currentDocument () {
    // Reads the document through the topic tree's document node, so it reflects the document last
    // handed to the tree by the library listener or by setMode.
    return getTopicTree().getDocumentNode().getDocument();
  }

  /**
   * Setup title bar of program.
   */
  public static void updateTitleBar () {
    // With a file open and unsaved changes, the title is the product name and license level, then
    // " - ", the file name and " *". The windowModified client property follows the same dirty
    // flag.
    String s = product.getName() + " " + License.getInstance().getLevelStringIncludeExpired();
    if (Data.isFileOpen()) {
      getInstance().setTitle( s + " - " + Data.getFileName() + (Data.isDataDirty() ? " *" : ""));
      getInstance().getRootPane().putClientProperty("windowModified", Data.isDataDirty());
    }
    else {
      getInstance().setTitle(s);
      getInstance().getRootPane().putClientProperty("windowModified", Boolean.FALSE);
    }
  }

  @Inject
  ApplicationFrame () {
    // Commons and the license are initialised and verified before the menubar, toolbar and library
    // are fetched from the injector.
    Commons.init(this, product, Constants.FASTSCOUT_VERSION);
    setName(product.getName());

    License.getInstance().init(
        Product.FASTSCOUT,
        java.util.prefs.Preferences.userNodeForPackage(Preferences.class), Constants.FASTSCOUT_VERSION);

    License.getInstance().verify(Constants.FASTSCOUT_VERSION);

    ImageManager.init(this, Constants.DOWNLOAD_SERVER + "FSimages/");
    
    // create menu bar
    menubar = injector.getInstance(Menubar.class);
    statusbar = new StatusBar();
    // Show the statusbar early; it is hidden later if no messages are loaded.
    statusbar.showMessage("Checking for new messages...", 50000);

    // document library
    documentLibrary = injector.getInstance(DocumentLibrary.class);
    toolbar = injector.getInstance(Toolbar.class);
    editorPanel = new EditorPanel();

    // white-board
    topicPanel = new BorderPanel (10, editorPanel, null, topicTree );
    libraryPanel = new BorderPanel (documentLibrary, searchField);
    split = new JSplitPane (JSplitPane.HORIZONTAL_SPLIT, true, libraryPanel, cardPanelRight);
    // Stores the divider position per mode under dividerLocation.<mode>, so each card keeps its
    // own width. setMode reads the value back.
    split.addPropertyChangeListener("dividerLocation", new PropertyChangeListener() {
      @Override
      public void propertyChange (PropertyChangeEvent evt) {
        Preferences.putInt("dividerLocation." + toolbar.getMode(), split.getDividerLocation());
      }
    });

    // Runs on every selection change. It shows a wait cursor and registers the logo only when a
    // document is selected. It passes the selection, possibly null, to both the tree and the
    // preview, and rebuilds the preview only while mode 1 is showing. A failed rebuild goes to the
    // exception handler, so the cursor is still reset.
    documentLibrary.addItemListener (new ItemListener() {
      public void itemStateChanged (ItemEvent evt) {
        getInstance().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        Document document = documentLibrary.getSelectedDocument();
        if (document!=null)
          ImageManager.register (document.getLogo());
        topicTree.setDocument(document);
        printPreview.setDocument(document);
        if (toolbar.getMode()==1)
          try {
            getPrintPreviewEditor().rebuildPreview();
          } catch (Exception e) {
            new UnhandledExceptionHandler().uncaughtException(e);
          }
        getInstance().setCursor(Cursor.getDefaultCursor());
      }
    });

    searchField.setVisible(false);

    topicPanel.setBackground (Color.white);
    topicPanel.setBorder (BorderFactory.createEmptyBorder(10,10,10,10));

    previewPanel = new BorderPanel (printPreview);
    previewPanel.setBackground (Color.white);
    previewPanel.setBorder (BorderFactory.createEmptyBorder(10,10,10,10));

    cardPanelRight.add (topicPanel, TOPICEDITOR);
    cardPanelRight.add (previewPanel, PRINTPREVIEW);

    JInsetPanel contentPane = new BorderPanel (split, toolbar);
    contentPane.add (BorderLayout.SOUTH, statusbar);
    
    // frame
    getContentPane().setBackground (Color.white);
    setJMenuBar(menubar);
    getContentPane().setLayout(new BorderLayout(0,0));
    getContentPane().add(BorderLayout.CENTER, contentPane);
    // Closing the window does nothing by itself. The listener exits only when Data.closeAction
    // returns true, which lets the user cancel.
    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    addWindowListener(new WindowAdapter() {
      public void windowClosing (WindowEvent evt) {
        if (Data.closeAction (ApplicationFrame.this)) {
          exit ();
        }
      }
    });
    setIconImage(Icons.getImage("fmlogo2_16.png"));
    
    // Queued on the event thread so it runs after construction. The status bar is hidden if the
    // campaign leaves no messages.
    SwingUtilities.invokeLater (new Runnable () {
      public void run() {
        statusbar.setCampaign ( new XMLStandardCampaignProvider() );
        statusbar.clearMessage ();
        if (statusbar.getMessageCount ()==0)
          statusbar.setVisible(false);
      }
    });
  }

  /**
   * Mode 0 shows the topic editor and mode 1 the print preview; any other value throws
   * IllegalArgumentException.
   */
  public void setMode (int mode) {
    toolbar.setMode(mode);
    switch (mode) {
    case 0:
      cardRight.show(cardPanelRight, TOPICEDITOR);
      // Synchronize topic reporting filter, if there is one.
      if (getTopicTree().getReportFilter()!=null)
        getTopicTree().setReportFilter (getPrintPreviewEditor().getReport());
      // Leaving print preview clears it, after the preview's report has been copied into the
      // tree's filter if the tree already has one.
      getPrintPreviewEditor().clearPreview();
      break;
    case 1:
      try {
        // Exceptions while handing the selected document to the tree are ignored, so the preview
        // card is still shown.
        getTopicTree().setDocument(getDocumentLibrary().getSelectedDocument());
      }
      catch (Exception e) {
      }
      cardRight.show(cardPanelRight, PRINTPREVIEW);
      getPrintPreviewEditor().refreshCombos();
      getPrintPreviewEditor().rebuildPreview();
      break;
    default:
      throw new IllegalArgumentException("invalid mode: " + mode);
    }
    // The toolbar already holds the new mode, so this reads that mode's saved divider (default
    // 350) and clamps it to at least 25; a stored 10 gives 25. Setting the divider fires the
    // listener, which stores the value back under the same mode.
    split.setDividerLocation(Math.max(25, Preferences.getInt("dividerLocation."+toolbar.getMode(), 350)));
  }

  /**
   * Store current window positions.
   */
  public void persistSettings () {
    // Window positions.
    Rectangle bounds = getBounds();
    Preferences.putInt("win.x", bounds.x);
    Preferences.putInt("win.y", bounds.y);
    Preferences.putInt("win.width", bounds.width);
    Preferences.putInt("win.height", bounds.height);
    
    Preferences.putInt("mode", toolbar.getMode());

    // Document library.
    try {
      // If reading the selected document's name throws, lastDoc keeps its previous value.
      Preferences.put("lastDoc", documentLibrary.getSelectedDocumentData().getFullName());
    } catch (Exception e) {}

    Preferences.flush();
  }
  
  public void restoreSettings () {
    Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
    Rectangle bounds = new Rectangle(
        Preferences.getInt ("win.x", 0),
        Preferences.getInt ("win.y", 0),
        Preferences.getInt ("win.width", screen.width),
        Preferences.getInt ("win.height", screen.height));
    // Clamps the stored bounds to the current screen. On a 1920x1080 screen, a stored x=1800 with
    // width=400 keeps x, but width becomes 120 because 1800+400 exceeds 1920. A stored width under
    // 100 is also replaced by the space to the right of x.
    if (bounds.x<0 || bounds.x>screen.width)
      bounds.x = 0;
    if (bounds.y<0 || bounds.y>screen.height)
      bounds.y = 0;
    if (bounds.width<100 || bounds.x+bounds.width>screen.width)
      bounds.width = screen.width - bounds.x;
    if (bounds.height<100 || bounds.y+bounds.height>screen.height)
      bounds.height = screen.height - bounds.y;

    setBounds(bounds);
    
    // Applying the mode also restores that mode's divider position.
    setMode(Preferences.getInt ("mode", 0));
    
    // Restore UI settings.
    Stencil.setLineThickness(java.util.prefs.Preferences.userNodeForPackage(com.wellarel.fastdraw.ProgramSettingsDialog.class).getInt("line.thickness", 4));
  }
  
  /**
   * Exit the application and quit the JVM.
   */
  public void exit () {
    persistSettings();
    Preferences.flush();
    StatsManager.close();
    System.exit(0);
  }

  /**
   * Reloads every view from Data.data: the library, the tree and the preview combos. It then syncs
   * the tree's report filter in mode 0 or rebuilds the preview in mode 1, re-applies the current
   * toolbar mode and refreshes the title. The team logo is registered only when data is loaded.
   */
  public static void updateUI() {  
    getDocumentLibrary().setData (Data.data, false);
    getTopicTree().rebuild();

    getPrintPreviewEditor().refreshCombos();
    
    switch (getToolbar().getMode()) {
    case 0:
      // Synchronize topic reporting filter.
      getTopicTree().setReportFilter (getPrintPreviewEditor().getReport());
      break;
    case 1:
      try {
        getPrintPreviewEditor().rebuildPreview();
      } catch (Exception e) {
        new UnhandledExceptionHandler().uncaughtException(e);
      }
      break;
    }
    
    getToolbar().setMode(getToolbar().getMode());
    updateTitleBar();
    
    if (Data.data != null)
      ImageManager.register (Data.data.getString(Constants.MYTEAM + "." + Constants.LOGO));
  }
  /**
   * Reads key:password lines from passwords.txt. The keys topics and reports match ignoring case,
   * lines without a colon are skipped, and a later line replaces an earlier one for the same key.
   * Only the text up to the next colon is kept, so reports:ab:cd gives ab.
   */
  public void setPasswords(){
    File file = new File("passwords.txt");  
    if(file.exists()) {
      try{
        BufferedReader reader = new BufferedReader(new FileReader(file.getName()));
        String line;
        while((line = reader.readLine())!=null) {
          String[] items = line.split(":");
          if (items.length>1) {
            if(items[0].equalsIgnoreCase("topics")) this.topicsPassword = items[1];
            else if(items[0].equalsIgnoreCase("reports")) this.reportsPassword = items[1];
          }
        }        
        reader.close();
      } catch(Exception ex){}
    } 
    
  }
  /*
   * Checking to see if user can navigate to the topic library tab: 
   * Checking to see if there's a password.  If there is none, just access.  If there is, then get input
   * and check against the password read from the passwords.txt file.
   */
  public boolean canAccessTopicLibrary(){
    return this.canAccessTopicLibrary(false);
  }
  /**
   * Returns true when no topics password is set. If one is set, a call from a popup is denied
   * without asking. Otherwise the user is prompted and the answer is compared ignoring case; a
   * cancelled dialog counts as wrong and shows the error message.
   */
  public boolean canAccessTopicLibrary(boolean comesFromPopup){
    boolean accessed = true;
    if(this.topicsPassword!=null) {
      if(!comesFromPopup) {
        String inputPassword = JOptionPane.showInputDialog(ApplicationFrame.getInstance(),"You must enter a password in order to access the Topic Library: ","",JOptionPane.QUESTION_MESSAGE);
        if(inputPassword!=null && inputPassword.equalsIgnoreCase(this.topicsPassword)) accessed = true;
        else {
          JOptionPane.showMessageDialog(null,"You entered an incorrect password.  Please contact your administrator for assistance.");
          accessed = false;
        }
      }
      else accessed = false;
    } 
    return accessed;
  }
  
  /*
   * Checking to see if user can navigate to the reports dialog:
   * Basically the same as the canAccessTopicLibrary() method except the props are different.
   */
  public boolean canAccessReportDialog(){
    return this.canAccessReportDialog(false);
  }
  /**
   * Follows the same rules as canAccessTopicLibrary, using reportsPassword.
   */
  public boolean canAccessReportDialog(boolean comesFromPopup){
    boolean accessed = true;
    if(this.reportsPassword!=null) {
      if(!comesFromPopup) {
        String inputPassword = JOptionPane.showInputDialog(ApplicationFrame.getInstance(),"You must enter a password in order to access the Reports Dialog: ","",JOptionPane.QUESTION_MESSAGE);
        if(inputPassword!=null && inputPassword.equalsIgnoreCase(this.reportsPassword)) accessed = true;
        else {
          JOptionPane.showMessageDialog(null,"You entered an incorrect password.  Please contact your administrator for assistance.");
          accessed = false;
        }
      }
      else accessed = false;
    } 
    return accessed;
  }}
