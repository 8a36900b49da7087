/*
 * Modal dialog that asks for a name, a category and an element type, then creates a new topic. The
 * constructor builds the whole form and shows it last, so because the dialog is modal the
 * constructor does not return until the dialog is hidden; getNewTopic then gives the created tree,
 * or null after Cancel. Categories are merged from the tree and from stored topics. Each type
 * radio button joins one group and, when selected, updates the preview label and selectedElement.
 * The Ok handler validates the inputs, creates the element by reflection, builds the topic and
 * opens the defaults dialog.
 */
package com.wellarel.fastscout.topics;

import com.wellarel.commons.Commons;
import com.wellarel.commons.datatree.DataTree;
import com.wellarel.commons.dictionary.ProductLevel;
import com.wellarel.commons.license.License;
import com.wellarel.commons.ui.layout.BorderPanel;
import com.wellarel.commons.ui.layout.FlowPanel;
import com.wellarel.commons.ui.layout.JInsetPanel;
import com.wellarel.commons.ui.layout.JTitledPanel;
import com.wellarel.commons.ui.layout.LeftSidePanel;
import com.wellarel.commons.ui.tree.Node;
import com.wellarel.commons.util.UnhandledExceptionHandler;
import com.wellarel.fastscout.ApplicationFrame;
import com.wellarel.fastscout.Data;
import com.wellarel.fastscout.elements.BoxScoreElement;
import com.wellarel.fastscout.elements.CompetitionTableElement;
import com.wellarel.fastscout.elements.Element;
import com.wellarel.fastscout.elements.ListElement;
import com.wellarel.fastscout.elements.PersonnelElement;
import com.wellarel.fastscout.elements.PlayCallElement;
import com.wellarel.fastscout.elements.PlaybookElement;
import com.wellarel.fastscout.elements.PlayerTableElement;
import com.wellarel.fastscout.elements.PlaysElement;
import com.wellarel.fastscout.elements.TableElement;
import com.wellarel.fastscout.elements.TextElement;
import com.wellarel.fastscout.images.Images;
import com.google.inject.Inject;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Collections;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class NewTopicDialog extends JDialog {
	JLabel				elementLabel	= new JLabel();
	ButtonGroup			elementGroup	= new ButtonGroup();
	/**
	 * Stays null until a type button is selected; the Ok handler refuses to continue while it is
	 * null.
	 */
	ElementRadioButton	selectedElement	= null;
	private DataTree	newTopic;
	JTextField			nameField		= new JTextField(30);
	/**
	 * Replaced in the constructor by a combo built from the category list, so this first instance
	 * is never shown.
	 */
	JComboBox			categoryField	= new JComboBox();
	JButton				okButton		= new JButton("Ok");
	JButton				cancelButton	= new JButton("Cancel");

	@Inject
	public NewTopicDialog(final JDialog parent) {
		super(parent, "Create New Topic", true);

		elementLabel.setHorizontalTextPosition(SwingConstants.CENTER);
		elementLabel.setVerticalTextPosition(SwingConstants.BOTTOM);
		elementLabel.setIconTextGap(10);

		//	Collect all known categories
		final Vector<String> categories = new Vector<>();
		{
			//	Collect the categories that are currently in the tree
			for (Node node : ApplicationFrame.getTopicTree().getDocumentNode()) {
				// Categories already in the tree are added first, then stored topic categories not
				// yet listed, so each name appears once before sorting.
				if (node instanceof CategoryNode)
					categories.add(((CategoryNode)node).getLabel());
			}
			//	Collect the categories of stored topics that are not already in the tree
			for (Object c : Data.data.getDataTree("topics")) {
				// Entries under topics that are not DataTrees or have no category are skipped.
				if (c instanceof DataTree) {
					String category = ((DataTree)c).getString("category");
					if (category != null && !categories.contains(category))
						categories.add(category);
				}
			}
		}
		Collections.sort(categories);

		categoryField = new JComboBox(categories);
		// Starts with nothing selected so the Ok check at index -1 forces the user to choose a
		// category.
		categoryField.setSelectedIndex(-1);
		JButton categoryAddButton = new JButton(new AbstractAction("Add...") {
			@Override
			public void actionPerformed(ActionEvent evt) {
				// showInputDialog returns null on Cancel; a null or empty answer leaves the list
				// unchanged. No duplicate check is made, so an existing name entered again appears
				// twice.
				String categiry = (String)JOptionPane.showInputDialog(NewTopicDialog.this, "Please enter the new category name:", "New Category", JOptionPane.QUESTION_MESSAGE, null, null, "");
				if (categiry == null || categiry.equals(""))
					return;
				categories.add(categiry);
				Collections.sort(categories);
				// A fresh model is built from the re-sorted vector so the combo shows the new
				// order, and the added name is then selected.
				categoryField.setModel(new DefaultComboBoxModel(categories));
				categoryField.setSelectedItem(categiry);
				categoryField.revalidate();
			}
		});

		// Inserted into the descriptions of the Plays and Playbook choices.
		String documentType = Commons.getConfigValue("Document");

		LeftSidePanel namePanel = new LeftSidePanel(0, new Object[] {
		"1. Please enter a name for the new Topic:", nameField
		});

		FlowPanel buttonPanel = new FlowPanel(1, 10, 10, new Object[] {
		okButton, cancelButton
		});

		// Each ElementRadioButton adds itself to elementGroup in its constructor, so at most one
		// type can be selected; some choices are hidden by license level.
		LeftSidePanel optionsPanel = new LeftSidePanel(0, 5, false,
		new Object[] {
				"2. Please select a category:",
				new FlowPanel(0, 10, 10, new Object[] {
						categoryField, categoryAddButton
				}),
				"3. Please select the type of topic:",
				new ElementRadioButton(TextElement.class,		"Text",
							"<html>A text editor for one or more<br>paragraphs of text.",
							Images.getImageIcon("text_box_256.png")),

				new ElementRadioButton(ListElement.class,		"List",
							"<html>A Numbered or Bulleted List.",
							Images.getImageIcon("numbering_256.png")),

				new ElementRadioButton(TableElement.class,		"Table",
							"<html>A table with any number of rows and columns,<br>and optional header row and column.",
							Images.getImageIcon("view_gridlines_256.png")),

				new ElementRadioButton(PlayerTableElement.class,		"Player Table",
							"<html>A table that displays player stats, one row per player.",
							Images.getImageIcon("player_table_256.png")),

				createRecentGamesChoice(),
				createBoxScoreChoice(),

				createPlayCallsChoice(),

				createPersonnelChoice(),

				createPlaysChoice(documentType),
				createPlaybookChoice(documentType),
		});

		JTitledPanel mainPanel = new JTitledPanel("Create A New Topic", new BorderLayout(10, 10));
		mainPanel.add(namePanel, BorderLayout.NORTH);
		mainPanel.add(elementLabel, BorderLayout.EAST);
		mainPanel.add(optionsPanel, BorderLayout.WEST);

		JInsetPanel panel = new BorderPanel(10, 10, new Component [] {
			mainPanel, null, null, buttonPanel
		});
		panel.setBackground(Color.white);
		panel.setOpaque(true);
		panel.setInsets(10);

		getContentPane().add(panel, BorderLayout.CENTER);
		nameField.requestFocus();

		okButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent e) {
				try {
					// Only length is tested, so a name of spaces is accepted.
					if (nameField.getText().length() == 0) {
						JOptionPane.showMessageDialog(ApplicationFrame.getInstance(), "Please enter a name for the new Topic.", Commons.getAppName(), JOptionPane.WARNING_MESSAGE);
						nameField.requestFocus();
						return;
					}

					if (categoryField.getSelectedIndex() == -1) {
						JOptionPane.showMessageDialog(ApplicationFrame.getInstance(), "Please select a category for the new Topic.", Commons.getAppName(), JOptionPane.WARNING_MESSAGE);
						categoryField.requestFocus();
						return;
					}

					if (selectedElement == null) {
						JOptionPane.showMessageDialog(ApplicationFrame.getInstance(), "Please select a topic type.", Commons.getAppName(), JOptionPane.WARNING_MESSAGE);
						return;
					}
					// The selected class must have a public constructor taking a DataTree; it gets
					// a new empty tree and createNewTopic builds and returns the topic. Any
					// failure here falls through to the catch, which reports it and leaves the
					// dialog open.
					Element newElement = (Element)selectedElement.type.getConstructor(DataTree.class).newInstance(new DataTree());
					newTopic = newElement.createNewTopic(nameField.getText(), (String)categoryField.getSelectedItem());
					// When opened from the topic library, its structure is refreshed and the new
					// topic selected there.
					if (parent instanceof TopicLibraryDialog) {
						TopicLibraryDialog library = (TopicLibraryDialog)parent;
						library.library.updateStructure();
						library.library.setSelectedTopic(newTopic);
					}
					// Hidden first, which ends the modal wait, then the defaults dialog opens for
					// the new topic's name.
					setVisible(false);
					new TopicDefaultsDialog(parent, newTopic.getName());
				} catch (Exception ec) {
					new UnhandledExceptionHandler().uncaughtException(ec);
				}
			}
		});
		cancelButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent e) {
				// Hides without setting newTopic, so getNewTopic stays null.
				NewTopicDialog.this.setVisible(false);
			}
		});

		// The window close button does nothing; only Ok or Cancel hide the dialog.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		setSize(700, 600);
		validate();
		Dimension screen_size = Toolkit.getDefaultToolkit().getScreenSize();
		// Centres the fixed size on screen; on a 1920x1080 screen the location is ((1920-700)/2,
		// (1080-600)/2) = (610, 240).
		setLocation((screen_size.width-getWidth())/2, (screen_size.height-getHeight())/2);
		setVisible(true);
	}

	/**
	 * The document type is concatenated into the HTML description text.
	 */
	protected ElementRadioButton createPlaybookChoice(String documentType) {
		return new ElementRadioButton(PlaybookElement.class,		"FastDraw Playbook",
					"<html>Select entire FastDraw Playbooks<br>to be included in a " + documentType + ".",
					Images.getImageIcon("thesaurus_a_256.png"));
	}

	protected ElementRadioButton createPlaysChoice(String documentType) {
		return new ElementRadioButton(PlaysElement.class,		"FastDraw Plays",
					"<html>Select any FastDraw plays<br>to be included in a " + documentType + ".",
					Images.getImageIcon("drawing_256.png"));
	}

	protected ElementRadioButton createPlayCallsChoice() {
		ElementRadioButton choice = new ElementRadioButton(PlayCallElement.class,		"FastDraw Play Calls",
					"<html>A table of information from FastDraw plays",
					Images.getImageIcon("clipboard_256.png"));
		// Shown only at BASIC product level or above; a hidden button is still in the panel and
		// the group but cannot be clicked.
		choice.setVisible(License.getInstance().isAtLeastProductLevel(ProductLevel.BASIC));
		return choice;
	}

	protected ElementRadioButton createBoxScoreChoice() {
		ElementRadioButton choice = new ElementRadioButton(BoxScoreElement.class,		"Box Score",
					"<html>A box score summerizing the opponent's performance",
					Images.getImageIcon("view_gridlines_256.png"));
		choice.setVisible(License.getInstance().isAtLeastProductLevel(ProductLevel.BASIC));
		return choice;
	}

	protected ElementRadioButton createRecentGamesChoice() {
		ElementRadioButton choice = new ElementRadioButton(CompetitionTableElement.class,		"Recent Games",
					"<html>A table that displays game stats for the opponent's<br> most recent games, one row per game.",
					Images.getImageIcon("RecentGames_256.png"));
		choice.setVisible(License.getInstance().isAtLeastProductLevel(ProductLevel.BASIC));
		return choice;
	}

	protected ElementRadioButton createPersonnelChoice() {
		// Unlike the three stats choices, this one is not limited by product level.
		return new ElementRadioButton(PersonnelElement.class,		"Personnel",
					"<html>Data for each player on a team.",
					Images.getImageIcon("user_group_256.png"));
	}

	public DataTree getNewTopic() {
		return newTopic;
	}

	/**
	 * Carries the element class to instantiate plus the description and icon for the preview
	 * label. As an inner class it needs the dialog instance, and creating one adds it to the
	 * dialog's elementGroup.
	 */
	protected class ElementRadioButton extends JRadioButton {
		Class	type;
		String	name;
		String	description;
		Icon	icon;

		public ElementRadioButton(final Class _type, String _name, String _description, Icon _icon) {
			super(_name, false);
			type = _type;
			name = _name;
			description = _description;
			icon = _icon;
			setOpaque(false);
			elementGroup.add(this);
			this.addItemListener(new ItemListener() {
				@Override
				public void itemStateChanged(ItemEvent e) {
					// The group also fires DESELECTED on the previous button; those events are
					// ignored so the preview always shows the newest selection.
					if (e.getStateChange() == ItemEvent.SELECTED) {
						selectedElement = ElementRadioButton.this;
						elementLabel.setText(selectedElement.description);
						elementLabel.setIcon(selectedElement.icon);
					}

				}
			});
		}
	}
}
