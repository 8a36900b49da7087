package com.wellarel.commons.ui.text;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * A document that holds a non-negative decimal number such as "12.5"; any insertion that would
 * make it something else is refused. getValue gives the number held: while the field holds no
 * digit it keeps the previous value, or gives 0 (the default) once setUseDefault(true) is set.
 * The value is taken before listeners hear of a change.
 */
public class FloatDocument extends PlainDocument
	{
	private boolean useDefault = false;
	private float value = 0;

	public void setUseDefault(boolean useDefault)
		{
		this.useDefault = useDefault;
		}

	public float getValue()
		{
		return value;
		}

	public void insertString(int offset, String str, AttributeSet a) throws BadLocationException
		{
		String text = getText(0,getLength());
		if (accept(text.substring(0,offset) + str + text.substring(offset)))
			super.insertString(offset,str,a);
		}

	public void remove(int offset, int length) throws BadLocationException
		{
		String text = getText(0,getLength());
		accept(text.substring(0,offset) + text.substring(offset + length));
		super.remove(offset,length);
		}

	/** Returns whether text is a number or blank, and if so takes it as the value. */
	private boolean accept(String text)
		{
		if (!text.matches("\\d*\\.?\\d*"))
			return false;
		if (text.matches(".*\\d.*"))
			value = Float.parseFloat(text);
		else if (useDefault)
			value = 0;
		return true;
		}
	}
