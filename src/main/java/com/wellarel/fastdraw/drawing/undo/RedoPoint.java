/*
 * Pairs an undone restore point with a full snapshot of the play, taken at construction before the
 * undo changes anything. Applying brings that snapshot back, and the selection is restored the way
 * the undone point would restore it.
 */
package com.wellarel.fastdraw.drawing.undo;

import com.wellarel.fastdraw.drawing.Play;

/**
 * Made just before an undo is applied: holds the undone point and a snapshot of the whole play as
 * it was before the undo, which a redo brings back.
 */
class RedoPoint extends RestorePoint
{
  private final RestorePoint unDone;
  private final GenericRestorePoint redo;

  RedoPoint(Play play, RestorePoint unDone)
  {
    super(play);
    this.unDone = unDone;
    // Taken in the constructor, so a RedoPoint must be built before the undo is applied.
    this.redo = new GenericRestorePoint(play);
  }

  RestorePoint getUnDone()
  {
    return unDone;
  }

  /** A redo always brings back the frames as well, whatever the undo changed. */
  public void apply(boolean includeFrames)
  {
    redo.apply(true);
  }

  protected void restoreSelectionImpl(boolean forRedo)
  {
    // Calls the undone point's implementation directly, skipping its restoreSelection wrapper.
    unDone.restoreSelectionImpl(forRedo);
  }
}
