/*
 * Stacks child primitives top to bottom, each child's y being the previous child's bottom plus a
 * gap, then aligns the children inside the flow's final width and height. validateImpl does this
 * layout directly, while the page-time validate defers to PrimitiveSet and supplies the
 * positioning hooks it overrides. The nextgap field carries the gap owed after the last placed
 * child from one hook call to the next, so it is reset before each pass. Both passes end by
 * running setWidth and setHeight, which apply halign and valign.
 */
package com.wellarel.commons.print.template;

import com.wellarel.commons.print.Wedge;
import com.wellarel.commons.util.CancelledException;

import java.util.Iterator;

import org.simpleframework.xml.Attribute;

// Lays out child primitives vertically, one below another.
public class VerticalFlow extends PrimitiveSet implements Alignable {
    
    // Gap Between Items in branch
    @Attribute(required=false)
    public int gap=0;
    
    /**
     * Gap owed before the next child; zero after a hidden child, so hidden items leave no blank
     * space.
     */
    private int nextgap=0;
    
    @Attribute(required=false)
    public String halign="none";
    
    @Attribute(required=false)
    public String valign="none";
    
    public VerticalFlow() {
        super();
    }
    
    @Override
    public void validateImpl(LayoutTemplate layoutTemplate, Resolver defaultResolver, int maxWidth) throws CancelledException {
        
        // Running y for the next child. With gap 5 and a first child whose maxY is 20, the second
        // starts at 25; if the first were hidden it would start at 20.
        int position = 0;
        nextgap = 0;
        Iterator<Primitive> it = primitives.iterator();
        while( it.hasNext() )   {
            Primitive prim = it.next();
            prim.setY( position );
            // A CancelledException drops the child through the iterator, so later children are
            // stacked as if it were never there.
            try {
                prim.validate( layoutTemplate, defaultResolver, maxWidth-getX() );
                nextgap = (this.gap!=0 && !prim.isHidden())?gap:0;
                position = prim.getMaxY() + nextgap;
            } catch( CancelledException exc ) {
                // Child decided it wasn't going to continue.
                it.remove();
            }
        }
        recomputeAdjustedBounds();
        // Passing the current size back in does not resize the flow; it only reapplies halign and
        // valign to the new child positions.
        setWidth( getWidth() );
        setHeight( getHeight() );
    }
    
    
    @Override
    public Validation<? extends PrimitiveSet> validate( int maxWidth, int maxHeight, boolean allowSplit, boolean allowPartial) {
        // Cleared so the first child placed in this pass gets no leading gap.
        nextgap = 0;
        Validation<? extends PrimitiveSet> validation = super.validate(maxWidth, maxHeight, allowSplit, allowPartial);
        if(validation.getResult()!=null) {
            validation.getResult().setWidth(validation.getResult().getWidth());
            validation.getResult().setHeight(validation.getResult().getHeight());
        }
        return validation;
    }

    /**
     * Accepts a child only if minSpaceAllowance units remain below its absolute top. With flow y
     * 100, child y 385 and maxHeight 500, the sum is 100+385+10=495, which is under 500, so the
     * child is accepted.
     */
    @Override
    protected boolean checkPosition(Primitive child, int maxWidth, int maxHeight, int desiredWidth) {
        // require a minimum amount of space below the child's position
        return getY()+child.getY()+minSpaceAllowance() < maxHeight; 
    }
 
    @Override
    protected void applyPosition(Primitive child) {
        child.setY( getHeight()+nextgap);
        child.setPositionedByContainer(true);
        // Wedge children, like hidden ones, add no gap after themselves.
        nextgap = (!child.isHidden() && !(child instanceof Wedge))?gap:0;
    }
    
    @Override
    protected void cancelPosition(Primitive child, boolean completeMode) {
        child.setPositionedByContainer(false);
    }
   
    protected int minSpaceAllowance() {
        return 10;
    }
 
    @Override
    protected boolean processAllWhenIncomplete() {
        return false;
    }
    
    
    @Override
    public void setHeight(int adjustHeight) {
        try {
        
            if ("top".equals(valign)) {
                if(primitives.size()>0) {
                    Primitive prim = primitives.get(primitives.size()-1);
                    // The last child stretches so the stack reaches the new bottom.
                    prim.setHeight(adjustHeight - prim.getY());
                }
            } else if ("middle".equals(valign)) {
                // With height 80 and adjustHeight 100, every child moves down 10.
                int yAdj = (adjustHeight-getHeight())/2;
                for(Primitive prim : primitives) {
                    prim.setY(prim.getY()+yAdj);
                }
            } else if ("bottom".equals(valign)) {
                int yAdj = (adjustHeight-getHeight());
                for(Primitive prim : primitives) {
                    prim.setY(prim.getY()+yAdj);
                }
            } else if ("fill".equals(valign)) {
                // Scales heights and y positions together: 100/80 = 1.25 turns a child at y 40
                // with height 20 into y 50 with height 25. A child that throws
                // UnsupportedOperationException keeps its geometry.
                float yAdj = (float)adjustHeight/(float)getHeight();
                for(Primitive prim : primitives) {
                    try {
                        prim.setHeight( (int)(prim.getHeight()*yAdj) );
                        prim.setY( (int)(prim.getY()*yAdj) );
                    } catch(UnsupportedOperationException exc) {
                    }
                }
            }
        
        } catch(UnsupportedOperationException exc) {
        }
       recomputeAdjustedBounds();
    }
   
    
    @Override
    public void setWidth(int adjustWidth) {
        for(Primitive prim : primitives) {
            try {
            
                if ("left".equals(halign)) {
                    prim.setX(0);
                } else if ("center".equals(halign)) {
                    // With adjustWidth 200 and a child of width 50, x becomes 75.
                    prim.setX((adjustWidth-prim.getWidth())/2);
                } else if ("right".equals(halign)) {
                    prim.setX(adjustWidth - prim.getWidth());
                } else if ("fill".equals(halign)) {
                    // Stretches the child from its current x to the right edge.
                    prim.setWidth( adjustWidth - prim.getX() );
                }
            
            } catch(UnsupportedOperationException exc) {
            }
        }
       recomputeAdjustedBounds();
    }
    
    @Override
    public void recomputeBounds() {
        // Cleared so the recompute does not carry a stale gap left from an earlier placement.
        nextgap = 0;
        super.recomputeBounds();
    }
    

}
