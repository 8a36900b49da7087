/*
 * Lays out one editor per cell of a CellRow side by side, sizing each editor by its share of the
 * row in percent, and keeps the row model in step when editors are added, removed, wrapped or
 * unwrapped. During a drag, checkDrag works out where a dropped cell would land and records it in
 * insertionIndex, insertAbove and insertBelow. doLayout and paintComponent read those fields to
 * open gaps and draw red markers, and performDrop uses them to place the cell. A mouse adapter
 * lets the user drag the joint between two neighbouring editors to shift width from one cell to
 * the other, and reEvaluateCellWidths rescales widths to sum to 100 after inserts and removals.
 */
package com.wellarel.fastscout.print;

import com.wellarel.commons.ui.Colors;
import com.wellarel.commons.ui.MouseMultiAdapter;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

/**
 * An editor for {@link CellRow}s.
 */
class RowEditor extends CellEditor implements CellDropTarget
{
	private CellRow row;

	/**
	 * Drop position among the child editors, or -1 when there is none; a value equal to row.size()
	 * means append at the end. When insertAbove or insertBelow is set, it instead names the editor
	 * the dropped cell would be stacked onto.
	 */
	private int     insertionIndex = -1;
	private boolean insertAbove;
	private boolean insertBelow;
	/**
	 * Height from the previous layout pass. Only a change resizes this panel and revalidates its
	 * ancestors, so repeated layouts settle instead of looping.
	 */
	private int     lastLayoutHeight;

	public RowEditor(CellRow row, ReportEditor editor)
	{
		super(null, editor);
		this.row = row;
		for (Cell cell : row)
			add(cell.createEditor(editor));
		// The adapter field is already set here, because instance field initializers run before
		// the constructor body.
		addMouseListener(mouseMultiAdapter);
		addMouseMotionListener(mouseMultiAdapter);
	}

	public CellRow getRow()
	{
		return row;
	}

	@Override
	public void doLayout()
	{
		// Rows placed directly in the ReportEditor start 18 pixels in, which leaves room for the
		// lead-in line painted in paintComponent. Nested rows get 8 extra pixels instead, which
		// makes up for the 8-pixel gap taken off each editor.
		boolean topLevelRow = isTopLevelRow();
		int offX = topLevelRow ? 18 : 0;
		int offWidth = topLevelRow ? 0 : 8;
		int totalWidth = getWidth() - offX + offWidth;
		int x = offX;
		int height = 0;
		for (int i = 0; i < this.getComponentCount(); i++)
		{
			Component c = getComponent(i);
			Dimension size = c.getPreferredSize();
			// Each child's preferred width is read as a percentage of the row. For example, a
			// width of 50 in a nested row 400 pixels wide gives a total of 408, so w = 204, of
			// which 196 goes to the editor and 8 to the gap.
			int w = totalWidth * size.width / 100;
			int left = 0;
			int right = 0;
			int top = 0;
			int bottom = 0;
			// The drop target is shifted to make room for a marker. An above drop leaves 4 pixels
			// on top and 4 below, a below drop leaves 4 below, and a between-cell drop at the
			// front of a nested row indents the editor by 6 on each side.
			if (insertionIndex == i)
			{
				if (insertAbove)
				{
					top = 4;
					bottom = 4;
				}
				else if (insertBelow)
					bottom = 4;
				else if (i == 0 && !topLevelRow)
					left = right = 6;
			}
			else if (i == insertionIndex - 1 && insertionIndex == getComponentCount() && !topLevelRow)
				right = 6;
			// When appending to a nested row, the last editor gives up 6 pixels on its right for
			// the end marker.
			c.setBounds(x + left, top, w - 8 - right, size.height);
			x += w;
			height = Math.max(height, size.height + bottom);
		}
		// Row height is the tallest child plus any bottom gap. A change resizes this panel and
		// revalidates the report editor so that the rows below it move.
		if (height != lastLayoutHeight)
		{
			lastLayoutHeight = height;
			setSize(getWidth(), height);
			getParent().invalidate();
			getReportEditor().validate();
		}
		// Rows taller than the 24-pixel minimum stretch every child to full height, so
		// neighbouring cells line up. The one exception is the editor with an above or below gap,
		// which is 4 pixels shorter.
		if (getHeight() > 24)
		{
			for (int i = 0; i < getComponentCount(); i++)
			{
				Component c = getComponent(i);
				c.setSize(c.getWidth(), getHeight() - ((insertAbove || insertBelow) && insertionIndex == i ? 4 : 0));
			}
		}
	}

	private boolean isTopLevelRow()
	{
		return getParent() instanceof ReportEditor;
	}

