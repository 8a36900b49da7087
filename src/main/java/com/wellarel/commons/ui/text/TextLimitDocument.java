package com.wellarel.commons.ui.text;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/** A document that holds at most limit characters; what an insertion brings past the limit is dropped. */
public class TextLimitDocument extends PlainDocument
	{
	private final int limit;

	public TextLimitDocument(int limit)
		{
		this.limit = limit;
		}

	public void insertString(int offset, String str, AttributeSet a) throws BadLocationException
		{
		if (getLength() < limit)
			super.insertString(offset,str.substring(0,Math.min(str.length(),limit - getLength())),a);
		}
	}
