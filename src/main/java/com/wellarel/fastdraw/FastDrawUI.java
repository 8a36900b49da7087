/*
 * Sets out what a FastDraw main window offers. It gives access to its JFrame, status bar,
 * Backgrounder, menu bar and toolbar, and to the editors, palettes, libraries and print panels it
 * hosts. It also has switches and queries for which of the play editor, playbook editor and print
 * preview is showing, plus a title refresh. Code with no reference to the window reaches the one
 * in use through FastDrawGUI, which reads it from the FastDrawController.
 */
package com.wellarel.fastdraw;

import com.wellarel.commons.statusbar.StatusBar;
import com.wellarel.commons.util.Backgrounder;
import com.wellarel.fastdraw.drawing.PlayEditor;
import com.wellarel.fastdraw.palette.StencilPalette;
import com.wellarel.fastdraw.playbook.PlaybookEditor;
import com.wellarel.fastdraw.playbook.PlaybookLibrary;
import com.wellarel.fastdraw.playlibrary.PlayLibraryPanel;
import com.wellarel.fastdraw.print.FDPrintPreview;
import com.wellarel.fastdraw.print.PrintStylePanel;

import javax.swing.JFrame;

/** A window FastDraw code works in; the one in use is registered with the FastDrawController. */
public interface FastDrawUI {
	JFrame getFrame();

	boolean isPlayEditorShowing();

	boolean isPlaybookEditorShowing();

	boolean isPreviewShowing();

	StatusBar getStatusBar();

	Backgrounder getBackgrounder();

	Menubar getMenubar();

	Toolbar getToolbar();

	PlayEditor getPlayEditor();

	StencilPalette getStencilPalette();

	PlaybookEditor getPlaybookEditor();

	PlaybookLibrary getPlaybookLibrary();

	PlayLibraryPanel getPlayLibrary();

	FDPrintPreview getPreviewEditor();

	PrintStylePanel getPrintOptions();

	void showPlayEditor(boolean show);

	void showPlaybookEditor(boolean show);

	void showPreview(boolean show);

	void updateTitleBar();
}
