package com.wellarel.commons.print.template;

import com.wellarel.commons.text.Renderer;
import com.wellarel.commons.util.CancelledException;

import java.awt.Graphics2D;
import java.awt.Insets;

import org.simpleframework.xml.Attribute;

/**
 * Manage a layout of text within a rectangle
 *
 */
public class Text extends Primitive {
    
    /**
     * The font id. This font must be defined in the parenting template first. 
     */
    @Attribute(required=true)
    public String font;
    
    /**
     * The width specification for the text. Can be a fixed/absolute width (6in, 18cm, 10pt) or a relative width (percentage). This
     * width will not expand beyond a maximum width or container.
     */
    @Attribute(required=false,name="width")
    public String widthSpec = null;
    /**
     * Process the width spec into a fixed width
     */
    @CopyValidated
    private int width = 0;
    
    /**
     * The height. 
     */
    @Attribute(required=false)
    public int height = 0;
    
    /**
     * The rotation angle in degrees
     */
    @Attribute(required=false)
    public double angle = 0.0;
    
    /**
     * The rotation angle in radians
     */
    @CopyValidated
    private double angleRad;
    
    /**
     * The name of the text color. Must be defined in the template first. 
     */
    @Attribute(required=false)
    public String color;
    
    /**
     * The name of the background text color. By default, no background color
     */
    @Attribute(required=false)
    public String bgcolor;
    
    /**
     * The alignment for the text.
     */
    @Attribute(required=false)
    public String align = "left";

  /**
   * Indicates if allcaps should be set. Not a style parameter.
   */
  @Attribute(required = false)
  public boolean allcaps = false;

    /**
     * The contents of the text box. This is treated as a mini-HTML block. 
     */
    @org.simpleframework.xml.Text(required=true)
    public String content;

    /**
     * Four comma-separated integers in java.awt.Insets order (top, left, bottom, right). Each
     * entry goes through Integer.parseInt, so spaces, non-numbers or fewer than four entries throw
     * during validation.
     */
    @Attribute(required=false)
    public String margins = "0,0,0,0";
    
    @Attribute(required=false)
    public String id;

	/**
	 * Zero disables the limit. A positive limit larger than the available height rejects the text
	 * outright. Otherwise, text taller than the limit has its fonts shrunk by constrainHeight.
	 */
	@Attribute(required = false)
	public int heightLimit = 0;

	/**
	 * Scale factor to apply to font size if the font is scalable.
	 */
	@Attribute(required = false)
	public float fontScale = 1.0f;
	
	/**
	 * Hidden text always validates and is laid out without a height cut-off.
	 */
	@Attribute(required = false)
	public boolean hidden = false;
    
    /**
     * The renderer used to lay out the text content.
     */
    @NoCopy public Renderer renderer = new Renderer();
    
    /**
     * The rendered margins
     */
    @CopyValidated
    private Insets insets;

    /**
     * The text color
     */
    @CopyValidated public java.awt.Color textColor = java.awt.Color.black;
    /**
     * The background color
     */
    @CopyValidated public java.awt.Color bgColor = null;

    /**
     * Unscaled renderer kept on the first rescale. Every later rescale starts from a copy of it,
     * so scale factors never compound.
     */
    @CopyValidated
    private Renderer origRenderer = null;
    
    @CopyValidated
    private float constraintScale = 1.0f;
    
	/**
	 * Filled by resolveText. validate() reads its scalable flag, so resolve must run before
	 * validate.
	 */
	@CopyValidated
    private Font resolvedFont;
    
    /**
     * The number of rows truncated on the original Renderer. Default is 0 (none).
     */
    @CopyValidated
    private int truncateCount = 0;

    /**
     * Default Constructor for simple xml transforms
     */
    public Text() {
        super();
    }
    
    public Text(String content, int x, int y, String font) {
        this.content = content;
        this.x = x;
        this.y = y;
        this.font = font;
    }

