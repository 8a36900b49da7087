/*
 * Base of the undo entries: it records a play and a frame index within it and answers whether it
 * belongs to a given play or frame. Applying the change and restoring the selection are left to
 * subclasses.
 */
package com.wellarel.fastdraw.drawing.undo;

import com.wellarel.fastdraw.drawing.Frame;
import com.wellarel.fastdraw.drawing.FrameEditor;
import com.wellarel.fastdraw.drawing.Play;

// used internally by RestoreManager

abstract class RestorePoint
{
  Play play;
  /**
   * Stored as an index and looked up on each getFrame call; it is 0 for points built from a whole
   * play.
   */
  int frame;

  RestorePoint(Play play)
  {
    this.play = play;
    this.frame = 0;
  }
  
  protected RestorePoint(Frame frame)
  {
    this(frame.getPlay());
    this.frame = play.indexOf(frame);
    assert(this.frame != -1);
  }
  
  public Frame getFrame()
  {
    return play.get(frame);
  }

  public Play getPlay()
  {
    return play;
  }

  public boolean canApply(Play checkPlay)
  {
    return (checkPlay != null && this.play == checkPlay);
  }
  
  public boolean canApply(Frame checkFrame)
  {
    // The index is checked against the play's size before getFrame is called, so play.get is never
    // reached with an index out of range.
    return (checkFrame != null && play == checkFrame.getPlay() && frame < play.size() && checkFrame == getFrame());
  }
  
  public abstract void apply(boolean includeFrames);  // apply() may modify state in the RestorePoint
  public final void restoreSelection(boolean forRedo)
  {
    if(FrameEditor.getCurrent().getFrame() != getFrame())
      FrameEditor.setCurrent(getFrame());

    restoreSelectionImpl(forRedo);
  }
  
  protected abstract void restoreSelectionImpl(boolean forRedo);

}
