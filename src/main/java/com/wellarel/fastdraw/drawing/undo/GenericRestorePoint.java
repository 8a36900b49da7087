/*
 * Captures either a play's details with copies of all its frames, or copies of one frame's
 * stencils, and writes them back on apply. Which kind it is shows in details, which only the play
 * constructor sets. Copies are made both when the snapshot is taken and when it is applied, so the
 * stored lists are never handed to the play.
 */
package com.wellarel.fastdraw.drawing.undo;

import com.wellarel.commons.datatree.DataTree;
import com.wellarel.fastdraw.drawing.Frame;
import com.wellarel.fastdraw.drawing.Play;
import com.wellarel.fastdraw.stencil.Stencil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A snapshot taken before a change: of a whole play (its details and frames) or of the stencils of
 * one frame. Applying it puts copies of the snapshot back, so it can be applied again.
 */
class GenericRestorePoint extends RestorePoint
{
  /** Play snapshots only. */
  private DataTree details;
  private final List<Frame> frames = new ArrayList<Frame>();
  /** Frame snapshots only. */
  private final List<Stencil> stencils = new ArrayList<Stencil>();

  GenericRestorePoint(Play play)
  {
    super(play);
    // getPlayData already returns a copy, so later edits to the play leave it untouched.
    details = play.getPlayData();
    for (int i = 0; i < play.size(); i++)
      frames.add(play.get(i).copy());
  }

  GenericRestorePoint(Frame frame)
  {
    // Nothing is left out, so every stencil is saved.
    this(frame, Collections.<Stencil>emptyList());
  }

  /** A frame snapshot without the stencils left out. */
  protected GenericRestorePoint(Frame frame, List<Stencil> leftOut)
  {
    super(frame);
    for (Stencil stencil : frame.getStencils())
      if (!leftOut.contains(stencil))
        stencils.add(stencil.copy());
  }

  /** A play snapshot puts back the play's details, and its frames too when includeFrames. */
  public void apply(boolean includeFrames)
  {
    if (details != null)
    {
      // With includeFrames false only the details are restored, and the frames stay as they are.
      play.restore(details, includeFrames ? frames : null);
      return;
    }
    // getStencils is the frame's live list, so clearing and refilling it changes the frame in
    // place.
    List<Stencil> current = getFrame().getStencils();
    current.clear();
    for (Stencil stencil : stencils)
      current.add(stencil.copy());
  }

  /** The frame, which restoreSelection selects, is all the selection a frame display has. */
  protected void restoreSelectionImpl(boolean forRedo)
  {
  }
}
