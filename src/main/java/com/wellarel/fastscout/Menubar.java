/*
 * Builds the application's main menu bar and controls which items can be used in each application
 * state. Most items are wrapped in a MenuState record that stores three enable flags: no file
 * open, scout (editing) mode and print-preview mode. Each MenuState adds itself to menuStates. The
 * enable*Mode methods walk that list and apply the matching flag. After that loop,
 * updateMultiProjectMenuItems has the final say over New File and Save File As, based on a
 * preference. License level decides at construction time whether the FastShare menu, the
 * FlexFields item, the stats-download submenu and the purchase item exist at all.
 */
package com.wellarel.fastscout;

import com.wellarel.commons.Commons;
import com.wellarel.commons.datatree.DataTree;
import com.wellarel.commons.dictionary.Product;
import com.wellarel.commons.dictionary.ProductLevel;
import com.wellarel.commons.license.License;
import com.wellarel.commons.license.LicenseManager;
import com.wellarel.commons.ui.LinkMenu;
import com.wellarel.commons.ui.editor.BoldAction;
import com.wellarel.commons.ui.editor.ItalicAction;
import com.wellarel.commons.ui.editor.UnderlineAction;
import com.wellarel.commons.ui.editor.UndoRedoManager;
import com.wellarel.commons.ui.layout.GridPanel;
import com.wellarel.commons.util.BrowserLauncher;
import com.wellarel.commons.util.HTTPUtils;
import com.wellarel.commons.util.RecentFiles;
import com.wellarel.fastscout.documents.NewScoutDialog;
import com.wellarel.fastscout.flexfields.FlexFieldsDialog;
import com.wellarel.fastscout.images.Images;
import com.wellarel.fastscout.print.FSPreviewEditor;
import com.wellarel.fastscout.print.FastScoutPrinter;
import com.wellarel.fastscout.print.ReportDialog;
import com.wellarel.fastscout.stats.StatsManager;
import com.wellarel.fastscout.stats.editor.BasketballEditor;
import com.wellarel.fastscout.stats.editor.CreateBasketballLeagueDialog;
import com.wellarel.fastscout.topics.CategoryNode;
import com.wellarel.fastscout.topics.TopicLibraryDialog;
import com.wellarel.fastscout.ui.editor.DataAction;
import com.wellarel.fastscout.ui.editor.RestoreDefaultsAction;
import com.wellarel.fastscout.ui.editor.RichTextToolbar;
import com.wellarel.fastscout.ui.editor.SpellAction;
import com.wellarel.fastscout.ui.editor.UpdateStatsAction;
import com.wellarel.fastscout.ui.editor.UpdateStatsInAllTopicsAction;
import com.google.inject.Inject;
import com.google.inject.Injector;

import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.FocusManager;
import javax.swing.JComboBox;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.TransferHandler;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * The main menu for the application
 *
 */
public class Menubar extends JMenuBar {
    
    /**
     * Placeholder replacement value in the Remove Prepared By dialog. It is preselected as the
     * replacement and added to the choices when the current list lacks it.
     */
    protected static final String        REMOVED     = FastScoutStrings.getString("removed");
    
    /**
     * Filled only by the MenuState constructor while the Menubar constructor runs, then read by
     * every enable*Mode call. Items added to menus without a MenuState (recent files, the
     * stats-download submenu, Help entries) are never touched by mode switches.
     */
    ArrayList <MenuState>   menuStates = new ArrayList<MenuState>();
    
    // Menu options
    JMenu fileMenu = new JMenu("File");
        /**
         * Left empty here; its contents are rebuilt from the recent-files preference each time the
         * menu is opened.
         */
        JMenu recentMenu = new JMenu("Recent Files");
    /**
     * Set from the return value of fileMenu.add in the constructor. updateMultiProjectMenuItems
     * dereferences it, so that method depends on construction having finished.
     */
    JMenuItem newMenuItem;
    JMenuItem saveAsMenuItem;
    JMenu editMenu = new JMenu("Edit");
    JMenu fieldsMenu = new JMenu("Fields");
    /**
     * The title comes from the same "Document" config value the constructor uses for item labels
     * such as "New ...".
     */
    JMenu scoutMenu = new JMenu(Commons.getConfigValue("Document"));
    JMenu statsMenu = new JMenu("Stats");
    JMenu fastshareMenu = new JMenu("FastShare");
    JMenu helpMenu = new JMenu("Help");
    /**
     * Submenu of video links loaded from a list file on the download server.
     */
    LinkMenu videosMenu = new LinkMenu("How-To Videos", Constants.DOWNLOAD_SERVER + "howtovideos/scoutvideos.txt", 0, 0);
    
