/*
 * Collects the folder, pixel width and image format for saving pages as images, and shows the
 * height that follows from the template's page proportions. The dialog is modal, and setVisible at
 * the end of the constructor blocks until OK or Cancel disposes it. The caller therefore reads
 * pressedOK and the getters only after the constructor returns. pageFormat is also used by the
 * print preview, so preview and export lay pages out the same way.
 */
package com.wellarel.commons.print;

import com.wellarel.commons.print.template.LayoutTemplate;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.print.PageFormat;
import java.awt.print.Paper;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

/**
 * Asks where to save page images, how wide they are (the height follows the page's proportions)
 * and in which format. Modal: the constructor returns when the dialog is closed.
 */
@SuppressWarnings("serial")
public class PrintImageDialog extends JDialog {

	/**
	 * Set only by OK, so Cancel or closing the window leaves it false.
	 */
	public boolean pressedOK = false;

	private final LayoutTemplate template;
	private final JTextField folder = new JTextField(System.getProperty("user.home"), 25);
	private final JSpinner width;
	private final JLabel height = new JLabel();
	private final JComboBox<String> format = new JComboBox<String>(new String[] {"png", "jpg", "bmp"});

	public PrintImageDialog(JFrame frame, LayoutTemplate template) {
		super(frame, "Save Pages as Images", true);
		this.template = template;
		// 150 dots per inch of the page by default
		width = new JSpinner(new SpinnerNumberModel(template.pagewidth * 150 / 72, 100, 10000, 50));
		// Keeps the height label in step with every width change.
		width.addChangeListener(e -> height.setText(getImageHeight() + " pixels"));
		// Sets the first text here, since the listener fires only on a change.
		height.setText(getImageHeight() + " pixels");

		JButton browse = new JButton("Browse...");
		browse.addActionListener(e -> {
			JFileChooser chooser = new JFileChooser(folder.getText());
			chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
				folder.setText(chooser.getSelectedFile().getPath());
			}
		});
		JPanel folderPanel = new JPanel(new BorderLayout(5, 0));
		folderPanel.add(folder);
		folderPanel.add(browse, BorderLayout.EAST);

		JPanel fields = new JPanel(new GridLayout(0, 2, 5, 5));
		fields.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		fields.add(new JLabel("Folder:"));
		fields.add(folderPanel);
		fields.add(new JLabel("Width (pixels):"));
		fields.add(width);
		fields.add(new JLabel("Height:"));
		fields.add(height);
		fields.add(new JLabel("Format:"));
		fields.add(format);

		JButton ok = new JButton("OK");
		ok.addActionListener(e -> {
			// The flag is set before dispose, because dispose ends the blocking setVisible in the
			// constructor.
			pressedOK = true;
			dispose();
		});
		JButton cancel = new JButton("Cancel");
		cancel.addActionListener(e -> dispose());
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(ok);
		buttons.add(cancel);

		add(fields);
		add(buttons, BorderLayout.SOUTH);
		// Pressing Enter acts as OK.
		getRootPane().setDefaultButton(ok);
		pack();
		setLocationRelativeTo(frame);
		// Must come last: the call blocks until the dialog closes, so every component has to be in
		// place before it.
		setVisible(true);
	}

	/**
	 * A page of the template's size, all of it printable.
	 */
	public PageFormat getPageFormat() {
		return pageFormat(template);
	}

	static PageFormat pageFormat(LayoutTemplate template) {
		Paper paper = new Paper();
		paper.setSize(template.pagewidth, template.pageheight);
		// The printable area covers the whole paper, so content is not cut back to printer
		// margins.
		paper.setImageableArea(0, 0, template.pagewidth, template.pageheight);
		PageFormat pageFormat = new PageFormat();
		pageFormat.setPaper(paper);
		return pageFormat;
	}

	public String getImageLocation() {
		return folder.getText();
	}

	public int getImageWidth() {
		return (Integer) width.getValue();
	}

	public int getImageHeight() {
		// For a 612 by 792 page and a width of 1275, 1275 * 792 / 612.0 = 1650 pixels, rounded to
		// the nearest integer.
		return Math.round(getImageWidth() * template.pageheight / (float) template.pagewidth);
	}

	public String getImageFormat() {
		return (String) format.getSelectedItem();
	}
}