    /**
     * Takes a renderer that is already prepared and marks itself validated, so validate() returns
     * this instance without laying it out again.
     */
    public Text(Renderer renderer, java.awt.Color textColor, int x, int y, int width, int height) {
        super();
        this.renderer = renderer;
        this.textColor = textColor;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        validated = true;
    }

    @Override
	public void validateImpl(LayoutTemplate layoutTemplate, Resolver defaultResolver, int maxWidth) throws CancelledException {
       
        // Resolution runs before the renderer is configured, because setHtml must receive the
        // resolved content.
        width = processWidth(widthSpec, maxWidth);
        resolveText(layoutTemplate, defaultResolver);
		String margArr[] = margins.split(",");
        insets = new Insets( Integer.parseInt(margArr[0]),
                             Integer.parseInt(margArr[1]),
                             Integer.parseInt(margArr[2]),
                             Integer.parseInt(margArr[3]) );
        renderer.setMargins( insets );
        renderer.setAlignment(align);
        renderer.setWidth(width);
        renderer.setHtml(content);
        renderer.setAllCaps(allcaps);
		Font resp = layoutTemplate.getFont(font, defaultResolver);
		if (resp.scalable) {
			renderer.scaleFonts(fontScale);
		}
        // No height cut-off here; the full height feeds document layout.
        renderer.layout(Integer.MAX_VALUE);
        updateHeight(); // Used for document layout and constraints. 
    }
    
    @Override
    public Text resolve(LayoutTemplate template, Resolver resolver) throws CancelledException {
        return ((Text)super.resolve(template,resolver)).resolveText(template, resolver);
    }
    
    private Text resolveText(LayoutTemplate template, Resolver resolver) {
        this.content  = resolver.resolveText(content);
        if (color!=null) {
            textColor  = template.getColor(color, resolver);
        }
        if (bgcolor!=null) {
            bgColor  = template.getColor(bgcolor, resolver);
        }
        renderer.setFont(this.font,template, resolver);
        this.resolvedFont = template.getFont(this.font,resolver);
        // For example, 90 degrees gives about 1.5708 radians.
        angleRad  = angle*Math.PI/180;
        return this;
    }
 
    
    @Override
    public Validation<? extends Text> validate( int maxWidth, int maxHeight, boolean allowSplit, boolean allowPartial) {
        if (!validated) {
        	// Even a fully constrained box would not fit, so nothing is returned.
        	if (heightLimit > maxHeight) {
        		return new Validation(null);
        	}
            width = processWidth(widthSpec, maxWidth);
            String margArr[] = margins.split(",");
            insets = new Insets( Integer.parseInt(margArr[0]),
                                 Integer.parseInt(margArr[1]),
                                 Integer.parseInt(margArr[2]),
                                 Integer.parseInt(margArr[3]) );
            renderer.setMargins( insets );
            renderer.setAlignment(align);
            renderer.setWidth(width);
            renderer.setHtml(content);
            renderer.setAllCaps(allcaps);
			if (resolvedFont.scalable) {
				renderer.scaleFonts(fontScale);
			}
            // Space left below this box's own top edge.
            int rendererLayoutHeight = maxHeight-y;
            if (angle!=0 || hidden){
                // if the text is rotated or hidden, we need to do this layout to
                // get the dimensions to determine proper processing, but we do not
                // want it to get cut off
                rendererLayoutHeight = Integer.MAX_VALUE;
            }
            renderer.layout(rendererLayoutHeight);
            updateHeight();
            if(widthSpec==null) {
                // No width given, so use the width of the laid out text.
                width = (int)Math.ceil(renderer.getMaxX());
            }
            
			if (heightLimit > 0) {
				if (height > heightLimit) {
					// constrainHeight asserts validated. The flag is recomputed just below.
					validated = true;
					constrainHeight(heightLimit);
				}
			}
            // Height must be strictly below maxHeight, and every row must have been laid out.
            validated = hidden || (this.height < maxHeight && !renderer.isIncomplete());
            
            if (!this.validated) {
                Text splitText = null;
                if ((allowSplit || allowPartial) && !renderer.isEmptyRender()) {
                    // Do the split
                    splitText = (Text)autoCopyFields(true);
                    splitText.renderer = renderer;
                    renderer = renderer.split(maxHeight);
                    if (renderer==null) {
                        renderer = splitText.renderer;
                        splitText = this;
                    }
                    splitText.updateHeight();
                    splitText.validated = true;
                }
                this.height = 0;
                return new Validation<Text>(splitText,false);
            }
        }
      return new Validation(this);
    }
    