    /**
     * Enables application for when no file is either open
     * 
     * Disallows access to all editing, printing, document and stats-related functions.
     */
    public void enableNoFileMode(){
        // Each registered item takes its noFileMode flag. For example, Open File (true, true,
        // true) stays enabled, while Save (false, true, true) is disabled.
        for(MenuState menuState : menuStates){
            menuState.mi.setEnabled(menuState.noFileMode);
        }
        // Passing false keeps Save File As disabled. New File then depends only on the
        // multi-project preference, whatever its MenuState flag says.
        updateMultiProjectMenuItems(false);
    }
    
    /**
     * Enables application for when FastScout file is opened for editing
     */
    public void enableScoutMode(){
        // Falls back to the no-file state when nothing is open, so file-dependent items cannot be
        // enabled by asking for scout mode too early.
        if(Data.isFileOpen() == false){
            enableNoFileMode();
            return;
        }
        
        for(MenuState menuState : menuStates){
            menuState.mi.setEnabled(menuState.scoutMode);
        }
        
        // Runs after the loop on purpose, so the preference overrides the scout-mode flags of New
        // File and Save File As.
        updateMultiProjectMenuItems(true);
    }
    
    /**
     * Enables application for when FastScout file is open in print preview mode
     * 
     * Disallows document-related functions.  
     */
    public void enablePreviewMode(){
        // Same guard as enableScoutMode: with no file open, preview mode cannot enable anything
        // beyond the no-file set.
        if(Data.isFileOpen() == false){
            enableNoFileMode();
            return;
        }
        
        for(MenuState menuState : menuStates){
            menuState.mi.setEnabled(menuState.previewMode);
        }
        
        updateMultiProjectMenuItems(true);
    }    
    
    /**
     * Overrides two items from the "allow.multiprojects" preference, which defaults to false. With
     * the preference false, both are disabled in every mode. With it true and fileIsOpen false,
     * New File is enabled and Save File As is disabled; with both true, both are enabled.
     */
    public void updateMultiProjectMenuItems(boolean fileIsOpen) {
        boolean multiProjects = Preferences.getBoolean("allow.multiprojects", false);
        this.newMenuItem.setEnabled(multiProjects);
        this.saveAsMenuItem.setEnabled(multiProjects && fileIsOpen);
    }
        
