package com.wellarel.commons.print.template;

import com.wellarel.commons.datatree.DataTree;
import com.wellarel.commons.print.Location;
import com.wellarel.commons.print.Page;
import com.wellarel.commons.util.CancelledException;

import java.awt.Graphics2D;
import java.util.ArrayList;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;

/**
 * A component that wraps another component with borders, headers, etc. It resolves the data for the topic.
 * The wrap may have a different width than the underlying component.
 *
 */
public class Topic extends Primitive {
    
    /**
     * The name of this topic.
     */
    @Attribute(required=true)
    public String name;
    
    /**
     * The type of topic in the template.
     */
    @Attribute(required=true)
    public String type;
    
    /**
     * A list of named parameters, which can be resolved to a DataTree or to simple, string-keyed DataTree.
     */
    @ElementList(required=false, inline=true, entry="parameter")
    public java.util.List<Parameter> parameters = new ArrayList<Parameter>();

     /**
     * The reference id for the primary data referenced by this topic. This is resolved using the
     * default resolver available to the process
     */
    @Attribute(required=false,name="data")
    public String dataRef;
    
    /**
     * The resolved primary data tree 
     */
    @CopyValidated DataTree data;
    
     /**
     * The reference id for the secondary data referenced by this topic. This is resolved using the
     * default resolver available to the process
     */
    @Attribute(required=false,name="data2")
    public String data2Ref;
    
    /**
     * The resolved secondary data tree 
     */
    @CopyValidated DataTree data2;
    
    /**
     * The specification of the width for this topic. This is processed to a hard width in the
     * validate phase.
     */
    @Attribute(required=false,name="width")
    public String widthSpec;
    
    /**
     * The hard width determined in the validation phase.
     */
    @CopyValidated private int width;
    
    /**
     * The ID for <b>this</b> topic.
     */
    @Attribute(required=false)
    public String id;
    
	/**
	 * Optional. If provided, the frame ID. ID's can be duplicated. If we duplicate
	 * a topic, we need its frame ID so the duplicates reference the same frame.
	 */
	@Attribute(required=false)
	public String frameId;

    /**
     * Flag indicating that the topic frame should not be used.
     */
    @Attribute(required=false)
    public boolean bare;
    
    /**
     * A frame specification that is evaluated (processed in parameter) to yield a boolean
     */
     @Attribute(required=false,name="includeHeader")
    public String includeHeaderSpec;
    
    /**
     * Flag indicating whether the frame header should be present.
     */
    @CopyValidated
    public boolean includeHeader = true;

    
    /**
     * Resolved to a boolean. When absent, full width is assumed for a missing width, "0" or
     * "100%".
     */
    @Attribute(required=false,name="full")
    public String fullSpec;
    
    /**
     * Flag indicating whether frame is for full page or not. Determines which frame is used.
     */
    @CopyValidated private boolean fullWidth;
    
    /**
     * The decorative frame layout inside which the topic is placed
     */
    @CopyValidated private PrimitiveSet frame;
    
    /**
     * The inner topic to be placed within the frame
     */
    @CopyValidated private PrimitiveSet topic;
    
    /**
     * The geometric combination of frame and topic as contents.
     */
    @CopyValidated private PrimitiveSet contents;
    
    /**
     * The location of the placed topic on the page.
     */
    @CopyValidated private Location location;

    /**
     * Basic constructor used for deserialization
     */
    public Topic() {
        super();
    }
    
    /**
     * Standard constructor
     */
    public Topic( DataTree data, DataTree data2, String type, String widthSpec, Location location ) {
    	super();
        this.type = type;
        this.data = data;
        this.data2 = data2;
        this.widthSpec = widthSpec;
        this.location = location;
    }
    


    /**
     * Return the max X value for the contents
     */
    @Override
    public int getMaxX() {
        // Contents use topic-local coordinates, hence the added offset.
        return  getX() + ((contents!=null)?contents.getMaxX():0);
    }
    
