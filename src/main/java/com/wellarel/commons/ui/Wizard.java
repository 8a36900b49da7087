/*
 * Drives a page-by-page dialog: pages live in a list, current points to the one on show, and the
 * three buttons move through the list. Back and Next ask step for the nearest included page in
 * their direction, tell the leaving page through notifyPageHidden, then showPage the new one,
 * which asks it for button states and refreshes the buttons. Cancel and Done both dispose the
 * dialog, which ends the modal show.
 */
package com.wellarel.commons.ui;

import com.wellarel.commons.ui.layout.BorderPanel;
import com.wellarel.commons.ui.layout.BottomPanel;
import com.wellarel.commons.ui.layout.JInsetPanel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A modal dialog that leads through its pages in the order they were added, skipping pages that
 * are not included. Each page sets which of Cancel, Back and Next it allows, and whether it is the
 * last: then Next reads Done and closes the wizard. show() opens it on the first page and returns
 * once it is closed.
 */
public class Wizard extends JDialog
	{
	/** One step of a wizard, headed by its title. */
	public abstract static class Page extends JInsetPanel
		{
		private final String title;
		private Wizard wizard;
		/**
		 * Button states as last set by the page; updateButtons reads them, and done also decides
		 * whether Next closes the wizard.
		 */
		private boolean cancel, back, next, done;

		public Page(LayoutManager layout, String title)
			{
			super(layout);
			this.title = title;
			setBackground(Colors.light);
			setOpaque(true);
			setInsets(10);
			}

		/** Called each time the page is shown; it sets its button states here. */
		protected abstract void notifyPageShown(Wizard wizard);

		/** Called when the page is left: back when going back, finished when Done closes the wizard. */
		protected void notifyPageHidden(Wizard wizard, boolean back, boolean finished)
			{}

		/** Whether Next (or Done) may leave the page. */
		protected boolean confirmNext()
			{
			return true;
			}

		/** As confirmNext(), told the modifier keys held on the click (ActionEvent masks). */
		protected boolean confirmNext(int modifiers)
			{
			return confirmNext();
			}

		/** Whether the page is shown at all; asked when Next or Back reaches it. */
		protected boolean isIncluded()
			{
			return true;
			}

		public void setButtonStates(boolean cancel, boolean back, boolean next, boolean done)
			{
			this.cancel = cancel;
			this.back = back;
			this.next = next;
			this.done = done;
			// The wizard link is set by showPage, so states set before the page is first shown are
			// only stored and take effect then.
			if (wizard != null && wizard.current == this)
				wizard.updateButtons();
			}
		}

	private final ArrayList<Page> pages = new ArrayList<Page>();
	private Page current;
	private final JLabel title = new JLabel();
	private final JPanel holder = new JPanel(new BorderLayout());
	private final JButton cancel = new JButton("Cancel"), back = new JButton("< Back"), next = new JButton("Next >");

	public Wizard(JFrame owner, String title)
		{
		super(owner,title,true);
		this.title.setFont(this.title.getFont().deriveFont(Font.BOLD,16f));
		getContentPane().add(new BorderPanel(10,10,holder,this.title,null,new BottomPanel(2,10,back,next,cancel)).setInsets(10));
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter()
			{
			public void windowClosing(WindowEvent e)
				{
				// Closing the window counts as Cancel only while Cancel is enabled; otherwise it
				// is ignored.
				if (cancel.isEnabled())
					cancel.doClick();
				}
			});
		cancel.addActionListener(new ActionListener()
			{
			public void actionPerformed(ActionEvent e)
				{
				current.notifyPageHidden(Wizard.this,false,false);
				dispose();
				}
			});
		back.addActionListener(new ActionListener()
			{
			public void actionPerformed(ActionEvent e)
				{
				Page page = step(-1);
				if (page == null)
					return;
				current.notifyPageHidden(Wizard.this,true,false);
				showPage(page);
				}
			});
		next.addActionListener(new ActionListener()
			{
			public void actionPerformed(ActionEvent e)
				{
				// If the current page refuses, the click does nothing: no page is told anything
				// and the wizard stays put.
				if (!current.confirmNext(e.getModifiers()))
					return;
				boolean finished = current.done;
				Page page = finished ? null : step(1);
				// With no included page ahead, Next does nothing, so the current page is not told
				// it was hidden.
				if (!finished && page == null)
					return;
				current.notifyPageHidden(Wizard.this,false,finished);
				if (finished)
					dispose();
				else
					showPage(page);
				}
			});
		}

	public void add(Page page)
		{
		pages.add(page);
		}

	/** Removes the pages that follow page. */
	public void removeAfter(Page page)
		{
		// If page is not in the list, indexOf gives -1 and every page is removed.
		pages.subList(pages.indexOf(page) + 1,pages.size()).clear();
		}

	public JDialog getDialog()
		{
		return this;
		}

	/**
	 * The next (or previous) included page from the current one, or null. A page passed over is
	 * still told it is shown and hidden, so it settles its choice (e.g. the only worksheet of a
	 * workbook, or no topics for a document missing from the working file).
	 */
	private Page step(int direction)
		{
		// Starts one past the current page; with no current page indexOf gives -1, so step(1)
		// begins at the first page.
		for (int i = pages.indexOf(current) + direction; i >= 0 && i < pages.size(); i += direction)
			if (pages.get(i).isIncluded())
				return pages.get(i);
			else
				{
				pages.get(i).notifyPageShown(this);
				pages.get(i).notifyPageHidden(this,direction < 0,false);
				}
		return null;
		}

	public void showPage(Page page)
		{
		if (current != null)
			holder.remove(current);
		current = page;
		page.wizard = this;
		holder.add(page);
		title.setText(page.title);
		page.notifyPageShown(this);
		updateButtons();
		Dimension size = getPreferredSize();
		// The dialog only grows to fit each page, never shrinks, so it keeps a steady size while
		// going back and forth.
		setSize(Math.max(getWidth(),size.width),Math.max(getHeight(),size.height));
		holder.revalidate();
		holder.repaint();
		}

	private void updateButtons()
		{
		cancel.setEnabled(current.cancel);
		back.setEnabled(current.back);
		next.setEnabled(current.next);
		next.setText(current.done ? "Done" : "Next >");
		}

	/** Opens the wizard on its first page; returns once it is closed. */
	@SuppressWarnings("deprecation")
	public void show()
		{
		// The first page is set up only once; showing the wizard again resumes on the current
		// page.
		if (current == null)
			{
			showPage(step(1));
			setLocationRelativeTo(getOwner());
			}
		super.show();
		}
	}
