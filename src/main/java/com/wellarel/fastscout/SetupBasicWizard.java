/*
 * First-run wizard of four pages that gathers the user's team, league, minutes per game, optional
 * logo, the preparer's name and a list of opponent teams. Page 1 checks its fields on every edit
 * and allows moving on only when all required fields are filled and the league short name matches
 * no existing stats connection. Nothing is written until the last page is hidden with finished
 * set. At that point a new data file is set up, a basketball league database is created from the
 * answers, and the team record, flex fields and starter topics are stored.
 */
package com.wellarel.fastscout;

import com.wellarel.commons.Commons;
import com.wellarel.commons.datatree.DataTree;
import com.wellarel.commons.print.ImageManager;
import com.wellarel.commons.ui.Wizard;
import com.wellarel.commons.ui.layout.FlowPanel;
import com.wellarel.commons.ui.layout.LeftSideLayout;
import com.wellarel.commons.ui.text.AlphaNumericDocument;
import com.wellarel.commons.ui.text.IntegerDocument;
import com.wellarel.fastscout.flexfields.FlexField;
import com.wellarel.fastscout.stats.StatsManager;
import com.wellarel.fastscout.stats.editor.CreateBasketballLeagueDialog;
import com.google.inject.Inject;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class SetupBasicWizard extends Wizard
{
	JTextField fullname = new JTextField("", 30);
	/**
	 * AlphaNumericDocument and IntegerDocument restrict what can be typed. Later, minPergame's
	 * IntegerDocument supplies the number passed to league creation.
	 */
	JTextField shortname = new JTextField(new AlphaNumericDocument(), "", 10);
	JTextField minPergame = new JTextField(new IntegerDocument(), "", 5);
	JTextField team = new JTextField(25);
	JTextField logo = new JTextField(25);
	JTextField preparedBy = new JTextField(25);
	JTextArea teams = new JTextArea(10, 25);
	JButton browseLogo = new JButton("Browse");

	Wizard.Page page1 = new Wizard.Page(new LeftSideLayout(), "Welcome to FastScout")
	{
		{
			this.add
			(
				"<html>Welcome to FastScout. The fastest way to create scouting reports!" +
				"<br><br>To get started, we need to ask you a few questions about your team and the teams that you'll be scouting." +
				"<br><br>First, please enter the name of your team and the name of the league your team is in." +
				"<br><br><br>",

				"Your Team Name:", SetupBasicWizard.this.team,
				"Your League Full Name:", SetupBasicWizard.this.fullname,
				"Your League Short Name:", SetupBasicWizard.this.shortname,
				"Minutes per Game for this league:", SetupBasicWizard.this.minPergame, 30,
				"You may also add an image of your team logo to use in reports:", new FlowPanel(new Object[] {SetupBasicWizard.this.logo, 5, SetupBasicWizard.this.browseLogo})
			);

			// Typing (insert and remove) runs the check in changedUpdate.
			DocumentListener nameValidator = new DocumentListener()
			{
				public void insertUpdate(DocumentEvent de) { changedUpdate(de); }
				public void removeUpdate(DocumentEvent de) { changedUpdate(de); }

				// Short name last reported as taken, so each clash is shown only once.
				private String reportedName;

				public void changedUpdate(DocumentEvent de)
				{
					// The league name is checked against existing stats connections. Any match
					// blocks the page, and a WellaRel league is reported as reserved rather than
					// in use.
					StatsManager.StatsConnection connection = StatsManager.getStatsConnection(SetupBasicWizard.this.shortname.getText().trim());
					// reportedName stops repeat dialogs. Typing a taken name "ABC" reports once,
					// and editing another field does not report it again. Typing "ABCD", which is
					// free, resets reportedName to null, so deleting back to "ABC" reports again.
					boolean report = connection != null && !SetupBasicWizard.this.shortname.getText().trim().equals(this.reportedName);
					this.reportedName = connection != null ? SetupBasicWizard.this.shortname.getText().trim() : null;
					if (report && connection.isWellaRelLeague())
					{
						JOptionPane.showMessageDialog(ApplicationFrame.getInstance(), "The league name " + SetupBasicWizard.this.shortname.getText().trim() + " is reserved. Please choose a different name.", Commons.getAppName(), JOptionPane.ERROR_MESSAGE);
					}
					else if (report)
					{
						JOptionPane.showMessageDialog(ApplicationFrame.getInstance(), "The league name " + SetupBasicWizard.this.shortname.getText().trim() + " is already in use. Please choose a different name.", Commons.getAppName(), JOptionPane.ERROR_MESSAGE);
					}

					// Team, full name, short name and minutes must be non-blank after trimming;
					// the logo is optional. Because the check runs on each edit, clearing any
					// required field disables moving on again.
					boolean valid = SetupBasicWizard.this.team.getText().trim().length() > 0 && SetupBasicWizard.this.fullname.getText().trim().length() > 0 && SetupBasicWizard.this.shortname.getText().trim().length() > 0 && SetupBasicWizard.this.minPergame.getText().trim().length() > 0 && connection == null;
					setButtonStates(false, false, valid, false);
				}
			};

			// One listener on all four required fields keeps the button states current whichever
			// field changes.
			SetupBasicWizard.this.team.getDocument().addDocumentListener(nameValidator);
			SetupBasicWizard.this.fullname.getDocument().addDocumentListener(nameValidator);
			SetupBasicWizard.this.shortname.getDocument().addDocumentListener(nameValidator);
			SetupBasicWizard.this.minPergame.getDocument().addDocumentListener(nameValidator);

			SetupBasicWizard.this.browseLogo.addActionListener(new ActionListener()
			{
				public void actionPerformed (ActionEvent e)
				{
					// The current logo text is given to the browser as its starting point, and the
					// returned path replaces the field text.
					SetupBasicWizard.this.logo.setText(ImageManager.browseImage("Select a logo image...", SetupBasicWizard.this.logo.getText().trim()));
				}
			});
		}

		// Next stays as the check last set it: off until the fields pass.
		protected void notifyPageShown(Wizard wizard) {}

		protected void notifyPageHidden(Wizard wizard, boolean cancelled, boolean finished) {}
	};

	Wizard.Page page2 = new Wizard.Page(new LeftSideLayout(), "Your Name")
	{
		{
			this.add
			(
				"<html>Next, please enter your name." +
				"<br><br>Your name will be used as the 'Prepared By' of the scouting reports." +
				"<br>(You may enter additional names later.)" +
				"<br><br><br>",

				"Your name:", SetupBasicWizard.this.preparedBy
			);
		}

		protected void notifyPageShown(Wizard wizard)
		{
			// Pages 2 and 3 check nothing, so their buttons are set unconditionally when each page
			// is shown.
			this.setButtonStates(false, true, true, false);
		}

		protected void notifyPageHidden(Wizard wizard, boolean cancelled, boolean finished) {}
	};

	Wizard.Page page3 = new Wizard.Page(new LeftSideLayout(), "Teams you are scouting")
	{
		{
			this.add
			(
				"<html>Now we would like you to enter the names of the teams that you'll be scouting." +
				"<br><br>Enter as many as you can think of, but don't worry if you can't enter them all right now." +
				"<br>You can always enter more teams later on." +
				"<br><br><br>",

				"Teams you'll be scouting: (Please enter one per line)"
			);
			this.add(new JScrollPane(SetupBasicWizard.this.teams));
		}

		protected void notifyPageShown(Wizard wizard)
		{
			this.setButtonStates(false, true, true, false);
		}

		protected void notifyPageHidden(Wizard wizard, boolean cancelled, boolean finished) {}
	};

	Wizard.Page page4 = new Wizard.Page(new LeftSideLayout(), "Setup Complete")
	{
		{
			this.add ("<html>Congratulations. You've finished setting up FastScout.<br><br>Press Done to create your first Scout.<br>");
		}

		protected void notifyPageShown(Wizard wizard)
		{
			this.setButtonStates(false, true, true, true);
		}

		protected void notifyPageHidden(Wizard wizard, boolean cancelled, boolean finished)
		{
			// Any exit with finished false writes nothing.
			if (finished)
			{
			    // A new file is set up first so that every write below goes into the fresh
			    // Data.data.
			    Data.setupNewFile();
			    
				// The user's team is placed first in the team list. Team "Hawks" with teams
				// "Bears\nLions" gives {"Hawks", "Bears", "Lions"}. String.split drops trailing
				// empty entries but keeps blank lines in between as "".
				CreateBasketballLeagueDialog.createBasketballDatabase
				(
					SetupBasicWizard.this.shortname.getText(),
					SetupBasicWizard.this.fullname.getText(),
					new String[] {"2009-2010", "2010-2011", "2011-2012"},
					(SetupBasicWizard.this.team.getText() + "\n" + SetupBasicWizard.this.teams.getText()).split("\n"),
					((IntegerDocument)SetupBasicWizard.this.minPergame.getDocument()).getValue()
				);
				
				// Page 2 does not check this field, so the trimmed text may be empty.
				StatsManager.addPreparedBy(SetupBasicWizard.this.preparedBy.getText().trim());
				
                Data.data.put("file.flexFields", FlexField.encodeFlexFields(Data.createInitialFlexFieldList()));
				
				DataTree team = Data.data.putDataTree("myteam");
				team.put("sport", "Basketball");
				team.put("name", SetupBasicWizard.this.team.getText().trim());
				// league holds the short name typed on page 1.
				team.put("league", SetupBasicWizard.this.shortname.getText().trim());
				team.put("logo", SetupBasicWizard.this.logo.getText().trim());

				Data.importStarterTopics();
				// The version marker is written just before upgradeDataVersion runs on the same
				// tree.
				Data.data.put("file.version", "1");
	            Data.upgradeDataVersion(Data.data, false, true);
			}
		}
	};
	
	public @Inject SetupBasicWizard(JFrame owner)
	{
		super(owner, "FastScout Basic Setup Wizard");

		// Pages are added in display order, and only the last page's hide handler saves anything.
		this.add(this.page1);
		this.add(this.page2);
		this.add(this.page3);
		this.add(this.page4);

		// show is called from the constructor, so building the wizard through injection also
		// displays it.
		this.show();
	}
}
