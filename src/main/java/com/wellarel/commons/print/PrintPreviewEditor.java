package com.wellarel.commons.print;

/**
 * The panel around a PrintPreviewComponent; it chooses the zoom.
 */
public interface PrintPreviewEditor {

	/**
	 * @return the zoom in percent
	 */
	float getZoom();
}
