/*
 * Runs a four-page first-run setup that asks for the user's league, then their team, then the
 * "Prepared By" names, and writes a new data file when the user finishes. All pages share the
 * Swing fields declared on the wizard, so later pages read earlier choices through
 * getSelectedLeague and getSelectedTeamName. Each page recomputes whether it is ready on every
 * edit or selection and passes that result as the third flag of setButtonStates. The constructor
 * adds the pages in order and then shows the wizard. Data is written only in page4's
 * notifyPageHidden, and only when finished is true.
 */
package com.wellarel.fastscout;

import com.wellarel.commons.Commons;
import com.wellarel.commons.datatree.DataTree;
import com.wellarel.commons.print.ImageManager;
import com.wellarel.commons.ui.Colors;
import com.wellarel.commons.ui.DefaultMultiLevelComboModel;
import com.wellarel.commons.ui.MultiLevelComboPopup;
import com.wellarel.commons.ui.ValueRadioButton;
import com.wellarel.commons.ui.Wizard;
import com.wellarel.commons.ui.layout.FlowPanel;
import com.wellarel.commons.ui.layout.LeftSideLayout;
import com.wellarel.commons.ui.text.AlphaNumericDocument;
import com.wellarel.commons.util.ArrayList2D;
import com.wellarel.fastscout.flexfields.FlexField;
import com.wellarel.fastscout.stats.StatsManager;
import com.wellarel.fastscout.stats.TeamInfo;
import com.wellarel.fastscout.stats.editor.CreateBasketballLeagueDialog;
import com.google.inject.Inject;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.plaf.basic.ComboPopup;
import javax.swing.plaf.metal.MetalComboBoxUI;

public class SetupProfessionalWizard extends Wizard {
	/**
	 * The "Other" choice in leagueGroup. When it is selected, the typed text in customLeagueName
	 * serves as both the league code and the display name.
	 */
	JRadioButton customLeague = new JRadioButton("Other:", false);
	/**
	 * AlphaNumericDocument filters what can be typed. The text later becomes part of a database
	 * name and a logo path.
	 */
	JTextField customLeagueName = new JTextField(new AlphaNumericDocument(), "", 30);
	JTextField customTeamName = new JTextField(30);
	ButtonGroup leagueGroup = new ButtonGroup();
	JComboBox teams = new JComboBox();
	/**
	 * When checked, the team name comes from customTeamName instead of the teams combo. Listeners
	 * on page2 keep the two choices mutually exclusive.
	 */
	JCheckBox customTeamCheckbox = new JCheckBox("My team is not listed", false);
	/**
	 * Expects one name per line. The text is split on newlines when the wizard finishes.
	 */
	JTextArea preparedBy = new JTextArea(10, 25);
	
