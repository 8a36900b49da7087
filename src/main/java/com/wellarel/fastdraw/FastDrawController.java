/*
 * Holds one replaceable reference to the window in use, which FastDrawGUI reads and setCurrentUI
 * replaces.
 */
package com.wellarel.fastdraw;

/** Holds the FastDraw window in use (one per program; see FastDrawClientModule). */
public class FastDrawController {
	private FastDrawUI currentUI;

	public FastDrawUI getCurrentUI() {
		return currentUI;
	}

	/** Null when no FastDraw window is in use. */
	public void setCurrentUI(FastDrawUI ui) {
		currentUI = ui;
	}
}
