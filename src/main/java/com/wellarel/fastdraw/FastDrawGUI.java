/*
 * Static shortcuts that fetch the FastDrawController instance from Commons and reach the
 * registered window, its play library or its play editor.
 */
package com.wellarel.fastdraw;

import com.wellarel.commons.Commons;
import com.wellarel.fastdraw.drawing.PlayEditor;
import com.wellarel.fastdraw.playlibrary.PlayLibraryPanel;

/** The FastDraw window in use and its parts, for code that has no reference to it. */
public class FastDrawGUI {
	public static FastDrawUI getUI() {
		return Commons.getInstance(FastDrawController.class).getCurrentUI();
	}

	/**
	 * Needs a window to be registered, because getUI returns null while none is.
	 */
	public static PlayLibraryPanel currentPlayLibrary() {
		return getUI().getPlayLibrary();
	}

	public static PlayEditor currentPlayEditor() {
		return getUI().getPlayEditor();
	}
}
