/*
 * Fills a JMenu from a tab-separated list fetched over HTTP and filtered by two bit masks.
 * rebuildMenu copies the masks, fetches on a new thread and hands the text to fill on the event
 * thread, so the menu itself is only changed there. Masks set later affect only the next rebuild.
 */
package com.wellarel.commons.ui;

import com.wellarel.commons.util.BrowserLauncher;
import com.wellarel.commons.util.HTTPUtils;

import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.JMenu;
import javax.swing.SwingUtilities;

/**
 * A menu of web links read from a list at a URL; choosing one opens it in the browser. Each line
 * of the list reads "mask1 TAB mask2 TAB title TAB url", the masks as numbers (decimal or 0x hex).
 * A link is listed when its mask1 shares a bit with the menu's mask1 and its mask2 one with the
 * menu's mask2. rebuildMenu fetches the list in the background and then fills the menu.
 */
public class LinkMenu extends JMenu
	{
	private final String url;
	private int mask1, mask2;

	public LinkMenu(String title, String url, int mask1, int mask2)
		{
		super(title);
		this.url = url;
		this.mask1 = mask1;
		this.mask2 = mask2;
		}

	public void setMask1(int mask1)
		{
		this.mask1 = mask1;
		}

	public void setMask2(int mask2)
		{
		this.mask2 = mask2;
		}

	public void rebuildMenu()
		{
		final int mask1 = this.mask1, mask2 = this.mask2;
		new Thread(new Runnable()
			{
			public void run()
				{
				String list;
				try
					{
					list = HTTPUtils.fetchContent(url);
					}
				catch (IOException e)
					{
					// A failed fetch is treated as an empty list, which fill turns into the single
					// disabled placeholder item.
					list = "";
					}
				final String lines = list;
				SwingUtilities.invokeLater(new Runnable()
					{
					public void run()
						{
						fill(lines,mask1,mask2);
						}
					});
				}
			},"LinkMenu").start();
		}

	void fill(String list, int mask1, int mask2)
		{
		removeAll();
		for (String line : list.split("\r?\n"))
			{
			final String[] fields = line.split("\t");
			// For example a line with mask1 0x3 passes a menu mask1 of 2 (0x3 & 2 = 2) but not one
			// of 4; lines without exactly four fields are skipped.
			if (fields.length == 4 && (Integer.decode(fields[0].trim()) & mask1) != 0 && (Integer.decode(fields[1].trim()) & mask2) != 0)
				add(new AbstractAction(fields[2])
					{
					public void actionPerformed(ActionEvent e)
						{
						BrowserLauncher.openURL(fields[3].trim());
						}
					});
			}
		if (getItemCount() == 0)
			add("(none available)").setEnabled(false);
		}
	}
