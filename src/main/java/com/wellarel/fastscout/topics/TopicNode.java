package com.wellarel.fastscout.topics;

import com.wellarel.commons.datatree.DataTree;
import com.wellarel.commons.ui.ProgressWindow;
import com.wellarel.commons.ui.tree.ArrayNode;
import com.wellarel.commons.ui.tree.Node;
import com.wellarel.commons.ui.tree.Tree;
import com.wellarel.fastscout.ApplicationFrame;
import com.wellarel.fastscout.Data;
import com.wellarel.fastscout.EditorPanel;
import com.wellarel.fastscout.documents.Document;
import com.wellarel.fastscout.elements.Element;
import com.wellarel.fastscout.images.Images;
import com.wellarel.fastscout.ui.editor.RestoreDefaultsAction;

import java.awt.Component;
import java.awt.Font;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/** Node that represents a topic */

public class TopicNode extends ArrayNode {

  Topic topic;
  Element element;
  private String editorPanelName;
  private DataTree editingDocumentTopic;

  /**
   * Creates a new instance of TopicNode
   * 
   * @param label
   *          the label of the new topic
   * @throws Exception
   *           on an error
   */
  public TopicNode(String label) throws Exception {
    this(label, true);
  }

  /**
   * Creates a new instance of TopicNode
   * 
   * @param label
   *          the label of the new topic
   * @param isopen
   *          is the topic open or closed
   * @throws Exception
   *           on an error
   */
  public TopicNode(String label, boolean isopen) throws Exception {
    this(new Topic(label), isopen);
  }

