/*
 * Opens the stats window so a stat can be inserted into, or edited in, a text component.
 * actionPerformed acts only on an HtmlEditor; for any other component it shows a message asking
 * the user to place the cursor in a topic. openStatsWindow chooses the viewer. Inside a
 * TopicDefaultsDialog it opens the defaults viewer with two flags taken from the dialog's element
 * type. Otherwise it opens the stats viewer for the current document, using the selected
 * topic-tree leaf as the reference topic.
 */
package com.wellarel.fastscout.ui.editor;

import com.wellarel.commons.Commons;
import com.wellarel.commons.ui.GraphicsUtil;
import com.wellarel.commons.ui.editor.HtmlEditor;
import com.wellarel.commons.ui.tree.Node;
import com.wellarel.fastscout.ApplicationFrame;
import com.wellarel.fastscout.documents.Document;
import com.wellarel.fastscout.elements.CompetitionTableElement;
import com.wellarel.fastscout.elements.PersonnelElement;
import com.wellarel.fastscout.elements.PlayerTableElement;
import com.wellarel.fastscout.stats.StatsLauncher;
import com.wellarel.fastscout.topics.TopicChildLeaf;
import com.wellarel.fastscout.topics.TopicDefaultsDialog;

import java.awt.event.ActionEvent;

import javax.swing.JOptionPane;
import javax.swing.text.JTextComponent;
import javax.swing.text.StyledEditorKit;

public class DataAction extends StyledEditorKit.StyledTextAction {

	public DataAction() {
		super("insert-data");
	}

	@Override
	public String toString() {
		return "Insert Data";
	}

	@Override
	public void actionPerformed(ActionEvent ae) {
		JTextComponent tc = getTextComponent(ae);
		if(tc instanceof HtmlEditor) {
			openStatsWindow(tc, null);
		} else {
			JOptionPane.showMessageDialog(ApplicationFrame.getInstance(),
					"Please first place the cursor in the topic where you want to insert a Stat.", Commons.getAppName(), JOptionPane.INFORMATION_MESSAGE);
		}
	}
	
	public static void openStatsWindow(JTextComponent tc, String editQuery) {
		StatsLauncher statsLauncher = Commons.getInstance(StatsLauncher.class);
		TopicDefaultsDialog tdd = GraphicsUtil.getComponentAncestor(TopicDefaultsDialog.class, tc);
		if(tdd != null) {
			// The first flag is true for personnel or player-table elements; the second is true
			// for competition tables or when the component sits inside a RecentGamesPanel.
			statsLauncher.showDefaultsViewer(tc, tdd.getElement() instanceof PersonnelElement || tdd.getElement() instanceof PlayerTableElement,
					tdd.getElement() instanceof CompetitionTableElement || GraphicsUtil.getComponentAncestor(PersonnelElement.RecentGamesPanel.class, tc) != null,
					editQuery);
		} else {
			Document doc = ApplicationFrame.currentDocument();
			// With no current document, nothing opens.
			if(doc==null)
				return;
			String refTopic = null;
			Node sel = ApplicationFrame.getTopicTree().getSelectedNode();
			if(sel instanceof TopicChildLeaf) {
				refTopic = PersonnelElement.stripJerseyNumber(sel.getLabel());
			}
			statsLauncher.showStatsViewer(tc, doc, refTopic, editQuery);
		}
	}
}
