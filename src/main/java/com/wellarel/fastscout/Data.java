/*
 * Holds the one open scouting document as a static DataTree and runs its lifecycle: create, open,
 * save, save as, close, replace and back up. A listener attached to whichever tree is current sets
 * the dirty flag and refreshes the title bar on each change, and it is moved or detached whenever
 * the tree is swapped or dropped. newAction and openAction first call closeAction, which calls
 * saveAction, so leaving an open document first tries to save it, and a failed or cancelled save
 * stops the switch. A sibling ".lock" file marks a file as open, and it is checked before reading.
 * Each file that is read passes through upgradeDataVersion, which migrates older data one step at
 * a time up to data version 5.
 */
package com.wellarel.fastscout;

import com.wellarel.commons.Commons;
import com.wellarel.commons.datatree.DataTree;
import com.wellarel.commons.datatree.DataTreeChangedEvent;
import com.wellarel.commons.datatree.DataTreeChangedListener;
import com.wellarel.commons.datatree.DataTreeVisitor;
import com.wellarel.commons.datatree.Item;
import com.wellarel.commons.dictionary.Product;
import com.wellarel.commons.dictionary.ProductLevel;
import com.wellarel.commons.dictionary.Sport;
import com.wellarel.commons.license.License;
import com.wellarel.commons.print.ImageManager;
import com.wellarel.commons.print.template.Resolver;
import com.wellarel.commons.ui.HTMLLink;
import com.wellarel.commons.ui.ProgressWindow;
import com.wellarel.commons.ui.tree.Node;
import com.wellarel.commons.util.FileUtil;
import com.wellarel.commons.util.RecentFiles;
import com.wellarel.commons.util.UnhandledExceptionHandler;
import com.wellarel.fastscout.elements.PersonnelElement;
import com.wellarel.fastscout.flexfields.FlexEditor;
import com.wellarel.fastscout.flexfields.FlexField;
import com.wellarel.fastscout.print.CustomizationValidator;
import com.wellarel.fastscout.stats.StatColumns;
import com.wellarel.fastscout.stats.StatDefinitions;
import com.wellarel.fastscout.stats.StatsBlock;
import com.wellarel.fastscout.stats.StatsClient;
import com.wellarel.fastscout.topics.Topic;
import com.wellarel.fastscout.topics.TopicChildLeaf;
import com.wellarel.fastscout.topics.TopicNode;
import com.wellarel.fastscout.updater.Version;
import com.google.inject.Inject;
import com.install4j.api.Util;

import java.awt.FileDialog;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * All state is static, so the application has at most one open document; the menu actions below
 * are synchronized on the class so two of them never interleave.
 */
public class Data {
    /**
     * Used by the open and save dialogs' filters, and appended on Save As when the typed name
     * lacks it.
     */
    public static final String EXTENSION = ".fsb";
    public static final String WILDCARD_EXTENSION = "*" + EXTENSION;
    /**
     * saveAction uses this name in the default data folder the first time an untitled document is
     * saved.
     */
    public static final String DEFAULT_FILENAME = "Master" + EXTENSION;

    /**
     * Static injection: this stays null until the injector has injected statics, and every dialog
     * title here reads the product name from it.
     */
    @Inject
    static Product product;

    /**
     * Null either when no document is open or when the open document has never been saved;
     * isFileOpen looks at data, not at this.
     */
    private static File datafile = null;
    /**
     * Only meaningful while data is non-null; isDataDirty hides a stale true left from an earlier
     * document.
     */
    private static boolean isDirty = false;
    /**
     * Null means no document is open; showNoFile sets it to null, and openAction, setupNewFile and
     * replaceData assign it.
     */
    public static DataTree data;

    /**
     * Shared by every tree this class holds; each path that replaces data removes it from the old
     * tree first so a dropped tree cannot mark the document dirty.
     */
    private static DataTreeChangedListener dataSetDirtyListener = new DataTreeChangedListener() {
        public void dataTreeChanged(DataTreeChangedEvent event) {
            isDirty = true;
            ApplicationFrame.updateTitleBar();
        }
    };

    /**
     * Starts a fresh tree with a random file.uuid and the current format version, and attaches the
     * dirty listener; datafile is left as it is, so the caller decides whether the document is
     * untitled.
     */
    public static void setupNewFile() {
		data = new DataTree();
        data.addListDataListener(dataSetDirtyListener);
        data.put("documents.lastEdited", "");
        data.put("file.uuid", UUID.randomUUID().toString());
        data.put("file.version", "4.2.1");
    }

    /**
     * All flex field definitions are kept encoded in the single string key file.flexFields.
     */
    public static void setFlexFields(ArrayList<FlexField> flexFields) {
        data.put("file.flexFields", FlexField.encodeFlexFields(flexFields));
    }

    public static ArrayList<FlexField> getFlexFields() {
        return getFlexFields(data);
    }

