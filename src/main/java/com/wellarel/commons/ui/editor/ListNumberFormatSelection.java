/*
 * Modal dialog that lets the user pick a numbering format for a RichTextList from a fixed set of
 * format strings, or type a custom one, and writes the choice back to the list. The constructor
 * reads the list's current format and builds one radio button per standard format, plus a custom
 * button, all in one ButtonGroup. Every button and the custom editor route their value through
 * setCurrent, which keeps current, the group selection and the custom button's label in step. OK
 * applies the selected value and turns bullets off, and closing the window acts like Cancel.
 */
package com.wellarel.commons.ui.editor;

import com.wellarel.commons.ui.ValueRadioButton;
import com.wellarel.commons.ui.layout.BorderPanel;
import com.wellarel.commons.ui.layout.BottomPanel;
import com.wellarel.commons.ui.layout.FlowPanel;
import com.wellarel.commons.ui.layout.JInsetPanel;
import com.wellarel.commons.ui.layout.LeftSidePanel;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Because the dialog is modal, the constructor does not return until one of the buttons disposes
 * it.
 */
class ListNumberFormatSelection extends JDialog {
	private static ResourceBundle resourceBundle = ResourceBundle.getBundle("com.wellarel.commons.ui.Ui");
	
	/**
	 * The label shown for each standard format is the format string itself.
	 */
	private static String[] standardFormats = {"1,A,a,.", "A,1,a,.", "1.,A.,1),a)", "A.,1.,a.,.", 
									"1),A),1.,a.", "A),1),a.,1."};
	
	private RichTextList theList;
	
	private String current;
		
	public ListNumberFormatSelection(RichTextList list) {
		// The cast requires the list's window ancestor to be a Frame or null; any other window
		// type makes the constructor throw ClassCastException.
		super((Frame) SwingUtilities.getWindowAncestor(list), resourceBundle.getString("advanced.list.numbering"), true);
		theList = list;
		
		current = list.getNumberFormat();
		LeftSidePanel options = new LeftSidePanel(0, 5, true);
		
		// The field initializers below run after the JDialog super call but before this part of
		// the body, so choice, custom, editCustom and ok already exist here.
		for(String s : standardFormats) {
			ValueRadioButton button = new ValueRadioButton(s, s, false);
			choice.add(button);
			options.add(button);
			
			final ValueRadioButton b = button;
			button.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					ok.setEnabled(true);
					// setCurrent matches the format against the value read back with getValue, so
					// a standard click always selects its own button.
					setCurrent((String) b.getValue());
				}
			});
		}
		choice.add(custom);
		options.add(new FlowPanel(custom, 10, editCustom));
		custom.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Choosing the custom option opens the input dialog straight away instead of only
				// marking the button.
				editCustom.doClick();
			}
		});
		// A format equal to a standard one selects that button, any other non-empty format becomes
		// the custom choice, and null or empty leaves nothing selected.
		setCurrent(current);
			
		options.setInsets(5, 20, 5, 20);
		
		// For example, a list whose format is empty opens with OK disabled until a button is
		// picked.
		if(choice.getSelection() == null) ok.setEnabled(false);
		
		JInsetPanel content = new BorderPanel(10, 10, options,
					new JLabel(resourceBundle.getString("select.list.numbering.style")), null,
					new BottomPanel(1, 20, ok, useSimple, cancel));
		content.setInsets(10);
		
		add(content);

		setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		// The window close box is routed through Cancel, so closing never applies a format.
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent we) {
				cancel.doClick();
			}
		});

		pack();
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		setLocation((screen.width - getWidth()) / 2, (screen.height - getHeight()) / 2);
		setVisible(true);
	}
	
	private ValueRadioButton custom = new ValueRadioButton(resourceBundle.getString("custom"), null, false);
	private ButtonGroup choice = new ButtonGroup();
	private JButton editCustom = new JButton(new AbstractAction(resourceBundle.getString("edit")) {
		public void actionPerformed(ActionEvent e) {
			Object s = JOptionPane.showInputDialog(editCustom, 
								resourceBundle.getString("custom.format.specifier.prompt"), 
								resourceBundle.getString("custom.list.numbering"), 
								JOptionPane.PLAIN_MESSAGE,
								null, null, current);
			// A cancelled or empty entry restores the previous state by reapplying the old current
			// value.
			if(s == null || !(s instanceof String) || "".equals(s)) {
				setCurrent(current);	// reset if user cancelled
			} else {
				// Typing a standard string such as "1,A,a,." selects that standard button and
				// hides the editor rather than creating a custom entry.
				setCurrent((String)s);
				ok.setEnabled(true);
			}
		}
	});
	
	private JButton ok = new JButton(new AbstractAction(resourceBundle.getString("ok")) {
		public void actionPerformed(ActionEvent e) {
			if(choice.getSelection() != null) {
				// The group's models are ValueRadioButton models, so the selected value is the
				// format string, or for the custom button the value stored by setCurrent.
				theList.setNumberFormat((String) ((ValueRadioButton.Model) choice.getSelection()).getValue());
				theList.setBulleted(false);
			}
			dispose();
		}
	});
	
	private JButton useSimple = new JButton(new AbstractAction(resourceBundle.getString("use.simple.numbering")) {
		public void actionPerformed(ActionEvent e) {
			// An empty format string is applied whatever button is selected.
			theList.setNumberFormat("");
			theList.setBulleted(false);
			dispose();
		}
	});
	
	private JButton cancel = new JButton(new AbstractAction(resourceBundle.getString("cancel")) {
		public void actionPerformed(ActionEvent e) {
			dispose();
		}
	});
	
	/**
	 * The search covers the custom button too, so a value equal to its stored custom string
	 * reselects it and keeps its editor visible.
	 */
	private void setCurrent(String s) {
		current = s;
		if(s != null) {
			// search for a button with a matching value
			for(Enumeration enu = choice.getElements(); enu.hasMoreElements(); ) {
				AbstractButton button = (AbstractButton) enu.nextElement();
				if(button instanceof ValueRadioButton) {
					if(s.equals( ((ValueRadioButton) button).getValue())) {
						// found a match
						choice.setSelected(button.getModel(), true);
						// A standard match resets the custom label and hides its edit button.
						if(button != custom) {
							custom.setText(resourceBundle.getString("custom"));
							editCustom.setVisible(false);
						}
						return;
					}
				}
			}
		}
		
		if(s == null || "".equals(s)) {
			// nothing to select
			if(choice.getSelection() != null) choice.setSelected(choice.getSelection(), false);
			// With nothing to apply, OK is disabled.
			ok.setEnabled(false);
			return;
		}
		
		// Any other non-empty string becomes the custom choice. Its label is formatted from the
		// "custom0" pattern, and its stored value is what OK later applies.
		choice.setSelected(custom.getModel(), true);
		custom.setText(MessageFormat.format(resourceBundle.getString("custom0"), s));
		custom.setValue(s);
		editCustom.setVisible(true);
	}
}
