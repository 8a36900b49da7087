/*
 * Filters every insertion into a plain text document.
 */
package com.wellarel.commons.ui.text;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/** A document that holds letters and digits only; an insertion with any other character is refused. */
public class AlphaNumericDocument extends PlainDocument
	{
	public void insertString(int offset, String str, AttributeSet a) throws BadLocationException
		{
		// The whole string is checked, so a paste holding one space or hyphen is dropped entirely
		// with nothing inserted; an empty string passes.
		if (str.chars().allMatch(Character::isLetterOrDigit))
			super.insertString(offset,str,a);
		}
	}
