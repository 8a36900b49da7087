/*
 * Holds a print template's page settings, fonts, colors and named primitive sets, filled from XML
 * attributes and inline element lists, and answers lookups against them. An id lookup that matches
 * no set falls back to the first set without an id. getElementById goes further and falls back to
 * an error set that carries a message. addTo merges this template into another: unset settings are
 * filled in, fonts and colors are appended, and primitive sets are merged by id. Static helpers
 * search primitive trees for ContentBlocks and their vertical offset. Resources come through the
 * TemplateResourceManager, which must be set before getResource returns anything.
 */
package com.wellarel.commons.print.template;

import com.wellarel.commons.print.TemplateResourceManager;
import com.wellarel.commons.print.template.elements.ListElement;
import com.wellarel.commons.print.template.elements.TableElement;
import com.wellarel.commons.print.template.elements.TextElement;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Transient;

public abstract class LayoutTemplate {

    /**
     * toString needs this folder and its parent to be set.
     */
    @Transient
    private File templateFolder;

    @Attribute(required = false)
    public String base;

    @Attribute(required = false)
    public String name;

    /**
     * These page settings stay null when absent, so addTo can tell an unset value apart and
     * inherit the base template's value.
     */
    @Attribute(required = false)
    public Integer pagewidth = null;

    @Attribute(required = false)
    public Integer pageheight = null;

    @Attribute(required = false)
    public String orientation = null;

    // The vertical gap between topics
    @Attribute(required = false)
    public Integer topicgap = null;

    // The gap between columns
    @Attribute(required = false)
    public Integer columngap = null;

    // The color of the divider between columns
    @Attribute(required = false)
    public String columngapcolor = null;

    @Attribute(required = false)
    public String orphanControl = null;

    /**
     * Starts with three built-in families. getFontFamily falls back to whichever family the
     * HashSet yields first, so that fallback is not a fixed entry.
     */
    @ElementList(required = false, name = "fontfamily", inline = true)
    public Set<Fontfamily> fontfamilies = new HashSet<Fontfamily>(Arrays.asList(
        new Fontfamily[]{
            new Fontfamily("Serif", "Serif"),
            new Fontfamily("Sans Serif", "SansSerif"),
            new Fontfamily("Monospaced", "Monospaced")
        }));

    /**
     * getFont and the error set use the first font as the default, so an empty list makes those
     * paths throw IndexOutOfBoundsException.
     */
    @ElementList(required = false, name = "font", inline = true)
    public java.util.List<Font> fonts = new ArrayList<Font>();

    @ElementList(required = false, name = "color", inline = true)
    public java.util.List<Color> colors = new ArrayList<Color>();

    @ElementList(required = false, entry = "allPages", inline = true, type = PrimitiveSet.class)
    public java.util.List<PrimitiveSet> allPagesSets = new ArrayList<PrimitiveSet>();

    /**
     * Each of these getters does a non-exact lookup, so an unknown id returns the first set
     * without an id, or null if there is none.
     */
    public PrimitiveSet getAllPagesById(String id) {
        return getPrimitiveSetById(id, allPagesSets, false);
    }

    @ElementList(required = false, entry = "firstPage", inline = true, type = PrimitiveSet.class)
    public java.util.List<PrimitiveSet> firstPageSets = new ArrayList<PrimitiveSet>();

    public PrimitiveSet getFirstPageById(String id) {
        return getPrimitiveSetById(id, firstPageSets, false);
    }

    @ElementList(required = false, entry = "otherPages", inline = true, type = PrimitiveSet.class)
    public java.util.List<PrimitiveSet> otherPagesSets = new ArrayList<PrimitiveSet>();

    public PrimitiveSet getOtherPagesById(String id) {
        return getPrimitiveSetById(id, otherPagesSets, false);
    }

    @ElementList(required = false, entry = "allTopics", inline = true, type = PrimitiveSet.class)
    public java.util.List<PrimitiveSet> allTopicsSets = new ArrayList<PrimitiveSet>();

    public PrimitiveSet getAllTopicsById(String id) {
        return getPrimitiveSetById(id, allTopicsSets, false);
    }

