/*
 * Tree leaf for one child of an Element, picked by index, such as one entry inside a personnel
 * element. The label comes from the element at construction, while the icon, editor and empty
 * state are read from the element on each call. Drag and drop either reorders a leaf within its
 * topic node or, for personnel elements, moves it to another personnel topic, where the target
 * element imports the child. Selecting the leaf registers and shows the child's editor.
 * Deselecting it flushes the owning TopicNode and clears the editor panel.
 */
package com.wellarel.fastscout.topics;

import com.wellarel.commons.Commons;
import com.wellarel.commons.ui.ProgressWindow;
import com.wellarel.commons.ui.tree.ArrayNode;
import com.wellarel.commons.ui.tree.Leaf;
import com.wellarel.commons.ui.tree.Node;
import com.wellarel.commons.ui.tree.Tree;
import com.wellarel.fastscout.ApplicationFrame;
import com.wellarel.fastscout.EditorPanel;
import com.wellarel.fastscout.elements.Element;
import com.wellarel.fastscout.elements.PersonnelElement;
import com.wellarel.fastscout.images.Images;
import com.wellarel.fastscout.ui.editor.RestoreDefaultsAction;
import com.wellarel.fastscout.ui.editor.UpdateStatsAction;

import java.awt.Component;
import java.awt.Font;
import java.awt.Image;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

public class TopicChildLeaf extends Leaf {
	Element	topic;
	int		childIndex;

	public TopicChildLeaf(Element parent, int childIndex) {
		super(parent.getChildLabel(childIndex), null);
		this.topic = parent;
		this.childIndex = childIndex;
	}

	public TopicNode getParent() {
		// Found by the element's topic name through the topic tree, so it can be null;
		// notifyDeselected checks for that.
		return ApplicationFrame.getTopicTree().getTopicNode(topic.getTopic().getName());
	}

	@Override
	public boolean isDraggable() {
		return true;
	}

	@Override
	public Image getIcon() {
		// 24 pixel icon for the tree row, with a default user image when the element has none.
		ImageIcon icon = topic.getChildIcon(childIndex, 24);
		if (icon != null)
			return icon.getImage();
		return Images.getImage("user_24.png");
	}

	@Override
	public Image getPopupIcon() {
		// Larger 80 pixel image for the popup; null when the element gives none.
		ImageIcon icon = topic.getChildIcon(childIndex, 80);
		if (icon != null)
			return icon.getImage();
		return null;
	}

	public Element getElement() {
		return topic;
	}

	@Override
	public boolean isDropable(Tree tree, Node dragSource, Node dragParent, Node dropParent) {
		// Leaves of a personnel element may be dropped onto leaves of any personnel element; all
		// others only onto leaves of the very same element instance.
		if (dropParent instanceof TopicChildLeaf) {
			if (topic instanceof PersonnelElement)
				//	the element is now allowed to change, just the object in the element
				return ((TopicChildLeaf)dropParent).topic instanceof PersonnelElement;
			return ((TopicChildLeaf)dropParent).topic == topic;
		}
		// The same rule applies when dropping onto a topic node: any personnel element for
		// personnel leaves, otherwise only the owning element.
		if (dropParent instanceof TopicNode) {
			if (topic instanceof PersonnelElement)	//	the element is now allowed to change, just the object in the element
				return ((TopicNode)dropParent).element instanceof PersonnelElement;
			return ((TopicNode)dropParent).element == topic;
		}
		return false;
	}

