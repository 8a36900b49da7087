/*
 * Represents the loaded document as the top node of the topic tree, whose children are categories
 * that each hold topic nodes. setDocument stores the document, passes it to every TopicNode
 * grandchild, turns the shared editor panel on or off, and repaints the tree. flushDocument walks
 * the same two levels and asks each TopicNode to flush its topic. The node registers one panel
 * with the editor panel when it is built, and shows that panel when it is selected. Lookups find a
 * category by its label or a topic by its uuid.
 */
package com.wellarel.fastscout.topics;

import com.wellarel.commons.ui.layout.JInsetPanel;
import com.wellarel.commons.ui.layout.LeftSidePanel;
import com.wellarel.commons.ui.tree.ArrayNode;
import com.wellarel.commons.ui.tree.Node;
import com.wellarel.commons.ui.tree.Tree;
import com.wellarel.fastscout.ApplicationFrame;
import com.wellarel.fastscout.EditorPanel;
import com.wellarel.fastscout.documents.Document;
import com.wellarel.fastscout.images.Images;

import java.awt.Image;
import java.util.Iterator;

public class DocumentNode extends ArrayNode {
	private Document		document;
	private String			flexFieldPanelName;
	private JInsetPanel		flexFieldPanel;

	/**
	 * The key returned by register is kept so notifySelected can later show this panel by name;
	 * the empty label given to super is never shown because getLabel is overridden.
	 */
	public DocumentNode() {
		super("", null);
		flexFieldPanel = new LeftSidePanel(0, 10, true, new Object[0]);
		flexFieldPanelName = ApplicationFrame.getEditorPanel().register(flexFieldPanel);
		rebuildFlexEditors();
	}

	@Override
	public String getLabel() {
		// The placeholder also becomes the editor title in notifySelected while no document is
		// set.
		if (document == null)
			return "< None >";
		return document.getName();
	}

	@Override
	public Image getIcon() {
		return isOpen() ? Images.getImage("org_open.png") : Images.getImage("org_closed.png");
	}

	/**
	 * Only removes components and adds none back, so the registered panel stays empty.
	 */
	public void rebuildFlexEditors() {
		flexFieldPanel.removeAll();
	}

	public Document getDocument() {
		return document;
	}

	/**
	 * The field is assigned before the TopicNodes are told, and the tree is repainted in both
	 * branches so the label changes from the placeholder to the document name or back.
	 */
	public void setDocument(Document document) {
		this.document = document;
		if (document == null)
			ApplicationFrame.getEditorPanel().setActive(false);
		else {
			//	tell all the TopicNodes about the new document
			Iterator<Node> i = this.iterator();
			// Every direct child is iterated as a category whatever its type; only TopicNode
			// grandchildren receive the document.
			while (i.hasNext()) {
				Node category = i.next();
				for (Node topic : category) {
					if (topic instanceof TopicNode)
						((TopicNode)topic).setDocument(document);
				}
			}
			ApplicationFrame.getEditorPanel().setActive(true);
		}
		ApplicationFrame.getTopicTree().repaint();
	}

	/**
	 * Does nothing while no document is loaded.
	 */
	public void flushDocument() {
		if (document == null)
			return;
		//	tell all the TopicNodes they may need to save data
		Iterator<Node> i = this.iterator();
		while (i.hasNext()) {
			Node category = i.next();
			for (Node topic : category) {
				if (topic instanceof TopicNode)
					((TopicNode)topic).flushTopic();
			}
		}

	}

	/**
	 * Linear search returning the first CategoryNode with an equal label, or null; name must be
	 * non-null because equals is called on it.
	 */
	public CategoryNode getCategoryNode(String name) {
		Iterator<Node> i = this.iterator();
		while (i.hasNext()) {
			Node node = i.next();
			if (node instanceof CategoryNode && name.equals(node.getLabel()))
				return (CategoryNode)node;
		}
		return null;
	}

	/**
	 * Searches only CategoryNode children and their direct TopicNode children, returning the first
	 * uuid match or null.
	 */
	public TopicNode getTopicNode(String uuid) {
		Iterator<Node> i = this.iterator();
		while (i.hasNext()) {
			Node node = i.next();
			if (node instanceof CategoryNode) {
				for (Node child : (CategoryNode)node) {
					if (child instanceof TopicNode && ((TopicNode)child).getUuid().equals(uuid))
						return (TopicNode)child;
				}
			}
		}
		return null;
	}

	@Override
	public void notifySelected() {
		ApplicationFrame.getEditorPanel().show(flexFieldPanelName, getLabel());
		// The rich text toolbar is shared and static, so it is disabled while this node's panel is
		// shown.
		EditorPanel.richTextToolbar.setEnabled(false);
	}

	@Override
	public boolean isDraggable() {
		// The document node stays fixed at the top of the tree.
		return false;
	}

	@Override
	public boolean isDropable(Tree tree, Node source, Node sourceParent, Node targetParent) {
		return false;
	}
}