	Wizard.Page page1 = new Wizard.Page(new LeftSideLayout(), "Welcome to " + Commons.getAppName()) {
		// Shared by every league radio button, including customLeague, so any change in selection
		// re-evaluates whether the page is ready.
		ItemListener leagueListener = new ItemListener() {
				@Override
				public void itemStateChanged(ItemEvent e) {
					setButtonStates(false, false, readyForNext(), false);
				}
			};
		
		{
			customLeagueName.getDocument().addDocumentListener(new DocumentListener() {
					@Override
					public void changedUpdate(DocumentEvent e) {}
			
					@Override
					public void insertUpdate(DocumentEvent e) {checkChange();}
		
					@Override
					public void removeUpdate(DocumentEvent e) {checkChange();}
			
					// Typing any text selects the Other radio, so the user does not have to click
					// it as well.
					private void checkChange() {
						setButtonStates(false, true, readyForNext(), false);
						
						customLeague.setSelected(customLeagueName.getText().length() > 0);
					}
				});
		}
		
		// Ready when some radio is selected and, if that radio is Other, the typed name is
		// non-blank after trimming. For example, "  " is not ready, while " XL " is ready.
		private boolean readyForNext() {
			return leagueGroup.getSelection() != null &&
						(!customLeague.isSelected() || customLeagueName.getText().trim().length() > 0);
		}
		
		@Override
		protected void notifyPageShown(Wizard wizard) {
			// Rebuilds the whole page each time it is shown, so the league list reflects
			// StatsManager at that moment.
			removeAll();

			add("<html>Welcome to FastScout. The fastest way to create scouting reports!<br><br>" +
				"To get started, we need to ask you a few questions about yourself and your team.<br><br>" +
				"First, we need to know what league you are in. It is very important that you select <br>" +
				"the correct league in order to get the right data for your scouts.<br><br>" +
				"<br>", "Please select your league:");
			
			for(String leagueCode : StatsManager.getLeagues()) {
				StatsManager.StatsConnection conn = StatsManager.getStatsConnection(leagueCode);
				
				// Leagues without a stats connection are not offered.
				if (conn == null) continue;

				// The label reads "Name (CODE)", with " *" appended when isWellaRelLeague is true.
				// The button's value is the bare code that getSelectedLeague returns.
				ValueRadioButton radioButton = new ValueRadioButton(
					conn.getLeagueName() + " (" + leagueCode + ")" + (conn.isWellaRelLeague() ? " *" : ""), leagueCode, false);
				radioButton.addItemListener(leagueListener);
				radioButton.setFocusPainted(false);
				radioButton.setBackground(Colors.light);
				leagueGroup.add(radioButton);
				add(radioButton);
			}
			
			add("<html><br>* Read-only database supplied by Example Sports Software<br><br>");
			
			customLeague.addItemListener(leagueListener);
			customLeague.setFocusPainted(false);
			leagueGroup.add(customLeague);
			add(customLeague);
			add(new FlowPanel(customLeague, 5, customLeagueName));
			
			setButtonStates(false, false, readyForNext(), false);
			
			// Sizes the dialog to fit the rebuilt content and centres it. For example, on a
			// 1920-pixel-wide screen a 600-pixel-wide dialog gets x = (1920 - 600) / 2 = 660.
			JDialog dialog = wizard.getDialog();
			dialog.setSize(dialog.getPreferredSize());
			Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
			dialog.setLocation((d.width - dialog.getWidth()) / 2, (d.height - dialog.getHeight()) / 2);
		}
	
		@Override
		protected void notifyPageHidden(Wizard wizard, boolean movingBack, boolean canceled) {}
		
		@Override
		protected boolean confirmNext() {
			// Proceeds only when the user answers Yes, which is option 0. No or closing the dialog
			// keeps the user on this page.
			return 0 == JOptionPane.showConfirmDialog(ApplicationFrame.getInstance(),
						"<html>In order to give you the correct Stats, it is important that you select the correct league." +
						"<br><br>You selected <b><u>" + getSelectedLeagueName() + "</u></b>." +
						"<br><br> Is this your league?", Commons.getAppName(), JOptionPane.YES_NO_OPTION);
		}
	};

