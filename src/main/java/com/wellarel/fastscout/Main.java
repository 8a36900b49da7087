/*
 * Starts the desktop program in a fixed order. It parses arguments and builds the Guice injector,
 * then checks the Java version and styles tooltips. Next it restores the main frame's settings on
 * the Swing thread and shows the splash screen. After that it updates account files and opens the
 * last file, a default file or a new document. It then starts background threads for auto-save,
 * document flushing and, for higher license levels, periodic stats downloads. Most UI work is
 * queued with SwingUtilities so it runs in order on the event thread, while sleeps and network
 * work stay on their own threads.
 */
package com.wellarel.fastscout;

import com.wellarel.commons.Commons;
import com.wellarel.commons.accountfile.AccountFile;
import com.wellarel.commons.accountfile.AccountFileManager;
import com.wellarel.commons.datatree.DataTree;
import com.wellarel.commons.dictionary.ProductLevel;
import com.wellarel.commons.dictionary.Sport;
import com.wellarel.commons.license.License;
import com.wellarel.commons.license.LicenseManager;
import com.wellarel.commons.ui.Colors;
import com.wellarel.commons.ui.LinkButton;
import com.wellarel.commons.ui.layout.JInsetPanel;
import com.wellarel.commons.ui.layout.LeftSidePanel;
import com.wellarel.commons.util.Arguments;
import com.wellarel.commons.util.HTTPUtils;
import com.wellarel.commons.util.JavaVersion;
import com.wellarel.commons.util.RecentFiles;
import com.wellarel.commons.util.UnhandledExceptionHandler;
import com.wellarel.fastscout.proxy.ProxyConfig;
import com.wellarel.fastscout.stats.StatsManager;
import com.wellarel.fastscout.stats.editor.CreateBasketballLeagueDialog;
import com.wellarel.frontoffice.FastFrontOfficeModule;
import com.google.inject.Guice;
import com.google.inject.Injector;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.LineBorder;

