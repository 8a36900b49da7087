/*
 * Fills the model once from the table, keeping a parallel list of groups.
 */
package com.wellarel.commons.ui;

import com.wellarel.commons.util.ArrayList2D;

import java.util.ArrayList;

import javax.swing.DefaultComboBoxModel;

/**
 * A combo box model whose elements come in groups. Each row of the table is one element (column
 * 0) and, when there is a second column, the group it belongs to (column 1, null for none).
 * MultiLevelComboPopup shows the groups as submenus.
 */
public class DefaultMultiLevelComboModel<T> extends DefaultComboBoxModel<T>
	{
	/**
	 * One entry per row, at the same index as its element; only the constructor adds to it, and
	 * getGroup throws for an index past the end.
	 */
	private final ArrayList<T> groups = new ArrayList<T>();

	public DefaultMultiLevelComboModel(ArrayList2D<T> table)
		{
		for (int row = 0; row < table.getRowCount(); row++)
			{
			addElement(table.get(row,0));
			groups.add(table.getColumnCount() > 1 ? table.get(row,1) : null);
			}
		}

	/** The group of the element at index, or null. */
	public T getGroup(int index)
		{
		return groups.get(index);
		}
	}
