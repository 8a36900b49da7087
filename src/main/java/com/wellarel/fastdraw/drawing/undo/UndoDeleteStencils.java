/*
 * A full snapshot of the frame's stencils, taken while the ones to be deleted are still there, so
 * applying it brings them back.
 */
package com.wellarel.fastdraw.drawing.undo;

import com.wellarel.fastdraw.drawing.Frame;
import com.wellarel.fastdraw.stencil.Stencil;

import java.util.List;

/**
 * Taken before stencils are deleted, while the frame still holds them: undoing puts the frame back
 * with them.
 */
class UndoDeleteStencils extends GenericRestorePoint
{
  UndoDeleteStencils(Frame frame, List<Stencil> deleting)
  {
    super(frame);
  }
}
