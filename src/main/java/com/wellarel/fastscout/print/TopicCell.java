/*
 * A report cell that stands for one topic, found by uuid, together with how it prints: a display
 * name, an optional style (primitive set) id, an optional frame id, a width percentage and a
 * header flag. The package-private constructor reads these settings from a colon-separated string,
 * and serialize writes the uuid followed by the same fields in the same order. Every constructor
 * ends with cellProps, which works out the playbook and full-row flags from the global data tree.
 * getPrimitive turns the cell into a print Topic primitive, and createEditor supplies its Swing
 * editor. Equality and hashing use only the uuid.
 */
package com.wellarel.fastscout.print;

import com.wellarel.commons.print.Location;
import com.wellarel.commons.print.template.Primitive;
import com.wellarel.commons.print.template.PrimitiveSet;
import com.wellarel.commons.print.template.Table;
import com.wellarel.commons.print.template.Text;
import com.wellarel.commons.util.UnhandledExceptionHandler;
import com.wellarel.fastscout.Data;
import com.wellarel.fastscout.documents.Document;
import com.wellarel.fastscout.elements.Element;
import com.wellarel.fastscout.print.template.FastScoutTemplate;
import com.wellarel.fastscout.print.template.Personnel;
import com.wellarel.fastscout.print.template.Plays;
import com.wellarel.fastscout.topics.Topic;

import java.util.ArrayList;
import java.util.List;

/**
 * The topic cell is the printable unit of topic content.
 *
 */
public class TopicCell extends Cell {	
    /**
     * The uuid is the only field that equals and hashCode compare; "PAGEBREAK" marks a page-break
     * cell, which always takes a full row.
     */
    private String uuid;
    private Topic topic;
    private String name;
    /**
     * Null means the template's default style; the editor stores the DEFAULT menu label as null
     * here.
     */
    private String primitiveSetId;	
    /**
     * Null means the default frame; NONE_ID means no frame, which getPrimitive turns into a bare
     * primitive.
     */
    private String topicFrameId;	
    /**
     * Width as a percentage of the row; 100 is full width.
     */
    private int width;
    private boolean isPlaybook;
    private boolean fullRow;
    private boolean includeHeader = true;
    /**
     * True only after a name has been set explicitly, and only then does serialize write the name.
     */
    private boolean customName = false;


    /**
     * DEFAULT and NONE are localized labels shown in menus, while NONE_ID is the value stored for
     * "no frame"; the editor maps one to the other.
     */
    public static final String DEFAULT = PrintStrings.getString("msgDefault");
    public static final String NONE = PrintStrings.getString("msgNone");
    public static final String NONE_ID = "{none}";
	
    public TopicCell(String uuid) {
        this.uuid = uuid;
        this.topic = new Topic(uuid);
        if (uuid.equals("PAGEBREAK")) {
            this.name = "Page Break";
        } else {
            try {
                this.name = topic.getName();
            } catch (Exception ex) {
                // A failed name lookup leaves a readable name made of the exception class and the
                // uuid, so construction still succeeds.
                this.name = ex.getClass().getName() + " for " + uuid;
            }
        }		
        cellProps();
    }
    public TopicCell(String uuid, String name) {
        this.uuid = uuid;
        this.name = name;
        this.topic = new Topic(uuid);
        cellProps();
    }

    public TopicCell(String uuid, String name, String primitiveSetId) {
        this(uuid, name);
        this.primitiveSetId = primitiveSetId;
    }