    /**
     * Builds the menu.
     * 
     * @param injector       Supplies the product and the splash screen
     */
    @Inject
    public Menubar(final Injector injector) {
        
        // The product name is captured as final so the anonymous Help actions below can use it in
        // labels and dialogs.
        Product product = injector.getInstance(Product.class);
        final String productName = product.getName();

        // Reused in every "New ..." and "Delete Current ..." label, so the document wording
        // follows configuration.
        final String documentNameSingle = Commons.getConfigValue("Document");
        
        // Build menu structure
        add(fileMenu);
        add(editMenu);
        add(fieldsMenu);
        add(scoutMenu);
        add(statsMenu);
        // The FastShare menu is attached to the bar only at ADVANCED level. Its single item is
        // created under the same check further down.
        if(License.getInstance().isAtLeastProductLevel(ProductLevel.ADVANCED)){
            add(fastshareMenu);
        }
        add(helpMenu);
        
        //***** File Menu *****
        new MenuState(fileMenu.add(new AbstractAction("New " + documentNameSingle + "...") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The MenuState arguments after the item are, in order, its enable flags for
                // no-file, scout and preview modes.
                new NewScoutDialog(ApplicationFrame.getInstance(), NewScoutDialog.DialogMode.New);
            }
        }), false, true, false); // Enable scout mode

        new MenuState(fileMenu.add(new AbstractAction("Topic Library...") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The dialog opens only if the frame permits it. The same guarded action is
                // repeated in the document menu.
                if(ApplicationFrame.getInstance().canAccessTopicLibrary()){
                    new TopicLibraryDialog(ApplicationFrame.getInstance(), true);
                }
            }
        }), false, true, false); // Enable scout mode

        new MenuState(fileMenu.add(new AbstractAction("Reports...") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Gated the same way as Topic Library, but this item is also registered as enabled
                // in preview mode.
                if(ApplicationFrame.getInstance().canAccessReportDialog()){
                    new ReportDialog(ApplicationFrame.getInstance());
                }
            }
        }), false, true, true); // Enable scout and preview modes

        fileMenu.addSeparator();
        
        new MenuState(fileMenu.add(new AbstractAction("Save") {
            @Override
            public void actionPerformed(ActionEvent e) {
                Data.saveAction(ApplicationFrame.getInstance());
            }
        }), false, true, true); // Enable scout and preview modes

        fileMenu.addSeparator();
        
        
        new MenuState(fileMenu.add(new AbstractAction("Print") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Printing always uses the print-preview editor's current document and report.
                // Print, PDF and Images therefore output whatever that editor holds, even when
                // invoked from scout mode.
                FSPreviewEditor pe = ApplicationFrame.getPrintPreviewEditor();
                new FastScoutPrinter(pe.currentDocument, pe.currentReport).printToPaper();
            }
        }), false, true, true); // Enable scout and preview modes

        new MenuState(fileMenu.add(new AbstractAction("PDF") {
            @Override
            public void actionPerformed(ActionEvent e) {
                FSPreviewEditor pe = ApplicationFrame.getPrintPreviewEditor();
                new FastScoutPrinter(pe.currentDocument, pe.currentReport).printToPdf();
            }
        }), false, true, true); // Enable scout and preview modes

        new MenuState(fileMenu.add(new AbstractAction("Images") {
            @Override
            public void actionPerformed(ActionEvent e) {
                FSPreviewEditor pe = ApplicationFrame.getPrintPreviewEditor();
                new FastScoutPrinter(pe.currentDocument, pe.currentReport).printToImages();
            }
        }), false, true, true); // Enable scout and preview modes

        
        
        fileMenu.addSeparator();

        
        // Keeping the item returned by add lets updateMultiProjectMenuItems override its enabled
        // state after each mode switch.
        new MenuState(newMenuItem = fileMenu.add(new AbstractAction("New File") {
            @Override
            public void actionPerformed(ActionEvent e) {
                Data.newAction(ApplicationFrame.getInstance());
            }
        }), true, true, true); 

        new MenuState(fileMenu.add(new AbstractAction("Open File...") {
            @Override
            public void actionPerformed(ActionEvent e) {
                Data.openAction(ApplicationFrame.getInstance());
            }
        }), true, true, true); 

        // Not available with no file open; the other file-management items are enabled in all
        // three modes.
        new MenuState(fileMenu.add(new AbstractAction("Close File") {
            @Override
            public void actionPerformed(ActionEvent e) {
                Data.closeAction(ApplicationFrame.getInstance());
            }
        }), false, true, true); 
        

        // Stored for the same reason as newMenuItem: the preference and the open-file state
        // together decide its final state.
        new MenuState(saveAsMenuItem = fileMenu.add(new AbstractAction("Save File As...") {
            @Override
            public void actionPerformed(ActionEvent e) {
                Data.saveAsAction(ApplicationFrame.getInstance());
            }
        }), false, true, true); 
        

        fileMenu.add(recentMenu);
        recentMenu.addMenuListener(new MenuListener() {
            @Override
            public void menuCanceled(MenuEvent arg0) {
            }
            @Override
            public void menuDeselected(MenuEvent arg0) {
            }
            @Override
            public void menuSelected(MenuEvent e) {
                // Clearing before re-adding prevents duplicate entries on each open. Each new
                // action captures its own final fileName, so clicking it reopens exactly that
                // path.
                recentMenu.removeAll();
                for(final String fileName : RecentFiles.getRecentFiles(Preferences.getNode())) {
                    recentMenu.add(new AbstractAction(fileName) {
                        @Override
                        public void actionPerformed(ActionEvent arg0) {
                            Data.openAction(ApplicationFrame.getInstance(), new File(fileName));
                        }
                    });
                }
            }
        });
        
        
        
        fileMenu.addSeparator();
        
        new MenuState(fileMenu.add(new AbstractAction("Program Settings...") {
            @Override
            public void actionPerformed(ActionEvent e) {
                new ProgramSettingsDialog(ApplicationFrame.getInstance());
            }
        }), false, true, true); 
        
        
        new MenuState(fileMenu.add(new AbstractAction("Import from Backup...") {
            
            @Override
            public void actionPerformed(ActionEvent actionevent) {
                DataRecovery.restoreAction(ApplicationFrame.getInstance());
            }
        }), false, true, true); 

        fileMenu.addSeparator();
        
        // Exits only when closeAction returns true. If closing the file is refused or cancelled,
        // the application keeps running.
        new MenuState(fileMenu.add(new AbstractAction("Quit") {
            @Override
            public void actionPerformed(ActionEvent e) {
                if(Data.closeAction(ApplicationFrame.getInstance())){
                    ApplicationFrame.getInstance().exit();
                }
            }
        }), true, true, true);
        

        //***** Edit Menu *****
        new MenuState(editMenu.add(new AbstractAction("Undo") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Delegates to the shared undo and redo actions held by UndoRedoManager, so the
                // menu and any other trigger act on the same history.
                UndoRedoManager.undoAction.actionPerformed(e);
            }
        }), false, true, false); // Enable scout mode

        new MenuState(editMenu.add(new AbstractAction("Redo") {
            @Override
            public void actionPerformed(ActionEvent e) {
                UndoRedoManager.redoAction.actionPerformed(e);
            }
        }), false, true, false); // Enable scout mode
        
        editMenu.addSeparator();
       
        new MenuState(editMenu.add(new AbstractAction("Cut") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // TransferHandler's cut, copy and paste actions operate on the component that is
                // the event's source. Setting the source to the permanent focus owner makes them
                // act on the field the user was editing, not the menu item.
                e.setSource(FocusManager.getCurrentManager().getPermanentFocusOwner());
                TransferHandler.getCutAction().actionPerformed(e);
            }
        }), false, true, false); // Enable scout mode

        
        new MenuState(editMenu.add(new AbstractAction("Copy") {
            @Override
            public void actionPerformed(ActionEvent e) {
                e.setSource(FocusManager.getCurrentManager().getPermanentFocusOwner());
                TransferHandler.getCopyAction().actionPerformed(e);
            }
        }), false, true, false); // Enable scout mode

        
        new MenuState(editMenu.add(new AbstractAction("Paste") {
            @Override
            public void actionPerformed(ActionEvent e) {
                e.setSource(FocusManager.getCurrentManager().getPermanentFocusOwner());
                TransferHandler.getPasteAction().actionPerformed(e);
            }
        }), false, true, false);  // Enable scout mode
        
        editMenu.addSeparator();

        new MenuState(editMenu.add(new AbstractAction("Bold") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // A new attribute action is built per click around a fresh Bold action; Italic and
                // Underline follow the same pattern.
                new RichTextToolbar.AttributeAction(new BoldAction()).actionPerformed(e);
            }
        }), false, true, false);
        
        new MenuState(editMenu.add(new AbstractAction("Italic") {
            @Override
            public void actionPerformed(ActionEvent e) {
                new RichTextToolbar.AttributeAction(new ItalicAction()).actionPerformed(e);
            }
        }), false, true, false);
        
        new MenuState(editMenu.add(new AbstractAction("Underline") {
            @Override
            public void actionPerformed(ActionEvent e) {
                new RichTextToolbar.AttributeAction(new UnderlineAction()).actionPerformed(e);            }
        }), false, true, false);
        
        editMenu.addSeparator();

        new MenuState(editMenu.add(new AbstractAction("Spell Check...") {
            @Override
            public void actionPerformed(ActionEvent e) {
                new SpellAction().actionPerformed(e);
            }
        }), false, true, false);
        
        //***** Fields Menu
        
        new MenuState(fieldsMenu.add(new AbstractAction("Add Team...") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Starts from the application's current league. If a document is selected and
                // stores a "league" value, that value wins.
                String league = Data.getLeague();
                
                DataTree doc = ApplicationFrame.getDocumentLibrary().getSelectedDocumentData();
                if(doc != null && doc.getString("league") != null){
                    league = doc.getString("league");
                }
                
                // Leagues for which the stats connection reports isWellaRelLeague are read-only.
                // The user gets an error and no editor opens.
                if(StatsManager.getStatsConnection(league).isWellaRelLeague()){
                    JOptionPane.showMessageDialog(ApplicationFrame.getInstance(),
                            "The database for League " + league + " cannot be modified. Please select or create a new League before adding a team.",
                            "Add Team", JOptionPane.ERROR_MESSAGE);
                    return;
                }
                
                // Stats caches are invalidated after the editor constructor returns, so later stat
                // lookups do not reuse data from before the edit.
                new BasketballEditor(ApplicationFrame.getInstance(), league, 2);
                StatsManager.invalidateAllCaches();
            }
        }), false, true, false); // Enable scout mode
        
        new MenuState(fieldsMenu.add(new AbstractAction("Add Season...") {
            @Override
            public void actionPerformed(ActionEvent e) {
                String league = Data.getLeague();
                
                DataTree doc = ApplicationFrame.getDocumentLibrary().getSelectedDocumentData();
                if(doc != null && doc.getString("league") != null){
                    league = doc.getString("league");
                }
                
                if(StatsManager.getStatsConnection(league).isWellaRelLeague()){
                    JOptionPane.showMessageDialog(ApplicationFrame.getInstance(),
                            "The database for League " + league + " cannot be modified. Please select or create a new League before adding a season.",
                            "Add Season", JOptionPane.ERROR_MESSAGE);
                    return;
                }
                
                new BasketballEditor(ApplicationFrame.getInstance(), league, 1);
                StatsManager.invalidateAllCaches();
            }
        }), false, true, false); // Enable scout mode
        
        new MenuState(fieldsMenu.add(new AbstractAction("Add League...") {
            @Override
            public void actionPerformed(ActionEvent e) {
                new CreateBasketballLeagueDialog(ApplicationFrame.getInstance());
            }
        }), false, true, false); // Enable scout mode
        
        new MenuState(fieldsMenu.add(new AbstractAction("Add Prepared By...") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // showInputDialog returns null on cancel. Null, empty and whitespace-only input
                // are ignored; otherwise the trimmed name is stored and the document library view
                // is refreshed.
                String result = (String)JOptionPane.showInputDialog(ApplicationFrame.getInstance(),    
                        "Please enter the new Prepared By name:",
                        "Add Prepared By",
                        JOptionPane.PLAIN_MESSAGE,
                        null, null, "");
            
                if(result != null && result.trim().length() > 0){
                    StatsManager.addPreparedBy(result.trim());
                    
                    // Tell the document library to update
                    ApplicationFrame.getDocumentLibrary().updateView();
                }
            }
        }), false, true, false); // Enable scout mode

        fieldsMenu.addSeparator();

        new MenuState(fieldsMenu.add(new AbstractAction(FastScoutStrings.getString("remove.prepared.by.")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The remove list holds only existing names. The replace list is a copy with the
                // placeholder added, so the placeholder is never offered for removal.
                final Vector<String> preparedBys = StatsManager.getPreparedBys();
                JComboBox cbRemove = new JComboBox(preparedBys);
                Vector<String> preparedBysPlusRemoved = new Vector<String>(preparedBys);
                if(preparedBysPlusRemoved.contains(REMOVED) == false){
                    preparedBysPlusRemoved.add(REMOVED);
                }
                JComboBox cbReplace = new JComboBox(preparedBysPlusRemoved);
                
                // The replacement box is editable, so a value not yet in the list can be typed.
                // The remove box starts with no selection, which forces an explicit choice.
                cbReplace.setEditable(true);
                cbRemove.setSelectedIndex(-1);
                cbReplace.setSelectedItem(REMOVED);

                
                int selection = JOptionPane.showConfirmDialog(ApplicationFrame.getInstance(),
                        new GridPanel(2, 2, 10, 10,
                                new Object[] { 
                                    FastScoutStrings.getString("value.to.remove"), cbRemove, 
                                    FastScoutStrings.getString("replace.with"), cbReplace 
                                }),
                        FastScoutStrings.getString("remove.prepared.by"),
                        JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
                
                if(selection == JOptionPane.OK_OPTION){
                    // The replacement runs only when a value to remove was picked and the
                    // replacement is not an empty string. For example, removing "A" with the
                    // replacement left at the placeholder swaps "A" for the placeholder.
                    if(cbRemove.getSelectedIndex() != -1 && ("".equals(cbReplace.getSelectedItem()) == false)){
                        StatsManager.replacePreparedBy(cbRemove.getSelectedItem().toString(), cbReplace.getSelectedItem().toString());
                        
                        // Tell the document library to update
                        ApplicationFrame.getDocumentLibrary().updateView();
                    }
                }
            }
        }), false, true, false); // Enable scout mode

        // The separator and FlexFields item below appear only at BASIC level or higher.
        if(License.getInstance().isAtLeastProductLevel(ProductLevel.BASIC) == true){
            fieldsMenu.addSeparator();
        }

        if(License.getInstance().isAtLeastProductLevel(ProductLevel.BASIC) == true){
            if(License.getInstance().isAtLeastProductLevel(ProductLevel.BASIC)){
                new MenuState(fieldsMenu.add(new AbstractAction("Edit FlexFields...") {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        new FlexFieldsDialog(ApplicationFrame.getInstance());
                    }
                }), false, true, false); // Enable scout mode
            }
        }
        
        //***** Document Menu
        
        new MenuState(scoutMenu.add(new AbstractAction("New " + documentNameSingle + "...") {
            @Override
            public void actionPerformed(ActionEvent e) {
                new NewScoutDialog(ApplicationFrame.getInstance(), NewScoutDialog.DialogMode.New);
            }
        }), false, true, false); // Enable scout mode
        
        new MenuState(scoutMenu.add(new AbstractAction("Delete Current " + documentNameSingle) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Deleting the current document reuses the document library's hide action rather
                // than removing data here.
                ApplicationFrame.getDocumentLibrary().hideDocumentAction.actionPerformed(e);
            }
        }), false, true, false); // Enable scout mode

        scoutMenu.addSeparator();
        
        new MenuState(scoutMenu.add(new AbstractAction("Restore Defaults in Current Topic") {
            @Override
            public void actionPerformed(ActionEvent e) {
                new RestoreDefaultsAction().actionPerformed(e);
            }
        }), false, true, false); // Enable scout mode
        
        scoutMenu.addSeparator();
        
        new MenuState(scoutMenu.add(new AbstractAction("Topic Library...") {
            @Override
            public void actionPerformed(ActionEvent e) {
                if(ApplicationFrame.getInstance().canAccessTopicLibrary()){
                    new TopicLibraryDialog(ApplicationFrame.getInstance(), true);
                }
            }
        }), false, true, false); // Enable scout mode

        new MenuState(scoutMenu.add(new AbstractAction("Reports...") {
            @Override
            public void actionPerformed(ActionEvent e) {
                if(ApplicationFrame.getInstance().canAccessReportDialog()){
                    new ReportDialog(ApplicationFrame.getInstance());
                }
            }
        }), false, true, true); // Enable scout and preview modes

        scoutMenu.addSeparator();

        new MenuState(scoutMenu.add(new AbstractAction("Add Topic Category...") {
            @Override
            public void actionPerformed(ActionEvent e) {
               CategoryNode.createNewCategory();
            }
        }), false, true, false); // Enable scout mode
        
        new MenuState(scoutMenu.add(new AbstractAction("Delete Topic Category...") {
            @Override
            public void actionPerformed(ActionEvent e) {
               CategoryNode.deleteCategory();
            }
        }), false, true, false); // Enable scout mode

        //***** Stats Menu

        new MenuState(statsMenu.add(new AbstractAction("Insert Stat...") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Returns early when no file is open, in addition to the item being scout-mode
                // only.
                if (!Data.isFileOpen()) return;
                new DataAction().actionPerformed(e);
            }
        }), false, true, false); // Enable scout mode
        
        statsMenu.addSeparator();
        
        new MenuState(statsMenu.add(new AbstractAction("Update Stats In Current Topic") {
            @Override
            public void actionPerformed(ActionEvent e) {
                new UpdateStatsAction().actionPerformed(e);
            }
        }), false, true, false); // Enable scout mode

        new MenuState(statsMenu.add(new AbstractAction("Update Stats In All Topics") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // This action is invoked with a null event rather than the menu's event.
                new UpdateStatsInAllTopicsAction().actionPerformed(null);
            }
        }), false, true, false); // Enable scout mode
        
        // The submenu is not registered as a MenuState, so mode switches never disable it. It
        // exists only at ADVANCED level.
        JMenu dlStats = null;
        if(License.getInstance().isAtLeastProductLevel(ProductLevel.ADVANCED)){
            dlStats = new JMenu("Download Latest Stats Database");
            for(final String league : new String[] { "NBA", "NBADEV", "NCAAB", "WNCAAB" }){
                // NBA is listed only for organization "NBA", and NBADEV only for "NBA" or "NBDL".
                // NCAAB and WNCAAB are always listed. For example, organization "NBDL" yields
                // NBADEV, NCAAB and WNCAAB.
                if(league.equals("NBA") == true && License.getInstance().getOrganization().equals("NBA") == false){
                    continue;
                }
                if(league.equals("NBADEV") == true && License.getInstance().getOrganization().equals("NBA") == false && License.getInstance().getOrganization().equals("NBDL") == false){
                    continue;
                }
                dlStats.add(new AbstractAction(league) {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // Each entry captures its own league string for the download call.
                        StatsManager.downloadStatsAction(league);
                    }
                });
            }
            statsMenu.add(dlStats);
        }

        // Opens the same dialog as Fields > Add League.
        new MenuState(statsMenu.add(new AbstractAction("Create New Stats Database...") {
            @Override
            public void actionPerformed(ActionEvent e) {
                new CreateBasketballLeagueDialog(ApplicationFrame.getInstance());
            }
        }), false, true, false); // Enable scout mode
        
        new MenuState(statsMenu.add(new AbstractAction("Edit Stats Database...") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Passes null as the league, unlike the Add Team and Add Season paths, which pass
                // a resolved league. Caches are invalidated afterwards as in those paths.
                new BasketballEditor(ApplicationFrame.getInstance(), null, 0);
                StatsManager.invalidateAllCaches();
            }
        }), false, true, false); // Enable scout mode
        
        //***** FastShare menu
        if(License.getInstance().isAtLeastProductLevel(ProductLevel.ADVANCED)){
            // Registered as enabled in scout and preview modes, so FastShare stays reachable
            // during print preview.
            new MenuState(fastshareMenu.add(new AbstractAction("FastShare...", Images.getImageIcon("sync.png")) {
                @Override
                public void actionPerformed(ActionEvent arg0) {
                    new FastShareDialog(ApplicationFrame.getInstance());
                }
            }), false, true, true); // Enable scout and preview modes
        }
        
        //***** Help Menu
        helpMenu.add(videosMenu);

        // The Help entries below are added without a MenuState, so they stay enabled in every
        // mode.
        helpMenu.addSeparator();

        helpMenu.add(new AbstractAction("Contact FastSupport...") {
            @Override
            public void actionPerformed(ActionEvent e) {
                new FastSupportDialog(ApplicationFrame.getInstance());
            }
        });

        // Shown for every product level except exactly ADVANCED.
        if(License.getInstance().getProductLevel() != ProductLevel.ADVANCED){
            helpMenu.add(new AbstractAction("Purchase or Renew Licenses...") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    if(JOptionPane.YES_OPTION == JOptionPane.showConfirmDialog(ApplicationFrame.getInstance(),
                            "<html>You are about to be taken to the Fast Model renewal and purchase portal." +
                            "<br>After completion, please wait 5 minutes and then RESTART the application for the changes to take effect." +
                            "<br>Do you want to proceed to the portal and exit FastScout now?",
                            "Purchase/Renew", JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE)){
                        // The portal opens and the application exits only if the current file
                        // closes successfully. The account ID and hash are URL-encoded into the
                        // query string.
                        if(Data.closeAction(ApplicationFrame.getInstance())){
                            BrowserLauncher.openURL(LicenseManager.getInstance().getServerName() + "portal/login.jsp?acctId=" + 
                                    HTTPUtils.urlEncode(License.getInstance().getSalesforceID()) + "&hash=" + 
                                    HTTPUtils.urlEncode(License.getInstance().getSalesforceHash()) + "&product=FastScout"
                            );
                            ApplicationFrame.getInstance().exit();
                        }
                    }
                }
            });
        }
        helpMenu.add(new AbstractAction("Update Activation Info...") {

            @Override
            public void actionPerformed(ActionEvent arg0) {
                // Delegates entirely to License to refresh activation properties.
                License.getInstance().updateProperties();

            }
        });
        helpMenu.add(new AbstractAction("Deactivate Software...") {

            @Override
            public void actionPerformed(ActionEvent arg0) {
                // Deactivation needs two steps: a yes answer, then a successful file close.
                // Declining either leaves the license untouched.
                if(JOptionPane.YES_OPTION == JOptionPane.showConfirmDialog(ApplicationFrame.getInstance(),
                        "<html>Deactivation allows you to install " + productName + " on a different computer." +
                        "<br>Once this is done, " + productName + " will not run on this computer until you re-activate it." +
                        "<br><br>Are you sure you want to deactivate " + productName + " on this computer?",
                        productName, JOptionPane.YES_NO_OPTION)){
                    if(Data.closeAction(ApplicationFrame.getInstance())){
                        License.getInstance().deactivate();
                    }
                }
                
            }
        });
        helpMenu.add(new AbstractAction("Test Connection to Server...") {
            @Override
            public void actionPerformed(ActionEvent arg0) {
                // Connection testing is delegated entirely to License.
                License.getInstance().testConnection();
            }
        });
        helpMenu.add(new AbstractAction("Check for Updates...") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Constructing the dialog starts the update check; no menu state is involved.
                new CheckForUpdates(ApplicationFrame.getInstance());
            }
        });
        
        helpMenu.addSeparator();
        
        helpMenu.add(new AbstractAction("Visit our Website") {
            @Override
            public void actionPerformed(ActionEvent e) {
                BrowserLauncher.openURL("http://www.scoutvendor.example/");
            }
        });

        helpMenu.add(new AbstractAction("About " + productName + "...") {
            @Override
            public void actionPerformed(ActionEvent arg0) {
                // The splash screen comes from the injector on each click. A mouse press anywhere
                // on it hides it again.
                final SplashScreen ss = injector.getInstance(SplashScreen.class);
                ss.addMouseListener(new MouseAdapter() {
                    @Override
                    public void mousePressed(MouseEvent e) {
                        ss.setVisible(false);
                    }
                });
                ss.setVisible(true);
            }
        });
        

    }
    
    /**
     * Associates a JMenuItem with the application modes in which it is enabled,
     * and registers itself with the menu bar.
     */
    class MenuState {
        JMenuItem mi;
        boolean noFileMode = false;    // The menu item IS available if there is no file open
        boolean scoutMode = false;  // The menu item IS available if there is a FastScout file open
        boolean previewMode = false; // The menu item IS available if there is a file open and it's in print preview mode
        
        /**
         * The flags are stored as given, and the instance registers itself in the outer menuStates
         * list. Creating a MenuState is therefore enough to put an item under mode control; the
         * constructor result need not be kept.
         */
        MenuState(JMenuItem mi, boolean noFileMode, boolean scoutMode, boolean previewMode){
            this.mi = mi;
            this.noFileMode = noFileMode;
            this.scoutMode = scoutMode;
            this.previewMode = previewMode;
            menuStates.add(this);
        }
    }

}
