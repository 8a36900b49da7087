/*
 * Keeps the undo and redo history for the play being edited, plus one snapshot of the selected
 * play and one of the selected frame that restorePlay and restoreFrame can roll back to. Editing
 * code calls a recording method, which pushes a restore point onto the undo stack and empties the
 * redo stack. doUndo and doRedo move entries between the two stacks, apply them and refresh the
 * play editor, and only act when the top entry belongs to the play passed in. A Mark taken before
 * a multi-step edit lets that edit be undone in one go or folded into one entry.
 */
package com.wellarel.fastdraw.drawing.undo;

import com.wellarel.commons.dictionary.ProductLevel;
import com.wellarel.commons.license.License;
import com.wellarel.fastdraw.FastDrawGUI;
import com.wellarel.fastdraw.drawing.Frame;
import com.wellarel.fastdraw.drawing.Play;
import com.wellarel.fastdraw.stencil.Stencil;

import java.util.List;
import java.util.Stack;

public class RestoreManager
{
  private RestorePoint playRestorePoint = null;
  private RestorePoint frameRestorePoint = null;
  private Stack<RestorePoint> undoStack = new Stack<RestorePoint>();
  private Stack<RedoPoint> redoStack = new Stack<RedoPoint>();
  /**
   * Fixed once from the license level. When false, the recording methods, canUndo and canRedo do
   * nothing, but the play and frame snapshots still work.
   */
  private boolean undoSupported = License.getInstance().isAtLeastProductLevel(ProductLevel.ADVANCED);
  
  public boolean isUndoSupported()
  {
    return undoSupported;
  }

  public void playSelected(Play play)
  {
    // Selecting the play already snapshotted keeps the snapshot and history. A different play
    // replaces the snapshot and empties both stacks. It also drops the frame snapshot, because
    // canApply(null) is false and so frameSelected(null) always clears it.
    if(playRestorePoint != null && playRestorePoint.canApply(play))
      return;
    if(play != null)
    {
      playRestorePoint = new GenericRestorePoint(play);
      frameSelected(null);
    }
    else
      playRestorePoint = frameRestorePoint = null;
    clearStacks();
  }
  private void clearStacks()
  {
    undoStack.clear();
    redoStack.clear();
  }
  
  public void frameSelected(Frame frame)
  {
    if(frameRestorePoint != null && frameRestorePoint.canApply(frame))
      return;
    if(frame != null)
      frameRestorePoint = new GenericRestorePoint(frame);
    else
      frameRestorePoint = null;
  }
  
  public Play restorePlay(Play checkPlay)
  {
    if(playRestorePoint == null || !playRestorePoint.canApply(checkPlay))
      return null;
    // Restores the whole play including its frames. The stacks are then cleared so no undo or redo
    // is replayed on top of the restored state.
    playRestorePoint.apply(true);
    clearStacks();
    return playRestorePoint.getPlay();
  }
  
  public Frame restoreFrame(Frame checkFrame)
  {
    if(frameRestorePoint == null || !frameRestorePoint.canApply(checkFrame))
      return null;
    frameRestorePoint.apply(false);
    clearStacks();
    return frameRestorePoint.getFrame();
  }
    
  /**
   * Each recording call clears the redo stack, since a new edit after an undo starts a new line of
   * history.
   */
  public void modifyingFrame(Frame frame)                   {if(!isUndoSupported()) return;  undoStack.push(new GenericRestorePoint(frame));  redoStack.clear();}
  public void modifyingPlay(Play play)                      {if(!isUndoSupported()) return;  undoStack.push(new GenericRestorePoint(play));   redoStack.clear();}
  public void addedStencils(Frame frame, List<Stencil> stencils)           {if(!isUndoSupported()) return;  undoStack.push(new UndoAddStencils (frame, stencils)); redoStack.clear();}
  public void removingStencils(Frame frame, List<Stencil> stencils)        {if(!isUndoSupported()) return;  undoStack.push(new UndoDeleteStencils(frame, stencils)); redoStack.clear();}
  public void modifyingStencils(Frame frame, List<Stencil> stencils)       {if(!isUndoSupported()) return;  undoStack.push(new UndoModifyStencils(frame, stencils)); redoStack.clear();}
  public void recordChange(RestorePoint restorePoint)       {if(!isUndoSupported()) return;  undoStack.push(restorePoint);        redoStack.clear();}
  
