package com.wellarel.fastscout.print;

import com.wellarel.commons.ui.Colors;
import com.wellarel.commons.ui.Rendering;
import com.wellarel.fastscout.images.Images;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * <code>ReportEditor</code> is a <code>JComponent</code> for composing
 * reports.
 * The report is edited using a set of behaviors associated with 
 * <code>CellEditor</code> subclasses.  These behaviors, such as mouse movement, 
 * editing, selection, and response to keystrokes vary depending on the 
 * <code>Cell</code> subclass being edited.  The <code>ReportEditor</code> 
 * initializes the <code>RowEditor</code> and <code>CellEditor</code> GUI 
 * components using a <code>Report</code> object and a set of <code>CellRow</code>
 * objects.
 * 
 * <p>The <code>ReportEditor</code> implements the <code>CellDropTarget</code>
 * interface to accept topics from the library.  Cells are inserted at the
 * insertion row computed while dragging.</p>
 */
class ReportEditor extends JComponent implements RowEditorContainer, CellDropTarget {

  /**
   * Index where a dropped cell would become a new row. -1 means no insertion point and no bar is
   * drawn. A value equal to the component count means after the last row.
   */
  private int insertionRow = -1;
  
  /**
   * Target that last accepted the drag and will receive performDrop. When it changes, the old
   * target is told through handleDragOff.
   */
  private CellDropTarget currentDropTarget = null;
  
  /** Book icon drawn next to the report name. */
  private Image bookImage = Images.getImage("book_24.png");
  
  /** The report document that this component edits. */
  Report report;
  
  /** Selected cell for operations like delete, or content entry. */
  Cell selectedCell;
  
  /** The selected editor is the current root of navigation. */
  private CellEditor selectedEditor;
  
  /**
   * Reused for every scroll request so no rectangle is allocated per event.
   */
  private Rectangle scrollTarget = new Rectangle();
  /**
   * Time of the last drag-driven scroll, used to throttle scrolling to at most one per 50 ms.
   */
  private long lastScrollTime;
  
 /**
  * Create a report editor.
  */
  ReportEditor() {
    // Delete and Backspace share one case, so either key removes the selection.
    addKeyListener(new KeyAdapter() {
      public void keyPressed(KeyEvent e) {
        switch (e.getKeyCode()) {
          case KeyEvent.VK_DELETE:
          case KeyEvent.VK_BACK_SPACE: deleteSelectedCell();
        }
      }
    });
    
    // After a resize, brings the selected editor back into view.
    addComponentListener(new ComponentAdapter() {
      public void componentResized(ComponentEvent e) {
        if (selectedEditor != null) {
          scrollTarget.setRect(SwingUtilities.convertRectangle(
              selectedEditor.getParent(),
              selectedEditor.getBounds(),
              ReportEditor.this));
          // Adds a 24 pixel margin above and below, so height grows by 2 * 24 = 48.
          scrollTarget.y -= 24;
          scrollTarget.height += 48;
          scrollRectToVisible(scrollTarget);
        }
      }
    });
  }

  /** 
   * Removes the currently selected cell editor from its parent.
   */
  void deleteSelectedCell() {
    // Delete pressed with a cell selected
    if (selectedEditor != null) {
      // Unlink the editor from its parent
      selectedEditor.getParent().remove(selectedEditor);
      // Cleared so a second Delete does not act on an editor that has already been detached.
      selectedEditor = null;
    }
    revalidate();
    repaint();
  }
  
  /**
   * Inserts a page break in a new top-level row after the row
   * containing the selection.
   */
  void insertPageBreak() {
    if (selectedEditor != null) {
      // Find the row editor in a hierarchy of editors
      CellEditor rowEditor = selectedEditor;
      // Climbs to the direct child of this editor, which is the top-level row. The selection must
      // lie inside this editor, or the walk reaches a non-editor parent and the cast fails.
      while (rowEditor.getParent() != this) {
        rowEditor = (CellEditor)rowEditor.getParent();
      }
      assert (rowEditor instanceof RowEditor);
      // Report index and component index agree because rows are always added to both at the same
      // position.
      int rowIndex = report.indexOf(((RowEditor)rowEditor).getRow());
      CellRow row = new CellRow();
      PageBreakCell cell = new PageBreakCell();
      row.add(cell);
      add(rowIndex + 1, row);
      revalidate();
      repaint();
      // The selection is applied later on the event thread; see setSelectedCell.
      setSelectedCell(cell);
    }
  }
  
