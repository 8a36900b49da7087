/*
 * Draws a two-tab strip, each tab TABWIDTH by TABHEIGHT, and turns a mouse press into an
 * ApplicationFrame.setMode call for the tab under the pointer. Painting picks an "on" or "off"
 * image for each tab from selectedIndex, which changes only through setSelectedTab. The component
 * is focusable so that Ctrl key combinations pressed on it can open internal tools or run bulk
 * data changes, each bulk change guarded by a yes/no dialog.
 */
package com.wellarel.fastscout;

import com.wellarel.commons.Commons;
import com.wellarel.commons.datatree.DataTreeViewer;
import com.wellarel.commons.ui.Rendering;
import com.wellarel.commons.util.JVMHeapMonitor;
import com.wellarel.fastscout.images.Images;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.JComponent;
import javax.swing.JOptionPane;

/**
 * This class controls all of the functionality in the tabs located along the top of the application frame.
 *
 */

@SuppressWarnings("serial")
public class ModeSelector extends JComponent 
{
	/**
	 * Index of the tab drawn as active; setSelectedTab keeps it at 0 or 1.
	 */
	private int selectedIndex = 0;

	public static final int TABWIDTH = 140;
	public static final int TABHEIGHT = 68;

	private Image[] icons;

	@Inject public ModeSelector(@Named("Document")String documentName)
	{
		super();

		this.addMouseListener(new MouseAdapter() 
		{
			public void mousePressed(MouseEvent evt) 
			{
				// Taking focus here is what lets the Ctrl shortcuts in processKeyEvent reach this
				// component.
				ModeSelector.this.requestFocus();

				int cx = evt.getX();
				// Integer division maps the x position to a tab: x = 200 gives 200 / 140 = 1, the
				// second tab. An x of 280 or more matches no case and only repaints.
				switch (cx / TABWIDTH)
				{
				case 0:
					ApplicationFrame.getInstance().setMode(0);
					break;
				case 1:
					ApplicationFrame.getInstance().setMode(1);
					break;
				}
				ModeSelector.this.repaint();
			}
		});

		// Icons are stored as on/off pairs per tab, so tab i uses slots 2*i and 2*i+1. The first
		// tab's image names are built from the lowercased document name, and the second tab's are
		// fixed.
		String ops = documentName.toLowerCase();
		this.icons = new Image[]
		                       {
				Images.getImage(ops + "tab68x140.png"),
				Images.getImage(ops + "tab68x140_off.png"),

				Images.getImage("previewtab68x140.png"),
				Images.getImage("previewtab68x140_off.png")
		                       };
	}

	public int getSelectedTab()
	{
		return this.selectedIndex;
	}

	public void setSelectedTab(int value)
	{
		if (value < 0 || value >= 2) throw new IllegalArgumentException();
		this.selectedIndex = value;
	}

	public Dimension getPreferredSize()
	{
		// 2 * 140 by 68, so 280 by 68 pixels, exactly the width of the two tabs.
		return new Dimension(2 * TABWIDTH, TABHEIGHT);
	}

	protected void paintComponent(Graphics g)
	{
		Rendering.push(g, Rendering.normalRenderingHints);

		Font font = g.getFont();
		g.setFont(font.deriveFont(Font.BOLD));
		int ox = TABWIDTH;

		for (int i = 0; i < 2; i++)
		{
			// For tab 1 when selectedIndex is 0, slot 2*1+1 = 3 is used, the second tab's off
			// image. The x offset centres the image within its 140-pixel slot.
			g.drawImage(this.icons[2 * i + ((i == this.selectedIndex) ? 0 : 1)], i * ox + (ox - this.icons[i].getWidth(null)) / 2, 0, null);
		}

		Rendering.pop(g);
	}

	public boolean isFocusCycleRoot()
	{
		return super.isFocusCycleRoot();
	}

	public boolean isFocusable()
	{
		return true;
	}


	protected void processKeyEvent(KeyEvent e)
	{
		// Only key presses with Ctrl held are handled here. A Ctrl press of any other key is
		// swallowed without reaching super, while every other event takes the normal path.
		if ((e.getModifiersEx() & MouseEvent.CTRL_DOWN_MASK) != 0 && e.getID() == KeyEvent.KEY_PRESSED)
		{
			if (e.getKeyCode() == KeyEvent.VK_D)
			{
				new DataTreeViewer(ApplicationFrame.getInstance(), "Internal Data", Data.data);
			}
			else if (e.getKeyCode() == KeyEvent.VK_H)
			{
				if (JOptionPane.YES_OPTION == JOptionPane.showConfirmDialog(Commons.getAppFrame(), "<html>Are you sure you want to run the HTML fixer?<br><br>If you don't know what this means, press No.", Commons.getAppName(), JOptionPane.YES_NO_OPTION))
				{
					// The file is read before closeAction, and the fixer and exit run only when
					// closeAction returns true.
					File f = Data.getFile();
					if (Data.closeAction(ApplicationFrame.getInstance()))
					{
						HtmlFixer.fixFile(f);
						ApplicationFrame.getInstance().exit();
					}
				}
			}
			else if (e.getKeyCode() == KeyEvent.VK_N)
			{
				if (JOptionPane.YES_OPTION == JOptionPane.showConfirmDialog(Commons.getAppFrame(), "<html>Are you sure you want to set archive=false, timestamp=0 on all data?<br><br>If you don't know what this means, press No.", Commons.getAppName(), JOptionPane.YES_NO_OPTION))
				{
					Data.data.markAllToArchive(false);
					Data.data.markAllToTimestamp(0L);
				}
			}
			else if (e.getKeyCode() == KeyEvent.VK_T)
			{
				if (JOptionPane.YES_OPTION == JOptionPane.showConfirmDialog(Commons.getAppFrame(), "<html>Are you sure you want to set archive=true, timestamp=now on all data?<br><br>If you don't know what this means, press No.", Commons.getAppName(), JOptionPane.YES_NO_OPTION))
				{
					Data.data.markAllToArchive(true);
					Data.data.markAllToTimestamp(System.currentTimeMillis());
				}
			}
			else if (e.getKeyCode() == KeyEvent.VK_U)
			{
				Data.upgradeDataVersion(Data.data, true, false);
			}
			else if (e.getKeyCode() == KeyEvent.VK_M)
			{
				new JVMHeapMonitor(Commons.getAppFrame());
			}
		}
		else
		{
			super.processKeyEvent(e);
		}
	}
}
