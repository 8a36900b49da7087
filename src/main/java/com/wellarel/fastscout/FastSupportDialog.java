/*
 * Modal dialog that shows the user's FastSupport status from the license's "Support" feature. It
 * distinguishes an expired contract, an active one, and no support feature at all. A sign-up
 * button opens a portal login URL built from license values and then closes the dialog. For active
 * support that button is dropped before the layout is built.
 */
package com.wellarel.fastscout;

import com.wellarel.commons.license.License;
import com.wellarel.commons.license.LicenseManager;
import com.wellarel.commons.license.xml.Feature;
import com.wellarel.commons.ui.layout.FlowPanel;
import com.wellarel.commons.ui.layout.JInsetPanel;
import com.wellarel.commons.ui.layout.LeftSidePanel;
import com.wellarel.commons.util.BrowserLauncher;
import com.wellarel.commons.util.HTTPUtils;
import com.wellarel.commons.util.Resources;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormat;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;

// Dialog showing the FastSupport status

@SuppressWarnings({ "serial" })
public class FastSupportDialog extends JDialog {
	
	// Data members...........................................................................
	
	JButton okButton = new JButton("Ok");
	JButton signUpButton = new JButton("Sign up for FastSupport");
	JLabel label1 = new JLabel("<html><i style=\"font-size:3em;\">Fast<br>Support", Resources.createImageIcon("images/reception.png"), JLabel.RIGHT);
	JLabel label2 = new JLabel("");
	// Built once when the dialog is created; the two license values are URL-encoded as query
	// parameters.
	String url = LicenseManager.getInstance().getServerName() + "portal/login.jsp" +
		"?acctId=" + HTTPUtils.urlEncode(License.getInstance().getSalesforceID()) +
		"&hash=" + HTTPUtils.urlEncode(License.getInstance().getSalesforceHash()) + 
		"&product=FastScout";

	// Constructor..........................................................................
	
	public FastSupportDialog(JFrame frame) {
		super(frame, "FastSupport", true);
		
		// add buttons
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				FastSupportDialog.this.setVisible(false);
			}
		});
		
		signUpButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				BrowserLauncher.openURL(url);
				FastSupportDialog.this.setVisible(false);
			}
		});
		
		// determine whether license expired
		Feature f = License.getInstance().getFeature("Support");
		if (f != null && f.hasExpired())
			label2.setText("<html>Your support contract expired on " +
					DateFormat.getDateInstance(DateFormat.LONG).format(f.getOffsetExpires()) + ". <br>" +
					"FastSupport is available by phone 24/7/365." +
			"<br><br>" +
			"To renew your support, please press the button below.");
		else if (f != null) {
			// The switch has only a default branch, so every product level gets the same text and
			// signUpButton becomes null before it is passed to the button row.
			switch(License.getInstance().getProductLevel()) {
				default:
					label2.setText("<html>You have signed up for FastSupport.<br><br>Please call (555)010-0199 for support.");
					signUpButton = null;
					break;
			}
		} else
			label2.setText("<html>FastSupport is available by phone 24/7/365." +
			"<br><br>" +
			"To sign up for support, please press the button below.");
		
		JInsetPanel p1 = new LeftSidePanel(
				0,
				2,
				true,
				new Object[] {
						label1,
						10,
						label2,
						10,
						new FlowPanel(1, 10, 10, okButton, signUpButton)
				}
		);
		p1.setInsets(20, 20, 20, 20);
		getContentPane().add(p1);
		
		// display
		pack();
		// Centers the dialog on the screen the same way the other FastShare dialogs do.
		Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
		setLocation((dim.width-getWidth()) / 2, (dim.height-getHeight()) / 2);
		
		setVisible(true);
	}
		
}
