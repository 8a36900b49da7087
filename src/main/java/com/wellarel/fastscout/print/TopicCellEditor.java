/*
 * A Swing component that shows a TopicCell in the report editor as a rounded box, labelled with
 * the cell's name, style and frame. Pressing a mouse button selects it, and a left-button drag
 * starts a DragAndDropAction that moves the cell to the report editor's current drop target. The
 * popup menu toggles the header, renames the topic, picks a style or frame, and deletes the cell;
 * each change is made on the cell and is followed by a repaint.
 */
package com.wellarel.fastscout.print;

import com.wellarel.commons.ui.Colors;
import com.wellarel.commons.ui.DragAndDropAction;
import com.wellarel.commons.ui.DragAndDropPaintable;
import com.wellarel.commons.ui.MouseMultiAdapter;
import com.wellarel.commons.util.Resources;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;

class TopicCellEditor extends CellEditor implements DragAndDropPaintable {
    /**
     * Non-null only while a drag is running; cleanup resets it so that the next drag can start.
     */
    private DragAndDropAction dragAndDropAction = null;

    /**
     * Cached, so getMouseHandler always returns the same adapter once it has been built.
     */
    private MouseMultiAdapter mouseHandler;

    TopicCellEditor(TopicCell cell, ReportEditor reportEditor) {
        super(cell, reportEditor);
        // This local shadows the field, which getMouseHandler fills itself.
        MouseMultiAdapter mouseHandler = getMouseHandler();
        addMouseListener(mouseHandler);
        addMouseMotionListener(mouseHandler);
    }

    protected MouseMultiAdapter getMouseHandler() {
        if (mouseHandler != null) {
            return mouseHandler;
        }

        return mouseHandler =new MouseMultiAdapter() {
            public void mousePressed(MouseEvent e) {
                // Any button press selects this editor, so the cell a popup was opened on is the
                // one deleteSelectedCell later acts on.
                getReportEditor().setSelectedEditor(TopicCellEditor.this);
            }

            public void mouseReleased(MouseEvent e) {

            }

            /**
             * Starts a drag of this cell when the left button alone is held.
             * @param e
             */
            public void mouseDragged(MouseEvent e) {
                // The modifiers equal BUTTON1_MASK only when the left button is held with no other
                // button or key, and the null check stops a second action from starting mid-drag.
                if (e.getModifiers() == InputEvent.BUTTON1_MASK && dragAndDropAction == null) {
                    dragAndDropAction = new DragAndDropAction(TopicCellEditor.this, getReportEditor(),
                    1, e) {
                        protected void componentDropped(JComponent source, int rowIndex, int indexInRows, int x, int y) {
                            // Runs checkDrag at the final position to settle the drop target. With
                            // no target nothing moves; otherwise this editor leaves its parent,
                            // the target takes the cell, and the target is cleared before the
                            // layout is redone.
                            getReportEditor().checkDrag(getCell(), x, y);
                            if (getReportEditor().getCurrentDropTarget() != null) {
                                TopicCellEditor.this.getParent().remove(TopicCellEditor.this);
                                getReportEditor().getCurrentDropTarget().performDrop(getCell());
                                getReportEditor().setCurrentDropTarget(null);
                                getReportEditor().revalidate();
                                getReportEditor().repaint();
                            }
                        }

                        protected void componentDragged(JComponent source, int rowIndex, int indexInRows, int x, int y) {
                            // The drop target is checked again on each drag motion.
                            getReportEditor().checkDrag(getCell(), x, y);
                        }

                        @Override
                        protected void componentDraggedOffTarget() {
                            getReportEditor().notifyDragOff();
                        }

                        protected void cleanup() {
                            super.cleanup();
                            dragAndDropAction = null;
                            dispose();
                        }
                    };
                    dragAndDropAction.setNotifyDropTargetDuringDrag(true);
                }
            }
        };
    }