  /**
   * Prompts for a title and inserts a title cell in a new row before
   * the row containing the selection.
   */
  void insertTitle() {
    if (selectedEditor != null) {
      String title = JOptionPane.showInputDialog
          (selectedEditor, PrintStrings.getString("msgEditTitlePrompt"));
      // null means the dialog was cancelled. Blank titles are ignored too.
      if (title == null || title.trim().equals(""))
        return;
      
      // Find the row editor in a hierarchy of editors
      CellEditor rowEditor = selectedEditor;
      // Unlike insertPageBreak, this stops at the nearest RowEditorContainer, so a title can be
      // inserted into a nested container. It goes before the selected row, at rowIndex.
      while (!(rowEditor.getParent() instanceof RowEditorContainer)) {
        rowEditor = (CellEditor)rowEditor.getParent();
      }
      assert (rowEditor instanceof RowEditor);

      int rowIndex = ((RowEditorContainer)rowEditor.getParent()).
          indexOf(((RowEditor)rowEditor).getRow());
      CellRow row = new CellRow();
      TitleCell cell = new TitleCell(title);
      row.add(cell);
      ((RowEditorContainer)rowEditor.getParent()).add(rowIndex, row);
      revalidate();
      repaint();
      setSelectedCell(cell);
    }
  }
  
  /**
   * Inserts a blank cell after the selected cell.
   */
  void insertBlank() {
    if (selectedEditor != null) {
      // Find the row editor in a hierarchy of editors
      CellEditor rowEditor = selectedEditor;
      while (!(rowEditor.getParent() instanceof RowEditorContainer)) {
        rowEditor = (CellEditor)rowEditor.getParent();
      }
      assert (rowEditor instanceof RowEditor);
      RowEditor re = (RowEditor)rowEditor;
      // Position of the selected cell in its row. The blank is inserted right after it.
      int rowIndex = re.getRow().indexOf(selectedEditor.getCell());
      BlankCell cell = new BlankCell();
      re.add(rowIndex + 1, cell);
      revalidate();
      repaint();
      setSelectedCell(cell);
    }
  }
  
  /* (non-Javadoc)
   * @see com.wellarel.fastscout.print.RowEditorContainer#add(int, com.wellarel.fastscout.print.CellRow)
   */
  public void add(int row, CellRow cellRow) {
    // The report and the child components must stay in the same order, so both get the row at the
    // same index.
    report.add(row, cellRow);
    add(new RowEditor(cellRow, this), row);
  }

  /* (non-Javadoc)
   * @see com.wellarel.fastscout.print.RowEditorContainer#indexOf(com.wellarel.fastscout.print.CellRow)
   */
  public int indexOf(CellRow cellRow) {
    return report.indexOf(cellRow);
  }
  
  /**
   * @return Returns the report.
   */
  public Report getReport() {
    return report;
  }
  
  /**
   * Sets the <code>Report</code> to be edited by the editor.
   * @param newReport The report.
   */
  public void setReport(Report newReport) {
    // Get the editor ready
    report = newReport;
    setSelectedEditor(null);
    // Editors are rebuilt from scratch. A null report leaves the editor empty.
    removeAll();
    if (report != null)
      for (CellRow row : report)
        add(new RowEditor(row, this));
    // Sized immediately rather than waiting for the parent's layout pass.
    setSize(getPreferredSize());
    revalidate();
    repaint();
  }
  
  /**
   * @see java.awt.Component#paint(java.awt.Graphics)
   */
  public void paint(Graphics g) {
    // The hints are pushed around the whole paint, children included, and popped afterwards.
    Rendering.push(g, Rendering.normalRenderingHints);
    super.paint(g);
    Rendering.pop(g);
  }
  
