/*
 * Modal dialog asked when the current file has no match on the FastShare server: the user either
 * joins a listed server file or names a new one. The constructor fetches the file list, shows the
 * dialog and blocks until it is closed. The caller then reads joinRadio, newRadio, fsbChoice,
 * newNameField and cancelled directly. One listener, driven by the radio buttons and by typing,
 * keeps the enabled state of the inputs and the Ok button consistent.
 */
package com.wellarel.fastscout;

import com.wellarel.commons.Commons;
import com.wellarel.commons.ui.layout.FlowPanel;
import com.wellarel.commons.ui.layout.JInsetPanel;
import com.wellarel.commons.ui.layout.LeftSidePanel;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

// Prompts whether to join an existing FastShare file or add this file as a new one.

@SuppressWarnings({ "serial" })
public class FastShareNetworkDialog extends JDialog {
	
	// Data members..........................................................................
	
	JButton okButton = new JButton("Ok");
	JButton cancelButton = new JButton("Cancel");
	JTextField newNameField = new JTextField(30);
	JComboBox fsbChoice = new JComboBox();
	// Set by Cancel or by closing the window; read by the caller after the constructor returns.
	boolean cancelled = false;
	JRadioButton joinRadio = new JRadioButton("Join with the following file on the FastShare network", true);
	JRadioButton newRadio = new JRadioButton("Add this file as a new file on the FastShare network");
	ButtonGroup group = new ButtonGroup();
	// Ignores its event argument, so it is also called directly with null to recompute the state.
	private ItemListener radioListener = new ItemListener() {
		public void itemStateChanged(ItemEvent ie) {
			fsbChoice.setEnabled(joinRadio.isSelected());
			newNameField.setEnabled(newRadio.isSelected());
			// Ok is enabled when joining, or when adding a new file with a non-empty name; an
			// empty name blocks only the new-file path.
			okButton.setEnabled(joinRadio.isSelected() || newNameField.getText().length() > 0);
		}
	};

	// Constructor..........................................................................
	
	public FastShareNetworkDialog(JFrame frame) {
		super(frame, "FastShare", true);

		// add features
		group.add(newRadio);
		group.add(joinRadio);

		newRadio.addItemListener(radioListener);
		joinRadio.addItemListener(radioListener);
		
		// Typing changes no radio selection, so the state is recomputed on every key release to
		// enable Ok as soon as a name exists.
		newNameField.addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent ke) {
				radioListener.itemStateChanged(null);
			}
		});
		
			// Ok starts disabled and is set correctly by the listener call just before the dialog
			// is shown.
			okButton.setEnabled(false);
			
			// get files on FastShare
			try {
				// The server is queried before the dialog is shown; an empty list leaves adding a
				// new file as the only option.
				Vector vfsb = FastShare.queryFsbFiles();
				fsbChoice.setModel(new DefaultComboBoxModel(vfsb));
				if (vfsb.size() == 0) {
					fsbChoice.setEnabled(false);
					joinRadio.setEnabled(false);
					joinRadio.setSelected(false);
					newRadio.setSelected(true);
				}
			} catch (IOException e4) {
				if (e4.getMessage().startsWith("ERROR"))
					JOptionPane.showMessageDialog(ApplicationFrame.getInstance(), e4.getMessage(), Commons.getAppName(), JOptionPane.INFORMATION_MESSAGE);
				else
					JOptionPane.showMessageDialog(ApplicationFrame.getInstance(), "Could not connect to FastShare server.", Commons.getAppName(), JOptionPane.INFORMATION_MESSAGE);
				// Returning here skips setVisible, so the constructor ends without the dialog ever
				// appearing and with cancelled still false.
				return;
			}
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				FastShareNetworkDialog.this.setVisible(false);
			}
		});

		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				cancelled = true;
				FastShareNetworkDialog.this.setVisible(false);
			}
		});

		// Closing the window is routed through the listener below so that it counts as a cancel
		// instead of a plain hide.
		setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent evt) {
				cancelled = true;
				FastShareNetworkDialog.this.setVisible(false);
			}
		});
		
		JInsetPanel p1 = new LeftSidePanel(
				0,
				2,
				true,
				new Object[] {
						"<html>The current " + Commons.getAppName() + " file is not yet synchronized with the FastShare network.<br>" +
						"You may either join with an existing file on the FastShare network,<br>" +
						"or you can add your file as a new file on the FastShare network.<br><br>" +
						"Which would you like to do:",
						10,
						joinRadio,
						new FlowPanel(0, 0, 0, 20, fsbChoice, 20),
						10,
						newRadio,
						new FlowPanel(0, 0, 0, 20, "Name:", 2, newNameField, 20),
						20,
						new FlowPanel(1, 10, 10, okButton, cancelButton)
				}
		);
		p1.setInsets(20);
		getContentPane().add(p1);
		
		// display
		pack();
		Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
		setLocation((dim.width-getWidth()) / 2, (dim.height-getHeight()) / 2);
		
		// Applies the initial enabled state for whichever radio button ended up selected.
		radioListener.itemStateChanged(null);
		
		// Modal, so this call blocks until Ok, Cancel or the close box hides the dialog.
		setVisible(true);
	}

}
