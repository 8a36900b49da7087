package com.wellarel.fastscout.ui.editor;

import com.wellarel.commons.Commons;
import com.wellarel.commons.ui.ProgressWindow;
import com.wellarel.commons.ui.tree.Node;
import com.wellarel.fastscout.ApplicationFrame;
import com.wellarel.fastscout.elements.PersonnelElement;
import com.wellarel.fastscout.topics.CategoryNode;
import com.wellarel.fastscout.topics.TopicChildLeaf;
import com.wellarel.fastscout.topics.TopicNode;

import java.awt.Cursor;
import java.awt.event.ActionEvent;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.text.StyledEditorKit;

/**
 * Restores the defaults of the topic, topic child or category selected in the
 * topic tree.
 */
public class RestoreDefaultsAction extends StyledEditorKit.StyledTextAction
{
    private String actionDescription = "restore the defaults";
    /**
     * ans is a field, not a local, so the Runnable passed to invokeAndWait in doRestore can hand
     * the answer back to the worker thread.
     */
    int ans;

    public RestoreDefaultsAction()
    {
        super("restore-defaults");
    }

    /**
     * Alternate for when we want different 'confirm' text.
     */
    public RestoreDefaultsAction(String actionDescription)
    {
        this();
        this.actionDescription = actionDescription;
    }

    public String toString()
    {
        return "Restore Defaults";
    }

