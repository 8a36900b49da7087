/*
 * Checks the filtering documents behind text fields: each one refuses an insertion it cannot
 * accept and keeps its previous text, and the number documents also expose their parsed value.
 */
package com.wellarel.commons.ui.text;

import static org.junit.Assert.*;

import javax.swing.JTextField;

import org.junit.Test;

public class TextDocumentTest {
	@Test
	public void integerDocumentRefusesNonDigitsAndReadsItsNumber() {
		JTextField field = new JTextField(new IntegerDocument(), "", 5);
		IntegerDocument doc = (IntegerDocument) field.getDocument();
		// An empty integer document reads as 0.
		assertEquals(0, doc.getValue());
		field.setText("48");
		field.replaceSelection("a");
		// Both a and -1 are refused, so a minus sign is not accepted either.
		field.replaceSelection("-1");
		assertEquals("48", field.getText());
		assertEquals(48, doc.getValue());
	}

	@Test
	public void alphaNumericAndLimitDocumentsRefuseWhatTheyMust() throws Exception {
		AlphaNumericDocument alpha = new AlphaNumericDocument();
		alpha.insertString(0, "NBA2", null);
		// x y contains a space, so the whole insertion is dropped, not just the space.
		alpha.insertString(4, "x y", null);
		assertEquals("NBA2", alpha.getText(0, alpha.getLength()));
		TextLimitDocument limited = new TextLimitDocument(5);
		limited.insertString(0, "abc", null);
		// Only de of defg fits within the 5-character limit, and z finds no room at all.
		limited.insertString(3, "defg", null);
		limited.insertString(0, "z", null);
		assertEquals("abcde", limited.getText(0, limited.getLength()));
	}

	@Test
	public void floatDocumentKeepsItsValueWhileBlankUnlessItUsesTheDefault() {
		JTextField size = new JTextField(new FloatDocument(), "", 5);
		JTextField spacing = new JTextField(new FloatDocument(), "", 5);
		((FloatDocument) spacing.getDocument()).setUseDefault(true);
		for (JTextField f : new JTextField[] { size, spacing }) {
			f.setText("12.5");
			f.replaceSelection("x");
			assertEquals(12.5f, ((FloatDocument) f.getDocument()).getValue(), 0f);
			f.setText("");
		}
		// Once blanked, a plain float document keeps its last value of 12.5. One with
		// setUseDefault reads 0 instead.
		assertEquals(12.5f, ((FloatDocument) size.getDocument()).getValue(), 0f);
		assertEquals(0f, ((FloatDocument) spacing.getDocument()).getValue(), 0f);
	}
}