	@Override
	public void drop(Tree tree, Node source, Node sourceParent, Node targetParent) {
		//	The targetParent may also be the sourceParent, or if one of the types is Personnel
		//	then they may both be of the same class but belong to different parents
		if (targetParent == this)
			return;
		// Dropped on a topic node, the leaf goes to position 0 of that node. The source is cast to
		// both ArrayNode and TopicNode, so it must be the topic node that held this leaf.
		if (targetParent instanceof TopicNode) {
			if (!checkDrop((TopicNode)targetParent))
				return;
			((ArrayNode)source).remove(this);
			((TopicNode)targetParent).add(0, this);
			// Only a move between different personnel elements imports the child data and notifies
			// both elements; otherwise only this leaf's element hears of the new order.
			if (topic instanceof PersonnelElement && ((TopicNode)targetParent).element != topic) {
				((TopicNode)targetParent).element.importChildNode(this, (TopicNode)source);
				((TopicNode)source).element.notifyChildrenReordered((TopicNode)source);
				((TopicNode)targetParent).element.notifyChildrenReordered((TopicNode)targetParent);
			} else
				topic.notifyChildrenReordered((TopicNode)targetParent);

			// Index 0 is where the leaf was just inserted.
			tree.setSelectedNode(targetParent.get(0));
		} else if (targetParent instanceof TopicChildLeaf) {
			// Dropped on another leaf, the leaf is reinserted after it within sourceParent, and
			// the overwrite check runs against sourceParent.
			if (!checkDrop((TopicNode)sourceParent))
				return;
			((ArrayNode)source).remove(this);
			// Inserts just after the target leaf, found after this leaf was removed. If indexOf
			// returns -1 this gives 0.
			int index = ((TopicNode)sourceParent).indexOf(targetParent) + 1;
			((TopicNode)sourceParent).add(index, this);
			// Same import and notify choice as the topic node branch, applied to sourceParent.
			if (topic instanceof PersonnelElement && ((TopicNode)sourceParent).element != topic) {
				((TopicNode)sourceParent).element.importChildNode(this, (TopicNode)source);
				((TopicNode)source).element.notifyChildrenReordered((TopicNode)source);
				((TopicNode)sourceParent).element.notifyChildrenReordered((TopicNode)sourceParent);
			} else
				topic.notifyChildrenReordered((TopicNode)sourceParent);

			// Selects the leaf at the index it was just inserted at.
			tree.setSelectedNode(sourceParent.get(index));
		}
	}

	/**
	 * Asks only when the target belongs to another element and already has a child with this
	 * label; any answer but OK, including closing the dialog, cancels the drop.
	 */
	private boolean checkDrop(TopicNode atEnd) {
		// Make sure we are not copying a child that already exists at the target, if it does find out what to do
		if (atEnd.element != topic && atEnd.hasChild(getLabel()))
			if (JOptionPane.OK_OPTION != JOptionPane.showConfirmDialog(ApplicationFrame.getInstance(),
			"<html>"+getLabel()+" already exists in "+atEnd.getLabel()+".<br><br>"
			+"If you proceed, existing data for "+getLabel()+" in "+atEnd.getLabel()+" will be replaced.",
			Commons.getAppName(),
			JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE))
				return false;
		return true;
	}

	@Override
	public void notifyPopupTrigger(Component parent, int x, int y) {
		// Each menu click creates a new action and forwards the event; this leaf is not passed to
		// either action.
		JPopupMenu menu = new JPopupMenu();
		menu.add(new JMenuItem(new AbstractAction("Update Stats") {
			@Override
			public void actionPerformed(ActionEvent e) {
				UpdateStatsAction updateStatsAction = new UpdateStatsAction();
				updateStatsAction.actionPerformed(e);
			}
		}));
		menu.add(new JMenuItem(new AbstractAction("Restore Defaults") {
			@Override
			public void actionPerformed(ActionEvent e) {
				RestoreDefaultsAction restoreDefaultsAction = new RestoreDefaultsAction();
				restoreDefaultsAction.actionPerformed(e);
			}
		}));
		menu.show(parent, x, y);
	}

	@Override
	public void notifySelected() {
		// The editor is registered the first time under its toString key and then shown under that
		// key, with this leaf's label as the title.
		JPanel editor = topic.getChildEditor(childIndex);
		if (!ApplicationFrame.getEditorPanel().contains(editor))
			ApplicationFrame.getEditorPanel().register(editor.toString(), editor);
		ApplicationFrame.getEditorPanel().show(editor.toString(), getLabel());
		//	configure the RichTextToolbar for the Element
		EditorPanel.richTextToolbar.setElement(topic, false);
	}

	@Override
	public void notifyDeselected() {
		// getParent does a tree lookup on each call; the owning node is flushed before the editor
		// panel is cleared.
		if (this.getParent() != null)
			this.getParent().flushTopic();
		ApplicationFrame.getEditorPanel().clear();
		super.notifyDeselected();
	}

	public void restoreDefaults(ProgressWindow.Status status) {
		// Only personnel elements handle this; for other elements the call does nothing.
		if (topic instanceof PersonnelElement)
			((PersonnelElement)topic).restorePlayerDefaults(childIndex);
	}

	public void updateData(ProgressWindow.Status status)	{
		// As with restoreDefaults, only personnel elements act on this child index.
		if (topic instanceof PersonnelElement)
			((PersonnelElement)topic).updatePlayerData(childIndex);
	}

	@Override
	public Font getFont(Tree tree) {
		// Derives from the tree's font: plain for an empty child, bold for one with content.
		return tree.getFont().deriveFont(topic.isChildEmpty(childIndex) ? Font.PLAIN : Font.BOLD);
	}
}