	@Override
	protected void paintComponent(Graphics g)
	{
		// Only nested rows taller than one line get a rounded border.
		if (getHeight() > 24 && !isTopLevelRow())
		{
			g.setColor(Colors.medium);
			g.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 14, 14);
		}
		// Connector lines are drawn at y = 12: a lead-in from the left edge for top-level rows,
		// and an 8-pixel link across each gap between editors.
		int y = 12;
		int hintX = 0;
		for (int i = 0; i < getComponentCount(); i++)
		{
			Component c = getComponent(i);
			g.setColor(Colors.text);
			if (i == 0)
			{
				if (isTopLevelRow())
					g.drawLine(0, y, 18, y);
			}
			else
				g.drawLine(c.getX() - 8, y, c.getX(), y);
			// Above and below drops draw a 2-pixel red bar inside the 4-pixel gap left by
			// doLayout. A between-cell drop only records an x just left of the target editor,
			// where a vertical bar is drawn later.
			if (i == insertionIndex)
			{
				if (insertAbove)
				{
					g.setColor(Color.red);
					g.fillRect(c.getX(), c.getY() - 4, c.getWidth(), 2);
				}
				else if (insertBelow)
				{
					g.setColor(Color.red);
					g.fillRect(c.getX(), c.getY() + c.getHeight() + 2, c.getWidth(), 2);
				}
				else
					hintX = c.getX() - 4;
			}
		}
		if (insertionIndex > -1)
		{
			// An append puts the bar at the right edge; a hintX of 0 means no vertical bar is
			// drawn.
			if (insertionIndex == row.size())
				hintX = getWidth() - 4;
			if (hintX != 0)
			{
				g.setColor(Color.red);
				g.fillRect(hintX - 1, 0, 2, getHeight());
			}
		}
	}

	@Override
	public Dimension getPreferredSize()
	{
		// Width is always the constant 100. Height is at least 24, or the tallest child plus the
		// drop gap, which matches what doLayout uses.
		int h = 24;
		for (int i = 0; i < getComponentCount(); i++)
		{
			Component c = getComponent(i);
			Dimension size = c.getPreferredSize();
			h = Math.max(h, size.height + ((insertAbove || insertBelow) && i == insertionIndex ? 4 : 0));
		}
		return new Dimension(100, h);
	}

	@Override
	public void remove(Component comp)
	{
		// Removing an editor also removes its cell from the row model, lowering insertionIndex if
		// the removed cell lay before it, and detaches this row from its parent once the row is
		// empty. An editor without a cell detaches the row when it is the only child. The
		// remaining widths are rescaled to 100 afterwards.
		assert comp instanceof CellEditor;
		CellEditor editor = (CellEditor) comp;
		if (editor.getCell() != null)
		{
			for (int i = 0; i < row.size(); i++)
				if (row.get(i) == editor.getCell())
				{
					row.remove(i);
					if (insertionIndex > i)
						--insertionIndex;
					break;
				}
			if (row.isEmpty())
				getParent().remove(this);
		}
		else if (getParent() != null && getComponentCount() == 1)
			getParent().remove(this);
		super.remove(comp);
		reEvaluateCellWidths();
	}

	/**
	 * Rescales all widths so they sum to 100 and gives the rounding remainder to the last cell.
	 * For example, 30, 30, 30 gives mult 1.11 and 33 each, a total of 99, and then the last cell
	 * becomes 34. Child editors must be in the same order as the row's cells.
	 */
	private void reEvaluateCellWidths()
	{
		if (row.size() == 0)
			return;
		int sum = 0;
		for (Cell cell : row)
			sum += cell.getWidth();
		int round = 100;
		float mult = round / (1.f * sum);
		int total = 0;
		for (int i = 0; i < row.size(); i++)
		{
			assert row.get(i) == ((CellEditor) getComponent(i)).getCell();
			Cell cell = row.get(i);
			cell.setWidth(Math.round(cell.getWidth() * mult));
			total += cell.getWidth();
			getComponent(i).invalidate();
		}
		if (total != round)
		{
			Cell cell = row.get(row.size() - 1);
			cell.setWidth(cell.getWidth() + (round - total));
		}
		revalidate();
	}

	@Override
	public CellEditor getCellEditor(Cell cell)
	{
		for (Component child : getComponents())
			if (child instanceof CellEditor)
			{
				CellEditor result = ((CellEditor) child).getCellEditor(cell);
				if (result != null)
					return result;
			}
		return null;
	}

	private int getRowWidth()
	{
		// The parent must be a RowEditorContainer, otherwise this cast fails.
		return ((RowEditorContainer) getParent()).getRowWidth();
	}

	@Override
	public int getSideHandleSize()
	{
		return 0;
	}

	/**
	 * A y within 3 pixels of the top returns result unchanged, and within 3 of the bottom returns
	 * result + 1; both are left for the caller to handle. Otherwise the method always returns -1,
	 * after clearing the previous target and recording a new one, if any, in the drop fields.
	 */
	public int checkDrag(int result, Cell cell, int x, int y)
	{
		if (y < 3)
			return result;
		if (y > getHeight() - 3)
			return result + 1;
		if (insertAbove || insertBelow)
			invalidate();
		insertionIndex = -1;
		insertBelow = false;
		insertAbove = false;
		getReportEditor().setCurrentDropTarget(null);
		// min is the right edge of the previous editor minus its side handle, so x between min and
		// the next editor's left edge plus its handle is a gap between cells.
		int min = -8;
		for (int i = 0; i < getComponentCount(); i++)
		{
			CellEditor editor = (CellEditor) getComponent(i);
			// A row holding a full-row cell, or an editor without a cell, accepts no drop at all.
			if (editor == null || editor.getCell() == null || editor.getCell().isFullRow())
				return -1;
			if (x > min && x < editor.getX() + editor.getSideHandleSize() && !cell.isFullRow())
			{
				// Dropping a cell into the gap just before or after itself would not move it, so
				// it is refused.
				if (editor.getCell() == cell || i > 0 && ((CellEditor) getComponent(i - 1)).getCell() == cell)
					return -1;
				insertionIndex = i;
				getReportEditor().setCurrentDropTarget(this);
				if (i == 0)
					invalidate();
				return -1;
			}
			min = editor.getX() + editor.getWidth() - editor.getSideHandleSize();
			if (x <= min)
			{
				// Stacking above or below is only offered in rows of more than one cell and for
				// cells that are not full width. Otherwise a compound editor gets the point in its
				// own coordinates and resolves the drop itself.
				if (getComponentCount() > 1 && y < 8 && !cell.isFullWidth())
				{
					insertionIndex = i;
					insertAbove = true;
					invalidate();
					getReportEditor().setCurrentDropTarget(this);
				}
				else if (getComponentCount() > 1 && y > editor.getHeight() - 8 && !cell.isFullWidth())
				{
					insertionIndex = i;
					insertBelow = true;
					invalidate();
					getReportEditor().setCurrentDropTarget(this);
				}
				else if (editor instanceof CompoundCellEditor)
				{
					Point pt = SwingUtilities.convertPoint(this, x, y, editor);
					((CompoundCellEditor) editor).checkDrag(cell, pt.x, pt.y);
				}
				return -1;
			}
		}
		// Past the last editor, the drop appends, unless the dragged cell is already last.
		if (x > min && (getComponentCount() == 0 || ((CellEditor) getComponent(getComponentCount() - 1)).getCell() != cell))
		{
			insertionIndex = row.size();
			invalidate();
			getReportEditor().setCurrentDropTarget(this);
		}
		return -1;
	}

	public void performDrop(Cell cell)
	{
		// An above or below drop wraps the target cell in a compound cell if it is not one
		// already, then adds the new cell first or last in it. Any other drop inserts at
		// insertionIndex, or at the end when no target was recorded.
		if (insertAbove || insertBelow)
		{
			assert insertionIndex != -1;
			CellEditor editor = (CellEditor) getComponent(insertionIndex);
			if (!(editor instanceof CompoundCellEditor))
				editor = convertToCompoundCell(editor);
			((CompoundCellEditor) editor).addCell(cell, insertAbove ? 0 : editor.getComponentCount());
		}
		else
		{
			if (insertionIndex == -1)
				insertionIndex = row.size();
			add(insertionIndex, cell);
		}
		insertionIndex = -1;
	}

	void add(int index, Cell cell)
	{
		// The new cell's width is capped at an even share before it is inserted and then rescaled.
		// For example, with two cells of 50 and a new cell of 100, the new one gets 50, the sum is
		// 150, each becomes 33, and the last gets 34.
		cell.setWidth(row.size() == 0 ? 100 : Math.min(100 / row.size(), cell.getWidth()));
		row.add(index, cell);
		add(cell.createEditor(getReportEditor()), index);
		reEvaluateCellWidths();
	}

	public int getDropWidth()
	{
		// Gives the pixel width a dropped cell would get as an equal share among size + 1 cells of
		// the width minus the 18 and 8 pixel margins. For example, 2 cells and a width of 326 give
		// 33 × 300 / 100 = 99.
		return 100 / (row.size() + 1) * (getWidth() - 18 - 8) / 100;
	}

	public void handleDragOff()
	{
		insertionIndex = -1;
		insertBelow = false;
		insertAbove = false;
		invalidate();
	}

	/**
	 * Replaces the cell and editor at insertionIndex with a compound cell wrapping the old cell.
	 * super.remove skips this class's remove, which would otherwise drop the cell from the model
	 * and rescale widths. Layout runs at once so the caller can add into the new editor.
	 */
	private CellEditor convertToCompoundCell(CellEditor editor)
	{
		assert getComponentCount() > 1;
		Cell c = editor.getCell();
		row.remove(insertionIndex);
		super.remove(editor);
		CompoundCell compoundCell = new CompoundCell(c);
		CellEditor result = compoundCell.createEditor(getReportEditor());
		row.add(insertionIndex, compoundCell);
		add(result, insertionIndex);
		result.doLayout();
		doLayout();
		return result;
	}

	/**
	 * Unwraps a compound cell holding a single row: its cells take its place in order, with widths
	 * scaled from the compound's share. For example, a compound of 40 holding 50 and 50 yields 20
	 * and 20, and any rounding remainder goes to the last inserted cell.
	 */
	void assimilateCompoundCell(CompoundCellEditor editor)
	{
		for (int i = 0; i < row.size(); i++)
			if (row.get(i) == editor.getCell() && editor.getCell().size() == 1)
			{
				super.remove(editor);
				row.remove(i);
				int width = editor.getCell().getWidth();
				CellRow cellRow = editor.getCell().get(0);
				int total = 0;
				for (Cell cell : cellRow)
				{
					int cw = Math.round(cell.getWidth() * width / 100.f);
					cell.setWidth(cw);
					total += cw;
					row.add(i, cell);
					add(cell.createEditor(getReportEditor()), i);
					++i;
				}
				if (total != width)
				{
					Cell last = row.get(i - 1);
					last.setWidth(last.getWidth() + (width - total));
				}
				break;
			}
	}

	/**
	 * A press on a joint records the two neighbouring editors and their starting widths, a drag
	 * moves width between them, and a release ends sizing.
	 */
	private MouseMultiAdapter mouseMultiAdapter = new MouseMultiAdapter()
	{
		private Point   pressPoint;
		private int     jointIndex = -1;
		private int     origLeft, origRight;
		private CellEditor left, right;
		private Cursor  saveCursor = null;

		@Override
		public void mousePressed(MouseEvent e)
		{
			if (e.getButton() == MouseEvent.BUTTON1)
			{
				pressPoint = e.getPoint();
				jointIndex = findJointIndex(e);
				if (jointIndex > 0)
				{
					left = (CellEditor) getComponent(jointIndex - 1);
					right = (CellEditor) getComponent(jointIndex);
					origLeft = left.getCell().getWidth();
					origRight = right.getCell().getWidth();
					left.setSizing(true);
					right.setSizing(true);
				}
			}
		}

		// Returns i when x lies in the gap before editor i, and -1 when x is over an editor,
		// before the first one or past the last one.
		private int findJointIndex(MouseEvent e)
		{
			for (int i = 0; i < RowEditor.this.getComponentCount(); i++)
			{
				Component comp = RowEditor.this.getComponent(i);
				if (i > 0 && e.getX() < comp.getX())
					return i;
				if (e.getX() < comp.getX() + comp.getWidth())
					break;
			}
			return -1;
		}

		@Override
		public void mouseReleased(MouseEvent e)
		{
			pressPoint = null;
			jointIndex = -1;
			if (left != null)
				left.setSizing(false);
			if (right != null)
				right.setSizing(false);
		}

		@Override
		public void mouseDragged(MouseEvent e)
		{
			if (pressPoint == null || jointIndex <= 0)
				return;
			// Mouse movement is converted to percentage points of the width minus the 18-pixel
			// offset. For example, a width of 418 and a move of 40 pixels give 10 points. The two
			// widths keep their sum, and a step that would leave either cell under 8 pixels is
			// ignored.
			int delta = Math.round(100.f * (e.getX() - pressPoint.x) / (getWidth() - 18));
			int newLeft = origLeft + delta;
			int newRight = origRight - delta;
			int leftW = Math.round(getRowWidth() * newLeft / 100.f);
			int rightW = Math.round(getRowWidth() * newRight / 100.f);
			if (leftW >= 8 && rightW >= 8)
			{
				left.getCell().setWidth(newLeft);
				right.getCell().setWidth(newRight);
				left.invalidate();
				right.invalidate();
				revalidate();
				repaint();
			}
		}

		@Override
		public void mouseEntered(MouseEvent e)
		{
			// Only entering and exiting change the cursor. Over a joint it becomes a resize arrow
			// and the previous cursor is kept for restoring.
			if (findJointIndex(e) > 0)
			{
				if (saveCursor == null)
					saveCursor = getCursor();
				setCursor(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR));
			}
			else if (saveCursor != null)
			{
				setCursor(saveCursor);
				saveCursor = null;
			}
		}

		@Override
		public void mouseExited(MouseEvent e)
		{
			if (saveCursor != null)
			{
				setCursor(saveCursor);
				saveCursor = null;
			}
		}
	};
}
