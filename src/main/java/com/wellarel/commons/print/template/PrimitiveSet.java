/*
 * Holds an ordered list of child primitives, read from XML, and treats them as one group whose
 * origin is its x and y and whose extents maxx and maxy are measured from that origin. Resolving
 * replaces each child with its resolved form, splicing in the children of any PrimitiveList and
 * dropping children whose resolution is cancelled. The paginated validate walks the children
 * against the space left on the page. Once one does not fit, it builds a copy holding the part
 * that fits, leaves Wedge objects in this set for the children already moved, and records yOffset
 * so the remainder is shifted up on the next pass. Rendering, placing, invalidating, resizing and
 * splitting all fan out to the children, and getBoundsOf searches nested sets and ContentBlock
 * contents for one primitive.
 */
package com.wellarel.commons.print.template;

import com.wellarel.commons.print.Page;
import com.wellarel.commons.print.Wedge;
import com.wellarel.commons.util.CancelledException;

import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;

public class PrimitiveSet extends Primitive
{
    /**
     * Inline means the children appear directly as elements inside the set's XML element; the list
     * may be empty, and its order is the order used for rendering, validation and splitting.
     */
    @ElementList(required = false, inline = true)
    public List<Primitive> primitives = new ArrayList<Primitive>();

    /**
     * A name to identify this primitive.
     */
    @Attribute(required = false)
    public String id;

    @Attribute(required = false)
    public boolean absolutePosition = false;

    @Override
    public List<Primitive> getPrimitives()
    {
        return primitives;
    }
    
    /**
     * Right and bottom extents of the children, relative to this set's x and y; getMaxX and
     * getMaxY add the origin back.
     */
    @Primitive.CopyValidated
    private int maxx = 0;
    
    @Primitive.CopyValidated
    private int maxy = 0;
    
    /**
     * Amount that applyPosition subtracts from each child's y. It is set after an incomplete
     * validate so the unvalidated remainder starts nearer the top, and it is cleared on each
     * returned part.
     */
    private int yOffset = 0;

    @Override
    public void render(Graphics2D g, LayoutTemplate template, int width)
    {
        // Children draw in the set's local coordinates, and hidden children are skipped; the
        // matching translate afterwards restores the transform for the caller's later drawing.
        g.translate(x, y);
        for (Primitive primitive : primitives) {
            if (primitive.isHidden()) {
                continue;
            }
            primitive.render(g, template, width);
        }
        g.translate(-x, -y);
    }
    
    @Override
    public void validateImpl(LayoutTemplate template, Resolver resolver, int width) throws CancelledException
    {
        // An explicit iterator is needed so a child whose validation is cancelled can be removed
        // during the walk.
        Iterator<Primitive> iterator = primitives.iterator();
        while (iterator.hasNext()) {
            Primitive primitive = iterator.next();
            try {
                primitive.validate(template, resolver, width);
            } catch (CancelledException e) {
                iterator.remove();
            }
        }
        // Extents are taken over every remaining child, hidden ones included.
        for (Primitive primitive : primitives) {
            maxx = Math.max(maxx, primitive.getMaxX());
            maxy = Math.max(maxy, primitive.getMaxY());
        }
    }
    
    /**
     * Resets the extents and rebuilds them, first shifting each child by yOffset and recomputing
     * nested sets and content blocks so that a child's maxima are current before they are read.
     */
    public void recomputeBounds()
    {
        maxx = 0;
        maxy = 0;
        for (Primitive primitive : primitives) {
            applyPosition(primitive);
            if (primitive instanceof PrimitiveSet) {
                ((PrimitiveSet)primitive).recomputeBounds();
            } else if (primitive instanceof ContentBlock) {
                ((ContentBlock)primitive).recomputeBounds();
            }
            maxx = Math.max(maxx, primitive.getMaxX());
            maxy = Math.max(maxy, primitive.getMaxY());
        }
    }
    
    /**
     * Like recomputeBounds, but without repositioning or recursing, for when the children have
     * already been moved and sized.
     */
    protected void recomputeAdjustedBounds()
    {
        maxx = 0;
        maxy = 0;
        for (Primitive primitive : primitives) {
            maxx = Math.max(maxx, primitive.getMaxX());
            maxy = Math.max(maxy, primitive.getMaxY());
        }
    }