  /**
   * Paints the editor navigation tree.
   * @see javax.swing.JComponent#paintComponent(java.awt.Graphics)
   */
  protected void paintComponent(Graphics g) {
    // Clear the background
    g.setColor(Color.white);
    g.fillRect(0, 0, getWidth(), getHeight());
    
    // Parent width minus four 9 pixel margins. Nothing but the background and border is drawn when
    // this is not positive.
    int elementWidth = getParent().getWidth() - 9 - 9 - 9 - 9;
    if (elementWidth > 0 && report != null && getComponentCount() != 0) {
      // Draw the hierarchy
      g.setColor(Colors.text);
      Component lastComponent = getComponent(getComponentCount() - 1);
      // Hierarchy line from below the book icon down to 12 pixels into the last row.
      g.drawLine(18, 32, 18, lastComponent.getY() + 12);
      g.drawImage(bookImage, 5, 5, null);
      g.drawString(report.getName(), 42, 21);
      
      // Draw an insertion bar if needed
      if (insertionRow != -1) {
        int lineY;
        // Rows are spaced 8 pixels apart by doLayout. The 2 pixel bar sits 5 pixels above a row,
        // or 3 below the last one, roughly centring it in the gap.
        if (insertionRow == getComponentCount()) {
          // After the last one
          lineY = lastComponent.getY() + lastComponent.getHeight() + 4 - 1;
        } else {
          lineY = getComponent(insertionRow).getY() - 4 - 1;
        }
        g.setColor(Color.red);
        g.fillRect(36, lineY, (elementWidth - 8), 2);
      }
    }
    
    // Dump a boundary
    g.setColor(Color.gray);
    g.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
  }
  
  /** (non-Javadoc)
   * @see javax.swing.JComponent#getPreferredSize()
   */
  public Dimension getPreferredSize() {
    // Width is fixed. Height comes from the last layout's positions, so it lags until layout has
    // run.
    return new Dimension(400, getReportHeight());
  }
  
  /** (non-Javadoc)
   * @see java.awt.Container#doLayout()
   */
  public void doLayout() {
    // Rows start at x = 18, y = 36 with an 8 pixel gap. For example, a parent 500 wide gives rows
    // 482 wide.
    int elementWidth = getParent().getWidth() - 9 - 9;
    int y = 36;
    for (Component c : getComponents()) {
      c.setBounds(18, y, elementWidth, c.getPreferredSize().height);
      // Uses the height just assigned, so each row starts below the previous one.
      y += c.getHeight() + 8;
    }
  }

  /**
   * Removing a row editor also removes its row from the report. An insertion point below it shifts
   * up one so it still points at the same gap.
   */
  public void remove(Component comp) {
    if (comp instanceof RowEditor) {
      RowEditor editor = ((RowEditor)comp);
      assert (editor.getRow() != null);
      // Assumes the report index equals the component index, as add keeps them.
      int row = report.indexOf(editor.getRow());
      assert (getComponent(row) == comp);
      report.remove(editor.getRow());
      if (insertionRow > row) {
        insertionRow -= 1;
      }
    }
    super.remove(comp);
  }
  
  /**
   * Returns the required height of the report.
   * @return The height of the report.
   */
  private int getReportHeight() {
    // 0 when there is no report or no rows.
    if (report != null && getComponentCount() != 0) {
      Component lastComponent = getComponent(getComponentCount() - 1);
      // Adds a 36 pixel bottom margin. For example, a last row at y = 200 with height 50 gives
      // 286.
      return lastComponent.getY() + lastComponent.getHeight() + 32 + 4;
    }
    return 0;
  }
  
  /**
   * Gets the selected cell editor.
   * @return The selected cell editor.
   */
  CellEditor getSelectedEditor() {
    return selectedEditor;
  }
  
  /**
   * Sets the selected cell editor.
   * @param newSelectedEditor The selected cell editor.
   */
  void setSelectedEditor(CellEditor newSelectedEditor) {
    // Unselect the old selection
    if (selectedEditor != null)
      selectedEditor.setSelected(false);

    // Select a new editor (if not null)
    selectedEditor = newSelectedEditor;
    if (selectedEditor != null) {
      selectedEditor.setSelected(true);
      selectedCell = selectedEditor.getCell();
      // Focus is needed so the Delete key listener receives keystrokes.
      requestFocusInWindow();
    } else {
      selectedCell = null;
    }
  }
  
  /**
   * Recursively searches for a <code>CellEditor</code> given a 
   * <code>Cell</code> object.
   * @param cell The <code>Cell</code> object to search for.
   */
  CellEditor getCellEditor(Cell cell) {
    // Returns the first editor found, or null if the cell has no editor in this tree.
    for (Component comp : getComponents()) {
      // Search for row editors, then their cell editors
      if (comp instanceof CellEditor) {
        CellEditor editor = ((CellEditor)comp).getCellEditor(cell);
        if (editor != null) {
          assert (editor.getCell() == cell);
          return editor;
        }
      }
    }
    return null;
  }
  