	Wizard.Page page2 = new Wizard.Page(new LeftSideLayout(), "Your Team") {
		{
			// Replaces the popup with MultiLevelComboPopup so that the ArrayList2D team list set
			// on this combo can be shown in it.
			teams.setUI(new MetalComboBoxUI() {
					protected ComboPopup createPopup() {
						return new MultiLevelComboPopup(teams);
					}
				});
			
			teams.addItemListener(new ItemListener() {
					@Override
					public void itemStateChanged(ItemEvent e) {
						setButtonStates(false, true, readyForNext(), false);
						// Picking a listed team unchecks the custom-team box.
						if (teams.getSelectedIndex() > -1) customTeamCheckbox.setSelected(false);
					}
				});
			
			customTeamCheckbox.addItemListener(new ItemListener() {
					@Override
					public void itemStateChanged(ItemEvent e) {
						setButtonStates(false, true, readyForNext(), false);
					}
				});
			
			customTeamName.getDocument().addDocumentListener(new DocumentListener() {
					@Override
					public void changedUpdate(DocumentEvent e) {}
			
					@Override
					public void insertUpdate(DocumentEvent e) {checkChange();}
		
					@Override
					public void removeUpdate(DocumentEvent e) {checkChange();}
			
					private void checkChange() {setButtonStates(false, true, readyForNext(), false);}
				});
			
			add("<html>Next, please select your team.<br><br>");
			add(teams, 5, customTeamCheckbox, new FlowPanel("Other team name: ", customTeamName));
			
			// Enables the name field only while the box is checked. Checking it also clears the
			// combo selection, which fires the teams listener again.
			customTeamCheckbox.addItemListener(new ItemListener() {
					@Override
					public void itemStateChanged(ItemEvent e) {
						customTeamName.setEnabled(customTeamCheckbox.isSelected());
						if (customTeamCheckbox.isSelected()) {
							customTeamName.requestFocus();
							teams.setSelectedIndex(-1);
						}
					}
				});
		}
		
		@Override
		protected void notifyPageShown(Wizard wizard) {
			// Captures the previous team before the model is replaced, so the choice can be
			// restored when the user returns to this page.
			String teamName = getSelectedTeamName();
			
			String league;
			if (customLeague.isSelected()) {
				// A custom league has no team list, so the combo is emptied and disabled and a
				// custom team is forced.
				teams.setModel(new DefaultComboBoxModel(new String[] {}));
				teams.setEnabled(false);
				customTeamCheckbox.setSelected(true);
			} else {
				league = getSelectedLeague();
				
				// Fetched on every showing because the league may have changed on page1.
				ArrayList2D<TeamInfo> teamList = StatsManager.getTeams2(league, false);
				teams.setEnabled(true);
				teams.setModel(new DefaultMultiLevelComboModel(teamList));
				customTeamCheckbox.setSelected(false);

				if (teamName != null)
					teams.setSelectedItem(teamName);
				
				// If the restore leaves an item selected that does not equal the earlier name, the
				// selection is cleared and the user must pick again.
				if (teams.getSelectedIndex() > -1 && !teams.getSelectedItem().equals(teamName)) {
					teams.setSelectedIndex(-1);
				}
			}
			
			setButtonStates(false, true, readyForNext(), false);
			
			// For a league where isWellaRelLeague() is true, the user must pick a listed team. A
			// custom league short-circuits before that lookup.
			customTeamCheckbox.setEnabled(customLeague.isSelected() || !StatsManager.isWellaRelLeague(getSelectedLeague()));
			if (customTeamCheckbox.isEnabled()) {
				customTeamName.setEnabled(customTeamCheckbox.isSelected());
				if (customTeamCheckbox.isSelected()) customTeamName.requestFocus();
			}
		}

		// For a custom team, the page is ready when the name is non-blank after trimming.
		// Otherwise it is ready when any combo entry is selected.
		private boolean readyForNext() {
			if (customTeamCheckbox.isSelected()) {
				return customTeamName.getText().trim().length() > 0;
			} else {
				return teams.getSelectedIndex() > -1;
			}
		}
		
		@Override
		protected void notifyPageHidden(Wizard wizard, boolean movingBack, boolean canceled) {}
		
		@Override
		protected boolean confirmNext() {
			return 0 == JOptionPane.showConfirmDialog(ApplicationFrame.getInstance(),
						"<html>In order to give you the correct Stats, it is important that you select the correct team." +
						"<br><br>You selected <b><u>" + getSelectedTeamDisplayName() + "</u></b>." +
						"<br><br> Is this your team?", Commons.getAppName(), JOptionPane.YES_NO_OPTION);
		}
	};
	
	Wizard.Page page3 = new Wizard.Page(new LeftSideLayout(), Commons.getConfigValue("Document") + " 'Prepared By'") {
		{
			add("<html>Now we would like you to enter your name and the names of other coaches who will be creating Scouts." +
						"<br><br>Enter as many as you can think of, but don't worry if you can't enter them all right now." +
						"<br>You can always enter more later on.<br><br>" +
						"<br>Prepared By: (Please enter one per line)");
			add(new JScrollPane(preparedBy));
			
			// changedUpdate does the work, and the insert and remove events delegate to it. Next
			// is therefore enabled only while at least one non-blank character is present.
			preparedBy.getDocument().addDocumentListener(new DocumentListener() {
					public void changedUpdate(DocumentEvent e) {
						setButtonStates(false, true, preparedBy.getText().trim().length() > 0, false);
					}
					
					public void insertUpdate(DocumentEvent e) {changedUpdate(e);}
					public void removeUpdate(DocumentEvent e) {changedUpdate(e);}
				});
		}
		
		@Override
		protected void notifyPageShown(Wizard wizard) {
			setButtonStates(false, true, preparedBy.getText().trim().length() > 0, false);
		}
		
		@Override
		protected void notifyPageHidden(Wizard wizard, boolean movingBack, boolean canceled) {}
	};
	
