package com.wellarel.fastscout.print;

/**
 * A part of the report editor that a dragged cell can be dropped on.
 */
interface CellDropTarget
{
	/**
	 * Puts the dropped cell where the drag last pointed.
	 */
	void performDrop(Cell cell);

	/**
	 * The drag has left this target: forget where it pointed.
	 */
	void handleDragOff();

	/**
	 * @return the width a cell dropped here gets
	 */
	int getDropWidth();
}
