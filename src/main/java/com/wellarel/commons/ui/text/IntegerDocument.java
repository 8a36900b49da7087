package com.wellarel.commons.ui.text;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * A document that holds a non-negative whole number of at most 9 digits; any insertion that
 * would make it something else is refused.
 */
public class IntegerDocument extends PlainDocument
	{
	public void insertString(int offset, String str, AttributeSet a) throws BadLocationException
		{
		String text = getText(0,getLength());
		if ((text.substring(0,offset) + str + text.substring(offset)).matches("\\d{0,9}"))
			super.insertString(offset,str,a);
		}

	/** The number held, or 0 when empty. */
	public int getValue()
		{
		try
			{
			return getLength() == 0 ? 0 : Integer.parseInt(getText(0,getLength()));
			}
		catch (BadLocationException e)
			{
			throw new IllegalStateException(e);
			}
		}
	}