    /**
     * The configuration fields are style id, include-header flag, width, frame id and escaped
     * name; empty or absent fields keep their defaults. For example,
     * "Compact:false:50::My&#3A;Title" gives style Compact, no header, width 50, no frame and the
     * custom name "My:Title".
     */
    TopicCell(Topic topic, String configuration) {
        this.topic = topic;
        this.uuid = topic.getUuid();
        try {
            // Any exception while walking the topics subtree falls back to the exception-class
            // text, and a missing name key gives "Unknown".
            this.name = Data.data.getDataTree("topics").getDataTree(uuid).getDataTree("configuration").getString("name", "Unknown");
        } catch (Exception ex) {
            this.name = ex.getClass().getName() + " for " + uuid;
        }
        width = 100;

        if (configuration != null) {
            // String.split drops trailing empty fields, so each optional field is guarded by a
            // length check.
            String[] params = configuration.split(":");
            if (!"".equals(params[0])) {
                primitiveSetId = params[0];
            }
            if (params.length >= 2) {
                // parseBoolean returns false for anything except "true" in any case, an empty
                // field included.
                includeHeader = Boolean.parseBoolean(params[1]);
            }
            if (params.length >= 3) {
                if (!"".equals(params[2])) {
                    // A width that is not a number throws NumberFormatException, which is not
                    // caught here.
                    width = Integer.parseInt(params[2]);
                }
            }
            if (params.length >= 4) {
                if (!"".equals(params[3])) {
                    topicFrameId = params[3];
                }
            }
            if (params.length >= 5) {
                if (!"".equals(params[4])) {
                    // Need to unescape
                    name = params[4].replaceAll("&#3A;", ":");
                    customName = true;
                }
            }
        }
        cellProps();
    }
    
    
    /**
     * Every separator is always written, so each field keeps its place. For example, uuid u with
     * no style, header on, width 100, no frame and no custom name gives "u::true:::".
     */
    void serialize(StringBuilder sb) {
        sb.append(uuid).append(":");
        sb.append((primitiveSetId != null) ? primitiveSetId : "").append(":");
        sb.append(includeHeader).append(":");
        // A width of 100 or more is left empty, and the parser then keeps its default of 100.
        if (width < 100) {
            sb.append(width);
        }
        // Topic frame id
        sb.append(":");
        // A frame id equal to the style id is left out.
        if (topicFrameId != null && (primitiveSetId == null || !topicFrameId.equals(primitiveSetId))) {
            sb.append(topicFrameId);
        }
        // Escaped topic name
        sb.append(":");
        if (customName) {
            sb.append(name.replaceAll(":", "&#3A;"));
        }
    }

    /**
     * A topic counts as a playbook when its data-tree class ends in "PlaybookElement"; a failed
     * lookup means it is not one. Page breaks and playbooks fill a full row. The public
     * constructors never set width, so its zero default becomes 100 here.
     */
    private void cellProps() {
        try {
            isPlaybook = Data.data.getDataTree("topics").getDataTree(uuid).getString("class").endsWith("PlaybookElement");
        } catch (Exception ex) {
            isPlaybook = false;
        }
        try {
            fullRow = "PAGEBREAK".equals(uuid) || isPlaybook;
        } catch (Exception ex) {
            fullRow = false;
        }
        if (width == 0) {
            width = 100;
        }
    }

    /**
     * Names sections for which the topic may be styled.
     * @param report 
     * @return  
     */
    public List<String> getNamedSections(com.wellarel.fastscout.print.Report report) {
        // Each recognized primitive class maps to one style list in the report template, and every
        // set in that list adds its id, or DEFAULT when it is unnamed. An unrecognized class gives
        // an empty list.
        List<String> ids = new ArrayList<>();
        
        Class clazz = null;
        try {
            // If the element can't be created, clazz stays null and none of the branches below
            // match.
            clazz = Element.newInstance(uuid).getPrimitiveClass();
        } catch (Exception ex) {
            
        }
        if (Text.class.equals(clazz)) {
            for (PrimitiveSet set : report.getTemplate().textElements) {
                ids.add(set.id == null ? DEFAULT : set.id);
            }	
        } else if (com.wellarel.commons.print.template.List.class.equals(clazz)) {
            for (PrimitiveSet set : report.getTemplate().listElements) {
                ids.add(set.id == null ? DEFAULT : set.id);
            }	
        } else if (Table.class.equals(clazz)) {
            for (PrimitiveSet set : report.getTemplate().tableElements) {
                ids.add(set.id == null ? DEFAULT : set.id);
            }	
        } else if (Plays.class.equals(clazz)) {
            for (PrimitiveSet set : report.getTemplate().fdPlaysElements) {
                ids.add(set.id == null ? DEFAULT : set.id);
            }	
        } else if (Personnel.class.equals(clazz)) {
            for (PrimitiveSet set : report.getTemplate().personnelElements) {
                ids.add(set.id == null ? DEFAULT : set.id);
            }	
        }
        
        return ids;
    }
	
