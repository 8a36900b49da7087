/*
 * Refreshes stats for the selected topic node, topic child leaf, or each topic of a selected
 * category. The user must first confirm. StatsManager is then asked to check the server for the
 * selected document's league and team, and only a true result lets the update proceed. The update
 * runs inside a ProgressWindow, and the window cursor is reset afterwards.
 */
package com.wellarel.fastscout.ui.editor;

import com.wellarel.commons.Commons;
import com.wellarel.commons.datatree.DataTree;
import com.wellarel.commons.ui.ProgressWindow;
import com.wellarel.commons.ui.tree.Node;
import com.wellarel.fastscout.ApplicationFrame;
import com.wellarel.fastscout.stats.StatsManager;
import com.wellarel.fastscout.topics.CategoryNode;
import com.wellarel.fastscout.topics.TopicChildLeaf;
import com.wellarel.fastscout.topics.TopicNode;

import java.awt.Cursor;
import java.awt.event.ActionEvent;

import javax.swing.JOptionPane;
import javax.swing.text.StyledEditorKit;

public class UpdateStatsAction extends StyledEditorKit.StyledTextAction {
	public UpdateStatsAction() {
		super("update-stats");
	}
	public String toString() {
		return "Update Stats";
	}
	public void actionPerformed(ActionEvent e) {
		final Node node = ApplicationFrame.getTopicTree().getSelectedNode();
		// 0 is YES_OPTION. The question is worded for a whole category when a CategoryNode is
		// selected.
		if (0 == JOptionPane.showConfirmDialog(ApplicationFrame.getInstance(), node instanceof CategoryNode ? "Are you sure you want to update the Stats in all Topics in this Category?" : "Are you sure you want to update the Stats in this Topic?", 
				Commons.getAppName(), JOptionPane.YES_NO_OPTION)) {

		// Assumes a document is selected, because data is dereferenced without a null check.
		DataTree data = ApplicationFrame.getDocumentLibrary().getSelectedDocumentData();
		if (StatsManager.checkServerForMoreRecentGameBeforeContinuing(data.getString("league"), data.getString("team"))) {
			try {
				new ProgressWindow("Updating Stats; please wait...", false, new ProgressWindow.Task() {
					public void run(ProgressWindow.Status status) throws Exception {
						// A progress maximum is set only for nodes with more than one child.
						// Example: a category of 5 topics gets a maximum of 5 and advances once
						// per child.
						if (node.getCount() > 1) {
							status.setMax(node.getCount());
						}
						doUpdate(node, status);
					}
				});
			}
			finally {
				// Resets the cursor whether the ProgressWindow finishes or throws.
				ApplicationFrame.getInstance().setCursor(Cursor.getDefaultCursor());
			}
		}
		}
	}
	/**
	 * Only TopicNode children of a category are updated. Other children are skipped but still
	 * advance the progress, and any other node type does nothing.
	 */
	private void doUpdate(Node node, ProgressWindow.Status status) throws Exception {
		if (node instanceof TopicNode) {
			((TopicNode) node).updateData(status);
		}
		else if (node instanceof TopicChildLeaf) {
			((TopicChildLeaf) node).updateData(status);
		}
		else if (node instanceof CategoryNode) {
			for (Node child : (CategoryNode) node) {
				status.setMessage("Updating Stats in "+child.getLabel());
				if (child instanceof TopicNode) {
					doUpdate(child, status);
				}
				status.advance();
			}
		}
	}
}
