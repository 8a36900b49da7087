package com.wellarel.commons.ui.layout;

/** A panel with a MatrixLayout holding the given parts, row by row. */
public class MatrixPanel extends JInsetPanel
	{
	public MatrixPanel(int rows, int cols, Object[] items)
		{
		this(rows,cols,0,0,items);
		}

	public MatrixPanel(int rows, int cols, int hgap, int vgap, Object... items)
		{
		super(new MatrixLayout(rows,cols,hgap,vgap));
		add(items);
		}
	}
