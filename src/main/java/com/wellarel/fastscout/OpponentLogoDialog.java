/*
 * Modal dialog that edits the "logo" entry of a DataTree. The current path is shown in a label
 * above a preview image, and Browse or the reset button replace it. Ok writes the label text back
 * to the tree and repaints the document library, while Cancel or closing the window drops the
 * change. The logoPath label is the single holder of the pending value, and both the image
 * callback and Ok read it.
 */
package com.wellarel.fastscout;

import com.wellarel.commons.datatree.DataTree;
import com.wellarel.commons.dictionary.ProductLevel;
import com.wellarel.commons.license.License;
import com.wellarel.commons.print.ImageManager;
import com.wellarel.commons.ui.layout.FlowPanel;
import com.wellarel.commons.ui.layout.JTitledPanel;
import com.wellarel.commons.ui.layout.LeftSidePanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

@SuppressWarnings("serial")
public class OpponentLogoDialog extends JDialog
{
	DataTree document;
	JLabel preview = new JLabel();
	JLabel logoPath = new JLabel();
	JButton browseButton = new JButton(new AbstractAction("Browse") { public void actionPerformed (ActionEvent e) { updateLogo(ImageManager.browseImage("Select Opponent Logo image...", logoPath.getText())); } });
	/**
	 * The reset action is fixed when the dialog is built. At ADVANCED level or above it points at
	 * logos/<league>/<team>.png taken from the tree, so league "east" and team "lions" give
	 * logos/east/lions.png. Below that level it clears the path.
	 */
	JButton resetButton = new JButton(License.getInstance().isAtLeastProductLevel(ProductLevel.ADVANCED)
						? new AbstractAction("Default Logo") { public void actionPerformed (ActionEvent e) { updateLogo("logos/" + document.getString("league", "") + "/" + document.getString("team", "") + ".png"); } }
						: new AbstractAction("Remove Logo") { public void actionPerformed (ActionEvent e) { updateLogo(""); } });
	JPanel actionBar = new LeftSidePanel(0, 10, new Object [] { browseButton, resetButton });
	JButton okButton = new JButton(new AbstractAction("Ok")
	{
		public void actionPerformed(ActionEvent e)
		{
			document.put("logo", logoPath.getText());
			ApplicationFrame.getDocumentLibrary().repaint();
			dispose();
		}
	});
	JButton cancelButton = new JButton(new AbstractAction("Cancel")
	{
		public void actionPerformed(ActionEvent e)
		{
			dispose();
		}
	});
	JPanel buttonBar = new FlowPanel(1, 10, 0, new Object[]{okButton, cancelButton});

	public OpponentLogoDialog(Frame frame, DataTree document)
	{
		super(frame, "Opponent Logo", true);
		// Both constructors end in setup, whose setVisible(true) blocks on this modal dialog until
		// it is disposed.
		this.setup(document);
	}

	public OpponentLogoDialog(Dialog dialog, DataTree document)
	{
		super(dialog, "Opponent Logo", true);
		this.setup(document);
	}

	private void setup(DataTree document)
	{
		this.document = document;

		// This local panel shadows the preview field; this.preview is the label placed inside it.
		JPanel preview = new JTitledPanel("Opponent Logo", new BorderLayout(10, 10));
		preview.add(this.preview, BorderLayout.CENTER);
		preview.add(this.logoPath, BorderLayout.SOUTH);

		JPanel c = new JPanel(new BorderLayout(10, 10));
		c.add(preview, BorderLayout.CENTER);
		c.add(this.actionBar, BorderLayout.EAST);
		c.add(this.buttonBar, BorderLayout.SOUTH);

		c.setBackground(Color.white);
		c.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		this.getContentPane().setBackground(Color.white);
		this.getContentPane().setLayout(new BorderLayout());
		this.getContentPane().add(c, BorderLayout.CENTER);

		// document must already be assigned, because the initial path is read from it.
		this.updateLogo(this.document.getString("logo"));

		this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		this.pack();

		Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
		// Centres the dialog on the screen using its packed size.
		this.setLocation((dim.width - this.getWidth()) / 2, (dim.height - this.getHeight()) / 2);

		this.setVisible(true);
	}

	private void updateLogo(String logoPath)
	{
		this.logoPath.setText(logoPath);
		// The old icon is cleared first so that a previous logo never stays beside the new path's
		// status text.
		this.preview.setIcon(null);

		if (logoPath == null || "".equals(logoPath))
		{
			this.preview.setText("No Image Specified");
		}
		else
		{
			if (!ImageManager.prepImage(new ImageManager.ImageTask(logoPath)
			{
				public void imageReady(boolean root)
				{
					// The path is read again from the label rather than taken from the task. If
					// the user has picked another path in the meantime, the icon shown is for the
					// latest one.
					ImageIcon imageIcon = ImageManager.getImageIcon(OpponentLogoDialog.this.logoPath.getText(), 500);
					if(imageIcon !=null)
					{
						preview.setIcon(imageIcon);
						preview.setText("");
						pack();
						Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
						setLocation((dim.width - OpponentLogoDialog.this.getWidth()) / 2, (dim.height - OpponentLogoDialog.this.getHeight()) / 2);
					}
					else imageUnavailable();
				}
			
				public void imageUnavailable()
				{
					// A failure is reported only if it still concerns the path in the label, so a
					// late failure for an older choice does not overwrite the current status.
					if (samePath(OpponentLogoDialog.this.logoPath.getText())) OpponentLogoDialog.this.preview.setText("Logo Not Found");
				}
			}))
			{
				// When prepImage returns true, the text stays "Fetching Logo..." until imageReady
				// or imageUnavailable replaces it.
				this.preview.setText("Fetching Logo...");
			}
		}

	}
}
