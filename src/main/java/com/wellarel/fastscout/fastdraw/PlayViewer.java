/*
 * Shows a white panel for browsing plays: a play library with Check All and Clear All links on the
 * left and a play editor at zoom 50 on the right, in a split pane whose divider position is kept
 * in the preferences. Building it registers it as the FastDraw controller's current UI and dispose
 * clears that, so each viewer should be disposed when it goes away. Callers read the checked plays
 * with getSelectedPlays. As a FastDraw UI it supplies the play editor, library, status bar and
 * frame, and throws UnsupportedOperationException for palettes, menus, toolbars, playbooks and
 * printing.
 */
package com.wellarel.fastscout.fastdraw;

import com.wellarel.commons.Commons;
import com.wellarel.commons.statusbar.StatusBar;
import com.wellarel.commons.ui.LinkButton;
import com.wellarel.commons.ui.layout.FlowPanel;
import com.wellarel.commons.util.Backgrounder;
import com.wellarel.fastdraw.FastDrawController;
import com.wellarel.fastdraw.FastDrawUI;
import com.wellarel.fastdraw.Menubar;
import com.wellarel.fastdraw.Toolbar;
import com.wellarel.fastdraw.drawing.Play;
import com.wellarel.fastdraw.drawing.PlayEditor;
import com.wellarel.fastdraw.palette.StencilPalette;
import com.wellarel.fastdraw.playbook.PlaybookEditor;
import com.wellarel.fastdraw.playbook.PlaybookLibrary;
import com.wellarel.fastdraw.playlibrary.PlayLibraryPanel;
import com.wellarel.fastdraw.print.FDPrintPreview;
import com.wellarel.fastdraw.print.PrintStylePanel;
import com.wellarel.fastscout.ApplicationFrame;
import com.wellarel.fastscout.Preferences;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JSplitPane;

public class PlayViewer extends JPanel implements FastDrawUI {

	private final PlayEditor playEditor;

	private final PlayLibraryPanel library;

	private final JSplitPane split;

	private LinkButton selectAll = new LinkButton(new AbstractAction("Check All") {
		public void actionPerformed(ActionEvent ev) {
			library.checkAllInFilter();
		}
	});

	private LinkButton selectNone = new LinkButton(new AbstractAction("Clear All") {
		public void actionPerformed(ActionEvent ev) {
			library.uncheckAll();
		}
	});

	JPanel playEditorPanel = new JPanel(new BorderLayout(10, 10));

	public PlayViewer() {
		// register this viewer as FastDraw's current UI
		Commons.getInstance(FastDrawController.class).setCurrentUI(this);

		// The library panel is handed this editor, so the editor has to be created first.
		playEditor = new PlayEditor("Play Viewer");
		library = new PlayLibraryPanel(playEditor, null, false);
		playEditor.setZoom(50);

		JPanel lib = new JPanel(new BorderLayout());
		lib.add(library, BorderLayout.CENTER);
		lib.add(new FlowPanel(1, 20, 5, new Object[] { selectAll, selectNone }), BorderLayout.SOUTH);

		// A zero minimum size lets the divider be dragged fully to either side, since JSplitPane
		// will not shrink a component below its minimum size.
		lib.setMinimumSize(new Dimension(0, 0));

		playEditorPanel.setBackground(Color.white);
		playEditorPanel.add("Center", playEditor);
		playEditorPanel.setMinimumSize(new Dimension(0, 0));
		playEditorPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		// set up the split panel; the divider position is remembered in the preferences
		split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true, lib, playEditorPanel);
		split.setBorder(BorderFactory.createEtchedBorder());
		// The divider is placed before the listener below is added, so restoring the stored
		// position does not write it straight back.
		split.setDividerLocation(Preferences.getInt("playviewer.split", 400));
		split.setEnabled(true);
		split.setDividerSize(10);
		split.addPropertyChangeListener(JSplitPane.DIVIDER_LOCATION_PROPERTY, new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent e) {
				// With continuous layout on, this fires for each step of a drag, so the preference
				// is rewritten many times while the divider moves.
				Preferences.putInt("playviewer.split", split.getDividerLocation());
			}
		});

		setBackground(Color.white);
		setLayout(new BorderLayout(0, 0));
		add("Center", split);
	}

	/** Removes this as the current UI */
	public void dispose() {
		// Clears the controller's current UI unconditionally, even if another UI has registered
		// itself since this viewer did.
		Commons.getInstance(FastDrawController.class).setCurrentUI(null);
	}

	/** Returns those plays that are checked */
	public List<Play> getSelectedPlays() {
		return library.getCheckedPlays();
	}

   @Override
   public Backgrounder getBackgrounder() {
      // The methods that throw are FastDraw UI parts this viewer has no counterpart for; code that
      // reaches them through the controller while this viewer is current will fail.
      throw new UnsupportedOperationException("PlayViewer.getBackgrounder not implemented");
   }

   @Override
   public StencilPalette getStencilPalette() {
      throw new UnsupportedOperationException("PlayViewer.getStencilPalette not implemented");
   }

   @Override
   public Menubar getMenubar() {
      throw new UnsupportedOperationException("PlayViewer.getMenubar not implemented");
   }

   @Override
   public PlaybookEditor getPlaybookEditor() {
      throw new UnsupportedOperationException("PlayViewer.getPlaybookEditor not implemented");
   }

   @Override
   public PlaybookLibrary getPlaybookLibrary() {
      throw new UnsupportedOperationException("PlayViewer.getPlaybookLibrary not implemented");
   }

   @Override
   public PlayEditor getPlayEditor() {
      return this.playEditor;
   }

   @Override
   public FDPrintPreview getPreviewEditor() {
      throw new UnsupportedOperationException("PlayViewer.getPreviewEditor not implemented");
   }

   @Override
   public PrintStylePanel getPrintOptions() {
      throw new UnsupportedOperationException("PlayViewer.getPrintOptions not implemented");
   }

   @Override
   public Toolbar getToolbar() {
      throw new UnsupportedOperationException("PlayViewer.getToolbar not implemented");
   }

   @Override
   public PlayLibraryPanel getPlayLibrary() {
      return this.library;
   }

   @Override
   public StatusBar getStatusBar() {
      // The viewer has no status bar of its own, so it lends out the application frame's one.
      return ApplicationFrame.getStatusbar();
   }

   @Override
   public JFrame getFrame() {
      // Returns the application's main frame, not the dialog that holds this panel.
      return Commons.getAppFrame();
   }

   /**
    * Ignored, because the editor is always part of the split; that is also why isPlayEditorShowing
    * is fixed at true.
    */
   @Override
   public void showPlayEditor(boolean show) {
   }

   @Override
   public void showPlaybookEditor(boolean show) {
      throw new UnsupportedOperationException("PlayViewer.showPlaybookEditor not implemented");
   }

   @Override
   public void showPreview(boolean show) {
      throw new UnsupportedOperationException("PlayViewer.showPreview not implemented");
   }

   @Override
   public boolean isPlayEditorShowing() {
      return true;
   }

   @Override
   public boolean isPlaybookEditorShowing() {
      return false;
   }

   @Override
   public boolean isPreviewShowing() {
      return false;
   }

   /**
    * Does nothing, since this panel has no title bar of its own to update.
    */
   @Override
   public void updateTitleBar() {
   }

}