    /**
     * Returns this set itself when everything fits, a null result when the whole set must move to
     * the next page, or a copy holding the part that fits; an already validated set is returned as
     * is without walking its children again.
     */
    @Override
    public Validation<? extends PrimitiveSet> validate(int pageWidth, int spaceLeft, boolean atPageTop, boolean canSplit)
    {
        Validation<PrimitiveSet> validation = new Validation<PrimitiveSet>(this);
        if (!validated) {
            maxx = 0;
            maxy = 0;
            // Highest y at which an earlier child broke; later children starting at or below it
            // wait for the next page.
            int minYBreak = Integer.MAX_VALUE;
            // The walk stops at a page break, or at the first child that leaves the validation
            // incomplete if processAllWhenIncomplete returns false.
            for (int i = 0; (i < primitives.size() && !validation.isPageBreak() && (processAllWhenIncomplete() || validation.isComplete())); i++) {
                Primitive primitive = primitives.get(i);
                Validation<? extends Primitive> childValidation = null;
                // Children positioned by their container skip the yOffset shift and the position
                // check; a child failing the check is left unvalidated and marks the set
                // incomplete.
                if (isPreviouslyPositioned(primitive) || applyPosition(primitive, pageWidth, spaceLeft, minYBreak)) {
                    // The child gets width and space reduced by this set's offset. It counts as at
                    // the page top only if this set is at the top and the child sits at y 0.
                    childValidation = primitive.validate(pageWidth - this.getX(), spaceLeft - this.getY(), atPageTop && primitive.getY() == 0, canSplit);
                    validation.accumulateFlags(childValidation);
                } else {
                    validation.clearComplete();
                }
                // Runs once, for the first child that does not fit, while the result is still this
                // set itself.
                if (!validation.isComplete() && validation.getResult() == this) {
                    assert childValidation == null || !childValidation.isComplete();
                    if (!atPageTop && !canSplit && (childValidation == null || !childValidation.isPageBreak())) {
                        // Failed. This layout should force the whole layout to the next page, doing no primitive subsplits.

                        assert childValidation == null || childValidation.getResult() == null;

                        validation.setResult(null);
                        validation.clearComplete();
                        if (childValidation != null && childValidation.isPageBreak()) {
                            validation.setPageBreak(childValidation.getPageBreak());
                        }

                        return validation;
                    }

                    // The first element that refused to fit. We can change validation.getResult() to the *actual* current
                    // SplitResult.part1, if any
                    try {
                        validation.setResult((PrimitiveSet)this.autoCopyFields(true));
                        // The earlier children are all complete, so they move into the new part,
                        // and this set keeps a Wedge built from each one in its place.
                        for (int p = 0; p < i; p++) {
                            assert primitives.get(p).validated;
                            Primitive temp = primitives.get(p);
                            validation.getResult().add(temp);
                            primitives.set(p, new Wedge(temp));
                        }
                    } catch (Exception e) {
                        throw new CancelledException("Couldn't split primitive " + this.getClass().getName());
                    }
                }

                // This set's extents track every visible child result, including the fitted part
                // of a split child.
                if (childValidation != null && childValidation.getResult() != null) {
                    if (!childValidation.getResult().isHidden()) {
                        maxx = Math.max(maxx, childValidation.getResult().getMaxX());
                        maxy = Math.max(maxy, childValidation.getResult().getMaxY());
                    }
                    // Once a separate result exists, each child result joins it. Only a fully
                    // validated child is swapped for a Wedge; an incomplete one stays here to
                    // supply its remainder.
                    if (validation.getResult() != this) {
                        validation.getResult().add(childValidation.getResult());
                        validation.getResult().maxx = Math.max(validation.getResult().maxx, childValidation.getResult().getMaxX());
                        validation.getResult().maxy = Math.max(validation.getResult().maxy, childValidation.getResult().getMaxY());
                        
                        if (primitive.validated) {
                            primitives.set(i, new Wedge(primitive));
                        }
                    }
                }
                if (childValidation == null || !childValidation.isComplete()) {
                    // Example: a child at y 0 whose fitted part ends at 120 gives minYBreak 120,
                    // so a later child at y 150 fails checkPosition and is deferred; a child with
                    // no result contributes its own y.
                    minYBreak = Math.min((childValidation == null || childValidation.getResult() == null) ? (primitive.getY()) : childValidation.getResult().getMaxY(), minYBreak);
                    cancelPosition(primitive, childValidation != null);
                }
            }
            // The returned part is done for this page, and its yOffset is cleared so later
            // applyPosition calls do not shift its children; this set stays unvalidated while
            // anything remains.
            validation.getResult().validated = true;
            validation.getResult().yOffset = 0;
            this.validated = validation.isComplete();
            if (!this.validated) {
                // Example: if the lowest child y here is 150 and in the returned part 0, yOffset
                // becomes 150, and applyPosition later subtracts it from each child.
                yOffset = getMinY() - validation.getResult().getMinY();
                assert yOffset < Integer.MAX_VALUE;
            }
        }
        return validation;
    }
    
