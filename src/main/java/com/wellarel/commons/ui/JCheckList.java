/*
 * Keeps items and their check boxes in two lists, index for index, and forwards every box's item
 * events to the registered listeners. Items are shown with String.valueOf, so a null item reads
 * "null". The list's enabled state is copied to boxes when they are added and whenever setEnabled
 * runs.
 */
package com.wellarel.commons.ui;

import com.wellarel.commons.ui.layout.JSpacer;
import com.wellarel.commons.ui.layout.LeftSideLayout;

import java.awt.LayoutManager;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * A list of items, each shown as a check box labelled with the item's text. Item listeners hear
 * of every check or uncheck, with the item itself as the event's item. With itemComponents each
 * item takes two places in the layout: its check box and then the component its CheckListItem
 * gives (an empty space when there is none).
 */
public class JCheckList<T> extends JPanel
	{
	/** An item that brings a component to show beside its check box. */
	public interface CheckListItem
		{
		/** The component to show beside the check box, or null. */
		JComponent getItemComponent();
		}

	/**
	 * When set, every item must be a CheckListItem, or add fails with a ClassCastException.
	 */
	private final boolean itemComponents;
	private final ArrayList<T> items = new ArrayList<T>();
	private final ArrayList<JCheckBox> boxes = new ArrayList<JCheckBox>();
	/**
	 * Kept by removeAll, so listeners also hear of items added after it.
	 */
	private final ArrayList<ItemListener> listeners = new ArrayList<ItemListener>();

	public JCheckList()
		{
		this(new LeftSideLayout(0,0,false));
		}

	public JCheckList(LayoutManager layout)
		{
		this(layout,false);
		}

	public JCheckList(LayoutManager layout, boolean itemComponents)
		{
		super(layout);
		this.itemComponents = itemComponents;
		}

	public void add(T item)
		{
		add(item,false);
		}

	public void add(final T item, boolean selected)
		{
		JCheckBox box = new JCheckBox(String.valueOf(item),selected);
		// Not opaque, so the panel's background shows through.
		box.setOpaque(false);
		box.setEnabled(isEnabled());
		box.addItemListener(new ItemListener()
			{
			public void itemStateChanged(ItemEvent e)
				{
				// Same source, id and state change as the box's event, but with the item in place
				// of the box's own item.
				ItemEvent event = new ItemEvent(e.getItemSelectable(),e.getID(),item,e.getStateChange());
				// The list is read at event time, so listeners added after the item still hear it.
				for (ItemListener listener : listeners)
					listener.itemStateChanged(event);
				}
			});
		items.add(item);
		boxes.add(box);
		add(box);
		if (itemComponents)
			{
			JComponent component = ((CheckListItem) item).getItemComponent();
			// A spacer keeps each item at exactly two places in the layout.
			add(component != null ? component : new JSpacer(0,0));
			}
		revalidate();
		}

	public void add(T[] items)
		{
		for (T item : items)
			add(item);
		}

	public void add(Collection<T> items)
		{
		for (T item : items)
			add(item);
		}

	public void removeAll()
		{
		super.removeAll();
		items.clear();
		boxes.clear();
		}

	public boolean contains(T item)
		{
		// Uses equals, so an equal item counts as present.
		return items.contains(item);
		}

	/** All items, in order. */
	public ArrayList<T> getArray()
		{
		// A copy, so changing it does not change the list.
		return new ArrayList<T>(items);
		}

	/** The checked items, in order. */
	public ArrayList<T> getSelection()
		{
		ArrayList<T> selection = new ArrayList<T>();
		for (int i = 0; i < items.size(); i++)
			if (boxes.get(i).isSelected())
				selection.add(items.get(i));
		return selection;
		}

	public boolean hasSelection()
		{
		return !getSelection().isEmpty();
		}

	public void select(int index)
		{
		// The box fires an item event to the listeners only when its state changes.
		boxes.get(index).setSelected(true);
		}

	public void deselect(int index)
		{
		boxes.get(index).setSelected(false);
		}

	public void selectAll()
		{
		for (JCheckBox box : boxes)
			box.setSelected(true);
		}

	public void clearSelection()
		{
		for (JCheckBox box : boxes)
			box.setSelected(false);
		}

	public void setEnabled(boolean enabled)
		{
		super.setEnabled(enabled);
		for (JCheckBox box : boxes)
			box.setEnabled(enabled);
		}

	public void addItemListener(ItemListener listener)
		{
		listeners.add(listener);
		}
	}
