/*
 * Shows a modal dialog for editing the colors, fonts and font families of one print template
 * style, either for a whole report or, when a scout document is given, for that document only. The
 * constructor loads the stored customization for that level, merged over the style's template.xml,
 * or the plain defaults, and passes it to setFastScoutTemplate. That method fills three sorted
 * name lists. Picking a name fills the editors, and every edit writes straight into objects inside
 * the shared xml template. Ok and Preview serialize xml with the Simple XML Persister and store it
 * through putCustomization, while Cancel puts back the string found on opening or clears this
 * level.
 */
package com.wellarel.fastscout.print;

import com.wellarel.commons.print.TemplateManager;
import com.wellarel.commons.print.template.Font;
import com.wellarel.commons.print.template.Fontfamily;
import com.wellarel.commons.text.Renderer;
import com.wellarel.commons.ui.Rendering;
import com.wellarel.commons.ui.layout.BorderPanel;
import com.wellarel.commons.ui.layout.FlowPanel;
import com.wellarel.commons.ui.layout.LeftSidePanel;
import com.wellarel.commons.ui.layout.MatrixPanel;
import com.wellarel.commons.ui.text.FloatDocument;
import com.wellarel.commons.util.CaseInsensitiveStringComparator;
import com.wellarel.fastscout.ApplicationFrame;
import com.wellarel.fastscout.documents.Document;
import com.wellarel.fastscout.print.template.FastScoutTemplate;
import com.ibm.icu.text.MessageFormat;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.StringWriter;
import java.util.Collections;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.simpleframework.xml.core.Persister;

/**
 * The dialog is modal, and the constructor ends with setVisible(true), so constructing it blocks
 * the caller until one of the buttons disposes it.
 */
public class TemplateCustomizationDialog extends JDialog {
	// Tabs
	private JTabbedPane tabbedPane = new JTabbedPane();

	// Panel children
	private JPanel colorPanel = new JPanel(new BorderLayout(5, 5));
	private JPanel fontPanel = new JPanel(new BorderLayout(5, 5));
	private JPanel familyPanel = new JPanel(new BorderLayout(5, 5));

	// Buttons
	private JButton ok = new JButton("Ok");
	private JButton cancel = new JButton("Cancel");
	private JButton preview = new JButton("Preview");
	/**
	 * Set by Preview, which stores unconfirmed settings and rebuilds the print preview; Cancel
	 * reads it to rebuild the preview again after putting the old string back.
	 */
	private boolean wasPreviewShown = false;
	private JButton revert = new JButton("Revert to Global");
	private JButton restore = new JButton("Restore Defaults");

	// Dialogs
	private ReportDialog reportDialog;

	// Params
	private TemplateManager.Style style;
	/**
	 * A null forScout means the report-wide level is edited; otherwise only that document's
	 * override is edited.
	 */
	private Report forReport;
	private Document forScout;
	/**
	 * Every editor changes objects held inside this template, so it alone is what Ok and Preview
	 * serialize.
	 */
	private FastScoutTemplate xml;

	/**
	 * The string stored for this style and document when the dialog opened; an empty string is
	 * turned into null.
	 */
	private String previousCustomization;
	/**
	 * True when that string is stored at the document level itself, not taken from the report
	 * level.
	 */
	private boolean previousIsDocCustomization;
	private boolean hasGlobalCustomization;

	// Colors
	private JList colorList = new JList();
	private JList fontList = new JList();
	private JList familyList = new JList();
	private JColorChooser colorChooser = new JColorChooser();

	// Fonts
	private volatile boolean inShow = false;
	private JComboBox fontChoice = new JComboBox();
	private JTextField fontSize = new JTextField(new FloatDocument(), "", 5);
	private JTextField fontCharSpacing = new JTextField(new FloatDocument(), "", 5);
	private JTextField fontLineSpacing = new JTextField(new FloatDocument(), "", 5);
	private JTextField fontWordSpacing = new JTextField(new FloatDocument(), "", 5);
	private JCheckBox fontBold = new JCheckBox("Bold");
	private JCheckBox fontItalic = new JCheckBox("Italic");
	private JCheckBox fontUnderline = new JCheckBox("Underline");
	private FontPreview fontPreview = new FontPreview();

	// Families
	private JComboBox familyRegular = new JComboBox();
	private JComboBox familyItalic = new JComboBox();
	private JComboBox familyBold = new JComboBox();
	private JComboBox familyBoldItalic = new JComboBox();

