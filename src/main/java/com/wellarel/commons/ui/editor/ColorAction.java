/*
 * Builds one dialog holding a target combo and a JColorChooser preset to the current input color,
 * then turns the chosen color into attributes for the editor. The color goes in twice on the same
 * attribute set: once as an HTML tag carrying a hex string and once as a StyleConstants color.
 */
package com.wellarel.commons.ui.editor;

import java.awt.Color;
import java.awt.event.ActionEvent;

import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.text.AttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledEditorKit;
import javax.swing.text.html.CSS;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;

/**
 * Asks for a color and gives it to the selection of the focused HTML editor (or to the text
 * typed next), either as text color, written as a FONT color, or as background color, written
 * as a SPAN background. These are the two forms FSHtmlDocument.removeColorAttributes clears.
 */
public class ColorAction extends StyledEditorKit.StyledTextAction {

	public ColorAction() {
		super("font-color");
	}

	public void actionPerformed(ActionEvent e) {
		JEditorPane editor = getEditor(e);
		if (editor == null)
			return;
		AttributeSet input = getStyledEditorKit(editor).getInputAttributes();
		JColorChooser chooser = new JColorChooser(StyleConstants.getForeground(input));
		JComboBox<String> target = new JComboBox<String>(new String[] { "Text Color", "Background Color" });
		if (JOptionPane.showConfirmDialog(editor, new Object[] { target, chooser }, "Color",
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION)
			return;
		Color color = chooser.getColor();
		// The alpha byte is masked off to leave six hex digits; for example opaque pure red, RGB
		// 0xFFFF0000, becomes #ff0000.
		String hex = String.format("#%06x", color.getRGB() & 0xffffff);
		SimpleAttributeSet tag = new SimpleAttributeSet();
		SimpleAttributeSet attributes = new SimpleAttributeSet();
		if (target.getSelectedIndex() == 0) {
			tag.addAttribute(HTML.Attribute.COLOR, hex);
			attributes.addAttribute(HTML.Tag.FONT, tag);
			StyleConstants.setForeground(attributes, color);
		} else {
			((HTMLDocument) editor.getDocument()).getStyleSheet().addCSSAttribute(tag, CSS.Attribute.BACKGROUND_COLOR, hex);
			attributes.addAttribute(HTML.Tag.SPAN, tag);
			StyleConstants.setBackground(attributes, color);
		}
		// false merges the attributes with those already on the text instead of replacing them.
		setCharacterAttributes(editor, attributes, false);
	}
}
