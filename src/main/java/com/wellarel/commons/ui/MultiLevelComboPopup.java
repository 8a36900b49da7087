/*
 * Replaces the combo box's list popup with a menu of grouped items when the model is a
 * DefaultMultiLevelComboModel with at least one group. show first tries buildMenus; if that finds
 * no group, the popup is emptied again and falls back to the inherited scroller list. Menu items
 * set the combo's selection themselves and close the popup, since no list selection drives them.
 */
package com.wellarel.commons.ui;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.JComboBox;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.plaf.basic.BasicComboPopup;

/**
 * A combo box popup for a DefaultMultiLevelComboModel: elements that have a group are listed in a
 * submenu named after it, the others directly. For any other model, or one without groups, it is
 * the plain list popup; with wide, that list may be wider than the combo box to show whole
 * entries.
 */
public class MultiLevelComboPopup<T> extends BasicComboPopup
	{
	private final boolean wide;

	public MultiLevelComboPopup(JComboBox combo)
		{
		this(combo,false);
		}

	public MultiLevelComboPopup(JComboBox combo, boolean wide)
		{
		super(combo);
		this.wide = wide;
		}

	public void show()
		{
		removeAll();
		if (!(comboBox.getModel() instanceof DefaultMultiLevelComboModel) || !buildMenus((DefaultMultiLevelComboModel<?>) comboBox.getModel()))
			{
			// buildMenus may already have added items for ungrouped elements, so the popup is
			// cleared again before the scroller goes back in.
			removeAll();
			add(scroller);
			super.show();
			return;
			}
		comboBox.firePopupMenuWillBecomeVisible();
		show(comboBox,0,comboBox.getHeight());
		}

	/** Fills the popup with the model's groups as submenus; returns false if no element has a group. */
	private boolean buildMenus(DefaultMultiLevelComboModel<?> model)
		{
		Map<Object,JMenu> menus = new LinkedHashMap<Object,JMenu>();
		for (int i = 0; i < model.getSize(); i++)
			{
			final Object element = model.getElementAt(i);
			JMenuItem item = new JMenuItem(new AbstractAction(String.valueOf(element))
				{
				public void actionPerformed(ActionEvent e)
					{
					comboBox.setSelectedItem(element);
					comboBox.setPopupVisible(false);
					}
				});
			Object group = model.getGroup(i);
			if (group == null)
				add(item);
			else
				{
				if (!menus.containsKey(group))
					menus.put(group,(JMenu) add(new JMenu(group.toString())));
				menus.get(group).add(item);
				}
			}
		return !menus.isEmpty();
		}

	protected Rectangle computePopupBounds(int x, int y, int width, int height)
		{
		if (wide)
			width = Math.max(width,list.getPreferredSize().width + scroller.getVerticalScrollBar().getPreferredSize().width);
		return super.computePopupBounds(x,y,width,height);
		}
	}