	/**
	 * Shared by the family combo and the three style checkboxes; any change rewrites the whole
	 * selected font from all controls.
	 */
	ItemListener fontItemListener = new ItemListener() {
		public void itemStateChanged(ItemEvent e) {
			updateFont();
		}
	};
	/**
	 * Fires on each keystroke, so the font and its preview follow typing; a setText replacement
	 * fires a remove and then an insert.
	 */
	DocumentListener fontDocumentListener = new DocumentListener() {
		public void insertUpdate(DocumentEvent e) {
			updateFont();
		}

		public void removeUpdate(DocumentEvent e) {
			updateFont();
		}

		public void changedUpdate(DocumentEvent e) {
			updateFont();
		}
	};
	/**
	 * Acts only on SELECTED events, because changing a combo also fires DESELECTED for the old
	 * item. Index 0 is the blank entry that setFastScoutTemplate puts first, and it is stored as
	 * null, e.g. choosing the blank row in Bold sets ff.bold to null.
	 */
	ItemListener familyItemListener = new ItemListener() {
		public void itemStateChanged(ItemEvent e) {
			if (!inShow && e.getStateChange() == ItemEvent.SELECTED) {
				Fontfamily ff = getFontfamily((String)familyList.getSelectedValue());

				ff.regular = familyRegular.getSelectedIndex() == 0 ? null :(String)familyRegular.getSelectedItem();
				ff.bold = familyBold.getSelectedIndex() == 0 ? null :(String)familyBold.getSelectedItem();
				ff.italic = familyItalic.getSelectedIndex() == 0 ? null :(String)familyItalic.getSelectedItem();
				ff.bolditalic = familyBoldItalic.getSelectedIndex() == 0 ? null :(String)familyBoldItalic.getSelectedItem();
			}
		}
	};