    /**
     * A missing key is decoded from the empty string; this overload lets upgradeDataVersion and
     * other callers read a tree that is not the current one.
     */
    public static ArrayList<FlexField> getFlexFields(DataTree data) {
        return FlexField.decodeFlexFields(data.getString("file.flexFields", ""));
    }

    public static boolean isFileOpen() {
    	return data != null;
    }

    /**
     * Only sets the flag; unlike the listener it does not refresh the title bar.
     */
    public static void setDataDirty(boolean isDirty) {
        Data.isDirty = isDirty;
    }

    public static boolean isDataDirty() {
        return data != null && isDirty;
    }

    public static File getFile() {
    	return datafile;
    }

    /**
     * A new document shows as "Untitled" until saveAction or saveAsAction gives it a file.
     */
    public static String getFileName() {
        if (datafile != null) return datafile.getName();
         return "Untitled";
    }

	/**
	 * Needs an open document; getTeam and getLeague together build the default logo path in
	 * openAction and pick the starter topics file in importStarterTopics.
	 */
	public static String getTeam() {
		return data.putDataTree("myteam").getString("name");
	}

	public static String getLeague() {
		return data.putDataTree("myteam").getString("league");
	}

	/**
	 * Each single quote is doubled, as MessageFormat requires for a literal quote, so a stored
	 * pattern such as d 'de' MMMM comes back as d ''de'' MMMM.
	 */
	public static String getDatePattern() {
        return data.putDataTree("myteam").getString("dateformat", FlexEditor.oldDateFormat.toPattern()).replace("'", "''");
	}

    /**
     * Works with no document open by falling back to the basketball name; the stored name is
     * upper-cased, so "basketball" maps to BASKETBALL, and an unknown name is reported and also
     * yields BASKETBALL.
     */
    public static Sport getSport() {
	    String sport = data == null ? Sport.BASKETBALL.toString() : data.putDataTree("myteam").getString("sport", Sport.BASKETBALL.toString());
	    try {
            return Sport.valueOf(sport.toUpperCase());
        } catch (Exception ex) {
            new UnhandledExceptionHandler().uncaughtException(ex);
            return Sport.BASKETBALL;
        }
    }

    /**
     * The document library's entries live under the documents subtree; upgradeDataVersion walks
     * the same subtree when converting date fields.
     */
    public static DataTree getDocuments() {
    	return data.putDataTree("documents");
    }

    /**
     * Cached by getDefaultDataFolder on first use.
     */
    private static File primaryDataFolder = null;

    static {
		// Runs once when the class loads: if no backup location is set, a "Local Backup" folder is
		// created inside the default data folder and stored, so backup() has somewhere to write
		// from the first save.
		if (Preferences.get("backup.location", "").trim().length() == 0) {
			File file = new File(getDefaultDataFolder(), "Local Backup");
			file.mkdirs();
			Preferences.put("backup.location", file.getAbsolutePath());
        }
    }

    /**
     * On macOS the home folder comes from the installer runtime's Util.getUserHome, elsewhere from
     * user.home; the folder is recreated if it has been deleted since it was cached.
     */
    public static File getDefaultDataFolder() {
    	if (primaryDataFolder == null) {
        	primaryDataFolder = new File(System.getProperty("os.name").startsWith("Mac") ? (Util.getUserHome() + "/FastScout Files") : (System.getProperty("user.home") + File.separator + "FastScout Files"));
    	}
    	if (!primaryDataFolder.exists()) {
    		primaryDataFolder.mkdirs();
    	}
		return primaryDataFolder;
    }

    /**
     * Closing first also saves the current document; if the close is refused nothing else happens.
     * The setup wizard is chosen by license level, and if it leaves data null the method returns
     * false without touching the views.
     */
    public static synchronized boolean newAction(JFrame frame) {
        if (!closeAction(frame)) {
        	return false;
        }

        if (License.getInstance().isAtLeastProductLevel(ProductLevel.ADVANCED)) {
            Commons.getDialog(SetupProfessionalWizard.class, ApplicationFrame.getInstance());
        } else {
            Commons.getDialog(SetupBasicWizard.class, ApplicationFrame.getInstance());
        }

        if (!isFileOpen()) return false;

        // Rebuilds every view for the newly created document and switches the frame to mode 0
        // before the title bar is refreshed.
        ApplicationFrame.getTopicTree().rebuild();
        ApplicationFrame.getPrintPreviewEditor().refreshCombos();
        ApplicationFrame.getDocumentLibrary().setData(data, false);
        ApplicationFrame.getInstance().setMode(0);
        ApplicationFrame.updateTitleBar();

        return isFileOpen();
    }