    @Override
    public void invalidate() {
    	super.invalidate();
    }
 
    public void render( Graphics2D g2, LayoutTemplate template, int maxWidth) {
        // Rotating before the background fill turns the background with the text. The rotation is
        // undone afterwards so later drawing is unaffected.
        if(this.angleRad!=0) {
            g2.rotate(this.angleRad,x,y);
        }
        if (bgColor != null) {
            g2.setColor(bgColor);
            g2.fillRect(x,y,width,height);
        }
        g2.setColor(textColor);
        renderer.draw(g2,x,y);
        if(this.angleRad!=0) {
            g2.rotate(-this.angleRad,x,y);
        }
    }
    
    /**
     * Return the max X value for the contents
     */
    @Override
    public int getMaxX() {
        return  x+width;
    }
    
    /**
     * Return the max Y value for the contents
     */
    @Override
    public int getMaxY() {
        return  y+height;
    }
    

    @Override
    public int getHeight() { return height; }
    
    @Override
    public int getWidth() { return width; }

    public float getConstraintScale() {
		return constraintScale;
	}
        
    @Override
    public boolean isHidden() { return hidden; }
    
	public void setConstraintScale(float s) {
    	// The first call stores the unscaled renderer so the scale is always applied from the
    	// original size.
    	assert (this.validated);
    	this.constraintScale = s;
    	if (origRenderer == null) {
    		origRenderer = renderer;
    	}
    	rerenderUsingScale(s);
    	updateHeight();
    }
 
	@Override
	public boolean constrainHeight(int heightLimit) {
		// Repeated calls restart from the unscaled renderer. The loop searches for a scale whose
		// height lies between 90% and 100% of the limit. Example: height 200, limit 150 gives a
		// step of 0.25 and a scale of 0.75. When the text is too small, the step is halved and
		// added, and the search ends once the step is below 0.01.
		assert (this.validated);
		float fontSize = 1.0f;
		if (origRenderer == null) {
			origRenderer = renderer;
		} else {
			renderer = origRenderer;
		}
		float scaleDelta = 0.5f;

		boolean reset = true;
		while (renderer.getAdjustedHeight() > heightLimit
				|| renderer.getAdjustedHeight() < 0.9f * heightLimit) {
			if (renderer.getAdjustedHeight() > heightLimit) {
				// decrease fontSize
				scaleDelta = Math.max(1.0f - heightLimit / renderer.getAdjustedHeight(), 0.001f);
				fontSize -= scaleDelta;
			} else {
				scaleDelta /= 2;
				if (scaleDelta < 0.01) {
					break;
				}
				fontSize += scaleDelta;
			}
			rerenderUsingScale(fontSize);
		}
		// Check if we shrunk it smaller than the desired size
		// 6pt minimum
		if (fontSize < 0.4 || renderer.getRegular().getSize() < 6) {
			// text is unreasonably small now, so try resetting with min font of 6
			fontSize = Math.max(0.4f, Math.min(6f/origRenderer.getRegular().getSize2D(), 1f));
			rerenderUsingScale(fontSize);
			reset = false;
		}
		updateHeight();
		constraintScale = fontSize;
		return reset;
	}