    protected boolean isPreviouslyPositioned(Primitive primitive)
    {
        return primitive.isPositionedByContainer();
    }

    /**
     * Lowest child y, or 0 for an empty set instead of Integer.MAX_VALUE.
     */
    protected int getMinY()
    {
        int minY = Integer.MAX_VALUE;
        for (Primitive p : primitives) {
            minY = Math.min(minY, p.getY());
        }
        return minY == Integer.MAX_VALUE ? 0 : minY;
    }
    
    protected boolean processAllWhenIncomplete()
    {
        return true; // in sets, we don't skip processing some elements when
        //others are incomplete. i.e. we validate every sub-primitive, every time.
    }

    private boolean applyPosition(Primitive primitive, int pageWidth, int spaceLeft, int minYBreak)
    {
        applyPosition(primitive);
        return checkPosition(primitive, pageWidth, spaceLeft, minYBreak);
    }

    /**
     * Example: with this set at y 20 and 110 space left, a child at y 100 fails because 120 is not
     * below 110.
     */
    protected boolean checkPosition(Primitive primitive, int pageWidth, int spaceLeft, int minYBreak)
    {
        // A primitive is only validated if it starts above the first break of a prior sub-primitive
        // and above the end of the remaining space.
        return (primitive.getY() < minYBreak && this.getY() + primitive.getY() < spaceLeft);
    }

    protected void applyPosition(Primitive primitive)
    {
        // shift the primitive upward by the existing offset (necessary if minY != 0):
        primitive.setY(primitive.getY() - yOffset);
    }

    /**
     * Hook called for each child that did not complete; split is true when the child was validated
     * at all. This class leaves the child where it is.
     */
    protected void cancelPosition(Primitive primitive, boolean split)
    {
        // don't reset anything.
    }

    @Override
    public Primitive resolve(LayoutTemplate template, Resolver resolver)
            throws CancelledException
    {
        // Resolves this set's own attributes through the superclass, then its children in place.
        return ((PrimitiveSet) super.resolve(template, resolver)).resolvePrimitives(template, resolver);
    }

    protected PrimitiveSet resolvePrimitives(LayoutTemplate template, Resolver resolver)
    {
        resolvePrimitives(primitives, template, resolver);
        return this;
    }

    /**
     * Resolves each entry in place. A resulting PrimitiveList is replaced by its children at its
     * position, and the index moves past them so they are not resolved again here. A cancelled
     * entry is removed and the index stepped back so the next entry is not skipped. Example: [A,
     * L, C] with L giving [p, q] becomes [A, p, q, C], and the loop continues at C.
     */
    public static void resolvePrimitives(List<Primitive> list, LayoutTemplate template, Resolver resolver)
    {
        for (int i = 0; i < list.size(); i++) {
            Primitive primitive = list.get(i);
            try {
                primitive = primitive.resolve(template, resolver);
                if (primitive instanceof PrimitiveList) {
                    list.remove(i--);
                    for (Primitive p : primitive.getPrimitives()) {
                        list.add(++i, p);
                    }
                } else {
                    list.set(i, primitive);
                }
            } catch (CancelledException e) {
                list.remove(i--);
            }
        }
    }

    @Override
    public void invalidate()
    {
        // Children are invalidated before the superclass resets this set's own state.
        for (Primitive primitive : primitives) {
            primitive.invalidate();
        }
        super.invalidate();
    }

    @Override
    public void place(Page page)
    {
        for (Primitive primitive : primitives) {
            primitive.place(page);
        }
    }

    /**
     * maxx is relative to the origin, so the right edge in the parent's coordinates adds x.
     */
    @Override
    public int getMaxX()
    {
        return x + maxx;
    }

    @Override
    public int getMaxY()
    {
        return y + maxy;
    }

    @Override
    public int getHeight()
    {
        return getInnerHeight();
    }

    public int getInnerHeight()
    {
        return maxy;
    }

    @Override
    public int getWidth()
    {
        return maxx;
    }

    /**
     * Stretches only children whose bottom touches the set's bottom, giving each the new height
     * less its own y. Children that throw UnsupportedOperationException are left as they are.
     * Example: with maxy 80 and a child at y 30 ending at 80, setHeight(100) gives that child
     * height 70.
     */
    @Override
    public void setHeight(int height)
    {
        for (Primitive primitive : primitives) {
            if (primitive.getMaxY() == maxy) {
                try {
                    primitive.setHeight(height - primitive.getY());
                } catch (UnsupportedOperationException e) {
                    // Do nothing -- OK!
                }
            }
        }
        recomputeBounds();
    }

