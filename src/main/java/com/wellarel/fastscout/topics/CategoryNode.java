/*
 * A node in the topic tree that groups topics under a category name. The name lives in a text
 * field on an editor panel that is registered when the node is built. A user rename writes the new
 * name into each child topic, saves the tree, and rebuilds the tree once focus permanently leaves
 * the field. Drops reorder this category among the document node's children. A fake category shows
 * no editor and can't be dragged or dropped on.
 */
package com.wellarel.fastscout.topics;

import com.wellarel.commons.Commons;
import com.wellarel.commons.ui.layout.JInsetPanel;
import com.wellarel.commons.ui.layout.LeftSidePanel;
import com.wellarel.commons.ui.tree.ArrayNode;
import com.wellarel.commons.ui.tree.Node;
import com.wellarel.commons.ui.tree.Tree;
import com.wellarel.fastscout.ApplicationFrame;
import com.wellarel.fastscout.EditorPanel;
import com.wellarel.fastscout.images.Images;
import com.wellarel.fastscout.ui.FSTextField;
import com.wellarel.fastscout.ui.editor.RestoreDefaultsAction;
import com.wellarel.fastscout.ui.editor.UpdateStatsAction;

import java.awt.Component;
import java.awt.Font;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;

import javax.swing.AbstractAction;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;

public class CategoryNode extends ArrayNode {
   /**
    * Holds the category's label; getLabel reads this field directly.
    */
   private FSTextField   categoryNameField = new FSTextField(30);
   private String        editorPanelName;
   private JInsetPanel   editorPanel = new LeftSidePanel(0, 10, false, new Object[] {
         "Category Name", categoryNameField
   });
   /**
    * Set only by the three-argument constructor, after the panel is already registered.
    */
   private boolean       fakeCategory;
   /**
    * Non-null while a rebuild is pending. This keeps a rename to one focus listener.
    */
   private FocusListener finalizeRename;

   public CategoryNode( String name ) {
      this(name, true);
   }
   public CategoryNode( String categoryName, boolean isOpen ) {
      super(null, null);
      // Set without firing, so the initial name does not trigger the rename listener below.
      categoryNameField.setTextWithoutFiringEvent( categoryName );
      categoryNameField.addTextChangedByUserListener(new TextListener() {
         @Override
         public void textValueChanged(TextEvent e) {
            // Only TopicNode children get the new category; other child types are skipped.
            for ( Node child : CategoryNode.this ) {
               if ( child instanceof TopicNode )
                  ((TopicNode) child).getTopic().setCategory( categoryNameField.getText() );
            }
            ApplicationFrame.getTopicTree().storeTree();
            ApplicationFrame.getTopicTree().repaint();
            // The null check adds the focus listener once per rename, e.g. typing five characters
            // still adds just one listener.
            if ( finalizeRename == null ) {
               // Rebuild the tree once the field loses focus after a rename
               finalizeRename = new FocusAdapter() {
                  public void focusLost(FocusEvent event) {
                     // Temporary focus loss, such as to a popup, does not rebuild; the listener
                     // stays pending until a permanent focus loss.
                     if (!event.isTemporary()) {
                        // Removing the listener and clearing the field lets the next rename
                        // register a fresh one.
                        ApplicationFrame.getTopicTree().rebuild();
                        categoryNameField.removeFocusListener( this );
                        finalizeRename = null;
                     }
                     }
                  };
               categoryNameField.addFocusListener( finalizeRename );
            }
            }
         });
      // The returned name is what notifySelected later passes to show.
      editorPanelName = ApplicationFrame.getEditorPanel().register(editorPanel);
      setOpen(isOpen);
      }

   
   public CategoryNode(String label, boolean isOpen, boolean isFake) {
      this(label, isOpen);
      fakeCategory = isFake;
      }
   /**
    * Matches TopicNode children by uuid. uuid must be non-null, since equals is called on it.
    */
   public boolean containsTopic( String uuid ) {
      for ( Node child : this ) {
         if (  child instanceof TopicNode
            && uuid.equals( ((TopicNode)child).getUuid() ) 
            ) return true;
         }
      return false;
      }
   /**
    * Same uuid search as containsTopic, but returns the node, or null when none matches.
    */
   public TopicNode getTopicNode( String uuid ) {
      for ( Node child : this ) {
         if (  child instanceof TopicNode
            && uuid.equals( ((TopicNode)child).getUuid() ) 
            ) return (TopicNode) child;
         }
      return null;
      }
   @Override
   public String getLabel() {
      return categoryNameField.getText();
      }
   @Override
   public Image getIcon() {
      return isOpen() ? Images.getImage("folder_24.png")
                      : Images.getImage("folder_closed_24.png");
      }

   @Override
   public void notifySelected() {
      // A fake category clears the editor instead of showing its name editor; the rich text
      // toolbar is disabled either way.
      if ( fakeCategory )
         ApplicationFrame.getEditorPanel().clear();
      else
         ApplicationFrame.getEditorPanel().show(editorPanelName, getLabel());
      EditorPanel.richTextToolbar.setEnabled(false);
      }

   @Override
   public boolean isDraggable() {
      return !fakeCategory;
      }
   @Override
   public boolean isDropable(Tree tree, Node dragNode, Node dropNode, Node dropUnderNode) {
      return !fakeCategory;
   }

