/*
 * Edits a compound cell as a vertical stack of row editors, one per cell row, with child
 * components kept in the same order as the cell's rows so that indexes match. Layout stacks the
 * rows with a fixed margin and pushes any change in total height up to the parent and the report
 * editor, and spare height is shared out among the rows. During a drag, checkDrag records an
 * insertion index, paintComponent marks it in red and performDrop consumes it. Removing a row that
 * leaves only one hands the cell back to the enclosing row editor.
 */
package com.wellarel.fastscout.print;

import com.wellarel.commons.ui.Colors;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;

import javax.swing.SwingUtilities;

/**
 * Provides an editor for a compound cell. 
 */
class CompoundCellEditor extends CellEditor implements RowEditorContainer, CellDropTarget
{
	/**
	 * -1 means no pending drop; otherwise this is the index of the row before which a dropped cell
	 * is inserted.
	 */
	private int insertionRow = -1;
	private int lastLayoutHeight;

	public CompoundCellEditor(CompoundCell cell, ReportEditor owner)
	{
		super(cell, owner);
		for (CellRow row : cell.getRows()) {
			add(new RowEditor(row, owner));
		}
	}

	@Override
	public CompoundCell getCell()
	{
		return (CompoundCell)super.getCell();
	}

	public void add(int index, CellRow row)
	{
		getCell().add(index, row);
		add(new RowEditor(row, getReportEditor()), index);
	}

	public int indexOf(CellRow row)
	{
		return getCell().indexOf(row);
	}

	@Override
	public void doLayout()
	{
		int w = getWidth();
		int h = applyLayout(w, 0);
		h -= cellMargin;		// last row doesn't have height budget
		if ( h != lastLayoutHeight ) {
			lastLayoutHeight = h;
			// Propagate the height up to the containing editor.
			setSize(getWidth(), h);
			getParent().invalidate();
			getReportEditor().validate();
		}
		// If the laid out size is less than the current height, then distribute
		// extra space.
		else if ( lastLayoutHeight < getHeight() ) {
			// Example: a height of 100, a laid-out height of 70 and three rows give 10 extra
			// pixels per row, and the remainder of the division goes unused.
			int extraHeight = (getHeight()-lastLayoutHeight)/getComponentCount();
			applyLayout(w, extraHeight);
		}
	}
	
	private int applyLayout(int w, int h)
	{
		int y = 0;
		for (Component c : getComponents()) {
			// Each row gets its preferred height plus the extra share h, and the returned y
			// includes a trailing margin after the last row.
			c.setBounds(0, y, w, c.getPreferredSize().height+h);
			y += c.getHeight()+cellMargin;
		}
		return y;
	}

	@Override
	protected void paintComponent(Graphics g)
	{
		int cx = getWidth()/2;
		int lastY = 0;
		g.setColor(Colors.medium);
		g.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 14, 14);
		g.setColor(Colors.text);
		// Paint the vertical divider lines between the contained rows.
		for (Component c : getComponents()) {
			if ( lastY > 0 )
				g.drawLine(cx, lastY, cx, c.getY());
			lastY = c.getY()+c.getHeight();
		}
		// Paint the drop mark.
		if ( insertionRow > -1 ) {
			assert(insertionRow < getComponentCount());
			Component c = getComponent(insertionRow);
			g.setColor(Color.red);
			g.fillRect(0, c.getY()-cellMargin/2-1, getWidth(), 2);
		}
	}

	@Override
	protected void paintChildren(Graphics g)
	{
		super.paintChildren(g);
		if ( isSizing() ) {
			g.setColor(Colors.activated);
			g.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 14, 14);
			paintCellWidth(g);
		}

	}

	@Override
	public Dimension getPreferredSize()
	{
		int h = 0;
		for (Component c : getComponents()) {
			h += c.getPreferredSize().height+cellMargin;
		}
		// Margins count only between rows, and the height never falls below one cell height.
		h = Math.max(h-cellMargin, cellHeight);
		return new Dimension(getCell().getWidth(), h);
	}

	@Override
	public int getSideHandleSize()
	{
		return 10;
	}

	public int getRowWidth()
	{
		// Assumes the grandparent is a row editor container and scales its row width by this
		// cell's percentage, e.g. 400 pixels at 25 gives 100.
		int w = ((RowEditorContainer)getParent().getParent()).getRowWidth();
		return Math.round(getCell().getWidth()*w/100f);
	}

	public int getDropWidth()
	{
		return getWidth();
	}

	public void performDrop(Cell cell)
	{
		if ( insertionRow == -1 )
			insertionRow = getCell().size();
		addCell(cell, insertionRow);
		insertionRow = -1;
	}

	private CellRow createCellRow(Cell c)
	{
		CellRow r = new CellRow();
		// The cell fills its new row, so its width is reset to 100 percent.
		c.setWidth(100);
		r.add(c);
		return r;
	}

	@Override
	public CellEditor getCellEditor(Cell cell)
	{
		for (Component c : getComponents()) {
			if ( c instanceof CellEditor ) {
				CellEditor ce = ((CellEditor)c).getCellEditor(cell);
				if ( ce != null )
					return ce;
			}
		}
		return null;
	}

	public void handleDragOff()
	{
		insertionRow = -1;
	}

	public void checkDrag(Cell cell, int x, int y)
	{
		insertionRow = -1;
		// A full-width cell cannot go inside a compound cell, so no insertion point is recorded.
		if ( cell.isFullWidth() )
			return;
		for (int i = 0; i < getComponentCount(); i++) {
			RowEditor comp = (RowEditor)getComponent(i);
			// A y above a row's top lies in the margin before that row, so the drop goes before
			// it; inside a row, the row editor decides, using the point converted to its own
			// coordinates.
			if ( y < comp.getY() ) {
				insertionRow = i;
				break;
			}
			else if ( y < comp.getY()+comp.getHeight() ) {
				Point p = SwingUtilities.convertPoint(this, x, y, comp);
				insertionRow = comp.checkDrag(i, cell, p.x, p.y);
				break;
			}
		}
		if ( insertionRow != -1 )
			getReportEditor().setCurrentDropTarget(this);
	}

	public void remove(Component c)
	{
		assert (c instanceof RowEditor);
		RowEditor r = (RowEditor)c;
		if ( r.getRow() != null ) {
			for (int i = 0; i < getCell().size(); i++) {
				if ( getCell().get(i) == r.getRow() ) {
					getCell().remove(i);
					// Keeps the pending drop index pointing at the same row after an earlier row
					// is removed.
					if ( insertionRow > i )
						insertionRow--;
					break;
				}
			}
		}
		// The row editor has no row and is the only one left.
		// Remove <code>this</code> editor from its parent.
		else if ( getParent() != null && getComponentCount() == 1 ) {
			getParent().remove(this);
		}
		super.remove(c);
		// This container is down to one cell row. Remove <code>this</code>
		// container and promote the row back to the row that contained
		// this container.
		if ( getCell().size() == 1 ) {
			assert getParent() instanceof RowEditor;
			((RowEditor)getParent()).assimilateCompoundCell(this);
		}
		revalidate();
	}

	public void addCell(Cell cell, int row)
	{
		CellRow r = createCellRow(cell);
		getCell().add(row, r);
		add(new RowEditor(r, getReportEditor()), row);
		revalidate();
	}
}