    /**
     * With no document open there is nothing to close and the result is true. Otherwise the topic
     * tree state and the selected topic are stored, the document is saved, its lock is released
     * and the views switch to no-file mode.
     */
    public static synchronized boolean closeAction(JFrame frame) {
        if (!isFileOpen()) return true;

        ApplicationFrame.getTopicTree().storeTree();

        // A selected child leaf records its parent topic's uuid, so the remembered topic is always
        // a TopicNode uuid; any other selection leaves the preference unchanged.
        Node selected = ApplicationFrame.getTopicTree().getSelectedNode();
        if (selected instanceof TopicNode) {
            Preferences.put("lastTopic", ((TopicNode) selected).getUuid());
        } else if (selected instanceof TopicChildLeaf) {
            Preferences.put("lastTopic", ((TopicChildLeaf) selected).getParent().getUuid());
        }

        // The optional FastShare prompt comes before saving and does not affect whether the close
        // goes ahead.
        if (Preferences.getBoolean("fastshare.fastshareonshutdown", false)) {
            if (JOptionPane.YES_OPTION == JOptionPane.showConfirmDialog(ApplicationFrame.getInstance(),
                    "<html>Would you like to FastShare now?", product.getName(), JOptionPane.YES_NO_OPTION)) {
                new FastShareDialog(ApplicationFrame.getInstance());
            }
        }

        // A save error or a cancelled Save As dialog stops the close, leaving the document, its
        // file and its lock in place.
        if (!saveAction(frame)) {
            return false;
        }

        // Releases the lock that openAction or saveAsAction created for this file.
        if (datafile != null) {
            unlockFile(datafile);
        }

        // Only after a successful save are the tree and file reference dropped.
        showNoFile();

        return true;
    }

    /**
     * Drops the open document and shows the views in no-file mode. The listener is detached and
     * data cleared before the views rebuild, so they rebuild in no-file mode.
     */
    private static void showNoFile() {
        datafile = null;

        if (data != null) data.removeListDataListener(dataSetDirtyListener);

        data = null;
        ApplicationFrame.getMenubar().enableNoFileMode();
        ApplicationFrame.getTopicTree().rebuild();
        ApplicationFrame.getDocumentLibrary().setData(data, false);

        ApplicationFrame.updateTitleBar();
        ApplicationFrame.getPrintPreviewEditor().refreshCombos();
        ApplicationFrame.getPrintPreviewEditor().rebuildPreview();
    }

    public static synchronized boolean openAction(final JFrame frame) {
        return openAction(frame, null);
    }

    /**
     * With a null file the user picks one in a dialog that starts in the default data folder; a
     * given file, for example from the recent files list, skips the dialog.
     */
    public static synchronized boolean openAction(final JFrame frame, File file) {
        if (!closeAction(frame)) {
            return false;
        }

        if (file == null) {
            FileDialog getFileDialog = new FileDialog(frame, "Open File....", FileDialog.LOAD);
            getFileDialog.setFile(WILDCARD_EXTENSION);
            getFileDialog.setDirectory(getDefaultDataFolder().getAbsolutePath());
            getFileDialog.setFilenameFilter(new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    return name.toLowerCase().endsWith(EXTENSION);
                }
            });
            getFileDialog.setVisible(true);

            // The dialog returns a null file name when the user cancels.
            if (getFileDialog.getFile() == null) {
                return false;
            }

            file = new File(getFileDialog.getDirectory(), getFileDialog.getFile());