public class Main {
        public static void main(String[] args) {
                Arguments arguments = new Arguments(args);

                Boolean ffo = false;
                if (arguments.hasArg("FFO")) ffo = true;
                // A server argument replaces the license server name before anything else reads
                // the license.
                if (arguments.hasArg("server")) LicenseManager.getInstance().setServerName(arguments.getArg("server"));
                // Without a sport argument the sport is basketball; it is passed on to the
                // account-file checks below.
                Sport sport = arguments.getEnum("sport", Sport.BASKETBALL);
                
                AppDefinition appdef;
                if (ffo) appdef = new FastFrontOfficeModule();
                else appdef = new FastScoutModule();

                // The chosen module and StaticInjectionsModule make up one injector, which Commons
                // then holds for the rest of the program.
                Injector injector = Guice.createInjector(appdef, new StaticInjectionsModule());
                Commons.setInjector(injector);
                // The proxy stored under Program Settings carries this run's connections.
                if (ProxyConfig.getProxyInfo().getProxyHost().length() > 0) ProxyConfig.getProxyInfo().applyProxySettings();

                String APP_NAME = Commons.getConfigValue("AppName");
		JavaVersion javaVersion = new JavaVersion();

		// The four numbers are compared as 1.5.0_13; an older runtime gets an error dialog and
		// startup stops.
		if (!javaVersion.isAtLeast(1, 5, 0, 13)) {
                        JOptionPane.showMessageDialog(ApplicationFrame.getInstance(), "<html>" + APP_NAME + " requires Java version 1.5.0_13 or higher." +
                            "<br><br>Please update your java runtime, and restart " + APP_NAME + ".",
                            APP_NAME, JOptionPane.ERROR_MESSAGE);
			return;
                }

                JInsetPanel.setBackgroundOpaque(false);
                UIManager.put("ToolTip.foreground", Color.black);
                UIManager.put("ToolTip.background", Colors.tooltipbackground);
                UIManager.put("ToolTip.border", BorderFactory.createCompoundBorder(new LineBorder(Color.black, 1), new LineBorder(Colors.tooltipbackground, 3)));
                
                // Only available on Mac OS X; failures elsewhere are ignored
                try {
                        // Building the class through the injector runs its constructor, which
                        // registers the menu listener; the returned instance is not kept.
                        injector.getInstance(MacOSXCustomizations.class);
                }
                catch (Throwable t) { }

                try {
                        // invokeAndWait blocks the main thread until restoreSettings finishes on
                        // the event thread. An exception from it lands in the catch below, which
                        // shows an error and ends startup.
                        SwingUtilities.invokeAndWait(new Runnable() {
                                public void run() {
                                        ApplicationFrame.getInstance().restoreSettings();
                                }
                        });
                }
                catch (final Exception ex) {
                        JOptionPane.showMessageDialog(null, new LeftSidePanel(0, 10, 
                                new Object[] {
                                        "<html>" + APP_NAME + " failed to start due to an unknown error.",
                                        new LinkButton(new AbstractAction("More Information") {
                                                public void actionPerformed(ActionEvent evt) {
                                                        // The exception text and stack trace are written
                                                        // into a string so the second dialog can show them
                                                        // in full.
                                                        StringWriter stringWriter = new StringWriter();
                                                        PrintWriter printWriter = new PrintWriter(stringWriter);
                                                        printWriter.append(ex.toString());
                                                        ex.printStackTrace(printWriter);
                                                        printWriter.close();

                                                        JOptionPane.showMessageDialog(null, "Runtime Error:\n" + stringWriter.toString(), APP_NAME, JOptionPane.PLAIN_MESSAGE);
                                                }
                                        })
                                }
                                ), APP_NAME, JOptionPane.ERROR_MESSAGE);
                        return;
                }

                // The default handler is installed only after the frame settings are restored, so
                // failures before this point go through the dialogs above instead.
                Thread.setDefaultUncaughtExceptionHandler(new UnhandledExceptionHandler());

                // The splash screen is made visible on the event thread and hidden again at the
                // end of the startup task queued below.
                final SplashScreen ss = injector.getInstance(SplashScreen.class);
                SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                                ss.setVisible(true);
                                ss.repaint();
                        }
                });

                // License reactivation runs on its own thread so a slow network does not hold up
                // startup. The local-time check runs only when the license is at least ADVANCED.
                new Thread() {
			public void run() {
				License.getInstance().reactivate();
				if (License.getInstance().isAtLeastProductLevel(ProductLevel.ADVANCED)) {
					HTTPUtils.checkLocalTime(null, "FastShare");
                                }
                        }
                }.start();

                // The main thread pauses half a second before the account checks; an interrupt
                // just ends the pause early.
                try { Thread.sleep(500); }
                catch (Exception e) { }

                // Templates are checked first, then passwords, which the frame applies. The
                // connection list is reset last. Both returned flags are ignored here.
                checkAccountFileUpdates(sport);
                honorPasswords(sport);
                StatsManager.resetConnectionList();

                // This task is queued after the splash task, so the event thread runs it only once
                // the splash has been shown.
                SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                                try {
                                        String[] recent = RecentFiles.getRecentFiles(Preferences.getNode());
                                        File lastOpened = new File(recent[0]);
                                        File sdf = new File(Data.getDefaultDataFolder(), "Master.fsb");
                                        
                                        // The last recent file wins if its path is non-empty and
                                        // it is a readable existing file. Otherwise Master.fsb in
                                        // the default data folder is used if readable, or else
                                        // nothing. If the recent list has no first entry, the
                                        // index throws and the catch starts a new document.
                                        File fileToOpen = recent[0].length() > 0 && lastOpened.isFile() && lastOpened.exists() && lastOpened.canRead() ? lastOpened : ((sdf.exists() && sdf.canRead()) ? sdf : null);
    
                                        if (fileToOpen != null) Data.openAction(ApplicationFrame.getInstance(), fileToOpen);
                                        else if (FastShare.queryFsbFiles().size() > 0) {
                                                Data.data = new DataTree();
    
                                                new FastShareDialog(ApplicationFrame.getInstance(), true);
                                        }
                                        else {
                                                Data.newAction(ApplicationFrame.getInstance());

                                                new FastShareDialog(ApplicationFrame.getInstance(), true);
                                        }
                                }
                                catch (Exception e) { Data.newAction(ApplicationFrame.getInstance()); }

                                ApplicationFrame.getInstance().setVisible(true);
                                ApplicationFrame.getTopicTree().updateToolbar();

                                // Above BASIC level, a missing "Other" stats connection causes a
                                // basketball database of that name to be created.
                                if (StatsManager.getStatsConnection("Other")==null && License.getInstance().getProductLevel().ordinal() > ProductLevel.BASIC.ordinal()) CreateBasketballLeagueDialog.createBasketballDatabase("Other", "Other", null, null, 40);

                                ss.setVisible(false);

				// The second mask sets one bit from the license level's ordinal; for example
				// ordinal 2 gives 1 << 2 = 4. The menu is rebuilt after both masks are set.
				ApplicationFrame.getMenubar().videosMenu.setMask1(0xFF);
				ApplicationFrame.getMenubar().videosMenu.setMask2(1 << (License.getInstance().getProductLevel().ordinal()));
                                ApplicationFrame.getMenubar().videosMenu.rebuildMenu();
                        }
                });

                // The wait is read from preferences on each pass; the default of 5 minutes gives 5
                // * 60 * 1000 = 300000 ms. An interrupt ends the wait early and the loop goes on.
                new Thread("AutoSave") {
                        public void run() {
                                while(true) {
                                        try { Thread.sleep(Preferences.getInt("backup.period", 5) * 60 * 1000); }
                                        catch (InterruptedException e) { }

                                        SwingUtilities.invokeLater(new Runnable() {
                                                public void run() {
                                                        try {
                                                                // Saving happens only for an open document that has
                                                                // a file and unsaved changes. The title shows
                                                                // "Auto-Save" meanwhile, and the finally block
                                                                // restores it even if the save fails.
                                                                if (Data.isFileOpen() && Data.getFile() != null && Data.isDataDirty()) {
                                                                        ApplicationFrame.getInstance().setTitle("Auto-Save");
                                                                        Data.saveAction(ApplicationFrame.getInstance());
                                                                }
                                                        }
                                                        catch (Exception e) { new UnhandledExceptionHandler().uncaughtException(e); }
                                                        finally { ApplicationFrame.updateTitleBar(); }
                                                }
                                        });
                                }
                        }
                }.start();

                // Every 10 seconds the topic tree is told to flush its document on the event
                // thread. Errors go to the unhandled-exception handler and the loop keeps going.
                new Thread("AutoFlush") {
                        public void run() {
                                while(true) {
                                        try { Thread.sleep(10000); }
                                        catch (InterruptedException e) { }

                                        SwingUtilities.invokeLater(new Runnable() {
                                                public void run() {
                                                        try { ApplicationFrame.getTopicTree().flushDocument(); }
                                                        catch (Exception e) { new UnhandledExceptionHandler().uncaughtException(e); }
                                                }
                                        });
                                }
                        }
                }.start();

                SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                                // This flag is read from the preference node of
                                // ProgramSettingsDialog's package, not from the Preferences helper
                                // used elsewhere. It defaults to false, so the prompt appears only
                                // if the setting was turned on.
                                if (java.util.prefs.Preferences.userNodeForPackage(ProgramSettingsDialog.class).getBoolean("fastshare.fastshareonstartup", false)) {
                                        if (JOptionPane.showConfirmDialog(ApplicationFrame.getInstance(), "<html>Would you like to FastShare now?", APP_NAME, JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                                                new FastShareDialog(ApplicationFrame.getInstance());
                                        }
                                }
                        }
                });

                // The license level is checked once at startup; only ADVANCED or higher gets the
                // download thread.
                if (License.getInstance().isAtLeastProductLevel(ProductLevel.ADVANCED)) {
                        new Thread("Stats Update Thread") {
                                public void run() {
                                        // The first download waits 10 seconds, then each round
                                        // repeats after 12 * 3600 * 1000 = 43200000 ms, 12 hours.
                                        try { Thread.sleep(10000); }
                                        catch (InterruptedException e) { }

                                        while(true) {
                                                try {
                                                        // Two connections depend on the license
                                                        // organization, and each download also needs its
                                                        // preference, which defaults to true. An exception
                                                        // in any download skips the rest of that round, and
                                                        // the error is dropped.
                                                        if (License.getInstance().getOrganization().equals("NBA") && Preferences.getBoolean("download.nba", true)) StatsManager.downloadStats(StatsManager.getStatsConnection("NBA"));
                                                        if (((License.getInstance().getOrganization().equals("NBA") || License.getInstance().getOrganization().equals("NBDL")) && Preferences.getBoolean("download.nbadev", true))) StatsManager.downloadStats(StatsManager.getStatsConnection("NBADEV"));
                                                        if (Preferences.getBoolean("download.ncaab", true)) StatsManager.downloadStats(StatsManager.getStatsConnection("NCAAB"));
                                                        if (Preferences.getBoolean("download.wncaab", true)) StatsManager.downloadStats(StatsManager.getStatsConnection("WNCAAB"));
                                                }
                                                catch (Exception e) { }

                                                try { Thread.sleep(12 * 3600 * 1000); }
                                                catch (InterruptedException e) { }
                                        }
                                }
                        }.start();
                }
        }

        /**
         * Returns what checkAndUpdate reports for the template account file of the given sport.
         */
        public static boolean checkAccountFileUpdates(Sport sport) {
                return new AccountFileManager(AccountFile.AccountFileType.FASTSCOUT_TEMPLATE, sport, "Custom Templates", "Scout Templates", true).checkAndUpdate(true);
        }

        /**
         * Returns whether the password file was updated. The password file is updated before the
         * frame applies the passwords.
         */
        public static boolean honorPasswords(Sport sport) {
                // The frame applies passwords whether or not this update succeeded, so a failed
                // update leaves whatever password file was already there in use.
                boolean success = new AccountFileManager(AccountFile.AccountFileType.FASTSCOUT_PASSWORDFILE, sport, null, null, false).checkAndUpdate(true);

                ApplicationFrame.getInstance().setPasswords();

                return success;
        }

        /**
         * Pairs a display text with a URL; both fields are set only by the constructor.
         */
        private static class Link {
                String text;
                String url;

                Link(String text, String url) { this.text = text; this.url = url; }
        }
}
