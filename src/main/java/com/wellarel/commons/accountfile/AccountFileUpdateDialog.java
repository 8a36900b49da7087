/*
 * Runs a list of account file downloads for an AccountFileManager, optionally inside a modal
 * dialog that shows a bar for the current file, an overall bar and a status line. The instance
 * doUpdates shows the dialog and does the work on a background thread; the static doUpdates does
 * the same work on the calling thread with no progress widgets. Each file is downloaded through
 * AccountFile, then unpacked or copied to the deploy folder as the manager directs, and reported
 * back through manager.fileUpdated when it succeeds. Every widget change goes through
 * ProgressWindow.performUITask.
 */
package com.wellarel.commons.accountfile;

import com.wellarel.commons.ui.ProgressWindow;
import com.wellarel.commons.ui.layout.BorderPanel;
import com.wellarel.commons.ui.layout.JSpacer;
import com.wellarel.commons.ui.layout.LeftSidePanel;
import com.wellarel.commons.util.FileUtil;
import com.wellarel.commons.util.UnhandledExceptionHandler;
import com.ibm.icu.text.MessageFormat;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.HeadlessException;
import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * Dialog shown when the account files are being updated.
 */
public class AccountFileUpdateDialog extends JDialog {

    /**
     * Shares the AccountFile bundle; the status keys it reads take the file or type name as
     * argument {0}.
     */
    private static ResourceBundle resourceBundle =
            ResourceBundle.getBundle("com.wellarel.commons.accountfile.AccountFile");

    private JLabel currentAction = new JLabel();
    private JProgressBar overall = new JProgressBar();
    private JProgressBar current = new JProgressBar();
    private AccountFileManager manager;

    /**
     * Titles the dialog with the type's description, makes it modal, centres it on the screen and
     * ignores the close button so an update cannot be abandoned halfway.
     */
    public AccountFileUpdateDialog(AccountFileManager manager) throws HeadlessException {
        super((JFrame)null, MessageFormat.format(resourceBundle.getString("updating"),
                manager.getType().getDescription()), true);
        this.manager = manager;

        currentAction.setText(resourceBundle.getString("initializing"));
        final BorderPanel mainPanel = new BorderPanel(20, 10, new Component[] {
                new LeftSidePanel(1, 10, true, new Object[] {
                        current, 10, resourceBundle.getString("overall"), overall
                }),
                currentAction,
                new JSpacer(10, 10),
                new JSpacer(20, 20),
                new JSpacer(10, 10)
        });
        mainPanel.setInsets(20);
        add(mainPanel);
        pack();
        // Widens the label and reserves three lines of height so longer status messages do not
        // resize the dialog; the second pack applies that size.
        currentAction.setPreferredSize(new Dimension(350, currentAction.getPreferredSize().height*3));

        pack();
        final Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        setLocation(screen.width/2 - getWidth()/2, screen.height/2 - getHeight()/2);
        setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
    }

    /**
     * setVisible(true) on a modal dialog blocks until it is hidden, so the worker is queued with
     * invokeLater first and started from the dialog's event loop once it is showing. The worker
     * waits 100 ms so the dialog can paint, runs the updates, then hides the dialog, which lets
     * this method return.
     */
    public void doUpdates(final List<AccountFile> files) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                Thread t = new Thread() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(100);
                        }
                        catch (InterruptedException e) {}
                        doUpdates(files, manager, overall, current, currentAction);
                        setVisible(false);
                    }
                };
                t.start();
            }
        });
        setVisible(true);
     }

    /**
     * Runs the updates with no dialog; a failed download still shows an error message box with no
     * parent.
     */
    public static void doUpdates(List<AccountFile> files, AccountFileManager manager) {
        doUpdates(files, manager, null, null, null);
    }

    /**
     * Null widgets are skipped, which is how the static variant runs without any display.
     */
    private static void doUpdates(List<AccountFile> files, final AccountFileManager manager,
                                 final JProgressBar overall, JProgressBar current,
                                 final JLabel currentAction) {
        if (overall != null) {
            overall.setMinimum(0);
            overall.setValue(0);
            // Two steps per file, one after the download and one after deploying, so three files
            // give a maximum of 6.
            overall.setMaximum(files.size()*2);
            overall.repaint();
        }

        for (final AccountFile file : files) {
            if (currentAction != null) {
                updateStatusMessage(currentAction, file, "updating");
            }
            if (current != null) {
                resetCurrent(current, false);
            }
            boolean success = false;
            try {
                success = AccountFile.getLatestVersionForFile(file,
                        manager.getDownloadTo(), current, null);

                // The first step counts even when the download failed, so the bar always reaches
                // its maximum.
                if (overall != null) advanceOverallStatus(overall);

                if (current != null) {
                    // Switches the current bar to indeterminate because unpacking and copying
                    // report no progress.
                    resetCurrent(current, true);
                }

                if (success) {
                    if (manager.isArchive()) {
                        // Unpack the account file
                        if (currentAction != null) {
                            updateStatusMessage(currentAction, file, "unpackingFile");
                        }
                        // Unpacks the downloaded file into the deploy folder, passing a Backup
                        // folder under the download folder as the third argument.
                        FileUtil.unpack(manager.getDownloadTo() + File.separator +
                                file.getBaseFileName(), manager.getDeployTo(),
                                manager.getDownloadTo() + File.separator + "Backup");
                    }
                    else {
                        // Copies only when the two folders differ; when they are equal the
                        // downloaded file is already in place.
                        if (!manager.getDeployTo().equals(manager.getDownloadTo())) {
                            if (currentAction != null) {
                                updateStatusMessage(currentAction, file, "deployingFile");
                            }
                            FileUtil.copy(new File(manager.getDownloadTo()),
                                    new File(manager.getDeployTo()));
                        }
                    }
                }
                else {
                    JOptionPane.showMessageDialog(overall != null ? overall.getParent() : null,
                        MessageFormat.format(resourceBundle.getString("downloadErrorMessage"), file.getBaseFileName()),
                        resourceBundle.getString("downloadErrorTitle"),
                        JOptionPane.ERROR_MESSAGE);
                }

            }
            catch (IOException e) {
                // Reports the error and leaves the file out of the record, so the next check finds
                // it out of date and tries again.
                success = false;
                new UnhandledExceptionHandler().uncaughtException(e);
            }
            // Only successful files are recorded; a failed one keeps its old local entry, or none.
            if (success) manager.fileUpdated(file);
            if (overall != null) advanceOverallStatus(overall);
        }
    }

    /**
     * phrase is a bundle key whose message takes the file name as argument {0}.
     */
    private static void updateStatusMessage(final JLabel currentAction, final AccountFile file, final String phrase) {
        ProgressWindow.performUITask(new Runnable() {
            @Override
            public void run() {
                currentAction.setText(MessageFormat.format(resourceBundle.getString(phrase), file.getName()));
                currentAction.repaint();
            }
        });
    }

    /**
     * Clears the current bar and sets whether it shows determinate progress.
     */
    private static void resetCurrent(final JProgressBar current, final boolean indeterminate) {
        ProgressWindow.performUITask(new Runnable() {
            @Override
            public void run() {
                current.setIndeterminate(indeterminate);
                current.setValue(0);
                current.repaint();
            }
        });
    }

    /**
     * The read and the increment happen inside one task, so each call adds exactly one step from
     * the value current when the task runs.
     */
    private static void advanceOverallStatus(final JProgressBar overall) {
        ProgressWindow.performUITask(new Runnable() {
            @Override
            public void run() {
                overall.setValue(overall.getValue()+1);
                overall.repaint();
            }
        });
    }

}
