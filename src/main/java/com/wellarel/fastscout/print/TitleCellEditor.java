/*
 * Paints a title cell as a dark rounded bar with its name centred in bold white, plus the style id
 * in brackets when one is set. The name is edited through an input dialog, opened by a
 * double-click or from the popup menu. The popup menu also offers title styles when the template
 * has any beyond the default, and deleting the selected cell.
 */
package com.wellarel.fastscout.print;

import com.wellarel.commons.ui.Colors;
import com.wellarel.commons.util.Resources;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;

/**
 * An editor for a {@link TitleCell}.
 */
class TitleCellEditor extends TopicCellEditor
{
	public TitleCellEditor(TitleCell cell, ReportEditor editor)
	{
		super(cell, editor);
		addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent e)
			{
				if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2)
					editTitle();
			}
		});
	}

	@Override
	protected void buildPopup(JPopupMenu menu)
	{
		addPopupInsertCommands(menu);

		menu.addSeparator();

		menu.add(new AbstractAction(PrintStrings.getString("msgEditTitle"))
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				editTitle();
			}
		});

		List<String> namedSections = getCell().getNamedSections(getReportEditor().getReport());
		// The style submenu appears only when there is a real choice: more than one section, or a
		// single one that is not DEFAULT.
		if (namedSections.size() > 1 || (namedSections.size() == 1 && !namedSections.get(0).equals(TopicCell.DEFAULT)))
		{
			JMenu subMenu = new JMenu(PrintStrings.getString("msgApplyStyleToTitle"));
			for (final String sectionName : namedSections)
			{
				JMenuItem item = new JMenuItem(new AbstractAction(sectionName)
				{
					@Override
					public void actionPerformed(ActionEvent e)
					{
						// Choosing DEFAULT stores null. The check icon marks the current style,
						// and a null id counts as DEFAULT.
						getCell().setPrimitiveSetId(TopicCell.DEFAULT.equals(sectionName) ? null : sectionName);
						repaint();
					}
				});
				if (sectionName.equals(getCell().getPrimitiveSetId()) ||
					(TopicCell.DEFAULT.equals(sectionName) && getCell().getPrimitiveSetId() == null))
				{
					item.setIcon(Resources.createImageIcon("images/checked.png"));
				}
				subMenu.add(item);
			}
			menu.add(subMenu);
		}

		menu.addSeparator();

		menu.add(new AbstractAction(PrintStrings.getString("msgDeleteTitle"))
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// This acts on the report editor's current selection.
				getReportEditor().deleteSelectedCell();
			}
		});
	}

	private void editTitle()
	{
		String newTitle = JOptionPane.showInputDialog(this, PrintStrings.getString("msgEditTitlePrompt"),
			getCell().getName());
		// A null means the dialog was cancelled; an empty name is still accepted.
		if (newTitle != null)
		{
			getCell().setName(newTitle);
			repaint();
		}
	}

	@Override
	public TitleCell getCell()
	{
		return (TitleCell) super.getCell();
	}

	@Override
	public Dimension getPreferredSize()
	{
		return new Dimension(100, 24);
	}

	@Override
	public int getSideHandleSize()
	{
		// With no side handle, the between-cell drop zone in RowEditor.checkDrag ends exactly at
		// this editor's left edge.
		return 0;
	}

	@Override
	protected void paintCellImage(Graphics g, boolean dragImage)
	{
		// A drag image uses its own width and a fixed height of 24, while on-screen painting uses
		// the current height.
		Dimension size = dragImage ? getDragImageSize() : getSize();
		g.setColor(Colors.dark);
		g.fillRoundRect(0, 0, size.width - 1, dragImage ? 24 : getHeight(), 14, 14);
		g.setColor(Color.white);
		Font oldFont = g.getFont();
		g.setFont(oldFont.deriveFont(Font.BOLD));
		TitleCell cell = getCell();
		String name = cell.getName();
		if (cell.getPrimitiveSetId() != null)
			name += " (" + cell.getPrimitiveSetId() + ")";
		// The text is centred on the component width with its baseline at 17, inside the 24-pixel
		// bar.
		g.drawString(name, getWidth() / 2 - g.getFontMetrics().stringWidth(name) / 2, 17);
		g.setFont(oldFont);
		if (isSelected())
		{
			g.setColor(Colors.text);
			g.drawRoundRect(0, 0, size.width - 1, (dragImage ? 24 : getHeight()) - 1, 14, 14);
		}
		// While RowEditor's adapter resizes this cell, an activated outline and the cell width are
		// drawn.
		if (isSizing())
		{
			g.setColor(Colors.activated);
			g.drawRoundRect(0, 0, size.width - 1, size.height - 1, 14, 14);
			paintCellWidth(g);
		}
	}
}
