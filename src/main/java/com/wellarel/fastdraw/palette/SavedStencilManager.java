/*
 * Keeps user-saved stencils in the current project's data tree under "saved_stencils", as groups
 * keyed by random UUIDs, each holding entries keyed by random UUIDs with a name, a hide flag and a
 * serialized byte blob. add encodes a stencil as a version byte, the stencil code, an RGB int (0
 * when there is no color) and the stencil's own payload, then publishes StencilAdded.
 * popuplateStencils decodes that same layout to build the icons for one group, and
 * restoreSavedStencilsToPalette rebuilds every group container in a palette. Any group or entry
 * whose hide flag is Boolean.TRUE is skipped everywhere, so setting it acts as deletion.
 */
package com.wellarel.fastdraw.palette;

import com.wellarel.commons.datatree.DataTree;
import com.wellarel.commons.ui.GraphicsUtil;
import com.wellarel.commons.ui.layout.LeftSideLayout;
import com.wellarel.fastdraw.Project;
import com.wellarel.fastdraw.stencil.Stencil;

import java.awt.Color;
import java.awt.Component;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.UUID;
import java.util.Vector;

import javax.swing.JFrame;

import org.bushe.swing.event.EventBus;

public class SavedStencilManager
{
    public static final String SAVED_STENCILS = "saved_stencils";
    public static final String NAME = "name";
    // Used to hide an entry instead of deleting it.
    public static final String HIDE = "hide";
    public static final String DATA = "data";

    /**
     * Carries the group the stencil was written into, so subscribers can repopulate just that
     * group's container.
     */
    public static class StencilAdded
    {
        DataTree group;

        public StencilAdded(DataTree group)
        {
            super();
            this.group = group;
        }
    }

    public static class StencilRemoved
    {
    }

    public static class FilterApplied
    {
    }

    /**
     * Case-sensitive String ordering, so "Zeta" sorts before "alpha".
     */
    private static class SavedStencilComparator implements Comparator<DataTree>
    {
        @Override
        public int compare(DataTree o1, DataTree o2)
        {
            return o1.getString(NAME).compareTo(o2.getString(NAME));
        }
    }

    /**
     * Drops every existing saved-stencil container from the palette, then adds one per visible
     * group in tree order; the palette's restoreOrder is what later puts them into the user's
     * order.
     */
    public static void restoreSavedStencilsToPalette(StencilPalette palette) throws IOException
    {
        ArrayList<SavedStencilIconContainer> containers =
                new ArrayList<SavedStencilIconContainer>();
        for (Component c : palette.getComponents())
        {
            if (c instanceof SavedStencilIconContainer)
                containers.add((SavedStencilIconContainer) c);
        }
        for (SavedStencilIconContainer c : containers)
            palette.remove(c);
        for (Object e : Project.getCurrent().getDatatree().putDataTree(SAVED_STENCILS))
        {
            // Only Boolean.TRUE hides, so a group with no hide value is still shown.
            if (e instanceof DataTree && !Boolean.TRUE.equals(((DataTree) e).getBoolean(HIDE)))
            {
                SavedStencilIconContainer ssic = new SavedStencilIconContainer(((DataTree) e),
                        ((DataTree) e).getString(NAME), new LeftSideLayout(
                                0, 2, true));
                palette.add(ssic);
                popuplateStencils(ssic, ((DataTree) e));
            }
        }
    }

    public static void popuplateStencils(SavedStencilIconContainer container, DataTree group)
    {
        popuplateStencils(container, group, null);
    }

