/*
 * A frame snapshot that leaves out the given stencils, so applying it removes exactly the ones
 * that were added.
 */
package com.wellarel.fastdraw.drawing.undo;

import com.wellarel.fastdraw.drawing.Frame;
import com.wellarel.fastdraw.stencil.Stencil;

import java.util.List;

/** Taken once stencils were added: undoing takes them off the frame again. */
class UndoAddStencils extends GenericRestorePoint
{
  UndoAddStencils(Frame frame, List<Stencil> added)
  {
    super(frame, added);
  }
}