	/**
	 * Update renderer, using rebuilding from origRenderer.
	 * 
	 * @param fontSize
	 */
	private void rerenderUsingScale(float fontSize) {
		// fontScale is applied again on top of the constraint scale, matching validate. Any
		// earlier truncation is replayed on the fresh copy.
		renderer = origRenderer.copy();
		renderer.scaleFonts(fontSize* (resolvedFont.scalable?fontScale:1f));
		renderer.layout(Integer.MAX_VALUE);
		if (truncateCount != 0) {
			// replay previous truncate
			truncate(truncateCount);
		}
	}

    private void updateHeight() {
        // The fractional height is rounded up by adding one after truncation; for example, 41.3
        // gives 42.
        this.height = 1 + (int)renderer.getAdjustedHeight();
    }
    
    /**
     * Truncate a specified number of lines off the bottom. If the number of lines is greater than or the total lines, entire text is
     * removed. 
     */
    public void truncate( int lines ) {
        renderer.truncate(lines);
        updateHeight();
        // Remembered so rerenderUsingScale and setHeight can reapply it.
        this.truncateCount = lines;
    }
    
 
    /**
     * Set the height, causing truncation where necessary
     */
    @Override
    public void setHeight( int desiredHeight ) {
        if (renderer!=null && height != desiredHeight ) {
            if(desiredHeight < renderer.getHeight() || truncateCount!=0 ) {
                // A row index of -1 after an earlier truncation triggers a full re-layout and a
                // second lookup.
                int rowCount = renderer.getRowAt(desiredHeight);
                if(rowCount==-1 && truncateCount!=0) {
                    renderer.layout(Integer.MAX_VALUE);
                    rowCount = renderer.getRowAt(desiredHeight);
                }
                if(rowCount>-1) {
                    if( rowCount==0 ){
                        // Always keep at least one row.
                        truncate(1);
                    } else {
                        truncate(rowCount);
                    }
                }
                updateHeight();
                // Never smaller than requested; the box is padded out to the desired height.
                if( this.height<desiredHeight ) {
                    this.height=desiredHeight;
                }
            } else {
                this.height=desiredHeight;
            }
        } else {
            this.height=desiredHeight;
        }
    }
 
    /**
     * Set the output width. Used when this primitive is placed in a container where the size is already known.
     */
    @Override
    public void setWidth( int outputWidth ) {
        this.width = outputWidth;
        if (validated) {
            renderer.setWidth( outputWidth );
            renderer.layout(Integer.MAX_VALUE);
            updateHeight();
        } else {
            // Before validation, the width is kept as a spec so processWidth picks it up.
            this.widthSpec = Integer.toString(this.width);
        }
    }
    
    public void setText( String s ) {
        this.content = s;
        if (validated) {
          renderer.setHtml(this.content);  
            renderer.layout(Integer.MAX_VALUE);
            updateHeight();
        }
    }
    
    public Text copy() {
        Text txt = (Text)super.copy();
        // Each copy gets its own renderer copy, so truncating or re-laying out one leaves the
        // other unchanged.
        txt.renderer = renderer.copy();
        return txt;
    }

    /**
     * Split the text box at the given height
     */
    @Override
    protected SplitResult<Text> splitImpl( int splitHeight, LayoutTemplate template, boolean allowSplit ) {
        Text box1 = this.copy();
        Text box2 = ((Text)super.copy());
        box2.textColor = this.textColor;
        // Rows beyond splitHeight move to box2. box1 shrinks by that height, and box2 is placed
        // directly below it.
        box2.renderer= box1.renderer.split( splitHeight );
        if(box2.renderer!=null) {
            box2.updateHeight();
            box1.height = box1.height-box2.height;
            box2.y = box2.y+box1.height;
            box2.insets = box2.renderer.getMargins();
        } else {
            box2.height = 0;
        }
        if(box1.height<=0) {
            box1 = null;
        }
         // An empty second part is still returned while the source renderer is incomplete.
         if(box2.height<=0 && !this.renderer.isIncomplete()) {
            box2 = null;
        }
       return new SplitResult<Text>(box1,box2);
    }

	public String getId() {
		return id;
	}
}
