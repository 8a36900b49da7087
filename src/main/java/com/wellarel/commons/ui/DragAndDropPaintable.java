package com.wellarel.commons.ui;

import java.awt.Dimension;
import java.awt.Graphics2D;

/** A drag target that paints its own drag image (see DragAndDropAction). */
public interface DragAndDropPaintable
	{
	/** Size of the image painted by paintDragImage. */
	Dimension getDragImageSize();

	/** Paints the drag image in the drag target's own coordinates. */
	void paintDragImage(Graphics2D g);
	}