    public Primitive getPrimitive(FastScoutTemplate template, Document document, Location currentLocation) {
        Element topic = null;
        try {
            topic = Element.newInstance(uuid);
        } catch (Exception ex) {
            // The error is reported, and a placeholder text in the template's first font is
            // returned in place of the topic.
            new UnhandledExceptionHandler().uncaughtException(ex);
            return new Text("Unknown topic " + uuid, 0, 0,
            template.fonts.get(0).id);
        }
    	
       	TopicLocation location = new TopicLocation(currentLocation, this.topic);
        int lockWidth = width;
        int lockPad = template.columngap;
        // The style reads "width%;pad", where pad is 1 + columngap * (100 - width) / 100,
        // truncated. For width 50 and gap 20 this gives "50%;11"; full width always gives pad 1.
        String style = (lockWidth) + "%;" + Integer.toString((int) (1 + lockPad * (100 - lockWidth) / 100f));
    	com.wellarel.commons.print.template.Topic primitive = new com.wellarel.commons.print.template.Topic(document.getTopic(getUuid()), this.topic.getConfiguration(),
        topic.getPrintTopicType(), style, location);
        
        primitive.includeHeader = isIncludeHeader();
        primitive.id = getPrimitiveSetId();
        primitive.frameId = getTopicFrameId();
        primitive.bare = TopicCell.NONE_ID.equals(getTopicFrameId());
        primitive.name = getName();
        // Gives the location a back-reference to the primitive it names.
        location.setPrimitive(primitive);
        return primitive;
    }

    CellEditor createEditor(ReportEditor reportEditor) {
        return new TopicCellEditor(this, reportEditor);
    }

    /**
     * Only the uuid is compared, so two cells for the same topic with different styles are equal.
     */
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        TopicCell topicCell = (TopicCell) o;

        if (uuid != null ? !uuid.equals(topicCell.uuid) : topicCell.uuid != null) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        return uuid != null ? uuid.hashCode() : 0;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public void setWidth(int width) {
        this.width = width;
    }

    @Override
    public String getUuid() {
        return uuid;
    }

    public Topic getTopic() {
        return topic;
    }

    public void setTopic(Topic topic) {
        this.topic = topic;
        this.uuid = topic.getUuid();
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        if (name != null) {
            this.name = name;
            customName = true;
        } else {
            // Null reverts to the topic's own name and clears customName, so serialize stops
            // writing a name.
            this.name = topic.getName();
            customName = false;
        }
    }

    public String getPrimitiveSetId() {
        return primitiveSetId;
    }

    public void setPrimitiveSetId(String primitiveSetId) {
        this.primitiveSetId = primitiveSetId;
    }

    public String getTopicFrameId() {
        return topicFrameId;
    }

    public void setTopicFrameId(String topicFrameId) {
        this.topicFrameId = topicFrameId;
    }
	
 	
    public boolean isPlaybook() {
        return isPlaybook;
    }

    public void setPlaybook(boolean playBook) {
        this.isPlaybook = playBook;
    }

	
    public boolean isFullRow() {
        return fullRow;
    }
    public boolean isFullWidth() {
        return isFullRow();
    }

    public void setFullRow(boolean fullRow) {
        this.fullRow = fullRow;
    }

    public boolean isIncludeHeader() {
        return includeHeader;
    }

    public void setIncludeHeader(boolean includeHeader) {
        this.includeHeader = includeHeader;
    }
	
    void accumulateTopics(List<Topic> topics) {
        // The topic is added once, judged by Topic.equals.
        if (!topics.contains(topic)) {
            topics.add(topic);
        }
    }
}
