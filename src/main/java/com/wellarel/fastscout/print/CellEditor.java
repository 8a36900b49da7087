package com.wellarel.fastscout.print;

import com.wellarel.commons.ui.Colors;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.LineMetrics;
import java.awt.geom.Rectangle2D;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;

/**
 * Provides a visual editor for a cell in the report editor.
 */
abstract class CellEditor extends JComponent
{
	/**
	 * Pixel sizes; cellTotal is one 24 px row plus its 8 px gap, 32.
	 */
	static final int cellHeight = 24;
	static final int cellMargin = 8;
	static final int cellTotal = cellHeight+cellMargin;
	static final int tab = 18;

	private ReportEditor reportEditor;
	private Cell cell;
	private boolean isSelected;
	private boolean isSizing;

	CellEditor(Cell cell, ReportEditor owner)
	{
		reportEditor = owner;
		this.cell = cell;
		addMouseListener(new MouseAdapter() {

			@Override
			public void mousePressed(MouseEvent e)
			{
				// The popup is checked on both press and release because platforms differ in which
				// one is the popup trigger.
				if ( e.isPopupTrigger() )
					showPopup(e);
			}

			@Override
			public void mouseReleased(MouseEvent e)
			{
				if ( e.isPopupTrigger() )
					showPopup(e);
			}
		});
	}

	private void showPopup(MouseEvent e)
	{
		JPopupMenu popup = new JPopupMenu();
		buildPopup(popup);
		popup.show(this, e.getX(), e.getY());
	}

	protected void buildPopup(JPopupMenu popup)
	{
		addPopupInsertCommands(popup);
	}

	protected void addPopupInsertCommands(JPopupMenu popup)
	{
		popup.add(new AbstractAction(PrintStrings.getString("msgAddPageBreak")) {

			public void actionPerformed(ActionEvent e)
			{
				getReportEditor().insertPageBreak();
			}
		});
		popup.add(new AbstractAction(PrintStrings.getString("msgAddTitle")) {

			public void actionPerformed(ActionEvent e)
			{
				getReportEditor().insertTitle();
			}
		});
		// Blank cells can only be inserted next to cells that don't fill the whole row.
		if(!getCell().isFullRow())
			popup.add(new AbstractAction(PrintStrings.getString("msgAddBlank")) {

				public void actionPerformed(ActionEvent e)
				{
					getReportEditor().insertBlank();
				}
			});
		
	}

	/**
	 * Returns the report editor that encloses this cell editor.
	 */
	public ReportEditor getReportEditor()
	{
		return reportEditor;
	}

	/**
	 * Returns the cell represented by this editor.
	 */
	public Cell getCell()
	{
		return cell;
	}

	/**
	 * Changes the cell represented by this editor.
	 */
	protected void setCell(Cell cell)
	{
		this.cell = cell;
	}

	/**
	 * Returns true if the cell is currently selected.
	 */
	public boolean isSelected()
	{
		return isSelected;
	}

	/**
	 * Sets or clears the selected state of the cell.
	 */
	public void setSelected(boolean isSelected)
	{
		this.isSelected = isSelected;
		repaint();
	}

	/**
	 * Returns the cell editor associated with the specified cell, if any.
	 */
	public CellEditor getCellEditor(Cell cell)
	{
		// A leaf editor matches only its own cell; container editors override this to search their
		// children.
		return (cell == getCell())? this: null;
	}

	/**
	 * Returns true if the cell is currently being sized.
	 */
	public boolean isSizing()
	{
		return isSizing;
	}

	/**
	 * Sets or clears the sizing state of the cell.
	 */
	public void setSizing(boolean isSizing)
	{
		this.isSizing = isSizing;
		repaint();
	}

	/**
	 * Returns the number of pixels on either side of the cell that responds to
	 * the size handle cursor.
	 */
	public abstract int getSideHandleSize();
	
	@Override
	public abstract Dimension getPreferredSize();
	
	/**
	 * Paints a display of the cell's width. This method assumes that the
	 * graphics context has been adjusted so that (0, 0) is at the left edge
	 * of the cell.
	 */
	protected void paintCellWidth(Graphics g)
	{
		// The width shown is the cell's share of the outermost row, rounded to a whole percent.
		String wtext = Integer.toString(Math.round(getAbsoluteCellWidth()));
		Font saved = g.getFont();
		Font cwFont = new Font("SansSerif", Font.BOLD, 9);
		g.setFont(cwFont);
		LineMetrics lm = cwFont.getLineMetrics(wtext, ((Graphics2D)g).getFontRenderContext());
		Rectangle2D bounds = cwFont.getStringBounds(wtext, ((Graphics2D)g).getFontRenderContext());
		g.setColor(Colors.activated);
		// The label background is centred on the cell, with 2 px of padding on each side.
		g.fillRect((int)(getWidth()/2-bounds.getWidth()/2-2), 0, (int)(bounds.getWidth()+4), (int)(bounds.getHeight()+1));
		g.setColor(Color.white);
		((Graphics2D)g).drawString(wtext, (int)(getWidth()/2-bounds.getWidth()/2), lm.getAscent());
		g.setFont(saved);
	}
	
	/**
	 * Computes and returns the width of this cell as a percentage of the
	 * outermost containing row, taking enclosing cell editors into account.
	 */
	private float getAbsoluteCellWidth()
	{
		float w = getCell().getWidth();
		// A nested editor sits in a row editor whose parent is the enclosing cell editor.
		if (getParent() != null && getParent().getParent() != null
			&& getParent().getParent() instanceof CellEditor) {
			// Scales by each enclosing width, e.g. a 50% cell in a 40% column is 20% of the row.
			w = w*((CellEditor)getParent().getParent()).getAbsoluteCellWidth()/100;
		}
		return w;
	}
}
