package com.wellarel.commons.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * A grid of cells in rows and columns. Its flat form (toStringArray, ArrayList2D(T[])) is the row
 * count, the column count, then the cells row by row.
 */
public class ArrayList2D<T> {
	private final ArrayList<ArrayList<T>> rows = new ArrayList<ArrayList<T>>();
	private int columnCount;

	public ArrayList2D() {
	}

	/** A grid of null cells. */
	public ArrayList2D(int rowCount, int columnCount) {
		this(rowCount, columnCount, (T)null);
	}

	/** A grid with every cell set to value. */
	public ArrayList2D(int rowCount, int columnCount, T value) {
		this.columnCount = columnCount;
		for (int r = 0; r < rowCount; r++)
			rows.add(new ArrayList<T>(Collections.nCopies(columnCount, value)));
	}

	/** A grid filled row by row from cells. */
	public ArrayList2D(int rowCount, int columnCount, T[] cells) {
		this(rowCount, columnCount);
		for (int i = 0; i < rowCount * columnCount; i++)
			set(i / columnCount, i % columnCount, cells[i]);
	}

	/** A grid from its flat form: row count, column count, then the cells row by row. */
	public ArrayList2D(T[] flat) {
		this(Integer.parseInt(flat[0].toString()), Integer.parseInt(flat[1].toString()));
		for (int i = 0; i < rows.size() * columnCount; i++)
			set(i / columnCount, i % columnCount, flat[i + 2]);
	}

	public int getRowCount() {
		return rows.size();
	}

	public int getColumnCount() {
		return columnCount;
	}

	/** Drops rows from the end or adds rows of null cells. */
	public void setRowCount(int count) {
		while (rows.size() > count) rows.remove(rows.size() - 1);
		while (rows.size() < count) insertRowAt(rows.size());
	}

	/** Drops columns from the right or adds columns of null cells. */
	public void setColumnCount(int count) {
		while (columnCount > count) deleteColumnAt(columnCount - 1);
		while (columnCount < count) insertColumnAt(columnCount);
	}

	public T get(int row, int column) {
		return rows.get(row).get(column);
	}

	public void set(int row, int column, T value) {
		rows.get(row).set(column, value);
	}

	public ArrayList<T> getRow(int row) {
		return rows.get(row);
	}

	/** Inserts a row of null cells before row. */
	public void insertRowAt(int row) {
		rows.add(row, new ArrayList<T>(Collections.nCopies(columnCount, (T)null)));
	}

	public void deleteRowAt(int row) {
		rows.remove(row);
	}

	/** Inserts a column of null cells before column. */
	public void insertColumnAt(int column) {
		for (ArrayList<T> row : rows) row.add(column, null);
		columnCount++;
	}

	public void deleteColumnAt(int column) {
		for (ArrayList<T> row : rows) row.remove(column);
		columnCount--;
	}

	/** Sorts the rows from firstRow on by their cells in column; the rows above stay in place. */
	public void sortRows(final Comparator<T> comparator, final int column, int firstRow) {
		Collections.sort(rows.subList(firstRow, rows.size()), new Comparator<ArrayList<T>>() {
			public int compare(ArrayList<T> r1, ArrayList<T> r2) {
				return comparator.compare(r1.get(column), r2.get(column));
			}
		});
	}

	/** The flat form: row count, column count, then the cells row by row as strings. */
	public String[] toStringArray() {
		String[] flat = new String[2 + rows.size() * columnCount];
		flat[0] = String.valueOf(rows.size());
		flat[1] = String.valueOf(columnCount);
		int i = 2;
		for (ArrayList<T> row : rows)
			for (T cell : row) flat[i++] = cell == null ? null : cell.toString();
		return flat;
	}
}
