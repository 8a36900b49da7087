package com.wellarel.fastscout.print;

import com.wellarel.commons.Commons;
import com.wellarel.commons.datatree.DataTree;
import com.wellarel.commons.print.Box;
import com.wellarel.commons.print.Page;
import com.wellarel.commons.print.template.ContentBlock;
import com.wellarel.commons.print.template.LayoutTemplate;
import com.wellarel.commons.print.template.Primitive;
import com.wellarel.commons.print.template.PrimitiveSet;
import com.wellarel.commons.print.template.Text;
import com.wellarel.fastscout.ApplicationFrame;
import com.wellarel.fastscout.elements.Element;
import com.wellarel.fastscout.print.template.FastScoutTemplate;

/**
 * A topic is a complete chunk of content based on a piece of data, possibly styled with a 
 * template.
 *
 */
public class TopicBox extends Box 
{
    PrimitiveSet sectionPrimitives;
    ContentBlock contentBlock;
 

    public TopicBox() {
    }

    /**
     * Creates a cancelled box that only keeps the page and the topic name.
     * @param page
     * @param key
     * @throws Exception 
     */
    public TopicBox(Page page, String key) throws Exception {
    	this.page = page;
        Element topic = ApplicationFrame.getTopicTree().getElement(key);
        // An unknown key still yields a usable Element from newInstance, so topicName is always
        // set.
        if (topic == null) {
            topic = Element.newInstance(key);
        }
        topicName = topic.getLabel();
        cancelled = true;
    }

    /**
     * Metadata and primitives for the topic are copied.  The optional ID string lets the template
     * specify alternative formatting to be used for the topic section.
     * @param template
     * @param id
     * @param includeHeader
     * @param content
     * @param key
     * @param ncolumns
     * @throws Exception 
     */
    public TopicBox(FastScoutTemplate template, String id, Boolean includeHeader, DataTree content, String key, int ncolumns) throws Exception {
        this.template = template;
        this.ncolumns = ncolumns;

        Element topic = ApplicationFrame.getTopicTree().getElement(key);
        if (topic == null) {
            topic = Element.newInstance(key);
        }
        topicName = topic.getLabel();
        configuration = topic.getConfiguration();
        // The header flag travels in the topic's configuration map rather than in a field of this
        // box.
        configuration.put("includeHeader", includeHeader);

        // Copy the top-level template primitive collection
        primitives = createPrimitives();

        // Falls back to the default primitive set when the named one can't be used
        try {
            sectionPrimitives = topic.getPrimitiveSet(template, id).copy();
        } catch (Exception ex) {
            // Retries with the default (null id) set; if that also throws, the exception leaves
            // the constructor.
            sectionPrimitives = topic.getPrimitiveSet(template, null).copy();
        }

        try {    
            ContentBlock contentBlock = LayoutTemplate.getContentBlock(primitives);
            // The content area of the copied template renders the section primitives. A template
            // with no content block is only logged, and construction goes on.
            contentBlock.primitives = sectionPrimitives;
        } catch (Exception ex) {
            System.out.println("Missing content block");
        }
        
        this.content = content.getDataTree(key);
        // With no data under key, the box shows "<label> (No Data)" and a one-text section
        // explaining how to enable the topic.
        if (this.content != null) {
            this.content = topic.preRenderData(this.content);
        } else {	
            this.content = new DataTree();
            this.content.put("name", topicName + " (No Data)");
            try {
                 ContentBlock contentBlock = LayoutTemplate.getContentBlock(primitives);
                 // This replaces sectionPrimitives too, so getSectionPrimitives returns the
                 // placeholder set.
                 contentBlock.primitives = sectionPrimitives = new PrimitiveSet();		
                 sectionPrimitives.add(new Text("<html><p>This topic has not been set up in the current "+Commons.getConfigValue("Document")+".</p>"
                     + "<p>To set up this topic, it must be enabled in the Topic Library.</p>", 
                    0, 0, "text"));
            } catch (Exception ex) {
                System.out.println("Missing content block");
            }
        }
    }

    /**
     * Avoids confusion with the topic's other primitives...
     * @return 
     */
    public PrimitiveSet getSectionPrimitives() {
        return sectionPrimitives;
    }

    /**
     * The section content block.
     * @return 
     */
    public ContentBlock getContentBlock() {
        return contentBlock;
    }

    public void setContentBlock(ContentBlock contentBlock) {
        this.contentBlock = contentBlock;
    }

    /**
     * Splits the content block and builds two copies of this box around the two parts.
     * @param y
     * @param template
     * @param createCopy
     * @return
     */
    @Override
    protected Primitive.SplitResult<? extends TopicBox> splitImpl(int y, LayoutTemplate template, boolean createCopy) {
        // Calculate adjusted split location
        ContentBlock block = LayoutTemplate.getContentBlock(primitives);
        // Bounds are refreshed first so the header height reflects current content. Example: box
        // height 300, block 220 gives header 80. Splitting at y=500 for a box at y=400 asks the
        // block to split at 20.
        recomputeBounds();
        int headerHeight = getHeight() - block.primitives.getHeight();
        // The content block is split on its own boundaries, so the split location is made relative to it
        Primitive.SplitResult split = block.split(y - getY() - headerHeight, template, createCopy);

        // Nothing fits above the split point; the whole box is returned unsplit, in a form that
        // depends on createCopy.
        if (split.getPart1() == null) {
            if (createCopy) {
                return new Primitive.SplitResult<>(this, null);
            } else {
                return new Primitive.SplitResult<>(this);
            }
        }
        // Everything fits, so the box stays whole as the first part.
        if (split.getPart2() == null) {
            return new Primitive.SplitResult<>(this, null);
        }

        try {
            // The original block is held unvalidated while the copies are made, and the finally
            // block always restores it, even when copy() throws.
            block.setValidated(false);
            TopicBox copy1 = (TopicBox) copy();
            TopicBox copy2 = (TopicBox) copy();
            ContentBlock block1 = LayoutTemplate.getContentBlock(copy1.primitives);
            ContentBlock block2 = LayoutTemplate.getContentBlock(copy2.primitives);

            block1.copyContentsFrom((ContentBlock) split.getPart1());
            block2.copyContentsFrom((ContentBlock) split.getPart2());

            block1.setValidated(true);
            block2.setValidated(true);

            // Each copy is as tall as its block's content plus the shared header. The second copy
            // starts right below the first.
            copy1.setHeight(block1.getMaxY() + headerHeight);
            copy2.setHeight(block2.getMaxY() + headerHeight);
            copy2.setY(copy1.getHeight());

            return new Primitive.SplitResult<>(copy1, copy2);
        } finally {
            block.setValidated(true);
        }
    }

}