    @ElementList(required = false, entry = "fullTopic", inline = true, type = PrimitiveSet.class)
    public java.util.List<PrimitiveSet> fullTopicSets = new ArrayList<PrimitiveSet>();

    public PrimitiveSet getFullTopicById(String id) {
        return getPrimitiveSetById(id, fullTopicSets, false);
    }

    @ElementList(required = false, entry = "halfTopic", inline = true, type = PrimitiveSet.class)
    public java.util.List<PrimitiveSet> halfTopicSets = new ArrayList<PrimitiveSet>();

    public PrimitiveSet getHalfTopicById(String id) {
        return getPrimitiveSetById(id, halfTopicSets, false);
    }

    @ElementList(required = false, entry = "textElement", inline = true, type = TextElement.class)
    public java.util.List<TextElement> textElements = new ArrayList<TextElement>();

    public TextElement getTextElementById(String id) {
        return getPrimitiveSetById(id, textElements, false);
    }

    @ElementList(required = false, entry = "listElement", inline = true, type = ListElement.class)
    public java.util.List<ListElement> listElements = new ArrayList<ListElement>();

    public ListElement getListElementById(String id) {
        return getPrimitiveSetById(id, listElements, false);
    }

    @ElementList(required = false, entry = "tableElement", inline = true, type = TableElement.class)
    public java.util.List<TableElement> tableElements = new ArrayList<TableElement>();

    public TableElement getTableElementById(String id) {
        return getPrimitiveSetById(id, tableElements, false);
    }

    public PrimitiveSet getElementById(String type, String id) {

        // The literal "<default>" is treated as asking for the set without an id.
        if ("<default>".equals(id)) {
            id = null;
        }

        PrimitiveSet el = null;

        if ("text".equals(type)) {
            el = getTextElementById(id);
        } else if ("list".equals(type)) {
            el = getListElementById(id);
        } else if ("table".equals(type)) {
            el = getTableElementById(id);
        }

        // A null here means there is neither a set with the id nor one without an id, or the type
        // is not one of text, list or table. For type text and id intro, the recursive call builds
        // the default error set, and its message becomes "Cannot find textElement named intro".
        if (el == null) {
            if (id != null) {
                el = getElementById(type, null);
                if (el instanceof ErrorPrimitiveSet) { //if is default
                    Text t = (Text) el.get(0); //change the message
                    t.setText("Cannot find " + type + "Element named " + id);
                }
            } else {
                el = new ErrorPrimitiveSet();
                el.add(new Text("Cannot find default " + type + "Element", 0, 0, fonts.get(0).id));
            }

        }

        return el;
    }

    /**
     * A marker subclass, so getElementById and its callers can recognise the fallback with
     * instanceof.
     */
    public static class ErrorPrimitiveSet extends PrimitiveSet {

    }


    /**
     * This template acts as the base: a setting that other already has is kept. The lists are
     * appended after other's own entries, so getFont and getColor, which return the first id
     * match, prefer other's own definitions.
     */
    public void addTo(LayoutTemplate other) {

        if (other.pagewidth == null) {
            other.pagewidth = this.pagewidth;
        }
        if (other.pageheight == null) {
            other.pageheight = this.pageheight;
        }
        if (other.orientation == null) {
            other.orientation = this.orientation;
        }
        if (other.topicgap == null) {
            other.topicgap = this.topicgap;
        }
        if (other.columngap == null) {
            other.columngap = this.columngap;
        }
        if (other.columngapcolor == null) {
            other.columngapcolor = this.columngapcolor;
        }
        if (other.name == null) {
            other.name = this.name;
        }
        if (other.orphanControl == null) {
            other.orphanControl = this.orphanControl;
        }

        other.fontfamilies.addAll(this.fontfamilies);
        other.fonts.addAll(this.fonts);
        other.colors.addAll(this.colors);

        // Each category is merged separately, so sets with the same id in different categories
        // never combine.
        mergePrimitiveSetList(other.allPagesSets, this.allPagesSets);
        mergePrimitiveSetList(other.firstPageSets, this.firstPageSets);
        mergePrimitiveSetList(other.otherPagesSets, this.otherPagesSets);

        mergePrimitiveSetList(other.allTopicsSets, this.allTopicsSets);
        mergePrimitiveSetList(other.fullTopicSets, this.fullTopicSets);
        mergePrimitiveSetList(other.halfTopicSets, this.halfTopicSets);

        mergePrimitiveSetList(other.textElements, this.textElements);
        mergePrimitiveSetList(other.listElements, this.listElements);
        mergePrimitiveSetList(other.tableElements, this.tableElements);
    }

