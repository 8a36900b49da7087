/*
 * Keeps a value on a radio button and installs an inner-class model that reads the button's text
 * and value live, so a change through setValue shows through the model at once.
 */
package com.wellarel.commons.ui;

import javax.swing.JRadioButton;
import javax.swing.JToggleButton;

/**
 * A radio button that carries a value. Its model is a ValueRadioButton.Model, so the value and
 * title can be read from a ButtonGroup's selection.
 */
public class ValueRadioButton extends JRadioButton
	{
	private Object value;

	public ValueRadioButton(String title, Object value, boolean selected)
		{
		super(title);
		this.value = value;
		// Installing the model before setSelected puts the initial selection in it rather than in
		// the replaced default model.
		setModel(new Model());
		setSelected(selected);
		}

	public Object getValue()
		{
		return value;
		}

	public void setValue(Object value)
		{
		this.value = value;
		}

	/** The button's model, giving access to the button's title and value. */
	public class Model extends JToggleButton.ToggleButtonModel
		{
		public String getTitle()
			{
			return getText();
			}

		public Object getValue()
			{
			return value;
			}
		}
	}
