package com.wellarel.fastscout.fastdraw;

import com.wellarel.commons.ui.layout.BorderPanel;
import com.wellarel.commons.ui.layout.FlowPanel;
import com.wellarel.commons.ui.layout.JInsetPanel;
import com.wellarel.fastdraw.FastDrawGUI;
import com.wellarel.fastdraw.Project;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;

/**
 * This dialog is used to choose multiple plays. The plays appear in a PlayViewer; user
 * selects plays by checking them in the library panel on the left, and seeing what they
 * look like on the right. Pushing the insert button sets ok to true; cancelling leaves
 * it false.
 */
public class PlaySelectorDialog extends JDialog {
	/**
	 * Field initializers run after super() and before the constructor body, so this viewer already
	 * exists and is registered as FastDraw's current UI when Project.forceCurrent runs.
	 */
	public PlayViewer viewer = new PlayViewer();

	JButton okButton = new JButton("Insert Checked Plays Into Document");

	JButton cancelButton = new JButton("Cancel");

	public boolean ok = false;

	/**
	 * Sets up and shows the dialog. In particular, project is forced as the current Project,
	 * all plays are unchecked, and then event listeners are set up to handle button presses.
	 */
	public PlaySelectorDialog(Frame f, Project project) throws Exception {
		// Modal, so setVisible(true) at the end blocks until dispose(). Callers read ok and viewer
		// only after the constructor returns.
		super(f, "Select FastDraw Plays", true);

		Project.forceCurrent(project);

		// Clearing the checks means any plays left checked from earlier use are never inserted by
		// mistake.
		project.setAllPlaysChecked(false);
		FastDrawGUI.currentPlayLibrary().updateStructure();

		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				ok = true;
				dispose();
			}
		});

		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				// Closing the window also disposes without setting ok, so it counts as a cancel.
				ok = false;
				dispose();
			}
		});

		FlowPanel buttonPanel = new FlowPanel(1, 20, 10, new Object[] { okButton, cancelButton });

		JInsetPanel tp = new BorderPanel();
		tp.setBackground(Color.white);
		tp.add(viewer, BorderLayout.CENTER);
		tp.add(buttonPanel, BorderLayout.SOUTH);
		getContentPane().add(tp);

		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

		pack();
		// This replaces the packed size. pack() still runs first so the dialog is displayable, and
		// centering must come after the final size.
		setSize(900, 600);

		// center the dialog on the screen
		Dimension size = Toolkit.getDefaultToolkit().getScreenSize();
		setLocation((size.width - getWidth()) / 2, (size.height - getHeight()) / 2);

		setVisible(true);

	}

        @Override
	public void dispose() {
		// Clears the viewer as FastDraw's current UI before the window goes away.
		viewer.dispose();
		super.dispose();
	}

}
