/*
 * Builds the restore point from the whole frame, handed to the generic restore point's
 * constructor, so the snapshot covers the frame as a whole.
 */
package com.wellarel.fastdraw.drawing.undo;

import com.wellarel.fastdraw.drawing.Frame;
import com.wellarel.fastdraw.stencil.Stencil;

import java.util.List;

/** Taken before stencils are changed: undoing puts the frame back as it was. */
class UndoModifyStencils extends GenericRestorePoint
{
  UndoModifyStencils(Frame frame, List<Stencil> modifying)
  {
    super(frame);
  }
}
