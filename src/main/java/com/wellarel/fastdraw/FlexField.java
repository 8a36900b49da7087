/*
 * Fixed description of a user-defined play detail: its label, the slot number Project gives it
 * from its position in the file, and whether it is shown.
 */
package com.wellarel.fastdraw;

/**
 * A user-defined play detail of a project. Slot n holds its value in each play (Play.getField(n));
 * slots count from 1.
 */
public class FlexField {
	private final String label;
	/**
	 * Project numbers slots by list position plus one, so the first stored field is slot 1;
	 * Play.getField keeps slot 0 for the notes.
	 */
	private final int slot;
	private final boolean visible;

	public FlexField(String label, int slot, boolean visible) {
		this.label = label;
		this.slot = slot;
		this.visible = visible;
	}

	public String getLabel() {
		return label;
	}

	public int getSlot() {
		return slot;
	}

	public boolean isVisible() {
		return visible;
	}
}