	Wizard.Page page4 = new Wizard.Page(new LeftSideLayout(), "Setup Complete") {
		// Set by confirmNext and read when the page is hidden. When true, the import of starter
		// topics is skipped.
		private boolean noDefaultTopics = false;
		{
			add("<html>Congratulations. You've finished setting up " + Commons.getAppName() + ".<br><br>" +
				"Once you press Done, you will be ready to create your first " +
				Commons.getConfigValue("Document") + ".<br>");
		}
		
		@Override
		protected void notifyPageShown(Wizard wizard) {
			setButtonStates(false, true, true, true);
		}
		
		@Override
		protected boolean confirmNext(int confirmedOption) {
			// The value 10 from the Wizard sets the flag. Any other option leaves starter topics
			// enabled.
			noDefaultTopics = confirmedOption == 10;

			return true;
		}
		
		@Override
		protected void notifyPageHidden(Wizard wizard, boolean movingBack, boolean finished) {
			// Going back or cancelling writes nothing.
			if (!finished) return;
			
			// The new file must exist before the myteam subtree is added to Data.data.
			Data.setupNewFile();

			DataTree myTeam = Data.data.putDataTree("myteam");
			myTeam.put("sport", "Basketball");
			myTeam.put("league", getSelectedLeague());
			myTeam.put("name", getSelectedTeamName());
			// Built from the league code and team name. For example, league "XL" and team "Hawks"
			// give "logos/XL/Hawks.png".
			String logo = "logos/" + getSelectedLeague() + "/" + getSelectedTeamName() + ".png";
			ImageManager.register(logo);
			myTeam.put("logo", logo);
			
			// A custom league gets a database named after the league, containing one team. A
			// custom team in a listed league gets a "league_team" database instead, with 48 as the
			// last argument for "NBA" and 40 for any other league.
			if (customLeague.isSelected()) {
				CreateBasketballLeagueDialog.createBasketballDatabase(
					customLeagueName.getText().trim(), customLeagueName.getText().trim(),
					new String[] {"2009-2010", "2010-2011", "2011-2012"},
					new String[] {customTeamName.getText().trim()}, 40);
			} else if (customTeamCheckbox.isSelected()) {
				CreateBasketballLeagueDialog.createBasketballDatabase(
					getSelectedLeague() + "_" + customTeamName.getText().trim(),
					"Custom " + getSelectedLeague() + " database for the " + customTeamName.getText().trim(),
					new String[] {"2009-2010", "2010-2011", "2011-2012"},
					new String[] {customTeamName.getText().trim()},
					"NBA".equals(getSelectedLeague()) ? 48 : 40);
			}
			
			
			// Each line is trimmed before it is stored. Blank lines reach addPreparedBy as empty
			// strings.
			String[] preparedBys = preparedBy.getText().split("\n");
			for (String name : preparedBys) {
				StatsManager.addPreparedBy(name.trim());
			}

			Data.setFlexFields(createFlexFields());
			
			// The version is set to "1" after the import, and then upgradeDataVersion runs on the
			// whole data tree.
			if (!noDefaultTopics) {
				Data.importStarterTopics();

				Data.data.put("file.version", "1");

				Data.upgradeDataVersion(Data.data, false, true);
			}
		}
	};

	/**
	 * Returns the radio's code for a listed league, the untrimmed typed text for Other, or
	 * "UNKNOWN" when nothing is selected.
	 */
	public String getSelectedLeague() {
		if (customLeague.isSelected())
			return customLeagueName.getText();
		else if (leagueGroup.getSelection() != null)
			return (String)((ValueRadioButton.Model)leagueGroup.getSelection()).getValue();
		else
			return "UNKNOWN";
	}

	/**
	 * Like getSelectedLeague, but for a listed league it returns the radio model's title instead
	 * of its code. Used in page1's confirmation message.
	 */
	public String getSelectedLeagueName() {
		if (customLeague.isSelected())
			return customLeagueName.getText();
		else if (leagueGroup.getSelection() != null)
			return ((ValueRadioButton.Model)leagueGroup.getSelection()).getTitle();
		else
			return "UNKNOWN";
	}
	
	/**
	 * Returns the TeamInfo internal name for a listed team, or "" when the combo has no selection.
	 * This value is what gets stored and used in the logo path.
	 */
	public String getSelectedTeamName() {
		if (customTeamCheckbox.isSelected())
			return customTeamName.getText();
		
		TeamInfo ti = (TeamInfo)teams.getSelectedItem();
		return ti != null ? ti.getInternalName() : "";
	}

	/**
	 * Returns the human-readable name, used only in page2's confirmation message.
	 */
	public String getSelectedTeamDisplayName() {
		if (customTeamCheckbox.isSelected())
			return customTeamName.getText();
		
		TeamInfo ti = (TeamInfo)teams.getSelectedItem();
		return ti != null ? ti.getDisplayName() : "";
	}

	/**
	 * Overridable hook. By default it returns Data's initial flex-field list.
	 */
	protected ArrayList<FlexField> createFlexFields() {
		return Data.createInitialFlexFieldList();
	}
	
	/**
	 * Guice supplies the owner frame. The pages are added before show so the wizard opens with all
	 * four pages in place.
	 */
	@Inject
	public SetupProfessionalWizard(JFrame owner) {
		super(owner, Commons.getAppName() + " Setup Wizard");

		setup();

		show();
	}
	
	protected void setup() {
		add(page1);
		add(page2);
		add(page3);
		add(page4);
	}
}