  /* (non-Javadoc)
   * @see com.wellarel.fastscout.print.CellDropTarget#checkDrag(com.wellarel.fastscout.print.Cell, int, int)
   */
  public void checkDrag(Cell cell, int x, int y) {
    // Check the rows
    int i;
    // Recomputed on every move. Every child is assumed to be a RowEditor.
    insertionRow = -1;
    for (i = 0; i < getComponentCount(); i++) {
      RowEditor row = (RowEditor)getComponent(i);
      // A pointer in the gap above a row inserts before that row.
      if (y < row.getY()) {
        // Insert before this row
        insertionRow = i;
        break;
      } else if (y < row.getY() + row.getHeight()) {
        // Check in the row
        Point p = SwingUtilities.convertPoint(this, x, y, row);
        // Inside a row, the row decides. If it answers -1, this editor does not become the drop
        // target.
        insertionRow = row.checkDrag(i, cell, p.x, p.y);
        break;
      }
    }
    
    // At the end of the document?
    if (i == getComponentCount())
      insertionRow = i;
    
    // Mark this as the current drop target
    if (insertionRow != -1)
      setCurrentDropTarget(this);
    
    // Scroll?
    long now = System.currentTimeMillis();
    // Scrolls at most 20 times a second, keeping a 64 pixel band centred on the pointer visible.
    if (now - lastScrollTime > 50) {
      scrollTarget.setRect(0, y - 32, getWidth(), 64);
      scrollRectToVisible(scrollTarget);
      lastScrollTime = now;
    }
    
    repaint();
  }
  
  /**
   * Delegates to the target that last accepted the drag. Without one, the drop is ignored.
   */
  public void handleDrop(Cell topicCell) {
    if (currentDropTarget != null) {
      currentDropTarget.performDrop(topicCell);
      currentDropTarget = null;
      revalidate();
      setSelectedCell(topicCell);
    }
    repaint();
  }
  
  /**
   * Deferred so the lookup runs after the current event has finished changing components. An
   * unknown cell clears the selection.
   */
  private void setSelectedCell(final Cell cell) {
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        CellEditor editor = getCellEditor(cell);
        setSelectedEditor(editor);
      }
    });
  }
  
  public void performDrop(Cell cell) {
    // With no insertion point, the row is appended at the end.
    if (insertionRow == -1)
      insertionRow = report.size();
    CellRow row = createCellRow(cell);
    report.add(insertionRow, row);
    add(new RowEditor(row, this), insertionRow);
    // Reset so the insertion bar disappears.
    insertionRow = -1;
  }
  
  /**
   * Returns the current drop target.
   * @return The current drop target.
   */
  CellDropTarget getCurrentDropTarget() {
    return currentDropTarget;
  }
  
  /**
   * Sets the current drop target.  If the current drop target is different, it
   * is notified that the drag operation is no longer over it.
   * @param newCurrentDropTarget The new drop target.
   */
  void setCurrentDropTarget(CellDropTarget newCurrentDropTarget) {
    // Only a different target is told the drag left it. Re-setting the same target does nothing.
    if (currentDropTarget != null && currentDropTarget != newCurrentDropTarget)
      currentDropTarget.handleDragOff();
    currentDropTarget = newCurrentDropTarget;
  }
  
  /**
   * Creates a cell row containing the input cell.  The cell is given 
   * a default width of 100 units.
   * @param cell The cell contained in the new row.
   * @return The new row containing the input cell.
   */
  private CellRow createCellRow(Cell cell) {
    CellRow row = new CellRow();
    // Mutates the dropped cell so it fills the row, matching getRowWidth.
    cell.setWidth(100);
    row.add(cell);
    return row;
  }
  /**
   * Returns the width of rows in the editor.
   * @return Always 100.
   */
  public int getRowWidth() {
    return 100;
  }
  

  /* (non-Javadoc)
   * @see com.wellarel.fastscout.print.CellDropTarget#notifyDragOff()
   */
  public void notifyDragOff() {
    // Clearing the target calls handleDragOff on the old one, which resets insertionRow when that
    // was this editor.
    setCurrentDropTarget(null);
    repaint();
  }

  
  /* (non-Javadoc)
   * @see com.wellarel.fastscout.print.CellDropTarget#handleDragOff()
   */
  public void handleDragOff() {
    insertionRow = -1;
  }

  
  /* (non-Javadoc)
   * @see com.wellarel.fastscout.print.CellDropTarget#getDropWidth()
   */
  public int getDropWidth() {
    // The 36 pixel left indent and 8 pixels on the right are not usable for drops.
    return getWidth() - 36 - 8;
  }
  
}
