package com.wellarel.fastscout.print;

import com.wellarel.commons.ui.Colors;
import com.wellarel.commons.ui.DragAndDropAction;
import com.wellarel.commons.ui.DragAndDropPaintable;
import com.wellarel.commons.ui.MouseMultiAdapter;
import com.wellarel.commons.ui.Rendering;
import com.wellarel.fastscout.Data;
import com.wellarel.fastscout.images.Images;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

import javax.swing.JComponent;

/**
 * Provides a flat list of topics and categories whose topics can be dragged
 * into a report to create a {@link TopicCell} or a {@link PlaybookCell}.
 * 
 * @see Data#data
 */
class ReportTopicTree extends JComponent implements DragAndDropPaintable {

  /**
   * One entry of the flat list. Categories have a null uuid.
   */
  static class Topic {
    /** ID of model object. */
    String uuid;
    /** Name of model object. */
    String name;
    /** <code>true</code> if this is a topic, i.e., not a category. */
    boolean isTopic;
    /** True if this is a full-row element like a playbook or page break. */
    boolean fullRow = false;
    /** Playbook indicator. */
    boolean isPlaybook = false;
    
    Topic(String uuid, String name, boolean isTopic) {
      this.uuid = uuid;
      this.name = name;
      this.isTopic = isTopic;
      
      // Discover the playbook markers
      try {
    	// Short-circuit evaluation means isPlaybook is only looked up for non-null ids other than
    	// "PAGEBREAK". Categories stay false. Any failure in the lookup marks the entry full-row.
    	fullRow = "PAGEBREAK".equals(uuid) || (uuid != null && (isPlaybook = Data.data.putDataTree("topics").getDataTree(uuid).getString("class", "").endsWith("PlaybookElement")));
      } catch (Exception e) {
        // Fall through
        fullRow = true;
      }
    }
  }
  
  /**
   * Entry under the last press. When it is null nothing is dragged, and newCell is only meaningful
   * while this is non-null.
   */
  private ArrayList<Topic> topics = new ArrayList<Topic>();
  private Topic selected = null;
  private TopicCell newCell = null;
  private ReportEditor editor;
  
  private static final int topicSpacing = 24;
  private static final int tab = 18;
  private static final int barwidth = 12;
  /**
   * Recomputed on each paint: the widest name plus barwidth, capped at a third of the width.
   */
  private int separator = 0;
  
  private Image categoryImage = Images.getImage("folder_19.png");
  private Image topicImage = Images.getImage("shapes_24.png");

  /**
   * Creates the tree and adds drag support for adding cells to the 
   * report editor.
   * @param editor The report editor associated with this tree.
   */
  public ReportTopicTree(ReportEditor editor) {
    // Preparation
    this.editor = editor;
    refreshTopics();
    
    // Install the mouse adapter
    addMouseListener(mouseMultiAdapter);
    addMouseMotionListener(mouseMultiAdapter);
    
    // Install a DnD action to drag the topic cell
    new DragAndDropAction(this, editor) {
      {
        // Needed so checkDrag runs on every move, updating the insertion bar.
        setNotifyDropTargetDuringDrag(true);
      }
      protected void componentDropped(JComponent c, int startX, int startY, int x, int y) {
        if (selected != null) {
          editor.handleDrop(newCell);
        }
      }
      protected void componentDragged(JComponent from, int startX, int startY, int x, int y) {
        // A drag can begin without a prior press selecting anything, so the start point picks the
        // entry.
        if (selected == null)
          updateSelected(startY);
        if (selected != null)
          editor.checkDrag(newCell, x, y);
      }
      protected void componentDraggedOffTarget() {
        if (selected != null)
          editor.notifyDragOff();
      }
      protected void cleanup() {
        super.cleanup();
        // Cleared after every drag so the next drag selects afresh.
        selected = null;
      }
    };
  }
  
