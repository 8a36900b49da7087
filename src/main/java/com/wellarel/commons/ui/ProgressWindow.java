/*
 * Runs a Task while showing a modal progress dialog and blocks the caller until the task ends. The
 * task reaches the dialog only through Status, whose setters copy the values and push them to the
 * bar and label on the event thread. The worker always disposes the dialog in its finally block,
 * and that is what ends the modal wait. Which thread runs the task depends on the caller: from the
 * event thread the task gets a new thread, otherwise it runs on the calling thread.
 */
package com.wellarel.commons.ui;

import com.wellarel.commons.ui.layout.BorderPanel;
import com.wellarel.commons.ui.layout.FlowPanel;
import com.wellarel.commons.util.CancelledException;
import com.wellarel.commons.util.UnhandledExceptionHandler;

import java.awt.Dimension;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * Runs a task off the event thread while a modal dialog shows its progress, and returns when the
 * task has ended. The task reports through its Status; with cancelable the dialog has a Cancel
 * button that marks the status canceled (the task checks isCanceled and stops). A task that
 * throws CancelledException counts as canceled; any other exception goes to the
 * UnhandledExceptionHandler.
 */
public class ProgressWindow
	{
	/** What a task reports to its progress window. */
	public static class Status
		{
		private final Map<String,Object> values = new HashMap<String,Object>();
		/**
		 * Volatile because the Cancel button sets it on the event thread while the task polls it
		 * on its own thread.
		 */
		private volatile boolean canceled;
		private int current, max;
		private String message;
		private JProgressBar bar;
		private JLabel label;

		/** A value left by an earlier step of the task, or null. */
		public Object get(String key)
			{
			return values.get(key);
			}

		public void put(String key, boolean value)
			{
			values.put(key,value);
			}

		public void setCancel(boolean canceled)
			{
			this.canceled = canceled;
			}

		public boolean isCanceled()
			{
			return canceled;
			}

		public void advance()
			{
			setCurrent(current + 1);
			}

		public int getCurrent()
			{
			return current;
			}

		public void setCurrent(int current)
			{
			this.current = current;
			show();
			}

		/** Sets the number of steps; while it is 0 the bar shows no measure. */
		public void setMax(int max)
			{
			this.max = max;
			show();
			}

		public void increaseMax(int steps)
			{
			setMax(max + steps);
			}

		public void setMessage(String message)
			{
			this.message = message;
			show();
			}

		private void show()
			{
			// The fields are copied into locals so the queued update shows the values as they were
			// at this call, not whatever the task sets before it runs.
			final int current = this.current, max = this.max;
			final String message = this.message;
			SwingUtilities.invokeLater(new Runnable()
				{
				public void run()
					{
					bar.setIndeterminate(max <= 0);
					// The maximum is kept at least 1 so a bar with max 0 still has a valid range
					// while it is indeterminate.
					bar.setMaximum(Math.max(max,1));
					bar.setValue(current);
					if (message != null)
						label.setText(message);
					}
				});
			}
		}

	/** Work to run under a progress window. */
	public interface Task
		{
		void run(Status status) throws Exception;
		}

	private final Status status = new Status();

	public ProgressWindow(String title, boolean cancelable, final Task task)
		{
		// The window active at construction time becomes the owner, so the dialog centers on it
		// and blocks the whole application while shown.
		final JDialog dialog = new JDialog(KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow(),title,JDialog.ModalityType.APPLICATION_MODAL);
		status.bar = new JProgressBar();
		status.bar.setPreferredSize(new Dimension(350,status.bar.getPreferredSize().height));
		status.label = new JLabel(title);
		final JButton cancel = new JButton("Cancel");
		cancel.setVisible(cancelable);
		cancel.addActionListener(new ActionListener()
			{
			public void actionPerformed(ActionEvent e)
				{
				status.setCancel(true);
				cancel.setEnabled(false);
				}
			});
		dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		dialog.addWindowListener(new WindowAdapter()
			{
			public void windowClosing(WindowEvent e)
				{
				// Closing the window acts as Cancel only when the dialog is cancelable; otherwise
				// the close request is ignored.
				if (cancel.isVisible())
					cancel.doClick();
				}
			});
		dialog.add(new BorderPanel(10,10,status.bar,status.label,null,new FlowPanel(1,0,0,cancel)).setInsets(15));
		dialog.pack();
		dialog.setLocationRelativeTo(dialog.getOwner());
		// Puts the title and an indeterminate bar (max still 0) in place before the dialog shows.
		status.show();

		Runnable work = new Runnable()
			{
			public void run()
				{
				try
					{
					task.run(status);
					}
				catch (CancelledException e)
					{
					status.setCancel(true);
					}
				catch (Throwable e)
					{
					new UnhandledExceptionHandler().uncaughtException(e);
					}
				finally
					{
					SwingUtilities.invokeLater(new Runnable()
						{
						public void run()
							{
							dialog.dispose();
							}
						});
					}
				}
			};
		if (SwingUtilities.isEventDispatchThread())
			{
			// The modal dialog keeps the event thread serving events until the task closes it.
			new Thread(work,title).start();
			dialog.setVisible(true);
			}
		else
			{
			// Off the event thread the dialog is shown later on the event thread, while this
			// thread runs the task itself and so still returns only when it ends.
			SwingUtilities.invokeLater(new Runnable()
				{
				public void run()
					{
					dialog.setVisible(true);
					}
				});
			work.run();
			}
		}

	public boolean isCanceled()
		{
		return status.isCanceled();
		}

	/** Runs r on the event thread and waits for it; runs it at once when already there. */
	public static void performUITask(Runnable r)
		{
		if (SwingUtilities.isEventDispatchThread())
			r.run();
		else
			try
				{
				SwingUtilities.invokeAndWait(r);
				}
			catch (Exception e)
				{
				throw new RuntimeException(e);
				}
		}
	}
