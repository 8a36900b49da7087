/*
 * Mutable set of switches read by Court.render and by each stencil's render; each FrameEditor
 * keeps its own copy at these defaults.
 */
package com.wellarel.fastdraw.court;

/**
 * What to draw of a frame. drawLineOfScrimmage concerns football fields only; the basketball court
 * has no line of scrimmage.
 */
public class RenderProperties {
	public boolean drawGrid = false;
	public boolean fillColorBackground = true;
	public boolean drawCourtLines = true;
	public boolean drawBallLocation = true;
	public boolean drawLineOfScrimmage = true;
	/** Drawing a stencil at icon size on the stencil palette. */
	public boolean isPaletteIcon = false;
}