            getFileDialog.dispose();
        }

        // Missing or unreadable files are reported and leave the application with no document,
        // since closeAction has already run.
        if (!file.exists()) {
            JOptionPane.showMessageDialog(frame, file.getAbsolutePath()
                    + " does not exist.", product.getName(), JOptionPane.INFORMATION_MESSAGE);
            return false;
        } else if (!file.canRead()) {
            JOptionPane.showMessageDialog(frame, file.getAbsolutePath()
                    + " cannot be read. (Check Permissions).",
                    product.getName(), JOptionPane.INFORMATION_MESSAGE);
            return false;
        }

        // The lock sits next to the data file, e.g. Master.fsb gets Master.fsb.lock.
        File lock = new File(file.getParent(), file.getName() + ".lock");

        try {
            // An existing lock means another session has the file open or a session ended without
            // removing it, so the user must choose whether to override it.
            if (lock.exists()) {

                String message = MessageFormat.format("The file {0} appears to be in use by someone else, or {1} was shut down unexpectedly.\n\n"
                        + "If you are sure that no one else is using this file, you may overide the file lock.", file.getName(), product.getName());

                // Option 0 is Cancel. Option 1 deletes the lock. Closing the dialog returns -1,
                // which reaches the default branch and is treated like Cancel.
                switch (JOptionPane.showOptionDialog(frame, message, product.getName(),
                        JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, new Object[] {"Cancel", "Overide File Lock"}, "Cancel")) {
                case 0:
                    return false;
                case 1:
                    lock.delete();
                    break;
                default:
                    return false;
                }
            }

            // The new tree is assigned to the static field before migration because
            // upgradeDataVersion reads Data.data for its query, topic and flex field steps.
            data = com.wellarel.commons.datatree.DataTree.read(file);

            // Files whose file.version compares greater than 4.2.1 are refused: the tree is
            // dropped again and the update dialog opens instead.
            if (new Version(data.getString("file.version", "")).isGreaterThan(new Version("4.2.1"))) {
                JOptionPane.showMessageDialog(frame, MessageFormat.format(
                        "The file {0} was created using a newer version of {1} ({3}).\n"
                                + "To preserve the integrity of your data, {1} {2} will not open this file.\n\n"
                                + "Click OK to proceed to the Check for Updates dialog, which will handle \n"
                                + "updating your installation of {1}.", file.getName(), product.getName(),
                        "4.2.1", data.getString("file.version")
                ), product.getName(), JOptionPane.WARNING_MESSAGE);
                data = null;
                new CheckForUpdates(frame);
                return false;
            }

            // Migration runs before the dirty listener is attached, so its edits do not trigger
            // the listener, and isDirty is reset to false right after.
            upgradeDataVersion(data, false, false);
        
            data.addListDataListener(dataSetDirtyListener);
            datafile = file;
            isDirty = false;

            // The team's date format, falling back to the older built-in pattern, is shared with
            // the template resolver and the document library so dates print and sort the same way.
            FlexEditor.currentDateFormat = new SimpleDateFormat(data.putDataTree("myteam").getString("dateformat",
                    FlexEditor.oldDateFormat.toPattern()));
            Resolver.setDateformat(FlexEditor.currentDateFormat);
            ApplicationFrame.getDocumentLibrary().setDateFormat(FlexEditor.currentDateFormat);

            if (License.getInstance().isAtLeastProductLevel(ProductLevel.ADVANCED)) {
                // Without a stored myteam.logo the path is built from league and team, e.g. league
                // L and team T give logos/L/T.png.
                ImageManager.register(data.getString("myteam.logo", "logos/" + getLeague() + "/" + getTeam() + ".png"));
            }

            ApplicationFrame.updateUI();
            ApplicationFrame.getDocumentLibrary().selectFirstVisibleDocument();
            // The lock is created only after the document has loaded and the UI is updated; an
            // IOException here goes to the catch below and unloads the document.
            lockFile(file);
            RecentFiles.recordRecentFile(file, Preferences.getNode());
            // Custom template validation runs on its own thread so opening does not wait for it.
            new Thread(new CustomizationValidator(), "Validating custom templates in " + file.getAbsolutePath()).start();
        } catch (Exception exception) {
            showNoFile();
            JOptionPane.showMessageDialog(ApplicationFrame.getInstance(), "<html>" + exception.getClass().getName() + "<br>" + exception.getMessage(),
                    product.getName(), JOptionPane.ERROR_MESSAGE);
            new UnhandledExceptionHandler().uncaughtException(exception);
            return false;
        }

        return true;
    }

    /**
     * Returns false with no document open. An untitled document is saved as Master.fsb in the
     * default folder, unless that file already exists or the folder is not writable, in which case
     * the Save As dialog decides the name.
     */
    public static synchronized boolean saveAction(JFrame frame) {
        if (!isFileOpen())
            return false;

        if (datafile == null) {
            File file = new File(getDefaultDataFolder(), DEFAULT_FILENAME);

            if (file.exists() || !getDefaultDataFolder().canWrite()) {
                return saveAsAction(frame);
            } else {
                datafile = file;
            }
        }

        try {
            // Each save stamps the current format version, which openAction later compares
            // against.
            data.put("file.version", "4.2.1");
            // Pending edits in the topic editor are flushed into the tree so the written file
            // includes them.
            ApplicationFrame.getTopicTree().flushDocument();

            // The tree is written to a .save sibling first; the existing file is deleted and
            // replaced by rename only after the write has finished.
            File saveFile = new File(datafile.getAbsolutePath() + ".save");
            data.write(saveFile);
            datafile.delete();
            saveFile.renameTo(datafile);
            RecentFiles.recordRecentFile(datafile, Preferences.getNode());
			// Each successful save also copies the saved file into the backup location.
			backup(datafile);

            isDirty = false;
            ApplicationFrame.updateTitleBar();
        } catch (Exception exception) {
            JOptionPane.showMessageDialog(ApplicationFrame.getInstance(), "<html>" + exception.getClass().getName()
                    + "<br>" + exception.getMessage(), product.getName(), JOptionPane.ERROR_MESSAGE);
            new UnhandledExceptionHandler().uncaughtException(exception);
            return false;
        }

        return true;
    }

    /**
     * Returns false with no document open or when the dialog is cancelled. The chosen file becomes
     * the document's file, gets a new uuid and a lock, and the previous file's lock is released.
     */
    public static synchronized boolean saveAsAction(JFrame frame) {
        if (!isFileOpen())
            return false;

        File oldFile = datafile;

        FileDialog getFileDialog = new FileDialog(frame, "Save As...", FileDialog.SAVE);
        getFileDialog.setDirectory(getDefaultDataFolder().getAbsolutePath());
        getFileDialog.setFile(WILDCARD_EXTENSION);
        getFileDialog.setFilenameFilter(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.toLowerCase().endsWith(EXTENSION);
            }
        });
        getFileDialog.setVisible(true);

        if (getFileDialog.getFile() != null) {
            File file;
            String filename = getFileDialog.getFile();

            // A name typed without the extension gets it added, e.g. Week 3 becomes Week 3.fsb.
            if (!filename.toLowerCase().endsWith(EXTENSION))
                filename += EXTENSION;

            file = new File(getFileDialog.getDirectory(), filename);

            // The document's file reference and title switch to the new name before the write
            // begins.
            datafile = file;
            ApplicationFrame.updateTitleBar();
            getFileDialog.dispose();

            try {
                data.put("file.version", "4.2.1");
                ApplicationFrame.getTopicTree().flushDocument();

                File saveFile = new File(datafile.getAbsolutePath() + ".save");

				// A fresh uuid keeps the saved copy distinguishable from the file it was copied
				// from.
				data.put("file.uuid", UUID.randomUUID().toString());

                data.write(saveFile);
                datafile.delete();
                saveFile.renameTo(datafile);
                RecentFiles.recordRecentFile(datafile, Preferences.getNode());
				backup(datafile);

                // The new file is locked before the old one is unlocked; for an untitled document
                // there is no old file to release.
                lockFile(datafile);
                if (oldFile != null) {
                    unlockFile(oldFile);
                }
                isDirty = false;
                ApplicationFrame.updateTitleBar();
            } catch (Exception ex) {
                new UnhandledExceptionHandler().uncaughtException(ex);
                JOptionPane.showMessageDialog(ApplicationFrame.getInstance(), "<html>" + ex.getClass().getName()
                        + "<br>" + ex.getMessage(), product.getName(), JOptionPane.ERROR_MESSAGE);
                return false;
            }

        } else {
            return false;
        }

        return true;
    }

    /**
     * Swaps in another tree while keeping datafile, so the next save writes the new contents over
     * the current file. The dirty listener moves to the new tree, the document is marked dirty and
     * the date format is reloaded from the new tree's team settings before the UI refresh; the
     * topic selection is cleared.
     */
    public static void replaceData(DataTree newData) {
        if (data != null) data.removeListDataListener(dataSetDirtyListener);
        data = newData;
        data.addListDataListener(dataSetDirtyListener);
        setDataDirty(true);
        FlexEditor.currentDateFormat = new SimpleDateFormat(data.putDataTree("myteam").getString("dateformat",
                FlexEditor.oldDateFormat.toPattern()));
        Resolver.setDateformat(FlexEditor.currentDateFormat);
        ApplicationFrame.getDocumentLibrary().setDateFormat(FlexEditor.currentDateFormat);
        ApplicationFrame.updateUI();
        ApplicationFrame.getTopicTree().setSelectedNode(null);
    }

    /**
     * createNewFile returns false when the lock already exists, so only a lock created by this
     * session is scheduled for removal when the JVM exits.
     */
    private static synchronized void lockFile(File file) throws IOException {
        File lock = new File(file.getParent(), file.getName() + ".lock");
        if (lock.createNewFile()) {
            lock.deleteOnExit();
        }
    }

    /**
     * Returns whether a lock file was actually removed.
     */
    private static synchronized boolean unlockFile(File file) {
        File lock = new File(file.getParent(), file.getName() + ".lock");
        return lock.delete();
    }

    /**
     * The last backup path that failed; its warning dialog is shown only once while failures keep
     * hitting the same path.
     */
    private static String badBackupLocation = null;

	/**
	 * Does nothing when backup.location is blank or unset. Copies the saved file to a timestamped
	 * .bak file, then prunes older backups of the same data file by count and age.
	 */
	public static void backup(File dataFile)  {
        String path = Preferences.get("backup.location", null);
        
        if (path == null || path.trim().length() == 0) {
            return;
        }
        
        File dir = new File(path);
        if (!dir.exists()) {
        	dir.mkdirs();
        }
        
        // Date.toString contains colons in its time, which are replaced by dots across the whole
        // name so it is valid on file systems that reject colons.
        File backup = new File(path, (dataFile.getName() + "." + new Date().toString() + ".bak").replace(':', '.'));
        try {
            FileUtil.copy(dataFile, backup);
        } catch (Exception ex) {
            // A failure on a different path than the last failed one shows the warning; repeated
            // failures on the same path are silent.
            if (!path.equals(badBackupLocation)) {
                JOptionPane.showMessageDialog(Commons.getAppFrame(), "<html>The Backup File could not be written to<br>"
                    + path + "<br><br>(This warning will only be displayed once for this backup location.)",
                product.getName(), JOptionPane.INFORMATION_MESSAGE);
            }
            badBackupLocation = path;
            return;
        }
        
        // The same colon replacement as the backup name, so this prefix matches the names produced
        // above.
        final String dataFileNamePrefix = dataFile.getName().replace(':', '.');
        File[] files = dir.listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.startsWith(dataFileNamePrefix) && name.endsWith(".bak");
			}
        });
        
        // While there are fewer backups than backup.discardQty (default 30), nothing is pruned.
        if (files.length < Preferences.getInt("backup.discardQty", 30)) return;

		// Sorts newest first: a positive difference means the second file is newer, so it is
		// ordered ahead.
		Arrays.sort(files, new Comparator<File>() {
			public int compare(File arg0, File arg1) {
				long l = arg1.lastModified() - arg0.lastModified();
				
				if (l < 0) return -1;
				else if (l > 0) return 1;
				return 0;
			}
		});
		
		// The cutoff is backup.discardDays days before now, e.g. with the default 30 any backup
		// last modified more than 30 days ago is eligible.
		Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_MONTH, -1 * Preferences.getInt("backup.discardDays", 30));
		long discardbefore = cal.getTimeInMillis();
        
		// The backup.discardQty newest matches are always kept. Anything past them is deleted only if
		// it is older than backup.discardDays (default 30 days), so pruning needs both enough files
		// and enough age.
		for (int j = Preferences.getInt("backup.discardQty", 30); j < files.length; ++j) {
			try {
				if (files[j].lastModified() < discardbefore) {
					files[j].delete();
				}
			} catch (Exception ignored) {}
		}
    }

    /**
     * Needs an open document. Advanced licenses use Master <league>.dt from the working directory
     * when present; otherwise Master Basic.dt is used, and its query, topics and reports subtrees
     * plus the topics.tree string are copied into the current document.
     */
    public static void importStarterTopics() {
	    File topics = null;

        if (License.getInstance().isAtLeastProductLevel(ProductLevel.ADVANCED)) {
            topics = new File(System.getProperty("user.dir"), "Master " + getLeague() + ".dt");
            if (!topics.exists()) topics = null;
        }
        if (topics == null) topics = new File(System.getProperty("user.dir"), "Master Basic.dt");

	    DataTree topicsData = null;
        try {
			if (topics.exists()) {
				topicsData = com.wellarel.commons.datatree.DataTree.read(topics);
				// Unwanted topics are stripped from the loaded template before its topics are
				// copied in.
				deleteDeletedCategory(topicsData);
        
				data.putDataTree("query").copyFrom(topicsData.putDataTree("query"));
				data.putDataTree("topics").copyFrom(topicsData.putDataTree("topics"));
				data.putDataTree("reports").copyFrom(topicsData.putDataTree("reports"));
				data.put("topics.tree", topicsData.getString("topics.tree"));
			} else {
                initEmptyProject();
            }
        } catch (IOException ex) {
            new UnhandledExceptionHandler().uncaughtException(ex);
        }
    }

    private static void initEmptyProject() {

    }

	/**
	 * Removes three kinds of template topics: those in a category starting with "X) Delete", those
	 * whose category text contains an sql attribute, and hidden Personnel topics whose
	 * configuration is named Personnel. Names are collected first and removed afterwards, so the
	 * topics subtree is not changed while it is being iterated.
	 */
	private static void deleteDeletedCategory(DataTree data) {
    	ArrayList<String> list = new ArrayList<String>();
    	
    	for (Object object : data.getDataTree("topics")) {
			if (object instanceof DataTree) {
				String category = ((DataTree) object).getString("category", "");
				
				if (category.startsWith("X) Delete")) {
					list.add(((DataTree) object).getName());
				}

				if (category.contains(" sql=\"")) {
					list.add(((DataTree) object).getName());
				}

				if ("Personnel".equals(category) && "no".equals(((DataTree) object).getString("visible", ""))
					&& "Personnel".equals(((DataTree) object).getDataTree("configuration").getString("name", ""))) {
					list.add(((DataTree) object).getName());
				}
    		}
    	}
    	
    	for (String name : list) {
    		data.getDataTree("topics").removePermanently(name);
    	}
	}

    /**
     * Migrates a tree step by step, recording each reached data version in file.dataversion: 1
     * rewrites stat markup, date flex fields and query SQL, 3 regenerates player info queries, 4
     * renames Personnel settings, 5 shows a notice for custom templates. force reruns steps 1, 3
     * and 4 but not 5; isInit skips the flex field part of step 1.
     */
    public static void upgradeDataVersion(final DataTree data, boolean force, final boolean isInit) {
        int dataVersion = data.getInteger("file.dataversion", 0);

        if (dataVersion < 1 || force) {
            new ProgressWindow("Updating data file format; please wait...", false, new ProgressWindow.Task() {
                public void run(ProgressWindow.Status status) throws Exception {
                    status.setMax(3);

                    // Both patterns turn a font tag carrying sql or extern into a span of that
                    // class, keeping only that attribute and the inner text, e.g. <font color=red
                    // sql="q">12</font> becomes <span class="stat" sql="q">12</span>.
                    final Matcher mStat = Pattern.compile("<font[^>]*(sql=\"[^\"]*\")[^>]*>(.*?)</font>", Pattern.DOTALL).matcher("");
                    final Matcher mExtern = Pattern.compile("<font[^>]*(extern=\"[^\"]*\")[^>]*>(.*?)</font>", Pattern.DOTALL).matcher("");

                    new DataTreeVisitor() {
                        // Applied to every string value in the tree; extern tags are converted on
                        // the already stat-converted text.
                        protected String visitString(String value, String path) {
                            mStat.reset(value);
                            String val = mStat.replaceAll("<span class=\"stat\" $1>$2</span>");
                            mExtern.reset(val);
                            return mExtern.replaceAll("<span class=\"extern\" $1>$2</span>");
                        }
                    }.walk(data);

                    status.advance();

                    if (!isInit) {
                        // Each existing flex field is made visible, and date fields are converted
                        // in every document.
                        ArrayList<FlexField> flexFields = getFlexFields();

                        for (FlexField flexField : flexFields) {
                            flexField.setVisible(true);

                            // Stored text is parsed with the old format into a Date, and text that
                            // fails to parse is left as it was.
                            if (flexField.getType() == FlexField.TYPE_DATE) {
                                for (Object object : data.putDataTree("documents")) {
                                    if (object instanceof DataTree) {
                                        Item item = (Item) ((DataTree) object).get(flexField.getLabel());
                                        if (item != null && item.getData() instanceof String) {
                                            try {
                                                ((DataTree) object).put(flexField.getLabel(), FlexEditor.oldDateFormat.parse((String) item.getData()));
                                            } catch (ParseException ignored) {}
                                        }
                                    }
                                }
                            }
                        }

                        // The required fields are replaced by the fresh initial list, and
                        // non-required fields are appended after it in their previous order.
                        ArrayList<FlexField> newFlexFields = createInitialFlexFieldList();

                        for (FlexField flexField : flexFields) {
                            if (!flexField.isRequired()) {
                                newFlexFields.add(flexField);
                            }
                        }

                        Data.setFlexFields(newFlexFields);
                    }

                    status.advance();

                    // Each stored query's SQL is passed through patchSql; queries without an sql
                    // key are skipped.
                    for (Object object : Data.data.putDataTree("query")) {
                        if (object instanceof DataTree) {
                            DataTree query = (DataTree) object;
                            String sql = query.getString("sql");
                            if (sql != null) {
                                query.put("sql", patchSql(sql));
                            }
                        }
                    }

                    status.advance();

                    // The UI refresh is handed to the Swing event thread, and the task waits until
                    // it has run.
                    SwingUtilities.invokeAndWait(new Runnable() {
                        public void run() {
                            ApplicationFrame.updateUI();
                        }
                    });
                }
            });

            // The step is recorded as version 1 even when it was rerun by force.
            dataVersion = 1;
            data.put("file.dataversion", dataVersion);
        }

        if (dataVersion < 3 || force) {
            // Matches a select whose first column is a player or playerseason column, optionally
            // inside a function call, capturing the last word before from, e.g. select player.name
            // as Name from … captures Name.
            final Matcher mFrom = Pattern.compile("^\\s*select\\s+(?:\\w+\\()?(?:player|playerseason)\\.\\w+.+?(\\w+)\\s+from", Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher("");
            // These pull the literal team, league, season and player filters out of the old SQL so
            // the regenerated query keeps them.
            final Matcher mTeam = Pattern.compile("team\\.name\\s*=\\s*'([^']+)'", Pattern.CASE_INSENSITIVE).matcher("");
            final Matcher mLeague = Pattern.compile("league\\.nick\\s*=\\s*'([^']+)'", Pattern.CASE_INSENSITIVE).matcher("");
            final Matcher mSeason = Pattern.compile("season\\.name\\s*=\\s*'([^']+)'", Pattern.CASE_INSENSITIVE).matcher("");
            final Matcher mPlayer = Pattern.compile("player\\.name\\s*=\\s*'([^']+)'", Pattern.CASE_INSENSITIVE).matcher("");

            for (Object object : Data.data.putDataTree("query")) {
                if (object instanceof DataTree) {
                    DataTree query = (DataTree) object;
                    String sql = query.getString("sql");
                    if (sql != null) {
                        mFrom.reset(sql);
                        if (mFrom.find()) {
                            StatsBlock statsBlock = StatDefinitions.getPlayerStats().getStatsBlock("Info");
                            StatsBlock.ColumnSet cs = statsBlock.getPlayerColumns();
                            // The captured word is looked up among the Info block's player
                            // columns; a name that is not found leaves that query unchanged.
                            StatColumns.Column col = cs.getColumn(mFrom.group(1));
                            if (col != null) {
                                mTeam.reset(sql);
                                mLeague.reset(sql);
                                mSeason.reset(sql);
                                mPlayer.reset(sql);
                                // A fixed league-scope player info request; its four fields are
                                // read from the matchers reset just above, and each is null when
                                // the old SQL had no such filter.
                                StatsClient statsClient = new StatsClient() {
                                    String teamVal = mTeam.find() ? mTeam.group(1) : null;
                                    String leagueVal = mLeague.find() ? mLeague.group(1) : null;
                                    String seasonVal = mSeason.find() ? mSeason.group(1) : null;
                                    String playerVal = mPlayer.find() ? mPlayer.group(1) : null;

                                    public boolean canDeffer() {
                                        return false;
                                    }

                                    public String getMode() {
                                        return "Player Info";
                                    }

                                    public StatsClient.StatType getStatType() {
                                        return StatsClient.StatType.TOTAL;
                                    }

                                    public StatsClient.Scope getScope() {
                                        return StatsClient.Scope.LEAGUE;
                                    }

                                    public String getView() {
                                        return "Player Info";
                                    }

                                    public String getSortColumn() {
                                        return null;
                                    }

                                    public boolean isSortDescending() {
                                        return false;
                                    }

                                    public String getLeague() {
                                        return leagueVal;
                                    }

                                    public String getLeagueResolved() {
                                        // A missing league or the ${league} placeholder resolves
                                        // to the open document's league.
                                        return leagueVal != null && !leagueVal.equals("${league}") ? leagueVal : Data.getLeague();
                                    }

                                    public String getTeam() {
                                        return teamVal;
                                    }

                                    public List<Integer> getPlayerGroup() {
                                        return null;
                                    }

                                    public String getSeason() {
                                        return seasonVal;
                                    }

                                    public String getPhase() {
                                        return "All";
                                    }

                                    public boolean isTemplate() {
                                        return false;
                                    }

                                    public boolean forcePlainHeaderText() {
                                        return false;
                                    }

                                    public StatsClient.Splits getSplits() {
                                        return null;
                                    }

                                    public String getPlayer() {
                                        return playerVal;
                                    }

                                    public String getScout() {
                                        return "Scout";
                                    }

                                    public void statClicked(StatsBlock block, MouseEvent event) {
                                    }
                                };
                                // The new SQL is generated for the matched column and the player
                                // filter taken from the old query.
                                String newsql = statsBlock.getPlayerStatsSQL(statsClient, cs, col, statsClient.getPlayer());
                                query.put("sql", newsql);
                            }
                        }
                    }
                }
            }
            dataVersion = 3;
            data.put("file.dataversion", dataVersion);
        }
        // For Personnel topics, each section's on/off setting moves from its short key to the key
        // with an Enabled suffix.
        if (dataVersion < 4 || force) {
            for (Object object : Data.data.putDataTree("topics")) {
                if (object instanceof DataTree) {
                    Topic topic = new Topic(((DataTree) object).getName());
                    if (topic.getElementClass() != null && topic.getElementClass().equals(PersonnelElement.class.getName())) {
                        DataTree config = topic.getConfiguration();
                        config.migrateKey("photo", "photoEnabled");
                        config.migrateKey("info", "infoEnabled");
                        config.migrateKey("table", "tableEnabled");
                        config.migrateKey("games", "gamesEnabled");
                        config.migrateKey("text", "textEnabled");
                        config.migrateKey("list", "listEnabled");
                        config.migrateKey("list2", "list2Enabled");
                        config.migrateKey("fdplays", "fdplaysEnabled");
                    }
                }
            }
            dataVersion = 4;
            data.put("file.dataversion", dataVersion);
        }
        // Not rerun by force; the notice appears only when the file has at least one custom
        // template.
        if (dataVersion < 5) {
            if (data.getDataTree("customTemplates") != null && data.getDataTree("customTemplates").size() > 0) {
                JOptionPane.showMessageDialog(Commons.getAppFrame(),
                        new HTMLLink(FastScoutStrings.getString("custom.template.upgrade.notice")),
                        FastScoutStrings.getString("upgrade.notice"), JOptionPane.INFORMATION_MESSAGE);
            }
            dataVersion = 5;
            data.put("file.dataversion", dataVersion);
        }
    }

    /**
     * The six required fields every document starts with; upgradeDataVersion places them ahead of
     * any user-defined fields.
     */
    public static ArrayList<FlexField> createInitialFlexFieldList() {
        ArrayList<FlexField> list = new ArrayList<FlexField>();
        list.add(new FlexField("scout", 0, "", true));
        list.add(new FlexField("league", 1, "leagues", true));
        list.add(new FlexField("season", 1, "seasons", true));
        list.add(new FlexField("team", 3, "teams", true));
        list.add(new FlexField("date", 2, "", true));
        list.add(new FlexField("preparedBy", 1, "preparedBy", true));
        return list;
    }

    /**
     * Wraps the minutes-and-seconds MOD expressions in LPAD so seconds get two digits, e.g. 5
     * becomes 05; the match includes the closing parenthesis that follows, which the patched text
     * no longer has, so a forced rerun does not wrap it twice.
     */
    private static String patchSql(String sql) {
        return sql.replace("MOD(SUM(CompetitionPlayerStats.SecondsPlayed),60))", "LPAD(MOD(SUM(CompetitionPlayerStats.SecondsPlayed),60), 2, '0'))")
                .replace("MOD(AVG(CompetitionPlayerStats.SecondsPlayed),60))", "LPAD(MOD(AVG(CompetitionPlayerStats.SecondsPlayed),60), 2, '0'))");
    }
}