    /**
     * A null filter shows every visible entry; otherwise the name must contain the filter as a
     * case-insensitive substring, e.g. filter "arr" matches "Arrow" because both sides are
     * uppercased.
     */
    public static void popuplateStencils(SavedStencilIconContainer container, DataTree group,
            String filter)
    {
        // This clears the container and installs the header.
        container.Initialize();

        // Collect stencils in group
        ArrayList<DataTree> stencils = new ArrayList<DataTree>();
        for (Object o : group)
        {
            if (o instanceof DataTree && !Boolean.TRUE.equals(((DataTree) o).getBoolean(HIDE))
                    && (filter == null || ((DataTree) o).getString(NAME).toUpperCase()
                            .contains(filter.toUpperCase())))
                stencils.add(((DataTree) o));
        }
        // Sort stencils for presentation
        Collections.sort(stencils, new SavedStencilComparator());
        for (DataTree data : stencils)
        {
            // A failure while decoding one entry is caught here, so that entry gets no icon and
            // the remaining entries are still shown.
            try
            {
                String name = data.getString(NAME);
                byte[] bytes = data.getByteArray(DATA);
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
                // Skip the format version byte
                in.readByte();
                short stencilCode = in.readShort();
                Stencil stencil = Stencil.constructStencil(stencilCode);
                int color = in.readInt();
                // add writes 0 when the stencil has no color, so 0 leaves the stencil's default
                // color in place; fully transparent black also encodes as 0 and is read back the
                // same way.
                if (color != 0)
                    stencil.setColor(new Color(color));
                stencil.read(in, stencilCode);
                container.add(new SavedStencilIcon(stencil, name, data));
            }
            catch (Exception e)
            {
            }
        }
        // Repaint container
        GraphicsUtil.getComponentAncestor(JFrame.class, container.getParent()).repaint();
        container.revalidate();
    }

    /**
     * Looks up the group by name, creating it if no visible group has that name, and stores the
     * stencil under a fresh UUID key, so two stencils with the same name never overwrite each
     * other.
     */
    public static void add(String groupName, String stencilName, Stencil stencil)
            throws IOException
    {
        DataTree group = getGroup(groupName);
        DataTree dt = group.putDataTree(UUID.randomUUID().toString());
        dt.put(NAME, stencilName);
        dt.put(HIDE, Boolean.valueOf(false));
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bout);

        // popuplateStencils reads this byte and ignores its value.
        final byte VERSION = 1;
        out.writeByte(VERSION);
        out.writeShort(stencil.getStencilCode());
        out.writeInt((stencil.getColor() == null) ? 0 : stencil.getColor().getRGB());
        stencil.write(out);
        dt.put(DATA, bout.toByteArray());
        // Publish an event so others can take appropriate action.
        EventBus.publish(new StencilAdded(group));
    }

    public static DataTree addGroup(String groupName)
    {
        DataTree group = Project.getCurrent().getDatatree().putDataTree(SAVED_STENCILS)
                .putDataTree(UUID.randomUUID().toString());
        group.put(NAME, groupName);
        group.put(HIDE, Boolean.valueOf(false));
        return group;
    }

    /**
     * Returns the first visible group with an exactly matching name; hidden groups with that name
     * are ignored, so a new group is created next to them.
     */
    public static DataTree getGroup(String groupName)
    {
        DataTree saved = Project.getCurrent().getDatatree().putDataTree(SAVED_STENCILS);
        for (Object o : saved)
            if (o instanceof DataTree && !Boolean.TRUE.equals(((DataTree) o).getBoolean(HIDE))
                    && groupName.equals(((DataTree) o).getString(NAME)))
                return ((DataTree) o);
        return addGroup(groupName);
    }

    /**
     * Visible group names sorted alphabetically; two groups with the same name give two identical
     * entries.
     */
    public static Vector getGroupNames()
    {
        Vector vec = new Vector();
        for (Object o : Project.getCurrent().getDatatree().putDataTree(SAVED_STENCILS))
        {
            boolean hide = false;
            if (o instanceof DataTree && Boolean.TRUE.equals(((DataTree) o).getBoolean(HIDE)))
                hide = true;
            if (o instanceof DataTree && !hide)
                vec.add(((DataTree) o).getString(NAME));
        }
        Collections.sort(vec);
        return vec;
    }
}
