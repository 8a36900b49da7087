/*
 * Maps JTable rows onto the table, one lower when the first row holds headers; cells stay
 * uneditable, AbstractTableModel's default.
 */
package com.wellarel.commons.ui;

import com.wellarel.commons.util.ArrayList2D;

import javax.swing.table.AbstractTableModel;

/**
 * A read-only table model over an ArrayList2D. With headerRow the table's first row gives the
 * column names and is not shown as data.
 */
public class ArrayList2DTableModel<T> extends AbstractTableModel
	{
	private ArrayList2D<T> table;
	private final boolean headerRow;

	public ArrayList2DTableModel(ArrayList2D<T> table, boolean headerRow)
		{
		this.table = table;
		this.headerRow = headerRow;
		}

	public ArrayList2D<T> getTable()
		{
		return table;
		}

	public void setTable(ArrayList2D<T> table)
		{
		this.table = table;
		// Structure changed, so a JTable rebuilds its columns and their names.
		fireTableStructureChanged();
		}

	public int getRowCount()
		{
		// max keeps an empty table at 0 rows instead of -1.
		return headerRow ? Math.max(0,table.getRowCount() - 1) : table.getRowCount();
		}

	public int getColumnCount()
		{
		return table.getColumnCount();
		}

	public String getColumnName(int column)
		{
		// Without headers, or with an empty table, the default names A, B, C and on are used; a
		// null header cell shows as empty.
		if (!headerRow || table.getRowCount() == 0)
			return super.getColumnName(column);
		T name = table.get(0,column);
		return name == null ? "" : name.toString();
		}

	public Object getValueAt(int row, int column)
		{
		return table.get(headerRow ? row + 1 : row,column);
		}
	}