    /**
     * restore default fields and tables.
     */
    public void actionPerformed(final ActionEvent e)
    {
        // get selected topic from tree, this can be any level, TopicChildLeaf,
        // TopicNode, or CategoryNode
        Node node = ApplicationFrame.getTopicTree().getSelectedNode();

        // Reset on every run, because the field still holds the previous answer.
        ans = 0;
        boolean doTablesOnly = false;
        // Player topics get the three-way prompt, whether the topic or one of its children is
        // selected. && binds tighter than ||, so each pair is tested together. Everything else
        // gets a yes/no confirm.
        if (node instanceof TopicNode
                && ((TopicNode) node).getElement() instanceof PersonnelElement
                || node instanceof TopicChildLeaf
                && ((TopicChildLeaf) node).getElement() instanceof PersonnelElement)
        {/*
          * For Player topics you can pick to restore just the tables. Note
          * that we only want to ask the questions once; when a
          * TopicChildLeaf or the TopicNode is selected.
          */
            ans = showTableOnlyPrompt(node);
            // The custom options return their index: "Just the Tables" 0 (YES_OPTION), "All
            // Defaults" 1 (NO_OPTION), Cancel 2, and close -1. Both proceeding choices become 0 so
            // the single YES test below runs the restore. Cancel and close skip it.
            if (ans == JOptionPane.YES_OPTION)
            {
                doTablesOnly = true;
                ans = 0; // needed for below, since we test for YES.
            }
            else if (ans == JOptionPane.NO_OPTION)
            {
                ans = 0; // needed for below, since we test for YES.
            }
        }
        else
        {
            // For a category, confirms once for all its topics. Otherwise the message names the
            // selected node.
            ans = JOptionPane.showConfirmDialog(
                    ApplicationFrame.getInstance(),
                    "Are you sure you want to "
                            + actionDescription
                            + (node instanceof CategoryNode ? " for all Topics in this Category?"
                                    : " for " + node.getLabel() + "?"),
                    Commons.getAppName(), JOptionPane.YES_NO_OPTION);
        }

        if (JOptionPane.YES_OPTION == ans)
        {
            // The finally block puts the default cursor back even if the progress window throws.
            ApplicationFrame.getInstance().setCursor(
                    Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

            try
            {
                // doTablesOnly is reassigned above, so the anonymous task needs this final copy.
                final boolean doTablesOnly1 = doTablesOnly;
                new ProgressWindow("Restoring defaults; please wait...", false,
                        new ProgressWindow.Task()
                        {
                            // doRestore and restoreTablesOnly call invokeAndWait, which must not
                            // be called on the event dispatch thread. This task therefore has to
                            // run on another thread. The bar gets a maximum only when the node has
                            // more than one child.
                            public void run(ProgressWindow.Status status)
                                    throws Exception
                            {
                                // Set up for updates.
                                if (node.getCount() > 1)
                                    status.setMax(node.getCount());

                                if (doTablesOnly1)
                                {
                                    restoreTablesOnly(node, status);
                                }
                                else
                                {
                                    doRestore(node, status);
                                }
                            }
                        });
            }
            finally
            {
                // must be called when done.
                ApplicationFrame.getInstance().setCursor(
                        Cursor.getDefaultCursor());
            }
        }
    }

    /**
     * @param node
     * @return the index of the chosen option, or JOptionPane.CLOSED_OPTION
     */
    private int showTableOnlyPrompt(Node node)
    {
        // The return value is the option index: 0 just the tables, 1 all defaults, 2 cancel, or -1
        // if closed.
        return JOptionPane.showOptionDialog(ApplicationFrame.getInstance(),
                "Do you want to restore All Defaults for " + node.getLabel()
                        + "?", Commons.getAppName(),
                JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE,
                null, new String[]
                { "Just the Tables", "All Defaults", "Cancel" },
                "Just the Tables");
    }

    /**
     * Restores the defaults of node; for a category, of each of its topics,
     * asking for each player topic whether to restore just the tables.
     */
    private void doRestore(Node node, ProgressWindow.Status status)
            throws Exception
    {
        // Only these three node types do anything. Any other node is ignored.
        if (node instanceof TopicNode)
        {
            ((TopicNode) node).restoreDefaults(status);
        }
        else if (node instanceof TopicChildLeaf)
        {
            ((TopicChildLeaf) node).restoreDefaults(status);
        }
        else if (node instanceof CategoryNode)
        {
            // Traverse tree for nodes to restore.
            for (final Node n : ((CategoryNode) node))
            {
                status.setMessage("Restoring " + n.getLabel());

                // Handle player table restore for each node (player).
                if (n instanceof TopicNode
                        && ((TopicNode) n).getElement() instanceof PersonnelElement)
                {
                    // These prompts cannot happen outside the
                    // event dispatch thread.
                    SwingUtilities.invokeAndWait(new Runnable()
                    {
                        public void run()
                        {
                            // Set on the event dispatch thread. invokeAndWait returns only after
                            // this runs, so the check below sees the new value.
                            ans = showTableOnlyPrompt(n);
                        }
                    });
                    if (ans == JOptionPane.YES_OPTION)
                    {
                        restoreTablesOnly(n, status);
                        // continue also skips status.advance() for this topic.
                        continue;
                    }
                    else if (ans == JOptionPane.CLOSED_OPTION
                            || ans == JOptionPane.CANCEL_OPTION)
                    {
                        // Cancel or close stops the rest of the category. Topics already restored
                        // stay restored.
                        return;
                    }
                    else
                    {
                        // must have been No, restore personnel, table, and
                        // other fields.
                        doRestore(n, status);
                    }
                }
                else
                {
                    // Non-player topics are restored without a prompt.
                    doRestore(n, status);
                }

                // Advance progress bar.
                status.advance();
            }
        }
    }

    /**
     * Restores only the player tables of node.
     */
    private void restoreTablesOnly(Node node, ProgressWindow.Status status)
            throws Exception
    {
        // A TopicNode's tables are restored on this worker thread. A TopicChildLeaf's are restored
        // on the event dispatch thread.
        if (node instanceof TopicNode)
        {
            TopicNode topicNode = (TopicNode) node;
            if (topicNode.getElement() instanceof PersonnelElement)
                ((PersonnelElement) topicNode.getElement())
                        .restorePlayerTableDefaults(status);
        }
        else if (node instanceof TopicChildLeaf)
        {
            final TopicChildLeaf childLeaf = (TopicChildLeaf) node;
            if (childLeaf.getElement() instanceof PersonnelElement)
            {
                // The leaf's label, passed through stripJerseyNumber, selects the tables to
                // restore. notifySelected then runs after the restore.
                SwingUtilities.invokeAndWait(new Runnable()
                {
                    public void run()
                    {
                        ((PersonnelElement) childLeaf.getElement())
                                .restorePlayerTableDefaults(PersonnelElement
                                        .stripJerseyNumber(childLeaf.getLabel()));
                        childLeaf.notifySelected();
                    }
                });

            }
        }
    }
}
