/*
 * Implemented by editors that hold a column of rows: indexOf and add place CellRow objects by
 * position, and getRowWidth gives the width of a full row.
 */
package com.wellarel.fastscout.print;

/**
 * An editor holding a column of row editors (the report, or a compound cell).
 */
interface RowEditorContainer
{
	int indexOf(CellRow row);

	void add(int index, CellRow row);

	/**
	 * @return the width of a full row in this container
	 */
	int getRowWidth();
}