    /**
     * Return the max Y value for the contents
     */
    @Override
    public int getMaxY() {
        return  getY() + ((contents!=null)?contents.getMaxY():0);
    }
 

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    @Override
    protected void validateImpl(LayoutTemplate layoutTemplate, Resolver defaultResolver, int maxWidth) throws CancelledException {
        // nothing to do. Simple container
    }

    /**
     * Render this topic, after it is placed. 
     */
    @Override
    public void render(Graphics2D g2, LayoutTemplate template, int maxWidth) {
        // Contents are drawn in topic-local coordinates. The translation is undone for the
        // elements drawn after this one.
        g2.translate(x, y);
        contents.render(g2, template, width);
        g2.translate(-x, -y);
    }

    @Override
    public Topic resolve(LayoutTemplate locTemplate, Resolver defaultResolver ) throws CancelledException {
        super.resolve(locTemplate, defaultResolver);
        
        // fullWidth must be set before createFramePrimitives, which chooses the full or half frame
        // from it.
        if (fullSpec!=null) {
          fullWidth = defaultResolver.resolveBoolean(fullSpec);
        } else {
            fullWidth = widthSpec==null || "0".equals(widthSpec) || "100%".equals(widthSpec);
        }
        
        frame = createFramePrimitives(locTemplate);
        
        this.topic = locTemplate.getElementById(this.type,this.id).copy(); 

        // Data and parameters must be resolved before setupResolver, which builds on them.
        resolveTopicData(defaultResolver);        
        
        // Set topic data into topic element
        Resolver resolver = setupResolver(defaultResolver);
   		frame.resolve( locTemplate, resolver );
        this.topic.resolve( locTemplate, resolver );
        
        return this;
    }

    /**
     * Get the primitives needed for this topic wrapper. These are composed of "common" frame stuff and
     * "full/half" width frame stuff.  
     */
 	private PrimitiveSet createFramePrimitives(LayoutTemplate template) {
 		PrimitiveSet frame = new PrimitiveSet();
        // frameId takes precedence over id so duplicated topics share one frame. The common frame
        // parts come first, then the full or half width parts.
        if(!bare) {
            PrimitiveSet common = template.getAllTopicsById(frameId!=null ? frameId : id);
            if(common!=null) {
                frame.addAll( common.copy() );
            }
            if(fullWidth) {
                PrimitiveSet full = template.getFullTopicById(frameId!=null ? frameId : id);
                if(full!=null) {
                    frame.addAll( full.copy() );
                }
            } else {
                PrimitiveSet half = template.getHalfTopicById(frameId!=null ? frameId : id);
                if(half!=null) {
                    frame.addAll( half.copy() );
                }
            }
        } 
        // A bare topic, or one with no frame found, gets a lone ContentBlock so the inner topic
        // still has a block to flow into.
        if(frame.size()==0) {
            frame.add( new ContentBlock() );
        }
        return frame;
	}
    
    /**
     * Common data resolution tasks
     */
    private void resolveTopicData( Resolver resolver ) {
        if(dataRef!=null) {
            data = resolver.resolveDataTree( this.dataRef );
        }
        if(data2Ref!=null) {
            data2 = resolver.resolveDataTree( this.data2Ref );
        }
        if(includeHeaderSpec!=null) {
            includeHeader = resolver.resolveBoolean( this.includeHeaderSpec );
        }
        for( Parameter param : parameters ) {
            param.resolve(resolver);
        }
    }

    private Resolver setupResolver(Resolver defaultResolver) {
        // Construct default resolution context for subsequent validation
        Resolver resolver = new Resolver(defaultResolver);
        // With no data tree, the parameters are exposed by name under "topic" instead.
        if( data!=null ) {
            if( data2!=null ) {
                resolver.put("topic", data, data2 );
            } else {
                resolver.put("topic", data );
            }
        } else {
            Resolver namedResolver = new Resolver(new DataTree());
            for( Parameter param: parameters ) {
                namedResolver.put( param.name, param.getValue() );
            }
            resolver.put("topic", namedResolver );
        }
        resolver.put("topic.includeHeader", includeHeader);
        resolver.put("topic.name", name);
        // Title and name always carry the same value.
        resolver.put("topic.title", name);
        return resolver;
    }