    public Fontfamily getFontFamily(String id) {
        // A linear search by id. A miss is reported on stderr before the fallback is returned.
        for (Fontfamily f : this.fontfamilies) {
            if (f.id.equals(id)) {
                return f;
            }
        }
        System.err.printf("Unknown Font Family '%s'%n", id);
        return (Fontfamily) this.fontfamilies.toArray()[0];
    }

    public Font getFont(String id, Resolver r) {
        for (Font f : this.fonts) {
            if (f.id.equals(id)) {
                // Only a font found by id goes through resolveFont; the fallback first font is
                // returned as stored.
                return f.resolveFont(this);
            }
        }
        System.err.printf("Unknown Font '%s'%n", id);
        return this.fonts.get(0);
    }

    public Color getColor(String id) {
        for (Color c : this.colors) {
            if (c.id.equals(id)) {
                return c;
            }
        }
        // Returns null when no color has the id, which lets the overload below try other forms.
        return null;
    }

    /**
     * Tries three steps in order: null gives black, then a named color, then the id read as hex
     * RGB. For example, ff0000 parses to 0xff0000, which is red. Anything else is logged and gives
     * black.
     */
    public java.awt.Color getColor(String id, Resolver r) {
        if (id == null) {
            return java.awt.Color.black;
        }
        Color rval = getColor(id);
        if (rval != null) {
            return rval.getColor();
        }
        try {
            return new java.awt.Color(Integer.parseInt(id, 16));
        } catch (Exception e) {
        }
        // default color
        System.err.println("Couldn't resolve color: " + id);
        return java.awt.Color.black;
    }

    public static ContentBlock getContentBlock(PrimitiveSet ps) {
        return getContentBlock(ps, null);
    }

    /**
     * A depth-first search in list order. A ContentBlock that does not match has its own
     * primitives searched instead. A match is returned at once, without looking further inside it.
     */
    public static ContentBlock getContentBlock(PrimitiveSet ps, String id) {
        for (Primitive p : ps.primitives) {
            if (p instanceof ContentBlock) {
                if (id == null || id.equals(((ContentBlock) p).id)) {
                    return (ContentBlock) p;
                }
                // search inside the block's own primitives
                p = ((ContentBlock) p).primitives;
            }
            if (p instanceof PrimitiveSet) {
                ContentBlock rval = getContentBlock((PrimitiveSet) p, id);
                if (rval != null) {
                    return rval;
                }
            }
        }
        return null;
    }

    public static java.util.List<ContentBlock> getContentBlocks(java.util.List<ContentBlock> rval, PrimitiveSet ps) {
        return getContentBlocks(rval, ps, null);
    }

    /**
     * Collects matches into rval in tree order and returns that same list. Unlike getContentBlock,
     * it keeps descending into the primitives of blocks that matched.
     */
    public static java.util.List<ContentBlock> getContentBlocks(java.util.List<ContentBlock> rval, PrimitiveSet ps, String id) {
        for (Primitive p : ps.primitives) {
            if (p instanceof ContentBlock) {
                if (id == null || id.equals(((ContentBlock) p).id)) {
                    rval.add((ContentBlock) p);
                }
                // search inside the block's own primitives
                p = ((ContentBlock) p).primitives;
            }
            if (p instanceof PrimitiveSet) {
                getContentBlocks(rval, (PrimitiveSet) p, id);
            }
        }
        return rval;
    }

    public static int getContentBlockOffset(PrimitiveSet ps) {
        return getContentBlockOffset(ps, 0);
    }

