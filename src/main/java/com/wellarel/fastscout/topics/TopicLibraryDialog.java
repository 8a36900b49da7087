/*
 * Manages the topic library in a modal dialog. The user can create topics, clone them and edit
 * their defaults, and can set a game type override for stats queries. The constructor points the
 * topic tree at the selected document, lays the dialog out, restores its saved bounds and blocks
 * on setVisible. Changes are committed in the Close handler, which closing the window also
 * triggers. There, topics made invisible leave the tree and can be removed from reports, and
 * topics missing from the tree are set up in every document. The handler then saves the override
 * and bounds and rebuilds and stores the tree. checkEditReports decides whether new topics lead to
 * an offer to open the Reports editor or to a plain notice.
 */
package com.wellarel.fastscout.topics;

import com.wellarel.commons.Commons;
import com.wellarel.commons.datatree.DataTree;
import com.wellarel.commons.dictionary.ProductLevel;
import com.wellarel.commons.license.License;
import com.wellarel.commons.ui.ProgressWindow;
import com.wellarel.commons.ui.layout.BorderPanel;
import com.wellarel.commons.ui.layout.FlowPanel;
import com.wellarel.commons.ui.layout.JInsetPanel;
import com.wellarel.commons.ui.layout.JTitledPanel;
import com.wellarel.commons.ui.layout.LeftSidePanel;
import com.wellarel.fastscout.ApplicationFrame;
import com.wellarel.fastscout.Preferences;
import com.wellarel.fastscout.documents.Document;
import com.wellarel.fastscout.documents.DocumentManager;
import com.wellarel.fastscout.elements.Element;
import com.wellarel.fastscout.elements.PersonnelElement;
import com.wellarel.fastscout.print.Report;
import com.wellarel.fastscout.print.ReportDialog;
import com.wellarel.fastscout.stats.Query;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class TopicLibraryDialog extends JDialog 
{
	TopicLibrary library = new TopicLibrary ();
	JButton btnClose = new JButton ("Close");
	
	JButton btnNew = new JButton ("Create New Topic...");
	JButton btnDefaults = new JButton ("Edit Topic Defaults...");
	JButton btnClone = new JButton ("Clone Topic...");
	
	JCheckBox chkGameTypeOverride = new JCheckBox ("Enabled");
	JCheckBox chkPreSeason = new JCheckBox ("Pre-Season");
	JCheckBox chkRegularSeason = new JCheckBox ("Regular Season");
	JCheckBox chkPostSeason = new JCheckBox ("Post Season");
	/**
	 * A master checkbox with the three season boxes indented 15 pixels beneath it.
	 */
	JInsetPanel pnlGameTypeOverride = new LeftSidePanel (0, new Object [] {
		chkGameTypeOverride,
		new LeftSidePanel (0, new Object[] { chkPreSeason, chkRegularSeason, chkPostSeason }).setInsets (0, 15, 0, 0)
	} ).addBorder (BorderFactory.createTitledBorder ("Game Type Override"));
	
	JInsetPanel pnlEast = new LeftSidePanel (0, 10, true, new Object [] { 30, btnNew, btnDefaults, btnClone, 30, pnlGameTypeOverride });
	JInsetPanel pnlSouth = new FlowPanel (1, new Object [] { 10, btnClose });
	
	public TopicLibraryDialog (JFrame parent, boolean checkEditReports)
	{
		super (parent, "Topic Library", true);
		// The tree is rebuilt and bound to the selected document before the library refreshes its
		// structure from it.
		ApplicationFrame.getTopicTree ().rebuild ();
		ApplicationFrame.getTopicTree ().setDocument (ApplicationFrame.getDocumentLibrary ().getSelectedDocument ());
		library.updateStructure ();
		library.setPreferredSize (new Dimension (600, 500));
		
		btnClose.addActionListener (new ActionListener () { public void actionPerformed (ActionEvent evt) 
		{ 
			// The dialog is hidden first, so the work below runs with a wait cursor on the main
			// frame.
			setVisible (false);			
			ApplicationFrame.getInstance ().setCursor (Cursor.getPredefinedCursor (Cursor.WAIT_CURSOR));
			
			Vector reports = Report.getReports ();
			TopicTree tree = ApplicationFrame.getTopicTree ();
			for (Iterator it = tree.topicsIterator (); it.hasNext ();)
			{
				TopicNode node = (TopicNode) it.next ();
				
				// For a hidden topic, the user is asked once, at the first report that contains
				// it. Answering No breaks out of the report loop and leaves every report
				// unchanged.
				if (!node.getTopic ().isVisible ())
				{
					boolean warnedUser = false;
					
					for (Iterator itr = reports.iterator (); itr.hasNext ();)
					{
						Report report = (Report) itr.next ();
						if (!report.containsTopic (node.getElement ().getTopic ().getName ())) continue;
												
						if (!warnedUser)
						{
							if (JOptionPane.YES_OPTION != JOptionPane.showConfirmDialog (ApplicationFrame.getInstance (), 
								"<html>You disabled topic " + node.getElement ().getLabel () + " which is used in one or more reports. You will not be able to edit this topic." +
								"<br><br>Would you like to remove it from the reports?", Commons.getAppName (), JOptionPane.YES_NO_OPTION)) break;
							warnedUser = true;
						}
						
						report.removeTopic (node.getElement ().getTopic ().getName ());
						report.store ();
					}
					
					// The node is removed from the tree whether or not the reports were changed.
					it.remove ();
				}
			}

			boolean addedTopics = false;
			// A library topic without a node in the tree counts as added or re-enabled, and is set
			// up in every document.
			for (Iterator it = Topic.allTopicsIterator (false); it.hasNext ();)
			{
				Topic topic = (Topic) it.next ();
				if (tree.getTopicNode (topic.getUuid ()) == null)
				{
					addedTopics = true;
					addTopicToAllDocuments (topic);
				}
			}						
			
			// Each selected season is appended with a leading comma, then the first comma is
			// dropped. For example, Pre-Season plus Post Season gives "Pre-Season,Post Season",
			// and nothing selected gives an empty string. The enabled flag is passed separately,
			// so selections are saved even while the override is off.
			String overrideGameType = "";
			if (chkPreSeason.isSelected ()) overrideGameType += ",Pre-Season";
			if (chkRegularSeason.isSelected ()) overrideGameType += ",Regular Season";
			if (chkPostSeason.isSelected ()) overrideGameType += ",Post Season";
			if (overrideGameType.length () > 0) overrideGameType = overrideGameType.substring (1);
			Query.setGameTypeOverride (overrideGameType, chkGameTypeOverride.isSelected ());
			
			// Saved under the same keys the constructor reads when the dialog next opens.
			Rectangle bounds = getBounds ();
			Preferences.putInt ("topic.win.x", bounds.x);
			Preferences.putInt ("topic.win.y", bounds.y);
			Preferences.putInt ("topic.win.width", bounds.width);
			Preferences.putInt ("topic.win.height", bounds.height);
			library.saveSortedColumns ();

			// The tree is rebuilt after the removals and additions above, then stored.
			tree.rebuild ();
			tree.storeTree ();
			ApplicationFrame.getInstance ().setCursor (Cursor.getDefaultCursor ());
			if (addedTopics)
			{
				String msg = "<html>The topic(s) you added or re-enabled will not appear in any reports until manually added.";
				// With checkEditReports set but no access to the report dialog, no message is
				// shown at all; without checkEditReports a plain notice is shown.
				if (checkEditReports)
				{
					if (ApplicationFrame.getInstance ().canAccessReportDialog (true))
					{
						msg += "<br><br>Would you like to go to the Reports editor now?";
						if (JOptionPane.YES_OPTION == JOptionPane.showConfirmDialog (ApplicationFrame.getInstance (), msg, Commons.getAppName (), JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE)) new ReportDialog (ApplicationFrame.getInstance ());
					}
				}
				else JOptionPane.showMessageDialog (ApplicationFrame.getInstance (), msg, Commons.getAppName (), JOptionPane.INFORMATION_MESSAGE); 
			}				
				
			dispose (); 
		} });
		
		btnNew.addActionListener (new ActionListener () { public void actionPerformed (ActionEvent evt) 
		{
			library.saveSortedColumns ();
			NewTopicDialog dlg = Commons.getDialog (NewTopicDialog.class, TopicLibraryDialog.this);
			// The view is refreshed around the new topic only when the dialog returned one.
			if (dlg.getNewTopic () != null) library.updateView (dlg.getNewTopic ());
		} });
		
		btnDefaults.addActionListener (new ActionListener () { public void actionPerformed (ActionEvent evt) 
		{ 
			DataTree topic = library.getSelectedTopic ();
			if (topic == null) return;
			// The defaults dialog is modal, so updateView runs only after it closes.
			new TopicDefaultsDialog (TopicLibraryDialog.this, topic.getName ()); 
			library.updateView ();
		} });
		
		btnClone.addActionListener (new ActionListener () { public void actionPerformed (ActionEvent evt) 
		{ 
			DataTree topic = library.getSelectedTopic ();
			if (topic == null) return;
			DataTree clone = CloneTopicDialog.cloneTopic (TopicLibraryDialog.this, topic);
			// cloneTopic yields null when no clone was made, and then the view is left as is.
			if (clone != null) library.updateView (clone);
		} });

		chkGameTypeOverride.addActionListener (new ActionListener () { public void actionPerformed (ActionEvent evt) 
		{
			// The season boxes are usable only while the master box is checked.
			chkPreSeason.setEnabled (chkGameTypeOverride.isSelected ());
			chkRegularSeason.setEnabled (chkGameTypeOverride.isSelected ());
			chkPostSeason.setEnabled (chkGameTypeOverride.isSelected ());			
		} });
		chkGameTypeOverride.setToolTipText ("<html>While checked, all stats loaded or updated will ignore their specified <br>Game Type, instead using the Game Type(s) listed here.");
		
		String overrideGameType = Query.getGameTypeOverride ();
		// Substring checks on the stored comma list find each season regardless of its order in
		// the list.
		chkPreSeason.setSelected (overrideGameType.contains ("Pre-Season"));
		chkRegularSeason.setSelected (overrideGameType.contains ("Regular Season"));
		chkPostSeason.setSelected (overrideGameType.contains ("Post Season"));
		
		boolean gameTypeOverrideMode = Query.hasGameTypeOverride ();
		chkGameTypeOverride.setSelected (gameTypeOverrideMode);
		chkPreSeason.setEnabled (gameTypeOverrideMode);
		chkRegularSeason.setEnabled (gameTypeOverrideMode);
		chkPostSeason.setEnabled (gameTypeOverrideMode);		
		
		setDefaultCloseOperation (DO_NOTHING_ON_CLOSE);
		// Closing the window runs the full Close handler, so changes are committed either way.
		addWindowListener (new WindowAdapter () { public void windowClosing (WindowEvent evt) { btnClose.doClick (); } });
		
		JLabel lblDescription = new JLabel ("<html><b>Topics:</b> are the different sub-sections of your scouting report, which can be customized. You may have as many Topics as you want.<br><br><b>Topic Types:</b> can be a Textbox, List, Bullet Points, Table, or Personnel Section.<br><br><b>Topic Library:</b> is a pre-built library of topics, providing you with a wide-ranging variety of choices, making your setup easier.<br><br><b>Topic Defaults:</b> allows you to customize each topic with specific stat variables.");
		lblDescription.setFont (ApplicationFrame.getInstance ().getFont ().deriveFont (Font.PLAIN));
		
		JTitledPanel pnlCenter = new JTitledPanel (getTitle (), new BorderLayout (10, 10));
		pnlCenter.add (lblDescription, BorderLayout.NORTH);
		pnlCenter.add (library, BorderLayout.CENTER);
		pnlCenter.setInset (10);
		
		// The Clone button is shown only at BASIC product level or above.
		btnClone.setVisible (License.getInstance ().isAtLeastProductLevel (ProductLevel.BASIC));
		JPanel container = new BorderPanel (10, 10, new Component[] { pnlCenter, null, null, pnlSouth, pnlEast });
		container.setBorder (BorderFactory.createEmptyBorder (10, 10, 10, 10));
		container.setBackground (Color.white);
		container.setOpaque (true);
		getContentPane ().add (container, BorderLayout.CENTER);
		// Restores the last saved bounds, with (100, 100) and 700x600 as defaults.
		setBounds (new Rectangle (Preferences.getInt ("topic.win.x", 100), Preferences.getInt ("topic.win.y", 100), Preferences.getInt ("topic.win.width", 700), Preferences.getInt ("topic.win.height", 600)));
		validate ();
		setVisible (true);
	}
	
	/**
	 * Runs inside a ProgressWindow whose maximum is the document count times 100; each document
	 * advances progress by 100.
	 */
	private void addTopicToAllDocuments (final Topic topic) 
	{
		new ProgressWindow ("Setting up " + topic.getName () + " - please wait...", false, new ProgressWindow.Task () {
		
			public void run (final ProgressWindow.Status progress) throws Exception
			{
				DocumentManager manager = Commons.getInstance (DocumentManager.class);
				progress.setMax (manager.size () * 100);

				// A single element instance is reused for every document.
				Element element = Element.newInstance (topic.getUuid ());
				int i = 0;
				for (Iterator it = manager.iterator (); it.hasNext ();)
				{
					final Document doc = (Document) it.next ();
					final DataTree data = doc.getTopic (topic);
					// Only documents with no data for the topic are initialized, and their data is
					// stamped with the document's creation date; existing data is left untouched.
					if (data.size () == 0)
					{
						element.initializeInstance (data, doc, progress);
						data.markAllToTimestamp (doc.getCreationDate ().getTime ());
					}
					
					if (element instanceof PersonnelElement)
					{
						// each document takes 100 progress steps, spread over its child editors
						final int max = i * 100;
						final PersonnelElement pe = (PersonnelElement) element;
						// invokeAndWait runs each editor step on the event thread and waits for
						// it. That step order is kept: build the editor, create each child editor,
						// store the editor.
						SwingUtilities.invokeAndWait (new Runnable () { public void run () { pe.initEditor (doc, data); } });
						for (int j = 0; j < pe.getChildCount (); j++) 
						{
							// A final copy of j, needed because the anonymous Runnable captures
							// it.
							final int playerIndex = j;
							SwingUtilities.invokeAndWait (new Runnable () { public void run ()
							{
								pe.getChildEditor (playerIndex);
								// For the third document (i = 2, max = 200) with 4 children,
								// progress reads 200, 225, 250 and 275, then 300 after the loop.
								progress.setCurrent (max + java.lang.Math.round ((float) playerIndex * 100f / (float) pe.getChildCount ()));
							} });
						}
						SwingUtilities.invokeAndWait (new Runnable () { public void run () { pe.storeEditor (data); } });
					}
					
					i++;
					progress.setCurrent (i * 100);
				}
			}
		});
	}
}