	/**
	 * Takes the report dialog to show again when this one closes; style supplies the template
	 * folder and the key under which the customization is stored.
	 */
	public TemplateCustomizationDialog(JFrame frame, final
	ReportDialog reportDialog, TemplateManager.Style style, Report forReport, Document forScout) {
		super(frame, true);
		this.style = style;
		this.reportDialog = reportDialog;
		this.forReport = forReport;
		this.forScout = forScout;

		if (forScout != null) {
			setTitle(MessageFormat.format(
				"Customize Template {0} for Report {1} in {2}",
				(Object[])new String[]{
					style.getTemplate().getName(), forReport.getName(),
					forScout.getName()
				}
			));
		} else {
			setTitle(MessageFormat.format(
				"Customize Template {0} for Report {1}",
				(Object[])new String[]{
					style.getTemplate().getName(), forReport.getName()
				}
			));
		}

		colorList.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent event) {
			 // Prevent changes when no color is selected
				if (colorList.getSelectedValue() == null) {
					return;
				}
				// The stored hex is read as a base-16 RGB value, e.g. "ff0000" gives 0xFF0000, an
				// opaque red. Setting the chooser also fires its change listener, which writes the
				// same value back.
				colorChooser.setColor(new Color(
					Integer.parseInt(getColor((String)colorList.getSelectedValue()).hex.toUpperCase(), 16)
				));
			}
		});
		colorChooser.getSelectionModel().addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent event) {
			 // Prevent changes when no color is selected
				if (colorList.getSelectedValue() == null) {
					return;
				}
				// getRGB carries alpha in the top byte, so the mask keeps the 24 RGB bits.
				// toHexString drops leading zeros, e.g. pure blue 0x0000FF becomes "ff", which
				// still parses back to the same value above.
				getColor((String)colorList.getSelectedValue()).hex = Integer.toHexString(colorChooser.getColor().getRGB() & 0x00FFFFFF);
			}
		});

		fontList.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent event) {
			 // Prevent changes when no font is selected
				if (fontList.getSelectedValue() == null) {
					return;
				}
				showFont(getFont((String)fontList.getSelectedValue()));
			}
		});

		familyList.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent event) {
			 // Prevent changes when no font family is selected
				if (familyList.getSelectedValue() == null) {
					return;
				}

				// Raised so the four setSelectedIndex and setSelectedItem calls below do not
				// trigger familyItemListener and overwrite the family being shown.
				inShow = true;
				try {
					Fontfamily ff = getFontfamily((String)familyList.getSelectedValue());

					// Resetting to the blank entry first matters because setSelectedItem on a
					// non-editable combo leaves the selection unchanged when the item is not in
					// its model, so a face missing from the global fonts shows blank instead of
					// the previous family's face.
					familyRegular.setSelectedIndex(0);
					familyBold.setSelectedIndex(0);
					familyItalic.setSelectedIndex(0);
					familyBoldItalic.setSelectedIndex(0);

					// A null face maps to "", which is the blank entry at index 0.
					familyRegular.setSelectedItem(ff.regular == null ? "" : ff.regular);
					familyBold.setSelectedItem(ff.bold == null ? "" : ff.bold);
					familyItalic.setSelectedItem(ff.italic == null ? "" : ff.italic);
					familyBoldItalic.setSelectedItem(ff.bolditalic == null ? "" : ff.bolditalic);
				} finally {
					inShow = false;
				}

			}
		});

		fontChoice.addItemListener(fontItemListener);
		fontBold.addItemListener(fontItemListener);
		fontItalic.addItemListener(fontItemListener);
		fontUnderline.addItemListener(fontItemListener);
		fontSize.getDocument().addDocumentListener(fontDocumentListener);
		fontCharSpacing.getDocument().addDocumentListener(fontDocumentListener);
		fontLineSpacing.getDocument().addDocumentListener(fontDocumentListener);
		fontWordSpacing.getDocument().addDocumentListener(fontDocumentListener);

		// Blank fields for undefined values
		((FloatDocument)fontLineSpacing.getDocument()).setUseDefault(true);
		((FloatDocument)fontWordSpacing.getDocument()).setUseDefault(true);

		familyRegular.addItemListener(familyItemListener);
		familyBold.addItemListener(familyItemListener);
		familyItalic.addItemListener(familyItemListener);
		familyBoldItalic.addItemListener(familyItemListener);

		BorderPanel fontPreviewPanel = new BorderPanel(5, 5,
			new Component[] {
			 // Preview
				new BorderPanel(new Component[] {
					fontPreview
				}).addBorder(
					BorderFactory.createCompoundBorder(
						BorderFactory.createTitledBorder("Preview"),
						BorderFactory.createEmptyBorder(5, 5, 5, 5)
					)
				),

			 // Left side stuff
				new LeftSidePanel(new Object[] {
				 // Font settings
					new MatrixPanel(2, 2, 5, 2, new Object[] {
					 // Font choice dropdown.
						new MatrixPanel(1, 1, 1, 1, new Object[] {
							"Font Family: ", fontChoice
						}),

						"",

					 // Font settings fields.
						new MatrixPanel(4, 2, 1, 1, new Object[] {
							"Font Size: ", fontSize,
							"Line Spacing: ", fontLineSpacing,
							"Character Spacing: ", fontCharSpacing,
							"Word Spacing: ", fontWordSpacing
						}),

					 // Instructions text
						PrintStrings.getString("customize.font.instructions")
					}),

				 // Style checkboxes
					new FlowPanel(new Object[] {
						fontBold, fontItalic, fontUnderline
					})
				})
			}
		);

		LeftSidePanel familyOptions = new LeftSidePanel(new Object[] {
			new MatrixPanel(4, 2, 1, 1, new Object[] {
				"Regular: ", familyRegular,
				"Bold: ", familyBold,
				"Italic: ", familyItalic,
				"Bold-Italic: ", familyBoldItalic
			})
		});

		colorPanel.add(new JScrollPane(colorList), BorderLayout.WEST);
		colorPanel.add(colorChooser, BorderLayout.CENTER);
		fontPanel.add(new JScrollPane(fontList), BorderLayout.WEST);
		fontPanel.add(fontPreviewPanel, BorderLayout.CENTER);
		familyPanel.add(new JScrollPane(familyList), BorderLayout.WEST);
		familyPanel.add(familyOptions, BorderLayout.CENTER);

		colorPanel.setBorder(BorderFactory.createTitledBorder("Colors"));
		fontPanel.setBorder(BorderFactory.createTitledBorder("Fonts"));
		familyPanel.setBorder(BorderFactory.createTitledBorder("Font Families"));

		// The tab order, colors at 0, fonts at 1 and families at 2, is what revertCustomizations
		// relies on when it replaces only the current tab.
		tabbedPane.add(colorPanel, "Colors");
		tabbedPane.add(fontPanel, "Fonts");
		tabbedPane.add(familyPanel, "Font Families");

		// Buttons
		ok.addActionListener(new ActionListener() {
			// Stores the edited template at this level; if serializing fails the stack trace is
			// printed and the dialog still closes and shows the report dialog.
			public void actionPerformed(ActionEvent e) {
				try {
					StringWriter w = new StringWriter();
					new Persister().write(xml, w);
					forReport.putCustomization(style, forScout, w.toString());
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				dispose();
				reportDialog.setVisible(true);
			}
		});
		cancel.addActionListener(new ActionListener() {
			// Needed because Preview may already have stored edits. For a document that only
			// inherited the report's string (previousIsDocCustomization false), "" is written, so
			// no copy of the report string is kept at document level; at report level the old
			// string is put back.
			public void actionPerformed(ActionEvent e) {
				/* Restore the previous customization if it belongs to this level,
				 * otherwise clear the customization.
				 */
				forReport.putCustomization(
					style, forScout, previousCustomization != null && (previousIsDocCustomization || forScout == null) ? previousCustomization : ""
				);
				dispose();
				reportDialog.setVisible(true);
				// If the preview was shown, reflect this cancelation on the preview
				if (wasPreviewShown) {
					updatePreview();
				}
			}
		});
		preview.addActionListener(new ActionListener() {
			// The report dialog is hidden while the print preview is rebuilt from the stored
			// edits; Ok or Cancel shows it again.
			public void actionPerformed(ActionEvent e) {
			 // Save the current settings and refresh the preview
				reportDialog.setVisible(false);
				try {
					StringWriter w = new StringWriter();
					new Persister().write(xml, w);
					forReport.putCustomization(style, forScout, w.toString());
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				reportDialog.saveReports();
				wasPreviewShown = true;
				updatePreview();
			}
		});
		// Read once, when the dialog is built, before any Preview writes anything; it is the
		// source that Revert reads.
		final String reportGlobalCustomization = forReport.getCustomization(style, null);
		revert.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// forScout.getName() is safe here because the button is visible only when forScout
				// is non-null.
				String message = MessageFormat.format(
					PrintStrings.getString("confirm.revert.to.global.settings"),
					(Object[])new String[] {forReport.getName(), forScout.getName()}
				);
				revertCustomizations(message, reportGlobalCustomization, forScout, style);
			}
		});
		revert.setVisible(
			forScout != null && reportGlobalCustomization != null
		);
		restore.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String message;
				if (forScout != null) {
					message = MessageFormat.format(
						PrintStrings.getString("confirm.restore.defaults.scout"),
						(Object[])new String[] {
							forReport.getName(), forScout.getName()
						}
					);
				} else {
					message = MessageFormat.format(
						PrintStrings.getString("confirm.restore.defaults"),
						(Object[])new String[] {
							forReport.getName()
						}
					);
				}
				// A null source makes revertCustomizations reload the style's template.xml
				// defaults.
				revertCustomizations(message, null, forScout, style);
			}
		});
	 // Prevents default close action
		setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
	 // Redirects closing events to cancel
		addWindowListener(new WindowAdapter() {
			// With the default close turned off, closing the window runs the same restore path as
			// the Cancel button.
			public void windowClosing(WindowEvent e) {
				cancel.doClick();
			}
		});
	 // Do layout
		getContentPane().add(tabbedPane, BorderLayout.CENTER);
		getContentPane().add(new FlowPanel(1, 5, 5, new Object[] {
			ok, cancel, Integer.valueOf(25), preview, Integer.valueOf(25), revert, restore
		}), BorderLayout.SOUTH);

		try {
			previousCustomization = forReport.getCustomization(style, forScout);
			previousIsDocCustomization = forReport.hasDocCustomization(style, forScout);
			// An empty customization counts as none
			if (previousCustomization != null) {
				if (previousCustomization.length() > 0) {
					// Merging over the defaults means entries missing from the stored string keep
					// their template.xml values.
					setFastScoutTemplate(loadPreviousCustomization(style));
				} else {
					previousCustomization = null;
				}
			}
			if (previousCustomization == null) {
				setFastScoutTemplate(loadDefaultCustomTemplate(style));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	 // Place on the screen
		pack();
		// Centres the dialog, e.g. a 600 pixel wide dialog on a 1920 pixel screen gets x = (1920 -
		// 600) / 2 = 660.
		Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
		setLocation((d.width - getWidth()) / 2, (d.height - getHeight()) / 2);
		setVisible(true);
	}

	/**
	 * Parses previousCustomization and copies its values onto a freshly loaded default template,
	 * matching entries by id. Stored entries whose id is not in the defaults are dropped, so the
	 * result has exactly the default ids. For each matched font every field is copied, and for
	 * each family all four faces are copied, nulls included.
	 */
	private FastScoutTemplate loadPreviousCustomization(TemplateManager.Style style) throws Exception {
		// Load previous settings.
		FastScoutTemplate customization = new Persister().read(FastScoutTemplate.class, previousCustomization);
		// Load defaults.
		FastScoutTemplate defaultCustomization = loadDefaultCustomTemplate(style);
		// Merge the customization.
		// Merge over the colors.
		for (com.wellarel.commons.print.template.Color oc : customization.colors) {
			for (com.wellarel.commons.print.template.Color dc : defaultCustomization.colors) {
				if (oc.id.equals(dc.id)) {
					dc.hex = oc.hex;
					break;
				}
			}
		}
		// Merge over the fonts.
		for (Font of : customization.fonts) {
			for (Font df : defaultCustomization.fonts) {
				if (df.id.equals(of.id)) {
					// Copy all values rather than only the changed ones.
					df.family = of.family;
					df.size = of.size;
					df.linespacing = of.linespacing;
					df.wordspacing = of.wordspacing;
					df.characterspacing = of.characterspacing;
					df.bold = of.bold;
					df.italic = of.italic;
					df.underline = of.underline;
					break;
				}
			}
		}
		// Merge over the font families
		for (Fontfamily of : customization.fontfamilies) {
			for (Fontfamily df : defaultCustomization.fontfamilies) {
				if (of.id.equals(df.id)) {
					df.regular = of.regular;
					df.bold = of.bold;
					df.italic = of.italic;
					df.bolditalic = of.bolditalic;
					break;
				}
			}
		}
		// Done.
		return defaultCustomization;
	}

	/**
	 * Reads the style's default customization from template.xml in its folder; a missing or
	 * unreadable file throws to the caller.
	 */
	static FastScoutTemplate loadDefaultCustomTemplate(
		com.wellarel.commons.print.TemplateManager.Style style
	) throws Exception {
		return new Persister().read(
			FastScoutTemplate.class, new File(style.getDir(), "template.xml")
		);
	}

	/**
	 * Asks whether to replace only the current tab or all settings. The source is
	 * globalCustomization parsed as a template when given, else the template.xml defaults. Option
	 * 0 replaces the current tab, option 1 replaces everything, and option 2 or closing the prompt
	 * (-1) changes nothing.
	 */
	private void revertCustomizations(
		String message, String globalCustomization, Document scout, TemplateManager.Style style
	) {
		String[] left = new String[] {
			MessageFormat.format(
				PrintStrings.getString("0.only"),
				tabbedPane.getTitleAt(tabbedPane.getSelectedIndex())
			),
			PrintStrings.getString("all.settings"),
			PrintStrings.getString("cancel")
		};
		int option = JOptionPane.showOptionDialog(
			this, message,
			restore.getText(), JOptionPane.YES_NO_CANCEL_OPTION,
			JOptionPane.QUESTION_MESSAGE, null, left, 2
		);
		if (option == 0 || option == 1) {
			try {
				FastScoutTemplate value = null;
				if (globalCustomization != null) {
					assert scout != null;
					value = new Persister().read(FastScoutTemplate.class, globalCustomization);
				} else {
					value = loadDefaultCustomTemplate(style);
				}
				switch (option) {
					case 0:
						switch (tabbedPane.getSelectedIndex()) {
							case 0:
								// The list in xml is emptied and refilled with objects from the
								// freshly parsed source, so the other tabs keep their edits;
								// setFastScoutTemplate then rebuilds the name lists and selects
								// each first entry again.
								xml.colors.clear();
								xml.colors.addAll(value.colors);
								break;
							case 1:
								xml.fonts.clear();
								xml.fonts.addAll(value.fonts);
								break;
							case 2:
								xml.fontfamilies.clear();
								xml.fontfamilies.addAll(value.fontfamilies);
								break;
						}
						setFastScoutTemplate(xml);
						break;
					case 1:
						// Replaces xml with the parsed source, so the edits on all tabs are
						// discarded.
						setFastScoutTemplate(value);
						break;
				}
			} catch (Exception e) {
			 // Log the exception.
				e.printStackTrace();
			}
		}
	}

	/**
	 * Remembers the page shown, rebuilds the preview, then returns to that page so the user keeps
	 * their place.
	 */
	private void updatePreview() {
		FSPreviewEditor previewEditor = ApplicationFrame.getPrintPreviewEditor();
		int page = previewEditor.getPage();
		previewEditor.refreshCombos();
		previewEditor.rebuildPreview();
		previewEditor.setPage(page);
	}

	public void setFastScoutTemplate(FastScoutTemplate xml) {
		this.xml = xml;
	 // Clear the layout values; only colors, fonts and font families are
	 // customized here.
		xml.allPagesSets = null;
		xml.firstPageSets = null;
		xml.otherPagesSets = null;
		xml.allTopicsSets = null;
		xml.halfTopicSets = null;
		xml.fullTopicSets = null;
		xml.pagewidth = null;
		xml.pageheight = null;
		xml.topicgap = null;
		xml.columngap = null;

		// The folder and manager are set on the template that FontPreview passes to its renderer
		// with each font.
		xml.setTemplateFolder(style.getDir());
		xml.setTemplateManager(FSTemplateLibrary.templateManager);

		Vector colorz = new Vector();
		Vector fontz = new Vector();
		Vector familyz = new Vector();

		// Entries without a name are left out of the lists, so they cannot be edited here, though
		// they stay in xml and are saved with it.
		for (com.wellarel.commons.print.template.Color c : xml.colors) {
			if (c.name != null) {
				colorz.add(c.name);
			}
		}
		// Sorting ignores case, e.g. "body" comes before "Heading".
		Collections.sort(colorz, new CaseInsensitiveStringComparator());
		colorList.setListData(colorz);

		for (Font f : xml.fonts) {
			if (f.name != null) {
				fontz.add(f.name);
			}
		}
		Collections.sort(fontz, new CaseInsensitiveStringComparator());
		fontList.setListData(fontz);

		for (Fontfamily ff : xml.fontfamilies) {
			if (ff.name != null) {
				familyz.add(ff.name);
			}
		}
		Collections.sort(familyz, new CaseInsensitiveStringComparator());
		familyList.setListData(familyz);

		fontChoice.setModel(new DefaultComboBoxModel(familyz));
		// Cloned so that inserting the blank entry does not change the manager's own list; that
		// blank at index 0 is what familyItemListener maps to null.
		Vector globalFonts = (Vector)FSTemplateLibrary.templateManager.getGlobalFonts().clone();
		globalFonts.add(0, "");
		familyRegular.setModel(new DefaultComboBoxModel(globalFonts));
		familyBold.setModel(new DefaultComboBoxModel(globalFonts));
		familyItalic.setModel(new DefaultComboBoxModel(globalFonts));
		familyBoldItalic.setModel(new DefaultComboBoxModel(globalFonts));

		// Selecting the first entries fires the list listeners, which fill the editors; on an
		// empty list JList ignores index 0, so nothing is selected and the editors keep their old
		// values.
		colorList.setSelectedIndex(0);
		fontList.setSelectedIndex(0);
		familyList.setSelectedIndex(0);
	}

	/**
	 * Looks up by the display name shown in the list and returns the first match, or null when
	 * none has that name.
	 */
	private com.wellarel.commons.print.template.Color getColor(String name) {
		for (com.wellarel.commons.print.template.Color c : xml.colors) {
			if (name.equals(c.name)) {
				return c;
			}
		}
		return null;
	}

	private Font getFont(String name) {
		for (Font f : xml.fonts) {
			if (name.equals(f.name)) {
				return f;
			}
		}
		return null;
	}

	/**
	 * Fonts refer to a family by its id, while the lists and the family combo show names, so this
	 * turns a combo name back into the object holding the id.
	 */
	private Fontfamily getFontfamily(String name) {
		for (Fontfamily ff : xml.fontfamilies) {
			if (name.equals(ff.name)) {
				return ff;
			}
		}
		return null;
	}

	/**
	 * Fills the editors from the font while inShow blocks the listeners, since each setText and
	 * setSelected would otherwise fire updateFont. The font's family id is turned into the family
	 * name the combo shows.
	 */
	private synchronized void showFont(Font font) {
		inShow = true;
		try {
			for (Fontfamily ff : xml.fontfamilies) {
				if (font.family.equals(ff.id)) {
					fontChoice.setSelectedItem(ff.name);
					break;
				}
			}

			fontSize.setText(String.valueOf(font.size));
			fontCharSpacing.setText(String.valueOf(font.characterspacing));
			// A spacing of 0 is shown as a blank field, matching the line and word fields set to
			// use defaults, e.g. a linespacing of 0 shows "".
			fontLineSpacing.setText(
				font.linespacing == 0 ? "" : String.valueOf(font.linespacing)
			);
			fontWordSpacing.setText(
				font.wordspacing == 0 ? "" : String.valueOf(font.wordspacing)
			);
			fontBold.setSelected(font.bold);
			fontItalic.setSelected(font.italic);
			fontUnderline.setSelected(font.underline);

			fontPreview.setPreviewFont(font);
		} finally {
			inShow = false;
		}
	}

	/**
	 * Rebuilds every field of the selected font from all the controls at once, turning the chosen
	 * family name back into its id, and then refreshes the preview.
	 */
	private synchronized void updateFont() {
	 // Ignore changes made while showing a font
		if (inShow) {
			return;
		}

		Font font = getFont((String)fontList.getSelectedValue());
		font.family = getFontfamily((String)fontChoice.getSelectedItem()).id;
		font.size = ((FloatDocument)fontSize.getDocument()).getValue();
		font.characterspacing = ((FloatDocument)fontCharSpacing.getDocument()).getValue();
		font.linespacing = ((FloatDocument)fontLineSpacing.getDocument()).getValue();
		font.wordspacing = ((FloatDocument)fontWordSpacing.getDocument()).getValue();
		font.bold = fontBold.isSelected();
		font.italic = fontItalic.isSelected();
		font.underline = fontUnderline.isSelected();

		fontPreview.setPreviewFont(font);
	}

	/**
	 * Paints sample text in the chosen font. The laid-out Renderer is cached between paints, and
	 * update() drops it so the next paint builds it again for the current font, text and width.
	 */
	private class FontPreview extends JComponent {
		private Renderer renderer = null;
		/**
		 * Shown until the first font is selected.
		 */
		private com.wellarel.commons.print.template.Font font = new com.wellarel.commons.print.template.Font(
			"temp", "Serif", 24f
		);
		private String text = "Lorem ipsum dolor sit amet, consectetur adipisicing elit, sed do eiusmod tempor incididunt ut labore et dolore magna aliqua. Ut enim ad minim veniam, quis nostrud exercitation ullamco laboris nisi ut aliquip ex ea commodo consequat. Duis aute irure dolor in reprehenderit in voluptate velit esse cillum dolore eu fugiat nulla pariatur. Excepteur sint occaecat cupidatat non proident, sunt in culpa qui officia deserunt mollit anim id est laborum.";

		public FontPreview() {
		}

		public void setPreviewFont(com.wellarel.commons.print.template.Font font) {
			this.font = font;
			update();
		}

		public com.wellarel.commons.print.template.Font getPreviewFont() {
			return font;
		}

		public String getText() {
			return text;
		}

		public void setText(String text) {
			this.text = text;
			update();
		}

		private void update() {
			renderer = null;
			repaint();
		}

		public void paint(Graphics g) {
			if (renderer == null) {
				// The font is invalidated before a new renderer is built from it.
				font.invalidate();
				renderer = new Renderer(
					Toolkit.getDefaultToolkit().getScreenResolution() / 72f
				);
				renderer.setHtml(text);
				renderer.setAlignment("left");
				renderer.setFont(font, xml);
				renderer.setWidth(getWidth());
				renderer.setColor(Color.black);
				// Laid out with no height limit, so the whole text is laid out; lines below the
				// component's height fall outside the painted area.
				renderer.layout(Integer.MAX_VALUE);
			}

			Graphics2D g2 = (Graphics2D)g;
			// The rendering hints are pushed here and popped after drawing, so the Graphics
			// object's earlier state is put back.
			Rendering.push(g2, Rendering.normalRenderingHints);
			g2.setColor(Color.white);
			g2.fillRect(0, 0, getWidth(), getHeight());
			if (renderer != null) {
				renderer.draw(g2, 0f, 0f);
			}
			Rendering.pop(g2);
		}

		public Dimension getPreferredSize() {
			return new Dimension(220, 100);
		}
	}
}