   /**
    * parent is cast to DocumentNode in every branch. Removal comes first, so indexOf sees the
    * shortened list. For example, with categories A, B, C, dropping A on C leaves B, C, where C is
    * at index 1, so A goes to index 2, giving B, C, A. A topic target places this node after that
    * topic's category (dropParent); a leaf target places it after the leaf's grandparent. The tree
    * is stored even if no branch matched.
    */
   @Override
   public void drop(Tree tree, Node parent, Node dropParent, Node dropNode) {
      if ( dropNode == this || fakeCategory )
         return;
      
      if ( dropNode instanceof DocumentNode ) {
         ((DocumentNode) parent).remove(this);
         ((DocumentNode) parent).add(0, this);
      }
      else if ( dropNode instanceof CategoryNode ) {
         ((DocumentNode) parent).remove(this);
         ((DocumentNode) parent).add( ((DocumentNode) parent).indexOf(dropNode)+1, this);
      }
      else if ( dropNode instanceof TopicNode ) {
         ((DocumentNode) parent).remove(this);
         ((DocumentNode) parent).add( ((DocumentNode) parent).indexOf(dropParent)+1, this);
      }
      else if ( dropNode instanceof TopicChildLeaf ) {
         ((DocumentNode) parent).remove(this);
         ((DocumentNode) parent).add( ((DocumentNode) parent).indexOf(tree.getParent(dropParent))+1, this);
      }
      ApplicationFrame.getTopicTree().storeTree();
   }

   @Override
   public void notifyPopupTrigger(Component component, int x, int y) {
      // Both items create a new action and forward the event; which topics they act on is set
      // inside those actions.
      JPopupMenu popupMenu = new JPopupMenu();
      popupMenu.add( new JMenuItem(new AbstractAction("Update Child Topic Stats") {
         @Override
         public void actionPerformed(ActionEvent e) {
            new UpdateStatsAction().actionPerformed(e);
         }
      }));
      popupMenu.add( new JMenuItem(new AbstractAction("Restore Child Topic Defaults") {
         @Override
         public void actionPerformed(ActionEvent e) {
            new RestoreDefaultsAction().actionPerformed(e);
         }
      }));
      popupMenu.show(component, x, y);
   }

   /**
    * Any active filter is cleared first. A cancelled or blank entry adds nothing, and the name is
    * trimmed.
    */
   public static void createNewCategory() {
      if ( ApplicationFrame.getTopicTree().isFiltered() )
         ApplicationFrame.getTopicTree().clearFilter();
      String s = JOptionPane.showInputDialog(ApplicationFrame.getInstance(), "Enter a name for the new category", "");
      if ( s!=null && s.trim().length() > 0 )
         ApplicationFrame.getTopicTree().addCategory(s.trim());
      }
   /**
    * Requires a selected CategoryNode that is empty. Otherwise it shows a message and returns.
    */
   public static void deleteCategory() {
      Node node = ApplicationFrame.getTopicTree().getSelectedNode();
      if ( !(node instanceof CategoryNode) ) {
         JOptionPane.showMessageDialog(ApplicationFrame.getInstance(), "Please select the category node to delete.", 
            Commons.getAppName(), JOptionPane.INFORMATION_MESSAGE);
         return;
         }
      CategoryNode categoryNode = (CategoryNode)node;
      if ( !categoryNode.isEmpty() ) {
         JOptionPane.showMessageDialog(ApplicationFrame.getInstance(), 
               "You may only delete a Category that does not contain Topics.", 
               Commons.getAppName(), JOptionPane.INFORMATION_MESSAGE);
         return;
         }
      // The tree is reset to the library's selected document before the node is removed from its
      // document node, then saved and the document node selected.
      ApplicationFrame.getTopicTree().setDocument( ApplicationFrame.getDocumentLibrary().getSelectedDocument() );
      ApplicationFrame.getTopicTree().getDocumentNode().remove(categoryNode);
      ApplicationFrame.getTopicTree().storeTree();
      ApplicationFrame.getTopicTree().setSelectedNode( ApplicationFrame.getTopicTree().getDocumentNode() );
   }
   /**
    * Bold only when no TopicNode child is empty against its defaults. For example, with three
    * topics where the second is empty, the loop stops there and returns plain. With no document
    * loaded and at least one topic, the font is plain. A category with no topic children stays
    * bold.
    */
   @Override
   public Font getFont(Tree tree) {
      boolean plain = false;
      for ( Node child : this ) {
         if ( !(child instanceof TopicNode) )
            continue;
         TopicNode topicNode = (TopicNode)child;
         DocumentNode documentNode = ApplicationFrame.getTopicTree().getDocumentNode();
         if ( documentNode.getDocument() == null ) {
            plain = true;
            break;
         }
         boolean empty = topicNode.getElement().isEmpty(
               documentNode.getDocument().checkTopic(topicNode.getUuid()), 
               topicNode.getElement().getDefaults());
         if ( empty ) {
            plain = true;
            break;
         }
      }
      return tree.getFont().deriveFont(plain ? Font.PLAIN : Font.BOLD);
   }

}
