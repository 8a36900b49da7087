/*
 * Enables row dragging inside a JTable through a TransferHandler that records the selected rows
 * when the drag starts. A drop is accepted only back onto this table while that record exists;
 * importData then passes the rows and the drop row to moveRows, which works out the new order and
 * reports it to the subclass. exportDone clears the record, so each drag starts fresh.
 */
package com.wellarel.commons.ui;

import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.DropMode;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.TransferHandler;
import javax.swing.table.TableModel;

/**
 * A table whose selected rows the user can drag to another place in it. The table does not move
 * any data itself: it tells notifyRowsReordered the new order, and the subclass reorders its
 * rows. Dragged out of the table, the rows carry their toString(row) texts, one per line.
 */
public abstract class RowDraggableJTable extends JTable
	{
	public RowDraggableJTable(TableModel model)
		{
		super(model);
		setDragEnabled(true);
		setDropMode(DropMode.INSERT_ROWS);
		setTransferHandler(new TransferHandler()
			{
			private int[] dragged;

			public int getSourceActions(JComponent c)
				{
				return MOVE;
				}

			protected Transferable createTransferable(JComponent c)
				{
				// The selected rows are remembered here because the drop location later names rows
				// by their positions before the move.
				dragged = getSelectedRows();
				StringBuilder text = new StringBuilder();
				for (int row : dragged)
					text.append(RowDraggableJTable.this.toString(row)).append('\n');
				return new StringSelection(text.toString());
				}

			public boolean canImport(TransferSupport support)
				{
				return dragged != null && support.isDrop() && support.getComponent() == RowDraggableJTable.this;
				}

			public boolean importData(TransferSupport support)
				{
				if (!canImport(support))
					return false;
				moveRows(dragged,((JTable.DropLocation) support.getDropLocation()).getRow());
				return true;
				}

			protected void exportDone(JComponent source, Transferable data, int action)
				{
				dragged = null;
				}
			});
		}

	/**
	 * Moves the rows (ascending) to stand, in their order, before row to (getRowCount() for the
	 * end), and tells notifyRowsReordered.
	 */
	void moveRows(int[] rows, int to)
		{
		ArrayList<Integer> order = new ArrayList<Integer>();
		// at starts as the drop row and falls by one for each moved row above it, giving the
		// insertion point among the remaining rows.
		int at = to;
		for (int row = 0; row < getRowCount(); row++)
			if (Arrays.binarySearch(rows,row) < 0)
				order.add(row);
			else if (row < to)
				at--;
		// For example rows {1,2} dropped at 4 in a five-row table: order is 0,3,4 and at is 2, so
		// inserting gives 0,3,1,2,4 and the moved rows span 2 to 3.
		for (int i = 0; i < rows.length; i++)
			order.add(at + i,rows[i]);
		int[] indices = new int[order.size()];
		for (int i = 0; i < indices.length; i++)
			indices[i] = order.get(i);
		notifyRowsReordered(rows,to,indices,at,at + rows.length - 1);
		}

	/**
	 * Called after a drop: rowsFrom were dropped before row rowTo; new row i is to hold old row
	 * indicesTo[i]; the moved rows now run from startSelect to stopSelect.
	 */
	public abstract void notifyRowsReordered(int[] rowsFrom, int rowTo, int[] indicesTo, int startSelect, int stopSelect);

	/** A text naming the row, as carried by a drag. */
	public abstract String toString(int row);
	}