  /**
   * Folds every entry pushed since the mark into one entry, so a single undo reverts them all.
   * Nothing is pushed when the mark no longer matches the stack.
   */
  public void rollupActions(Play checkPlay, Mark mark)
  {
    RestorePoint roll = mark.rollup(checkPlay);
    if(roll != null)
      undoStack.push(roll);
  }

  public boolean canUndo(Play play)
  {
    return (undoSupported && !undoStack.isEmpty() && undoStack.peek().canApply(play));
  }
  
  public boolean canRedo(Play play)
  {
    return (undoSupported && !redoStack.isEmpty() && redoStack.peek().canApply(play));
  }
  
  public void doUndo(Play checkPlay)
  {
    if(!canUndo(checkPlay))
      return;
    RestorePoint undo = undoStack.pop();
    // The redo point is built from the play before the undo is applied, and it carries the undone
    // entry so that doRedo can put it back on the undo stack.
    redoStack.push(new RedoPoint(checkPlay, undo));
    undo.apply(false);
    refreshPlayUI(checkPlay);
    // The selection is restored after the UI refresh. false marks this as an undo, where doRedo
    // passes true.
    undo.restoreSelection(false);
  }
  
  public void doRedo(Play checkPlay)
  {
    if(!canRedo(checkPlay))
      return;
    RedoPoint redo = redoStack.pop();
    undoStack.push(redo.getUnDone());
    redo.apply(false);
    refreshPlayUI(checkPlay);
    redo.getUnDone().restoreSelection(true);
  }
  
  public Mark mark(Play play)
  {
    return new Mark(play);
  }
  
  public class Mark
  {
    private RestorePoint knownTop = null;
    /**
     * MAX_VALUE when undo is off, so the size checks in restore and rollup never pass and both do
     * nothing.
     */
    private int mark = Integer.MAX_VALUE;
    
    
    private Mark(Play fromPlay)
    {
      if(undoSupported)
      {
        this.mark = undoStack.size();
        this.knownTop = (undoStack.size() > 0? undoStack.peek() : null);
      }
    }
    public void restore(Play play)
    {
      // Undoes back to the marked depth only if the entry just below the mark is still the one
      // seen when the mark was taken, which shows the stack was not cleared and refilled since.
      // Example: a mark taken at size 3 has entry 2 as knownTop; after two edits the size is 5 and
      // two undos run. A mark at 0 has no entry to compare.
      if(canUndo(play) && undoStack.size() > this.mark &&
         (this.mark == 0 || undoStack.get(this.mark - 1) == this.knownTop))
        while(undoStack.size() > mark)
          doUndo(play);
    }
    public RestorePoint rollup(Play play)
    {
      if(canUndo(play) && undoStack.size() > this.mark &&
         (this.mark == 0 || undoStack.get(this.mark - 1) == this.knownTop))
      {
        HybridRestorePoint rollup = new HybridRestorePoint(play);
        // Entries are popped newest first, so they reach the hybrid point in reverse order of
        // recording.
        while(undoStack.size() > this.mark)
          rollup.add(undoStack.pop());
        return rollup;
      }
      else
        return null;
    }
  }
  
  private void refreshPlayUI(Play play)
  {
    FastDrawGUI.currentPlayEditor().setCurrentPlay(play, true, true); // do things to the UI
    FastDrawGUI.currentPlayEditor().repaint();
    FastDrawGUI.currentPlayLibrary().updateView();
  }

}
