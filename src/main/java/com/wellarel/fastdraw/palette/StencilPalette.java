/*
 * Swing panel that stacks stencil containers vertically, GAP pixels apart, and lets the user
 * reorder them by drag and drop while drawing an insertion line. It subscribes to EventBus
 * messages: a project change or reload request rebuilds the saved-stencil groups through
 * SavedStencilManager and then reapplies the order and collapsed states stored in Preferences for
 * that project's UUID, while StencilAdded repopulates or creates a single group container.
 * Subclasses supply updatePositions. The drag callbacks write dropY, interval and index, and
 * paintChildren reads them to place the line.
 */
package com.wellarel.fastdraw.palette;

import com.wellarel.commons.ui.DragAndDropAction;
import com.wellarel.commons.ui.GraphicsUtil;
import com.wellarel.commons.ui.layout.JTitledPanel;
import com.wellarel.commons.ui.layout.LeftSideLayout;
import com.wellarel.commons.util.UnhandledExceptionHandler;
import com.wellarel.fastdraw.FastDrawGUI;
import com.wellarel.fastdraw.ProgramSettings;
import com.wellarel.fastdraw.Project;
import com.wellarel.fastdraw.position.Positions;
import com.wellarel.fastdraw.stencil.Stencil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Shape;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;

import org.bushe.swing.event.annotation.AnnotationProcessor;
import org.bushe.swing.event.annotation.EventSubscriber;
import org.bushe.swing.event.annotation.EventTopicSubscriber;

public abstract class StencilPalette extends JPanel
{
    public static final int GAP = 8;
    private boolean isDragging = false;
    /**
     * -1 means no insertion line is drawn; interval is one slot's height in pixels and index is
     * the target slot, both set during a drag.
     */
    private int dropY = -1;
    private int interval = -1;
    private int index = -1;

    public StencilPalette()
    {
        super(new LeftSideLayout(0, GAP, true));
        setBackground(Color.white);
        // Registers the annotated handler methods below with EventBus; without this call none of
        // them receive events.
        AnnotationProcessor.process(this);
    }

    public abstract void updatePositions(Positions positions);

    @EventTopicSubscriber(topic = "PositionsUpdated")
    public void handlePositionsUpdated(String topic, Positions pp)
    {
        updatePositions(pp);
        GraphicsUtil.getComponentAncestor(JFrame.class, this).repaint();
    }

    @EventSubscriber
    public void handleStencilRemoved(SavedStencilManager.StencilRemoved msg)
    {
        invalidate();
        GraphicsUtil.getComponentAncestor(JFrame.class, this).repaint();
    }

    @EventSubscriber
    public void handleStencilAdded(SavedStencilManager.StencilAdded msg)
    {
        // Matching is by component name, so an existing container is reused only if its name
        // equals the group's name; otherwise a new container is appended at the end.
        SavedStencilIconContainer ssic = getStencilIconContainer(msg.group.getString("name"));
        if (ssic == null)
        {
            ssic = new SavedStencilIconContainer(msg.group, msg.group.getString("name"),
                    new LeftSideLayout(0, 2, true));
            add(ssic);
        }
        SavedStencilManager.popuplateStencils(ssic, msg.group);
        this.scrollRectToVisible(ssic.getBounds());
        GraphicsUtil.getComponentAncestor(JFrame.class, this).repaint();
    }

    @EventSubscriber
    public void handleFilterApplied(SavedStencilManager.FilterApplied msg)
    {
        revalidate();
        GraphicsUtil.getComponentAncestor(JFrame.class, this).repaint();
    }

    @EventTopicSubscriber(topic = "ReloadStencils")
    public void handleReloadStencilRequest(String topic, Project p)
    {
        // A reload request runs the same rebuild as a project change.
        handleProjectChanged(topic, p);
    }

    @EventTopicSubscriber(topic = "ProjectChanged")
    public void handleProjectChanged(String topic, Project p)
    {
        if (p != null)
        {
            if (p.positions != null)
                updatePositions(p.positions);
            try
            {
                // The rebuild must come before restoreOrder so the saved order also covers the
                // freshly created group containers.
                SavedStencilManager.restoreSavedStencilsToPalette(this);
            }
            catch (IOException e)
            {
                new UnhandledExceptionHandler().uncaughtException(e);
            }
            restoreOrder();
        }
    }

    /**
     * Compares by identity, not equals; returns -1 when c is not a child.
     */
    public int getIndexOf(Component c)
    {
        int i = 0;
        for (i = 0; i < getComponentCount(); i++)
        {
            if (getComponent(i) == c)
                return i;
        }
        return -1;
    }

    public SavedStencilIconContainer getStencilIconContainer(String name)
    {
        for (Component c : getComponents())
        {
            if (c instanceof SavedStencilIconContainer && name.equals(c.getName()))
                return (SavedStencilIconContainer) c;
        }
        return null;
    }

