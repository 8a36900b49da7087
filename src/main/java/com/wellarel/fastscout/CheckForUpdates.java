/*
 * Shows a modal dialog that runs an update check in three steps and reports the outcome. Start
 * disables Start and Close and runs Step1 on a new thread, which does the hard-update check and
 * then posts Step2 to the event thread. Step2 either starts a silent download and hands it to
 * Step3, or runs the account-file and password checks and re-enables Close. Step3 polls the
 * download every 50 ms with a Swing timer and enables Exit when the download ends. The constructor
 * shows the dialog itself, so creating one blocks until it is disposed.
 */
package com.wellarel.fastscout;

import com.wellarel.commons.Commons;
import com.wellarel.commons.ui.layout.BorderPanel;
import com.wellarel.commons.ui.layout.FlowPanel;
import com.wellarel.commons.ui.layout.JInsetPanel;
import com.wellarel.commons.ui.layout.LeftSidePanel;
import com.wellarel.fastscout.updater.HttpDownloader;
import com.wellarel.fastscout.updater.Updater;
import com.install4j.api.launcher.ApplicationLauncher;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Dialog used to run the updater checks.
 */
@SuppressWarnings("serial")
public class CheckForUpdates extends JDialog {
  // Strings.
  private static ResourceBundle resourceBundle = ResourceBundle.getBundle("com.wellarel.fastscout.FastScout");
  /**
   * Label texts come from the FastScout resource bundle, and a missing key makes class loading
   * fail.
   */
  private static final String PRE_DOWNLOAD  = resourceBundle.getString("press.start.to.check.for.updates");
  private static final String CHECKING = resourceBundle.getString("checking.for.updates");
  private static final String DOWNLOADING = resourceBundle.getString("downloading.updates");
  private static final String POST_DOWNLOAD = resourceBundle.getString("update.has.been.downloaded");
  private static final String NO_UPDATES = resourceBundle.getString("fastscout.is.up.to.date");
  private static final String PRIVATE_UPDATES = resourceBundle.getString("special.updates.have.been.applied");

  private JLabel info = new JLabel(PRE_DOWNLOAD);
  private JProgressBar progress = new JProgressBar();
  private JButton start = new JButton(new AbstractAction("Start") {
    public void actionPerformed(ActionEvent e) {
      info.setText(CHECKING);
      progress.setIndeterminate(true);
      start.setEnabled(false);
      close.setEnabled(false);

      new Thread(new Step1_HardUpdateCheck()).start();
    }
  });
  private JButton close = new JButton(new AbstractAction("Close") {
    public void actionPerformed(ActionEvent e) {
      dispose();
    }
  });
  private JButton exit = new JButton(new AbstractAction("Exit") {
    public void actionPerformed(ActionEvent e) {
      // Closes the dialog and the application only if Data.closeAction returns true. The button
      // stays disabled until a download completes.
      if (Data.closeAction(parentFrame)) {
        dispose();
        ApplicationFrame.getInstance().exit();
      }
    }
  });
  private JFrame parentFrame;

  public CheckForUpdates(final JFrame parentFrame) {
    super(parentFrame, "Check for Updates", true);
    this.parentFrame = parentFrame;

    FlowPanel buttons = new FlowPanel(1, 20, 10, start, close, exit);
    exit.setEnabled(false);

    JInsetPanel panel = new BorderPanel(10,
        new LeftSidePanel(1, 0, true, progress),
        info,
        null,
        buttons);
    panel.setInsets(20);
    add(panel);
    setSize(400, 275);
    Dimension size = Toolkit.getDefaultToolkit().getScreenSize();
    setLocation((size.width - getWidth()) / 2, (size.height - getHeight()) / 2);
    // The window's close button does nothing, so the dialog can be left only through Close or
    // Exit.
    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

    // The dialog is modal, so this call returns only after dispose.
    setVisible(true);
  }

  private class Step1_HardUpdateCheck implements Runnable {
    public void run() {
      Updater updater = new Updater();
      // When the hard-update path asks to shut down, the callback runs Data.closeAction and exits
      // the application. Otherwise the flow continues to Step2.
      updater.checkHardUpdate(new ApplicationLauncher.Callback() {
        public void exited(int exitValue) {
        }
        public void prepareShutdown () {
          Data.closeAction (parentFrame);
          ApplicationFrame.getInstance().exit();
        }
      });
      SwingUtilities.invokeLater(new Step2_SilentUpdateCheck(updater));
    }
  }

  private class Step2_SilentUpdateCheck implements Runnable {
    Updater updater;

    public Step2_SilentUpdateCheck(Updater updater) {
      this.updater = updater;
    }
    public void run() {
      // The handler is asked for an update for the current sport's description, and a null
      // downloader means none is available.
      Updater.SilentUpdateHandler handler = updater.createSilentUpdateHandler();
      HttpDownloader downloader = handler.fetchSilentUpdate(Commons.getSport().getDescription());
      if (downloader!=null) {
        progress.setIndeterminate(false);
        progress.setMinimum(0);
        // The progress range is the bar's pixel width, so Step3 scales the percentage to pixels.
        progress.setMaximum(progress.getWidth());
        progress.setValue(0);
        info.setText(DOWNLOADING);
        SwingUtilities.invokeLater(new Step3_MonitorSilentUpdate(downloader));
      }
      else {
        // Both checks always run because each result is tested separately; either one returning
        // true selects the private-updates message.
        boolean anyUpDate = false;
        // No silent update to download; check for account-specific updates.
        if (Main.checkAccountFileUpdates(Commons.getSport())) anyUpDate = true;     
        if (Main.honorPasswords(Commons.getSport())) anyUpDate = true;
        if (anyUpDate) info.setText(PRIVATE_UPDATES);
        else info.setText(NO_UPDATES);
        close.setEnabled(true);
        progress.setIndeterminate(false);
        progress.setMaximum(progress.getMaximum());
      }
    }
  }

  private class Step3_MonitorSilentUpdate implements Runnable {
    private final HttpDownloader downloader;
    private Timer timer;

    public Step3_MonitorSilentUpdate(HttpDownloader downloader) {
      this.downloader = downloader;
      // The timer calls run every 50 ms on the event thread, and Step2's invokeLater runs it once
      // more.
      timer = new Timer(50, new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          Step3_MonitorSilentUpdate.this.run();
        }
      });
      timer.start();
    }

    public void run() {
      if (downloader.isAlive()) {
        // A 300-pixel-wide bar at 40 percent gives 40*300/100 = 120.
        progress.setValue((int)  (downloader.getPercentComplete() * progress.getWidth() / 100.0F));
      }
      else {
        // Once the downloader stops, it is cleared from Updater, polling ends and Exit becomes
        // available. Close stays disabled on this path.
        Updater.setDownloader(null);
        timer.stop();
        info.setText(POST_DOWNLOAD);
        exit.setEnabled(true);
      }
    }
  }
}
