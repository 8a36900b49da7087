/*
 * Refreshes stats in every topic of every category under the topic tree's document node. After the
 * loop it stamps the document's statsLastUpdated date and restores the node that was selected. The
 * action requires a selected document, a confirmation and a true result from the StatsManager
 * server check, and then runs the cancelable update. doUpdate is public and static, so other
 * callers can start the update and choose whether it can be canceled.
 */
package com.wellarel.fastscout.ui.editor;

import com.wellarel.commons.Commons;
import com.wellarel.commons.datatree.DataTree;
import com.wellarel.commons.ui.ProgressWindow;
import com.wellarel.commons.ui.tree.Node;
import com.wellarel.fastscout.ApplicationFrame;
import com.wellarel.fastscout.stats.StatsManager;
import com.wellarel.fastscout.topics.CategoryNode;
import com.wellarel.fastscout.topics.TopicNode;

import java.awt.event.ActionEvent;
import java.util.Date;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.text.StyledEditorKit;

public class UpdateStatsInAllTopicsAction extends StyledEditorKit.StyledTextAction {
	public UpdateStatsInAllTopicsAction() {
		super("update-all-stats");
	}
	public String toString() {
		return "Update All Stats";
	}
	public void actionPerformed(ActionEvent e) {
		// The configured word for a document, used in both messages.
		String documentStr = Commons.getConfigValue("Document");
		if (ApplicationFrame.getDocumentLibrary().getSelectedDocumentData() == null) {
			JOptionPane.showMessageDialog(ApplicationFrame.getInstance(), "Please select a "+documentStr+" to update", Commons.getAppName(), JOptionPane.WARNING_MESSAGE);
		}
		else if (0 == JOptionPane.showConfirmDialog(ApplicationFrame.getInstance(), "Are you sure you want to update the Stats in all Topics of this "+documentStr+"?", Commons.getAppName(), JOptionPane.YES_NO_OPTION)) {

		DataTree data = ApplicationFrame.getDocumentLibrary().getSelectedDocumentData();
		if (StatsManager.checkServerForMoreRecentGameBeforeContinuing(data.getString("league"), data.getString("team"))) {
		doUpdate(true);
		}
		}
	}

	public static void doUpdate(boolean cancelable) {
		new ProgressWindow("Updating stats; please wait...", cancelable, new ProgressWindow.Task() {
			public void run(ProgressWindow.Status status) throws Exception {
				// The maximum counts only the document node's direct children, although the loops
				// also advance once per entry inside each category.
				status.setMax(ApplicationFrame.getTopicTree().getDocumentNode().getCount());
				// Captured before the loop so the same node can be reselected once the updates
				// finish.
				final Node selected = ApplicationFrame.getTopicTree().getSelectedNode();
				// Labelled so that a cancel can leave both loops at once. Cancellation is checked
				// only after a topic has been updated.
				looper: for (Node child : ApplicationFrame.getTopicTree().getDocumentNode()) {
					status.advance();
					if (child instanceof CategoryNode) {
						for (Node team : child) {
							status.advance();
							if (team instanceof TopicNode) {
								status.setMessage("Updating Stats in "+team.getLabel());
								((TopicNode) team).updateData(status);
								if (status.isCanceled()) {
									break looper;
								}
							}
						}
					}
				}
				// Runs the document and tree changes on the event thread and waits for them.
				// Because break looper lands just before this step, statsLastUpdated is also
				// stamped after a cancel.
				SwingUtilities.invokeAndWait(new Runnable() { 
					public void run() {
						ApplicationFrame.getTopicTree().getDocumentNode().getDocument().setDateValue("statsLastUpdated", new Date());
						ApplicationFrame.getTopicTree().setSelectedNode(selected);
					}
				});
			}
		});
		
	}
}