    /**
     * Returns Integer.MIN_VALUE when no ContentBlock is found. Entering a Rectangle adds its y and
     * both vertical insets. For example, a rectangle at y 50 with insets 5 and 5 holding a block
     * at y 10 gives 70.
     */
    public static int getContentBlockOffset(PrimitiveSet ps, int yOffset) {
        for (Primitive p : ps.primitives) {
            if (p instanceof ContentBlock) {
                return yOffset + ((ContentBlock) p).y;
            }
            if (p instanceof Rectangle) {
                int rval = getContentBlockOffset(
                    (Rectangle) p,
                    yOffset + ((Rectangle) p).y + ((Rectangle) p).insets.top + ((Rectangle) p).insets.bottom);
                if (rval != Integer.MIN_VALUE) {
                    return rval;
                }
            }
            if (p instanceof PrimitiveSet) {
                int rval = getContentBlockOffset((PrimitiveSet) p, yOffset);
                if (rval != Integer.MIN_VALUE) {
                    return rval;
                }
            }
        }
        return Integer.MIN_VALUE;
    }

    public File getTemplateFolder() {
        return this.templateFolder;
    }

    public void setTemplateFolder(File folder) {
        this.templateFolder = folder;
    }

    private TemplateResourceManager templateManager;

    public TemplateResourceManager getTemplateManager() {
        return this.templateManager;
    }

    public void setTemplateManager(TemplateResourceManager manager) {
        this.templateManager = manager;
    }

    /**
     * Without a manager this returns null, which Image treats like a missing file and then tries
     * its alternate.
     */
    public InputStream getResource(String resource, TemplateResourceManager.ResourceType type) throws IOException {
        if (this.templateManager != null) {
            return this.templateManager.getResource(resource, type, this);
        }
        return null;
    }

    @Override
    public String toString() {
        String rval = "";
        // Adds the template folder's name only when its parent folder holds more than one
        // subdirectory. For example, Report/wide with a sibling folder gives "Report - wide", and
        // without a sibling just "Report".
        if (templateFolder.getParentFile().listFiles(new FileFilter() {

            public boolean accept(File pathname) {
                return pathname.isDirectory();
            }
        }).length > 1) {
            rval = " - " + templateFolder.getName();
        }
        return templateFolder.getParentFile().getName() + rval;
    }

    /**
     * Builds a minimal template that prints msg at 40,40 on every page, with a content block below
     * it. The font msg refers to the family plain that is added here.
     */
    public LayoutTemplate initErrorTemplate(String msg) {
        this.name = "Error Template";
        Color c = new Color("black", "000000");
        this.colors.add(c);
        Fontfamily f = new Fontfamily("plain", "SansSerif");
        this.fontfamilies.add(f);
        Font font = new Font("msg", "plain", 12);
        this.fonts.add(font);
        // allTopics
        PrimitiveSet ps = new PrimitiveSet();
        ps.add(new ContentBlock());
        allTopicsSets.add(ps);

        // on each page
        ps = new PrimitiveSet();
        ps.add(new Text(msg, 40, 40, "msg"));
        ps.add(new ContentBlock(40, 100, -40, -40));
        allPagesSets.add(ps);
        return this;
    }

    /**
     * An id match wins at once, and a null id returns the first set without an id. For sets [A
     * without id, B with id x]: looking up x gives B, looking up y gives A, or null when exact is
     * true.
     */
    protected static <T extends PrimitiveSet> T getPrimitiveSetById(String id, java.util.List<T> primitiveSets, boolean exact) {

        T currentPrimitive = null;

        for (T a : primitiveSets) {
            if (a.id == null) {
                if (id == null) {
                    return a;
                } else if (currentPrimitive == null) {
                    currentPrimitive = a;
                }
            }
            if (id != null && id.equals(a.id)) {
                return a;
            }
        }

        return exact ? null : currentPrimitive;
    }

    /**
     * Uses an exact lookup, so a source set is only combined with a destination set that has the
     * same id; sets without an id combine with the first destination set without an id.
     */
    protected static <T extends PrimitiveSet> void mergePrimitiveSetList(java.util.List<T> dest, java.util.List<T> src) {
        for (T s : src) {
            T d = getPrimitiveSetById(s.id, dest, true);
            if (d == null) { // id isn't already in the list; safe to add
                // A new id is added as a copy with its id set explicitly. For an id that already
                // exists, the source's primitive objects are appended after the destination's own.
                PrimitiveSet copy = s.copy();
                copy.id = s.id;
                dest.add((T) copy);
            } else {
                d.primitives.addAll(s.primitives);
            }
        }
    }
}
