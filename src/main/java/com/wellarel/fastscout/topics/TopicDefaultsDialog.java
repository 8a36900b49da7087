/*
 * Shows a modal dialog for editing the default settings of one topic type. It creates an element
 * for the topic and loads the element's configuration and defaults into it. It then shows the
 * element's defaults editor with a rich text toolbar, and writes both back only when Ok is
 * pressed. All setup runs in the constructor and ends with setVisible(true), which blocks because
 * the dialog is modal. Callers therefore read getElement or isCanceled after the constructor
 * returns.
 */
package com.wellarel.fastscout.topics;

import com.wellarel.commons.ui.layout.BorderPanel;
import com.wellarel.commons.ui.layout.FlowPanel;
import com.wellarel.commons.ui.layout.JInsetPanel;
import com.wellarel.commons.ui.layout.JTitledPanel;
import com.wellarel.fastscout.elements.Element;
import com.wellarel.fastscout.ui.editor.RichTextToolbar;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class TopicDefaultsDialog extends JDialog 
{
	JButton okButton = new JButton ("Ok");
	JButton cancelButton = new JButton ("Cancel");
	Element element;
	
	RichTextToolbar toolbar = new RichTextToolbar ();
	
	/**
	 * Set only by Cancel or by closing the window, which clicks Cancel; it stays false after Ok.
	 */
	boolean canceled = false;
	
	public TopicDefaultsDialog (JDialog parent, String topic) { super (parent, "Edit Topic Defaults", true); setup (topic); }
	public TopicDefaultsDialog (JFrame parent, String topic) { super (parent, "Edit Topic Defaults", true); setup (topic); }
	
	private void setup (String topic)
	{
		FlowPanel pnlButtons = new FlowPanel (1, 10, 10, new Object[] { okButton, cancelButton });
		JTitledPanel container = new JTitledPanel ("Edit Topic Defaults", new BorderLayout (4, 4));
		container.setInset (10);
		
		try { element = Element.newInstance (topic); } catch (Exception exc) {}
		// Stored configuration and defaults are loaded into the element before getDefaultsPanel
		// builds an editor from them.
		element.initConfiguration (element.getConfiguration ());
		element.initDefaults (element.getDefaults ());
		JPanel editor = element.getDefaultsPanel ();
		// When the element has no defaults panel, the toolbar is disabled and never added, so only
		// the buttons are shown.
		if (editor != null)
		{
			container.setName ("Topic Defaults - " + element.getLabel ());
			container.add (editor, BorderLayout.CENTER);
			
			container.add (toolbar, BorderLayout.NORTH);
			toolbar.setElement (element, true);
		}
		else toolbar.setEnabled (false);
		
		// The two nulls leave those slots of the border panel empty.
		JInsetPanel pnlContainer = new BorderPanel (10, 10, new Component[] { container, null, null, pnlButtons });
		pnlContainer.setBackground (Color.white);
		pnlContainer.setOpaque (true);
		pnlContainer.setInsets (10);
		getContentPane ().add (pnlContainer, BorderLayout.CENTER);
		
		okButton.addActionListener (new ActionListener () { public void actionPerformed (ActionEvent evt) 
		{ 
			// Ok stores configuration, then defaults; Cancel stores nothing, so edits made in the
			// editor are dropped.
			element.storeConfiguration (element.getConfiguration ());
			element.storeDefaults (element.getDefaults ());
			dispose ();			
		} });
		cancelButton.addActionListener (new ActionListener () { public void actionPerformed (ActionEvent evt) { canceled = true; dispose (); } });
		// Closing the window is routed through the Cancel button, so it also sets canceled.
		setDefaultCloseOperation (DO_NOTHING_ON_CLOSE);
		addWindowListener (new WindowAdapter () { public void windowClosing (WindowEvent evt)
		{
			cancelButton.doClick ();
		} });
		
		// Deferred so the focus request runs once the modal dialog is showing; only the first
		// editor pane, if any, gets focus.
		SwingUtilities.invokeLater (new Runnable () { public void run () 
		{
			List panes = element.getEditorPanes ();
			if (panes.size () > 0) ((JEditorPane) panes.get (0)).requestFocus ();
		} });
		
		setTitle ("Edit Topic Defaults - " + element.getLabel ());
		container.setName ("Edit Topic Defaults - " + element.getLabel ());
		
		validate ();
		setSize (850, 550);
		Dimension size = Toolkit.getDefaultToolkit ().getScreenSize ();
		// Centers the fixed 850x550 window; on a 1920x1080 screen the location is (535, 265).
		setLocation ((size.width - getWidth ()) / 2, (size.height - getHeight ()) / 2);
		setVisible (true);
	}
			
	public Element getElement () { return element; }
	public RichTextToolbar getToolbar () { return toolbar; }
	public boolean isCanceled () { return canceled; }
}
