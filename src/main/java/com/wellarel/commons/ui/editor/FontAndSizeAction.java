/*
 * Opens a dialog with a combo of the installed font families and a size spinner, both preset from
 * the editor's input attributes, and on OK applies the two as character attributes merged into the
 * existing ones.
 */
package com.wellarel.commons.ui.editor;

import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;

import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.text.AttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledEditorKit;

/**
 * Asks for a font family and a point size and gives them to the selection of the focused
 * editor, or to the text typed next.
 */
public class FontAndSizeAction extends StyledEditorKit.StyledTextAction {

	public FontAndSizeAction() {
		super("font-and-size");
	}

	public void actionPerformed(ActionEvent e) {
		JEditorPane editor = getEditor(e);
		if (editor == null)
			return;
		AttributeSet input = getStyledEditorKit(editor).getInputAttributes();
		JComboBox<String> family = new JComboBox<String>(
				GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames());
		// If the current family is not installed, the combo keeps its first entry selected.
		family.setSelectedItem(StyleConstants.getFontFamily(input));
		// The spinner holds Integers, which is why its value can be cast to Integer when the size
		// is applied.
		JSpinner size = new JSpinner(new SpinnerNumberModel(StyleConstants.getFontSize(input), 4, 96, 1));
		if (JOptionPane.showConfirmDialog(editor, new Object[] { "Font", family, "Size", size }, "Font and Size",
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION)
			return;
		SimpleAttributeSet attributes = new SimpleAttributeSet();
		StyleConstants.setFontFamily(attributes, (String) family.getSelectedItem());
		StyleConstants.setFontSize(attributes, (Integer) size.getValue());
		setCharacterAttributes(editor, attributes, false);
	}
}