  /**
   * Reinitializes the topic tree from the {@link Data#data} model.
   */
  void refreshTopics() {
    topics.clear();

    String tree = Data.data.getString("topics.tree");
    if (tree != null) {
      // Lines take the form "TOPIC id" or "CATEGORY name" with an optional leading '-' that is
      // dropped. Other lines are ignored.
      for (String line : tree.split("\n")) {
        // Step over the classification
        if (line.startsWith("TOPIC ")) {
          String topic = line.substring("TOPIC ".length());
          if (topic.length() > 0 && topic.charAt(0) == '-')
            topic = topic.substring(1);
          // A topic with no configured name shows "Unknown".
          topics.add(new Topic(topic, Data.data.putDataTree("topics").
              getDataTree(topic).putDataTree("configuration").getString("name", "Unknown"), true));
        } else if (line.startsWith("CATEGORY ")) {
          String category = line.substring("CATEGORY ".length());
          if (category.length() > 0 && category.charAt(0) == '-')
            category = category.substring(1);
          topics.add(new Topic(null, category, false));
        }
      }
    }
    
    // Update
    revalidate();
    repaint();
  }

  /**
   * {@inheritDoc}
   */
  public Dimension getPreferredSize() {
      return new Dimension(200, getTreeHeight());
  }

  /**
   * Calculates the height of the tree: the row spacing times the number
   * of elements plus half a row.
   * @return The height of the tree.
   */
  private int getTreeHeight() {
    // For example, 10 entries give 24 * 10 + 12 = 252.
    return topicSpacing * topics.size() + topicSpacing / 2;
  }

  /**
   * {@inheritDoc}
   */
  protected void paintComponent(Graphics g) {
    // Setup this section
    Rendering.push(g, Rendering.normalRenderingHints);
    g.setColor(Color.white);
    g.fillRect(0, 0, getWidth(), getHeight());
    
    int y = 0;
    // Draw the vertical glue and mark the separator
    g.setColor(Colors.text);
    g.drawLine(16, y + topicSpacing / 2, 16, getHeight());
    separator = 0;
    
    for (Topic t : topics) {
      if (t.isTopic) {
        // Draw the topic icon
        g.drawLine(16, y + topicSpacing - 4, 21, y + topicSpacing - 4);
        g.drawImage(topicImage, tab + 4 + 1, y + 5, null);
        String topic = t.name;
        y += topicSpacing;
        g.drawString(topic, 54, y);
      } else {
        // Draw the category icon
        g.drawImage(categoryImage, 9, y + 8, null);
        String category = t.name;
        y += topicSpacing;
        g.drawString(category, tab * 2, y);
      }
      // Increase the seperator
      separator = Math.max(separator, g.getFontMetrics().stringWidth(t.name));
    }
    
    // Erase the tail of the vertical line
    y += topicSpacing / 2;
    g.setColor(Color.white);
    // Erases the glue line below the last entry, starting 16 pixels above the tail.
    g.drawLine(16, y - 16, 16, y + 2 * getHeight());
    
    separator = Math.min(separator + barwidth, getWidth() / 3);
  }
    
  MouseMultiAdapter mouseMultiAdapter = new MouseMultiAdapter() {
    public void mousePressed(MouseEvent e) {
      requestFocus();
      int y = e.getY();
      updateSelected(y);
    }
  };
  
  /**
   * Updates the selected prototype cell given a click-y.
   * @param y The click-y.
   */
  private void updateSelected(int y) {
    // The list starts half a row down, so ignore clicks above it
    selected = null;
    // Row = (y - 12) / 24, so y = 40 gives entry 1. The upper bound keeps the index below
    // topics.size().
    if (y >= topicSpacing / 2 && y < getTreeHeight()) {
      // Find the topic under the click
      selected = topics.get((y - topicSpacing / 2) / topicSpacing);
      // Categories cannot be dragged, and with no report there is nothing to drop into.
      if (!selected.isTopic || editor.getReport() == null) {
        selected = null;
      }
      if (selected != null) {
        // Support the playbook -- otherwise create a cell
        if (selected.isPlaybook) {
          // PlaybookCell is stored in a TopicCell field, so it must be a TopicCell.
          newCell = new PlaybookCell(selected.uuid);
        } else
          newCell = new TopicCell(selected.uuid, selected.name);
      }
    }
  }
  
  /**
   * Returns the size of the selected topic's name as drag image.
   */
  public Dimension getDragImageSize() {
    if (selected != null) {
      Rectangle2D r = getGraphics().getFont().
          getStringBounds(selected.name, ((Graphics2D)getGraphics()).getFontRenderContext());
      return new Dimension((int)r.getWidth(), (int)r.getHeight()); 
    }
    return new Dimension(0, 0);
  }

  /**
   * Paints the selected topic's name as drag image.
   */
  public void paintDragImage(Graphics2D g) {
    if (selected != null)
      g.drawString(selected.name, 0, 0);
  }

}
