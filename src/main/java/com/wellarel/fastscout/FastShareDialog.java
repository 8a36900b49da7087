/*
 * Modal dialog that runs a FastShare synchronization with a progress bar. Start hides itself,
 * saves the current file on the event thread, and then runs FastShare.doSynchronization on a new
 * thread, sharing pbar and the cancelled flag with it. On success it saves again, clears the
 * editor panel and hides the dialog, all back on the event thread. Cancel only sets the shared
 * flag and hides the dialog; the worker stops when the sync code next checks the flag.
 */
package com.wellarel.fastscout;

import com.wellarel.commons.Commons;
import com.wellarel.commons.ui.layout.FlowPanel;
import com.wellarel.commons.ui.layout.JInsetPanel;
import com.wellarel.commons.ui.layout.LeftSidePanel;
import com.wellarel.commons.util.CancelledException;
import com.wellarel.commons.util.MutableBoolean;
import com.wellarel.commons.util.UnhandledExceptionHandler;
import com.wellarel.fastscout.images.Images;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

// Dialog that runs FastShare synchronization

@SuppressWarnings({ "serial" })
public class FastShareDialog extends JDialog {
	
	// Data members...........................................................................
	
	JButton okButton = new JButton("Start Sharing");
	JButton cancelButton = new JButton("Cancel");
	JLabel label = new JLabel("<html><i style=\"font-size:3em;\">Fast<br>Share", Images.getImageIcon("sync.png"), JLabel.RIGHT);
	// Orientation 0 is horizontal; the 0–100 range is replaced by byte counts once the transfer
	// starts.
	JProgressBar pbar = new JProgressBar(0,0,100);
	// Shared with the worker thread: the upload checks it before each chunk and the download
	// stream is given it.
	MutableBoolean cancelled = new MutableBoolean(false);

	// Constructor..........................................................................
	
	public FastShareDialog(JFrame frame) {
		this(frame, false);
	}
	public FastShareDialog(JFrame frame, boolean autostart) {
		super(frame, "FastShare", true);
		
		// create gui features
		pbar.setPreferredSize(new Dimension(250, 20));
		pbar.setStringPainted(true);

		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				// Hiding the button keeps a second click from starting a parallel synchronization.
				FastShareDialog.this.okButton.setVisible(false);
				try {
					Data.saveAction(ApplicationFrame.getInstance());
				} catch (Exception ex) {
					new UnhandledExceptionHandler().uncaughtException(ex);
				} finally {
					ApplicationFrame.updateTitleBar();
				}

				
				// The sync runs off the event thread so the modal dialog keeps repainting its
				// progress bar.
				new Thread() {
					public void run() {
						try {
							FastShare.doSynchronization(pbar, cancelled);
							
							// clear data
							SwingUtilities.invokeLater(new Runnable() {public void run() {
								Data.saveAction(ApplicationFrame.getInstance());
								ApplicationFrame.getEditorPanel().clear();
								FastShareDialog.this.setVisible(false);
							}});
						} catch (CancelledException e) {
							// Raised when the user cancels the upload, or when the server replies
							// "TRUNCATED".
							JOptionPane.showMessageDialog(ApplicationFrame.getInstance(), "FastShare Cancelled.", Commons.getAppName(), JOptionPane.INFORMATION_MESSAGE);
						} catch (IOException e) {
							// Messages starting with "ERROR" are server replies and are shown as
							// they are; any other I/O failure gets the generic connection message.
							if (e.getMessage().startsWith("ERROR"))
								JOptionPane.showMessageDialog(ApplicationFrame.getInstance(), e.getMessage(), Commons.getAppName(), JOptionPane.INFORMATION_MESSAGE);
							else
								JOptionPane.showMessageDialog(ApplicationFrame.getInstance(), "Could not connect to FastShare server.", Commons.getAppName(), JOptionPane.INFORMATION_MESSAGE);
						} catch (Exception e) {
							JOptionPane.showMessageDialog(ApplicationFrame.getInstance(), "Could not connect to FastShare server.", Commons.getAppName(), JOptionPane.INFORMATION_MESSAGE);
							new UnhandledExceptionHandler().uncaughtException(e);
						}
					}
				}.start();

			}
		});
		
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				// Setting the flag does not interrupt the worker thread; it stops at its next
				// check.
				cancelled.setValue(true);
				FastShareDialog.this.setVisible(false);
			}
		});
		
		JInsetPanel p1 = new LeftSidePanel(
				0,
				2,
				true,
				new Object[] {
						label,
						10,
						new FlowPanel(1, 10, 10, pbar),
						10,
						new FlowPanel(1, 10, 10, okButton, cancelButton)
				}
		);
		p1.setInsets(20, 20, 20, 20);
		getContentPane().add(p1);
		
		// display
		pack();
		Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
		// Centers the dialog on the screen, for example (1920 - 400) / 2 = 760 for a
		// 400-pixel-wide dialog on a 1920-pixel screen.
		setLocation((dim.width-getWidth()) / 2, (dim.height-getHeight()) / 2);
		
		if (autostart) {
			// The queued click runs only after the blocking modal setVisible below starts pumping
			// events, so the dialog is already showing when the sync begins.
			SwingUtilities.invokeLater(new Runnable() {public void run() { okButton.doClick(); }});
		}
		
		setVisible(true);
	}
		
}