    /**
     * Does the same as setHeight for children touching the right edge, but does nothing until the
     * set is validated.
     */
    @Override
    public void setWidth(int width)
    {
        if (validated) {
            for (Primitive primitive : primitives) {
                if (primitive.getMaxX() == maxx) {
                    try {
                        primitive.setWidth(width - primitive.getX());
                    } catch (UnsupportedOperationException e) {
                        // do nothing -- OK!
                    }
                }
            }
            recomputeBounds();
        }
        // else do nothing
    }
    
    /**
     * Each child is copied too, so the copy's children are separate objects from this set's.
     */
    @Override
    public final PrimitiveSet copy()
    {
        PrimitiveSet copy = (PrimitiveSet) super.copy();
        for (Primitive primitive : primitives) {
            copy.primitives.add(primitive.copy());
        }
        return copy;
    }

    /**
     * Children are shared with the copy rather than copied, so a change to a child shows in both;
     * the assert expects a validated set.
     */
    public final PrimitiveSet shallowCopy()
    {
        assert this.validated :
            "Invalid State: shallowCopy should only be invoked fully resolved primitives";
        PrimitiveSet copy = (PrimitiveSet) super.copy();
        for (Primitive primitive : primitives) {
            copy.primitives.add(primitive);
        }
        return copy;
    }
    
    public void add(Primitive primitive)
    {
        primitives.add(primitive);
    }
    
    /**
     * Adds the other set's child references, so both sets then hold the same instances.
     */
    public void addAll(PrimitiveSet primitiveList)
    {
        primitives.addAll(primitiveList.primitives);
    }
    
    public int size()
    {
        return primitives.size();
    }
    
    public Primitive get(int index)
    {
        return primitives.get(index);
    }

    /**
     * Splits every child at the page height less this set's y and takes the smallest y at which
     * any second part starts as the cut line. When that line is 0, the set is returned unsplit.
     */
    @Override
    protected SplitResult<? extends PrimitiveSet> splitImpl(int pageHeight, LayoutTemplate template, boolean atPageTop)
    {
        int splitY = getMaxY();
        ArrayList<SplitResult<? extends Primitive>> results = new ArrayList<SplitResult<? extends Primitive>>(this.size());
        for (Primitive primitive : primitives) {
            SplitResult<? extends Primitive> result = primitive.split(pageHeight - this.getY(), template, atPageTop && primitive.getY() == 0);
            results.add(result);
            if (result.getPart2() != null) {
                splitY = Math.min(splitY, result.getPart2().getY());
            }
        }
        if (splitY == 0) {
            return new SplitResult<PrimitiveSet>(this);
        } else {
            PrimitiveSet part1 = (PrimitiveSet) super.copy();
            PrimitiveSet part2 = (PrimitiveSet) super.copy();
            // Children starting at or below the cut go whole, as copies, into part2; the rest
            // contribute their own split parts.
            for (int i = 0; i < this.size(); i++) {
                Primitive primitive = this.get(i);
                if (primitive.getY() >= (y + splitY)) {
                    part2.add(primitive.copy());
                } else {
                    SplitResult<? extends Primitive> result = results.get(i);
                    if (result.getPart1() != null) {
                        part1.add(result.getPart1());
                    }
                    if (result.getPart2() != null) {
                        part2.add(result.getPart2());
                    }
                }
            }
            // Part2's children are shifted up by the cut so they start from 0, and part2 itself is
            // placed just below part1's bottom; an empty part becomes null.
            for (Primitive primitive : part2.primitives) {
                primitive.setY(primitive.getY() - splitY);
            }
            part1.recomputeBounds();
            part2.recomputeBounds();
            part2.setY(part1.getMaxY());
            if (part1.size() == 0) {
                part1 = null;
            }
            if (part2.size() == 0) {
                part2 = null;
            }
            return new SplitResult<PrimitiveSet>(part1, part2);
        }
    }
    
    
    /**
     * Depth-first search by identity through nested sets and ContentBlock contents. The rectangle
     * is in this set's coordinates, built by adding each enclosing child's x and y, and the result
     * is null if p is not found.
     */
    public java.awt.Rectangle getBoundsOf(Primitive p)
    {
        for (Primitive prim : primitives) {
            if (prim == p) {
                return new java.awt.Rectangle(prim.getX(), prim.getY(), prim.getWidth(), prim.getHeight());
            }
            java.awt.Rectangle rect = null;
            if (prim instanceof PrimitiveSet) {
                rect = ((PrimitiveSet)prim).getBoundsOf(p);
            } else if (prim instanceof ContentBlock) {
                rect = ((ContentBlock)prim).primitives.getBoundsOf(p);
            }
            if (rect != null) {
                rect.x += prim.getX();
                rect.y += prim.getY();
                return rect;
            }
        }
        return null;
    }
}
