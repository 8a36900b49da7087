/*
 * Groups several restore points under one play and applies them in the order they were added.
 */
package com.wellarel.fastdraw.drawing.undo;

import com.wellarel.fastdraw.drawing.Play;

import java.util.ArrayList;
import java.util.List;

/** Several undo steps rolled up into one (RestoreManager.Mark.rollup). */
class HybridRestorePoint extends RestorePoint
{
  private final List<RestorePoint> points = new ArrayList<RestorePoint>();

  HybridRestorePoint(Play play)
  {
    super(play);
  }

  /** Points come newest first, as they are popped off the undo stack. */
  void add(RestorePoint point)
  {
    points.add(point);
  }

  public void apply(boolean includeFrames)
  {
    // Applied in list order, newest first, so each older snapshot is written over the newer ones
    // and the play ends as it was before the oldest step.
    for (RestorePoint point : points)
      point.apply(includeFrames);
  }

  /** Selects as the oldest step, the last one undone, had it. */
  protected void restoreSelectionImpl(boolean forRedo)
  {
    // Needs at least one point; the one added last is the oldest.
    points.get(points.size() - 1).restoreSelection(forRedo);
  }
}
