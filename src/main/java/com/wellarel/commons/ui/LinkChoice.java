/*
 * Shows a set of options as a label and a row of LinkButtons, keeping the chosen index in selected
 * and restyling the buttons to mark it. setLinks rebuilds all the buttons from scratch; each
 * button's listener calls setSelectedIndex with its own index, which restyles through
 * showSelection and then tells every registered ItemListener. Only a real change of index fires an
 * event, so clicking the option already chosen is silent. The option strings and the buttons share
 * indices, so links, buttons and selected must stay in step.
 */
package com.wellarel.commons.ui;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A choice shown as a label followed by a row of links, one per option; the selected option is
 * shown in bold black, the others as links that select it when clicked. Like a combo box it
 * starts on the first option and tells its item listeners of each change of selection, with the
 * option's text as the event's item.
 */
public class LinkChoice extends JPanel
	{
	private final JLabel label;
	private final ArrayList<LinkButton> buttons = new ArrayList<LinkButton>();
	private final ArrayList<ItemListener> listeners = new ArrayList<ItemListener>();
	private String[] links;
	private Font linkFont;
	private int selected = 0;

	public LinkChoice(String label, String[] links)
		{
		super(new FlowLayout(FlowLayout.LEFT,6,0));
		setOpaque(false);
		this.label = new JLabel(label);
		setLinks(links);
		}

	/** Replaces the options, keeping the selected index where it still exists; tells no listener. */
	public void setLinks(String[] links)
		{
		this.links = links;
		removeAll();
		buttons.clear();
		// An empty label is not added, so it takes no place or gap in the row.
		if (label.getText().length() > 0)
			add(label);
		for (int i = 0; i < links.length; i++)
			{
			// Each button's listener captures its own index; for example the third button always
			// selects index 2.
			final int index = i;
			LinkButton button = new LinkButton(links[i]);
			button.addActionListener(new ActionListener()
				{
				public void actionPerformed(ActionEvent e)
					{
					setSelectedIndex(index);
					}
				});
			// All buttons get the same default link font, so the last one's font serves as the
			// unselected font in showSelection.
			linkFont = button.getFont();
			buttons.add(button);
			add(button);
			}
		if (selected >= links.length)
			selected = 0;
		showSelection();
		revalidate();
		repaint();
		}

	private void showSelection()
		{
		Font bold = label.getFont().deriveFont(Font.BOLD);
		for (int i = 0; i < buttons.size(); i++)
			{
			LinkButton button = buttons.get(i);
			button.setForeground(i == selected ? Color.black : LinkButton.LINK_COLOR);
			button.setFont(i == selected ? bold : linkFont);
			}
		}

	public int getSelectedIndex()
		{
		return selected;
		}

	public String getSelectedItem()
		{
		return links[selected];
		}

	public void setSelectedIndex(int index)
		{
		if (index == selected)
			return;
		selected = index;
		showSelection();
		ItemEvent event = new ItemEvent(buttons.get(index),ItemEvent.ITEM_STATE_CHANGED,links[index],ItemEvent.SELECTED);
		for (ItemListener listener : listeners)
			listener.itemStateChanged(event);
		}

	/** Selects item if it is one of the options. */
	public void setSelectedItem(String item)
		{
		int index = Arrays.asList(links).indexOf(item);
		if (index >= 0)
			setSelectedIndex(index);
		}

	public void addItemListener(ItemListener listener)
		{
		listeners.add(listener);
		}
	}