    protected void buildPopup(JPopupMenu popupMenu) {
        super.buildPopup(popupMenu);

        // A separator is added only when the superclass put items in the menu.
        if (popupMenu.getComponentCount() > 0) {
            popupMenu.addSeparator();
        }
		
        popupMenu.add(new JCheckBoxMenuItem(PrintStrings.getString("msgIncludeTopicHeader"), null, getCell().isIncludeHeader())).addActionListener(
        new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                getCell().setIncludeHeader(!getCell().isIncludeHeader());
                repaint();
            }
        });

        popupMenu.add(new AbstractAction(PrintStrings.getString("msgEditTopicTitle")) {
            public void actionPerformed(ActionEvent e) {
                String name = JOptionPane.showInputDialog(TopicCellEditor.this, 
                PrintStrings.getString("msgEditTopicTitlePrompt"), getCell().getName());
                if (name != null) {
                    // Blank field reverts to default
                    getCell().setName(name.trim().equals("") ? null : name);
                    repaint();
                }
            }
        });

        List<String> sectionIds = getCell().getNamedSections(getReportEditor().getReport());
        // The style menu appears only when there is a real choice: more than one set, or a single
        // named one. A template with only the default set gets no menu.
        if (sectionIds.size() > 1 || (sectionIds.size() == 1 && !sectionIds.get(0).equals(TopicCell.DEFAULT))) {
            JMenu menu = new JMenu(PrintStrings.getString("msgApplyStyleToTopic"));

            for (final String primitiveSetId : sectionIds) {
                JMenuItem item = new JMenuItem(new AbstractAction(primitiveSetId) {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // The DEFAULT label is stored as null.
                        getCell().setPrimitiveSetId(TopicCell.DEFAULT.equals(primitiveSetId) ? null : primitiveSetId);
                        repaint();
                    }
                });
                // The current style gets a check mark, and a null id matches the DEFAULT entry.
                if (primitiveSetId.equals(getCell().getPrimitiveSetId()) ||
                    (TopicCell.DEFAULT.equals(primitiveSetId) && getCell().getPrimitiveSetId() == null)) {
                    item.setIcon(Resources.createImageIcon("images/checked.png"));
                }
                menu.add(item);
            }
            popupMenu.add(menu);
        }
        
        List<String> frameIds = getReportEditor().getReport().getTemplate().getNamedTopicFrames();
        frameIds.add(TopicCell.NONE);
        JMenu menu = new JMenu(PrintStrings.getString("msgApplyFrameStyleToTopic"));

        for (String frameId : frameIds) {
            final String frameIdValue = frameId;
            // Menu labels map to stored ids: DEFAULT becomes null, NONE becomes NONE_ID, and any
            // other label is kept as it is.
            final String topicFrameId = TopicCell.DEFAULT.equals(frameId) ? null :
                TopicCell.NONE.equals(frameId) ? "{none}" : frameId;
            JMenuItem item = new JMenuItem(new AbstractAction(frameIdValue) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    getCell().setTopicFrameId(topicFrameId);
                    repaint();
                }
            });
            // Marks the entry whose stored id matches the cell's, treating two nulls as a match.
            if ((topicFrameId == null && getCell().getTopicFrameId() == null) ||
                (topicFrameId != null && topicFrameId.equals(getCell().getTopicFrameId()))) {
                item.setIcon(Resources.createImageIcon("images/checked.png"));
            }
            menu.add(item);
        }
        popupMenu.add(menu);
		
		
        popupMenu.addSeparator();

        popupMenu.add(new AbstractAction(PrintStrings.getString("msgDeleteTopic")) {
            public void actionPerformed(ActionEvent e) {
                getReportEditor().deleteSelectedCell();
            }
        });
    }

    public TopicCell getCell() {
        return (TopicCell) super.getCell();
    }

    protected void paintComponent(Graphics graphics) {
        paintCellImage(graphics, false);
    }

    /**
     * The drag image has a fixed height of 24 and takes the drop target's width. The label adds
     * the style id in parentheses and the frame id in brackets, with NONE_ID shown as the NONE
     * label, as in "Roster (Compact) [None]".
     */
    protected void paintCellImage(Graphics graphics, boolean setForDragImage) {
        Dimension d = setForDragImage ? getDragImageSize() : getSize();

        graphics.setColor(Colors.medium);
        graphics.fillRoundRect(0, 0, d.width - 1, setForDragImage ? (2 * 12) : getHeight(), 14, 14);

        graphics.setColor(Colors.text);
        String name = getCell().getName();
        String styleId = getCell().getPrimitiveSetId();
        if (styleId != null) {
            name += " (" + styleId + ")";
        }
        styleId = getCell().getTopicFrameId();
        if (styleId != null) {
            if (styleId.equals(TopicCell.NONE_ID)) {
                styleId = TopicCell.NONE;
            }
            name += " [" + styleId + "]";
        }
        graphics.drawString(name, 6, 17);

        if (isSelected()) {
            graphics.drawRoundRect(0, 0, d.width - 1, (setForDragImage ? (2 * 12) : getHeight()) - 1, 14, 14);
        }

        // While the cell is being resized, it gets an outline in the activated colour and its
        // width is painted.
        if (isSizing()) {
            graphics.setColor(Colors.activated);
            graphics.drawRoundRect(0, 0, d.width - 1, d.height - 1, 14, 14);
            paintCellWidth(graphics);
        }
    }

    /**
     * Matching the drop target's drop width lets the preview show how wide the cell will land.
     */
    public Dimension getDragImageSize() {
        CellDropTarget dropTarget = getReportEditor().getCurrentDropTarget();
        if (dropTarget != null) {
            return new Dimension(dropTarget.getDropWidth(), getHeight());
        } else {
            return getSize();
        }
    }

    public void paintDragImage(Graphics2D graphics2D) {
        paintCellImage(graphics2D, true);
    }

    public Dimension getPreferredSize() {
        // The cell's width value is used directly as the preferred pixel width, with a height of
        // 24.
        return new Dimension(getCell().getWidth(), 2 * 12);
    }

    public int getSideHandleSize() {
        return getWidth() / 3;
    }

}
