/*
 * Wraps one or more StatsBlocks under a title and builds, on first request, the scroll pane that
 * shows them. A single block's table goes into the pane directly. Several blocks are stacked in a
 * LeftSidePanel, each under a heading holding link buttons that scroll to every other block's
 * table. Once built, the pane is reused by every later getPane call, and setup hands the client to
 * each block in order.
 */
package com.wellarel.fastscout.stats;

import com.wellarel.commons.ui.LinkButton;
import com.wellarel.commons.ui.layout.FlowPanel;
import com.wellarel.commons.ui.layout.LeftSidePanel;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JScrollPane;

public class StatsTab {
    StatsBlock[] stats;

    String title;

    LeftSidePanel panel;

    JScrollPane pane;

    StatsTab(String title, StatsBlock[] stats) {
        this.stats = stats;
        this.title = title;
    }

    public JScrollPane getPane() {
        if (pane == null) {
            JComponent component;
            // One block needs no headings or links, so its table alone becomes the viewport
            // content.
            if (stats.length == 1) {
                component = stats[0].getTable();
            }
            else {
                panel = new LeftSidePanel(0, 0, true);
                panel.setInsets(10);
                for (StatsBlock block : stats) {
                    FlowPanel title = new FlowPanel(0, block.getTitle(), 30, "(", 10);
                    // Every block except the one being titled gets a link, so with three blocks
                    // each heading holds two links.
                    for (StatsBlock statsBlock : stats) {
                        if (statsBlock != block) {
                            final StatsTable table = statsBlock.getTable();
                            title.add(new LinkButton(new AbstractAction(statsBlock.getTitle()) {
                                public void actionPerformed(ActionEvent e) {
                                    // The target rectangle is extended upward by the height of the
                                    // heading holding this link, so space above the table comes
                                    // into view too. Its height is capped at the viewport height;
                                    // e.g. a 300 px table plus a 20 px heading gives 330 (300 + 20
                                    // + 10 margin), cut to 200 if the viewport is 200 high. The
                                    // pane is read at click time, after getPane has assigned it.
                                    Rectangle r = new Rectangle(table.getBounds());
                                    r.add(r.getX(), r.getY() - title.getHeight());
                                    int size = (int) r.getHeight() + 10;
                                    if (pane.getViewport().getHeight() < size)
                                        size = pane.getViewport().getHeight();
                                    r.setSize((int) r.getWidth(), size);
                                    panel.scrollRectToVisible(r);
                                }
                            }));
                            title.add(10);
                        }
                    }
                    title.add(")");
                    panel.add(title);
                    panel.add(block.getTable());
                    panel.add(10);
                }
                component = panel;
            }
            pane = new JScrollPane(component);
            pane.setBackground(Color.white);
            pane.getViewport().setBackground(Color.white);
            // Scrolling follows the first table's row height: one row per unit step, five rows per
            // block step.
            pane.getVerticalScrollBar().setUnitIncrement(stats[0].getTable().rowHeight);
            pane.getVerticalScrollBar().setBlockIncrement(stats[0].getTable().rowHeight * 5);
        }
        return pane;
    }

    public void setup(StatsClient client) {
        for (StatsBlock block : stats) {
            block.getTable();
            block.setup(client);
        }
    }

    public String getTitle() {
        return title;
    }
}