  public TopicNode(Topic topic, boolean isopen) throws Exception {
    super(null, null);
    this.topic = topic;
    this.element = Element.newInstance(topic.getUuid());
    // Any change to the element marks the whole data set dirty and refreshes the title bar.
    element.addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
        Data.setDataDirty(true);
        ApplicationFrame.updateTitleBar();
      }
    });
    // The returned name is what notifySelected uses to show this element's editor.
    editorPanelName = ApplicationFrame.getEditorPanel().register(
        element.getEditorPanel());
    setOpen(isopen);
  }

  /**
   * Returns the label of the topic.
   */
  @Override
  public String getLabel() {
    return element.getLabel();
  }

  @Override
  public Image getIcon() {
    return Images.getImage("shapes_24.png");
  }

  /**
   * Returns the element to which this node corresponds.
   */
  public Element getElement() {
    return element;
  }

  /** Returns the UUID of this node. */
  public String getUuid() {
    return topic.getUuid();
  }

  /** Returns the topic to which this node corresponds. */
  public Topic getTopic() {
    return topic;
  }

  /**
   * Returns the data of this topic in the currently opened document. It is replaced when another document is loaded,
   * so do not keep it.
   */
  public DataTree getData() {
    return editingDocumentTopic;
  }

  /**
   * Stores any data this TopicNode may be holding for elements back into the document and marks the element as not
   * dirty
   */
  public void flushTopic() {
    // The lock is the class, not this node, so flushes from every TopicNode run one at a time.
    synchronized (TopicNode.class) {
      if (editingDocumentTopic != null) {
        element.storeEditor(editingDocumentTopic);
        element.setDirty(false);
      }
    }
  }

  /** Uses the Document specified to base this element's to-disk stored data on */
  public void setDocument(final Document doc) {

    // Flush first so pending edits go into the old document's topic data before it is replaced.
    if (editingDocumentTopic != null)
      flushTopic();

    editingDocumentTopic = doc.getTopic(getUuid());
    // Empty topic data means the document holds nothing for this topic yet, so the topic tree
    // initializes it instead of loading the editor.
    if (editingDocumentTopic.isEmpty()) {
      ApplicationFrame.getTopicTree().initializeTopic(this);
    } else {
      element.initEditor(doc, editingDocumentTopic);
      element.setDirty(false);
    }

  }

  /**
   * Called to set this TopicNode's sourcedata to a different value.
   * 
   * @param doc
   *          the editing document, on which data will be ultimately stored
   * 
   */
  void initialize(ProgressWindow.Status status, final Document doc) {

    // Checked only with assertions enabled: either there is no data yet, or it is the document's
    // own data for this topic and still equal to the topic defaults.
    assert editingDocumentTopic == null
        || editingDocumentTopic == doc.getTopic(topic.getUuid())
        && element.isEmpty(editingDocumentTopic,
            topic.getDefaults());

    // Fetch the topic into the document
    editingDocumentTopic = doc.getTopic(topic);
    // Runs before the timestamping below, so data created here is also stamped with the creation
    // date.
    element.initializeInstance(editingDocumentTopic, doc, status);

    // Timestamp all data with the document's creation date
    editingDocumentTopic.markAllToTimestamp(doc.getCreationDate().getTime());

    // Load the data into the editor and mark it as not dirty
    ProgressWindow.performUITask(new Runnable() {
      public void run() {
        element.initEditor(doc, editingDocumentTopic);
        // Cleared after initEditor, so the dirty flag ends false whatever loading did to it.
        element.setDirty(false);
      }
    });

  }

  public void restoreDefaults(ProgressWindow.Status status) {
    final Document doc = ApplicationFrame.getTopicTree().getDocumentNode()
        .getDocument();
    assert editingDocumentTopic != null;
    // Needs topic data from an earlier setDocument or initialize. Data is stamped with the current
    // time here, not the creation date, and the dirty flag is left as it is.
    element.restoreDefaults(editingDocumentTopic, doc, status);
    editingDocumentTopic.markAllToTimestamp(System.currentTimeMillis());
    ProgressWindow.performUITask(new Runnable() {
    public void run() {
        element.initEditor(doc, editingDocumentTopic);
      };
    });
  }

  /**
   * Called when the data in the currently opened document has changed and this element must refresh. Does nothing if
   * this node has no topic data yet
   */
  public void updateData(ProgressWindow.Status status) {

    /* Nothing to update without topic data */
    if (editingDocumentTopic == null)
      return;

    /* If the element is dirty, flush any changes back to the editingDocument */
    ProgressWindow.performUITask(new Runnable() {
      public void run() {
        // Only dirty edits are written back, before the stats update and the reload below, which
        // would otherwise replace them.
        if (element.isDirty())
          element.storeEditor(editingDocumentTopic);
      }
    });

    /* Load any new data from the currentDocument into our element */
    final Document doc = ApplicationFrame.getTopicTree().getDocumentNode()
        .getDocument();

    element.updateStats(editingDocumentTopic, doc, status);

    /*
     * Refresh this node's GUI. Done last as to allow creation of sub-windows and such called by the updaters
     */
    ProgressWindow.performUITask(new Runnable() {
      public void run() {
        element.initEditor(doc, editingDocumentTopic);
      }
    });

  }

  /** Updates the children of this tree node to reflect the current datamodel */
  public void updateChildren() {

    // Replace all the children with the new model
    clear();
    // One leaf per child index of the element.
    for (int i = 0; i < element.getChildCount(); i++) {
      add(new TopicChildLeaf(element, i));
    }
  }

  /** Is the tree node a leaf, true when the element has no children */
  @Override
  public boolean isLeaf() {
    return (element.getChildCount() == 0);
  }

  /** Whether this element can be dragged */
  @Override
  public boolean isDraggable() {
    return !ApplicationFrame.getTopicTree().isFiltered();
  }

  /** Whether this element can be dropped, onto the other specified node */
  @Override
  public boolean isDropable(final Tree tree, final Node node, final Node parent,
      final Node insertPoint) {
    // Any drop target except the document node is accepted.
    if (insertPoint instanceof DocumentNode)
      return false;
    else
      return true;
  }

  /** Called when this node has been dropped on the specified node */
  @Override
  public void drop(final Tree tree, final Node node, final Node parent,
      final Node insertPoint) {

    if (insertPoint == this) {
      return;

    } else if (insertPoint instanceof CategoryNode) {
      ((ArrayNode) node).remove(this);
      ((CategoryNode) insertPoint).add(0, this);
      topic.setCategory(insertPoint.getLabel());

    } else if (insertPoint instanceof TopicNode) {
      ((ArrayNode) node).remove(this);
      // The index is taken after this node was removed, so a target at index 2 puts this node at
      // 3, right after the target. The parent must be a CategoryNode.
      int pos = ((CategoryNode) parent).indexOf(insertPoint) + 1;
      ((CategoryNode) parent).add(pos, this);
      topic.setCategory(parent.getLabel());

    } else if (insertPoint instanceof TopicChildLeaf) {
      // Dropping a topic onto one of its own child leaves does nothing.
      if (this == parent)
        return;

      // Insert after the topic owning the leaf, in that topic's category
      ((ArrayNode) node).remove(this);
      ((CategoryNode) tree.getParent(parent)).add(
          ((CategoryNode) tree.getParent(parent)).indexOf(parent) + 1, this);
      // The leaf's parent is a topic, and that topic's parent is the category this node joins.
      topic.setCategory(((CategoryNode) tree.getParent(parent)).getLabel());

    }
    // Reached for every drop except the two early returns, even when no branch moved the node.
    ApplicationFrame.getTopicTree().storeTree();
  }

  /**
   * Returns true if this Topic current has a child with the specified label
   * 
   * @param label
   *          the name of the child to find
   * @return has the child
   */
  public boolean hasChild(String label) {
    Iterator<Node> i = this.iterator();
    while (i.hasNext()) {
      // The label must not be null, or this throws a NullPointerException for any node with
      // children.
      if (label.equals(i.next().getLabel())) {
        return true;
      }
    }
    return false;
  }

  /** Notification that this Node has just been selected by the user */
  @Override
  public void notifySelected() {
    ApplicationFrame.getEditorPanel().show(editorPanelName, getLabel());
    EditorPanel.richTextToolbar.setElement(element, false);
    element.notifySelected();
  }

  /** Notification that this Node has just been deselected by the user */
  @Override
  public void notifyDeselected() {
    // Flushed before the editor panel is cleared, so unsaved edits are kept.
    flushTopic();
    ApplicationFrame.getEditorPanel().clear();
    super.notifyDeselected();
  }

  /** Show pop-up menu on the given location for the Node */
  @Override
  public void notifyPopupTrigger(final Component c, int x, int y) {
    JPopupMenu menu = new JPopupMenu();

    // Register all of the editor actions for the document
    for (Action a : element.getActions())
      menu.add(new JMenuItem(a));

    // Add the "Edit Defaults" action
    menu.addSeparator();
    menu.add(new JMenuItem(new AbstractAction("Edit Defaults...") {

      public void actionPerformed(ActionEvent e) {

        TopicDefaultsDialog dialog = new TopicDefaultsDialog(ApplicationFrame
            .getInstance(), getUuid());

        // Only when the dialog was not canceled: the configuration is re-initialized, then the
        // defaults are applied again.
        if (!dialog.isCanceled()) {
          getElement().initConfiguration(getElement().getConfiguration());
          new RestoreDefaultsAction("apply the new defaults")
              .actionPerformed(e);
        }
      }

    }));

    menu.show(c, x, y);
  }

  /**
   * Return a font (from the standard tree font) that is bold if the topic holds data other than the defaults
   */
  @Override
  public Font getFont(Tree tree) {
    // Plain while the topic data matches the element defaults, bold once it differs.
    return tree.getFont().deriveFont(
        element.isEmpty(editingDocumentTopic, element.getDefaults()) ? Font.PLAIN
            : Font.BOLD);
  }

}