    @Override
    public Validation<? extends Topic> validate( int maxWidth, int maxHeight, boolean allowSplit, boolean allowPartial ) {
        if(!this.validated) {
            this.width = processWidth(widthSpec,maxWidth);
            
            /*
             * Provide an arbitrarily large height for absolutely positioned topics,
             * which are processed at a later point and should be left alone
             * in the top-level validate() routine
             */
            if (isAbsolutelyPositioned()) maxHeight = Integer.MAX_VALUE; 
        
            // Validate frame, which will stretch to as much space as possible. 
            if (frame.validate(width,maxHeight, false, false).isEmpty()) {
                return new Validation<Topic>(null);
            }
            // Find the first flow (dynamic) content block in the frame.
            ContentBlock block = LayoutTemplate.getContentBlock(frame);
            if(block==null) {
                // Nothing dynamic to flow into, so we must be ready for use
                this.contents = frame;
                this.validated = true;
            } else {
                // Height available to the block is the space below y minus the frame's non-block
                // part. Example: maxHeight 800, y 100, frame 300 and block 200 give 600.
                int blockMaxHeight = (maxHeight-y)-(frame.getHeight()-block.getHeight());
                // Splitting is allowed only for a topic at y 0. Partial results are always
                // accepted.
                Validation<? extends PrimitiveSet> validation = this.topic.validate(block.getWidth(),blockMaxHeight,(allowSplit && y==0),true);
                // An incomplete result with nothing placed is rejected, and the inner validation
                // is passed along.
                if(validation.isEmpty() || (!validation.isComplete() && validation.getResult().size()==0)) {
                    return new Validation<Topic>(null,validation);
                }
                Topic workTopic = this;
                // When only part fits, the placed part goes into a copy with its own frame. This
                // instance stays unvalidated and holds the remainder.
                if(!validation.isComplete()) {
                    workTopic = (Topic)this.autoCopyFields(true);
                    workTopic.frame = this.frame.copy();
                }
                workTopic.contents = workTopic.frame;
                ContentBlock workBlock = LayoutTemplate.getContentBlock(workTopic.contents);
                workBlock.setContents(validation.getResult());
                workTopic.contents.recomputeBounds();
                workTopic.validated = true;
                final Validation<Topic> combined = new Validation<Topic>(workTopic,validation);
                if (isAbsolutelyPositioned()) {
                	/*
                	 * Absolutely positioned topics are left blank here, then processed later;
                	 * That is, they do not need to be validated here.
                	 */
                	combined.addRootElement(workTopic.contents);
                }
                return combined;
            
            }
        }
        // contents is set by every path that marks the topic validated.
        assert contents != null;
        return new Validation<Topic>(this);
    }

    public boolean isAbsolutelyPositioned() {
    	/*
    	 * Test for either the frame or topic being absolutely positioned
    	 */
    	return (topic != null && topic.absolutePosition)
    			|| (frame != null && frame.absolutePosition);
    }

    @Override
    public boolean isHidden() {
        // Absolutely positioned topics take no space in the flow.
        return isAbsolutelyPositioned();
    }


    /**
     * Set the height, causing truncation where necessary
     */
    @Override
    public void setHeight(int desiredHeight) {
    	// Before validation there are no contents to size, so the call is ignored.
    	if (this.validated) {
    		this.contents.setHeight(desiredHeight);
    	}
    }
    
    @Override
    public void place(Page page) {
        // A location claims only the first page it is placed on.
        if(location!=null && location.getPage()==null) {
            // new location. If all goes well, we own this page.
            location.setPage(page);
        }
        contents.place(page);
    }
    
    @Override
    public Primitive copy() {
        Topic tpc = (Topic)super.copy();
        for(Parameter param : this.parameters ) {
            tpc.parameters.add( new Parameter(param) );
        }
        return tpc;
    }
}