    public void add(final StencilIconContainer cont)
    {
        // Initially adding new icon is simply a matter of adding it to the end of the list
        addImpl(cont, null, -1);
        // The container is first appended at the end, then this action lets the user move it to
        // another slot.
        DragAndDropAction action = new DragAndDropAction(cont, this)
        {
            // When the drop occurs determine the index where the new container was dropped and
            // re-insert there in list.
            @Override
            public void componentDropped(JComponent comp, int compHalfWidth, int mouseX,
                    int mouseYDragStart, int mouseY)
            {
                setDragging(false);
                cont.setBeingDragged(false);
                interval = cont.getDragImageSize().height + GAP;
                // Example: a 40-pixel drag image gives interval 48; mouseY 70 gives (70 + 24) / 48
                // = 1, so slot 1. The half-interval offset rounds to the nearest slot boundary,
                // and the min keeps drops below the last child at the end.
                index = Math.min((mouseY + interval / 2) / interval, getComponentCount());
                dropY = -1;
                try
                {
                    // Dropped below its current position, so its own slot no longer counts
                    if (index > getIndexOf(cont))
                        index--;
                    // Insert at dropped location
                    addImpl(cont, null, index);
                }
                catch (Exception e)
                {
                    // If inserting at the computed index throws, the container is appended at the
                    // end instead.
                    addImpl(cont, null, -1);
                }
                FastDrawGUI.getUI().getFrame().repaint();
            }

            @Override
            protected void componentDragged(JComponent comp, int compHalfWidth, int mouseX,
                    int mouseYDragStart, int mouseY)
            {
                setDragging(true);
                cont.setBeingDragged(true);
                dropY = mouseY;
                interval = cont.getDragImageSize().height + GAP;
                index = Math.min((mouseY + interval / 2) / interval, getComponentCount());
                repaint();
            }

            @Override
            protected void componentDraggedOffTarget()
            {
                dropY = -1;
            }

            @Override
            protected void dragAbandoned()
            {
                setDragging(false);
                cont.setBeingDragged(false);
                dropY = -1;
            }
        };
        // Is not to be dragged automatically on mouse press
        action.setDragOnMousePress(false);
        action.setNotifyDropTargetDuringDrag(true);
    }

    /** Returns an ImageIcon, or null if the path was invalid. */

    protected static ImageIcon createImageIcon(String path)
    {
        // Class.getResource resolves a relative path against Stencil's package and a leading "/"
        // against the classpath root; a missing resource returns null.
        URL imgURL = Stencil.class.getResource(path);
        if (imgURL != null)
        {
            return new ImageIcon(imgURL, null);
        }
        else
        {
            System.err.println("Couldn't find file: " + path);
            return null;
        }
    }

    /**
     * Writes each container's name (writeUTF) and collapsed flag in the current component order
     * and stores the bytes under "PaletteOrder." plus the project UUID; any failure leaves the
     * stored order unchanged.
     */
    public void saveOrder()
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try
        {
            for (Component c : getComponents())
            {
                if (c instanceof StencilIconContainer)
                {
                    StencilIconContainer scicl = (StencilIconContainer) c;
                    dos.writeUTF(scicl.getName());
                    dos.writeBoolean(scicl.isCollapsed());
                }
            }
            Preferences prefs = ProgramSettings.getPreferences(StencilPalette.class);
            prefs.putByteArray("PaletteOrder." + Project.getCurrent().getUUID(), bos
                    .toByteArray());
            prefs.flush();
        }
        catch (Exception e)
        {
        }
    }

    public void restoreOrder()
    {
        List list = new ArrayList();
        Component[] comps = this.getComponents();
        for (Component comp : comps)
            list.add(comp);
        // Every component is removed and re-added, saved ones first in their recorded order.
        this.removeAll();
        try
        {
            byte[] buf = ProgramSettings.getPreferences(StencilPalette.class).getByteArray(
                    "PaletteOrder." + Project.getCurrent().getUUID(), null);
            if (buf != null)
            {
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(buf));
                // The loop ends only by an exception; EOFException at the end of the buffer is the
                // normal exit and is swallowed below.
                while (true)
                {
                    String name = dis.readUTF();
                    boolean collapsed = dis.readBoolean();
                    for (int i = 0; i < list.size(); i++)
                    {
                        Component comp = (Component) (list.get(i));
                        // A saved name with no matching container is skipped; if several
                        // containers share a name, each record takes the first one still left.
                        if (comp instanceof StencilIconContainer && name.equals(comp.getName()))
                        {
                            ((StencilIconContainer) comp).setCollapsed(collapsed);
                            addImpl(comp, null, -1);
                            // Removing the match keeps each component from being added twice and
                            // lets a later record with the same name reach the next container with
                            // that name.
                            list.remove(comp);
                            break;
                        }
                    }
                }
            }
        }
        catch (EOFException eofe)
        {
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // Containers without a saved record, or all of them when nothing is stored, are appended
        // in their previous order.
        for (Object comp : list)
            addImpl((Component) comp, null, -1);
        validate();
    }

    public boolean isDragging()
    {
        return isDragging;
    }

    public void setDragging(boolean isDragging)
    {
        // Work is done only on a real change; every child is invalidated so the following validate
        // lays all of them out again, not just the ones already marked invalid.
        if (this.isDragging != isDragging)
        {
            this.isDragging = isDragging;
            Component[] comps = getComponents();
            for (Component comp : comps)
                comp.invalidate();
            validate();
            repaint();
        }
    }

    @Override
    protected void paintChildren(Graphics g)
    {
        super.paintChildren(g);
        // The line is drawn only while a drag is over the panel (dropY >= 0). Clearing the clip
        // lets it show outside the current repaint region, and the clip is restored afterwards.
        if (dropY >= 0)
        {
            Shape clip = g.getClip();
            g.setClip(null);
            g.setColor(JTitledPanel.darkBlue);
            // With interval 48 and index 1 the bar sits at y = 44, centered in the 8-pixel gap
            // above slot 1.
            g.fillRect(0, index * interval - GAP / 2, this.getWidth(), 2);
            g.setClip(clip);
        }
    }

}
