/*
 * Hides the button's fill and border until rollover or selection, switching them from a listener
 * on the model. The button also stays out of the focus cycle, so clicking it leaves focus where it
 * was.
 */
package com.wellarel.commons.ui;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A flat toolbar button that shows its button look only while the mouse is over it or while it
 * is selected. The text is its tool tip and, with showText, is also shown under the icon.
 */
public class HoverButton extends JButton
	{
	/**
	 * The action's text stays shown, as for any button made from an action.
	 */
	public HoverButton(Action action)
		{
		super(action);
		setFlat();
		}

	public HoverButton(String text, Icon icon, Action action)
		{
		this(text,icon,action,false);
		}

	public HoverButton(String text, Icon icon, Action action, boolean showText)
		{
		super(action);
		// Set after super(action), so the icon and tool tip given here replace the action's.
		setIcon(icon);
		setToolTipText(text);
		if (showText)
			{
			setText(text);
			setVerticalTextPosition(SwingConstants.BOTTOM);
			setHorizontalTextPosition(SwingConstants.CENTER);
			}
		else
			setHideActionText(true);
		setFlat();
		}

	private void setFlat()
		{
		setFocusable(false);
		setRolloverEnabled(true);
		setContentAreaFilled(false);
		setBorderPainted(false);
		getModel().addChangeListener(new ChangeListener()
			{
			public void stateChanged(ChangeEvent e)
				{
				boolean raised = getModel().isRollover() || isSelected();
				setContentAreaFilled(raised);
				setBorderPainted(raised);
				}
			});
		}
	}
