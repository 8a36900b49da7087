package com.wellarel.commons.print.template;

import com.wellarel.commons.print.Page;
import com.wellarel.commons.util.CancelledException;
import com.wellarel.commons.util.Predicate;
import com.wellarel.commons.util.UnhandledExceptionHandler;

import java.awt.Graphics2D;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.util.ArrayList;

import org.simpleframework.xml.Attribute;

public abstract class Primitive
{
	/**
	 * Fields copied only when the copy includes validated state.
	 */
	@Target(ElementType.FIELD)
	@Retention(RetentionPolicy.RUNTIME)
	protected @interface CopyValidated {}

	/**
	 * Keeps an Attribute or Text field from being copied.
	 */
	@Target(ElementType.FIELD)
	@Retention(RetentionPolicy.RUNTIME)
	protected @interface NoCopy {}

	/**
	 * Draw the body of the primitive.
	 *
	 * @param g graphics port to render on (translated)
	 * @param pageNumber current page number
	 */
	public abstract void render(Graphics2D g, LayoutTemplate layout, int pageNumber);

	/**
	 * @return maximum X coordinate rendered, (not including bounds).
	 */
	public abstract int getMaxX();

	/**
	 * @return maximum Y coordinate rendered, (not including bounds).
	 */
	public abstract int getMaxY();

	public final int getX()
	{
		return x;
	}

	public final int getY()
	{
		return y;
	}

	public final void setX(int x)
	{
		this.x = x;
	}

	public final void setY(int y)
	{
		this.y = y;
	}

	/**
	 * Derived from the extents. Subclasses that store a size override this.
	 */
	public int getWidth()
	{
		return getMaxX() - getX();
	}

	public int getHeight()
	{
		return getMaxY() - getY();
	}

	public void setWidth(int width)
	{
		throw new UnsupportedOperationException("setWidth not supported for " + this.getClass().getName());
	}

	public void setHeight(int height)
	{
		throw new UnsupportedOperationException("setHeight not supported for " + this.getClass().getName());
	}

	public void translate(int tx, int ty)
	{
		setX(getX() + tx);
		setY(getY() + ty);
	}

	public boolean isValidated()
	{
		return validated;
	}

	public void setValidated(boolean validated)
	{
		this.validated = validated;
	}

	public boolean isPositionedByContainer()
	{
		return positioned;
	}

	public void setPositionedByContainer(boolean positioned)
	{
		this.positioned = positioned;
	}

	public boolean isHidden()
	{
		// A hidden primitive is a primitive that is for internal use
		// only and is not meant to be shown.

		return false;
	}

	public java.util.List<Primitive> getPrimitives()
	{
		return null;
	}

	/** Traverse primitive tree until predicate return true for some Primitive */
	public static Primitive find(PrimitiveSet primitives, Predicate<Primitive> predicate)
	{
		for (Primitive prim : primitives.primitives)
		{
			if (predicate.test(prim))
				return prim;

			if (prim instanceof PrimitiveSet)
			{
				Primitive p = find((PrimitiveSet) prim, predicate);
				if (p != null)
					return p;
			}
			else if (prim instanceof ContentBlock)
			{
				Primitive p = find(((ContentBlock) prim).primitives, predicate);
				if (p != null)
					return p;
			}
		}

		return null;
	}

	/** Traverse primitive tree accumulating all primitives for which predicate returns true */
	public static java.util.List<Primitive> findAll(PrimitiveSet primitives, Predicate<Primitive> predicate)
	{
		java.util.List<Primitive> list = null;

		for (Primitive prim : primitives.primitives)
		{
			java.util.List<Primitive> sublist = null;

			if (predicate.test(prim))
			{
				if (list == null)
					list = new ArrayList<>();

				list.add(prim);
			}
			else if (prim instanceof PrimitiveSet)
			{
				sublist = findAll((PrimitiveSet) prim, predicate);
			}
			else if (prim instanceof ContentBlock)
			{
				sublist = findAll(((ContentBlock) prim).primitives, predicate);
			}

			if (sublist != null)
			{
				if (list == null)
					list = sublist;
				else
					list.addAll(sublist);
			}
		}

		return list;
	}

	protected int processWidth(String argWidth, int parentWidth)
	{
		// Start with the default of whatever is available...
		int defaultWidth = parentWidth - getX();

		if (argWidth == null)
			return defaultWidth;

		int trailingPad = 0;

		// Format "default:max:min;pad". With parent 1000 and x 0, "50%:400:;10" gives 500, capped
		// at 400, then minus 10 gives 390.
		if (argWidth.indexOf(";") != -1)
		{
			String[] parts = argWidth.split(";");
			argWidth = parts[0];
			// A pad that is not a number throws NumberFormatException.
			trailingPad = Integer.parseInt(parts[1]);
		}

		String[] parts = argWidth.split(":");

		// First is the default width...
		int width = processWidthSegment(parts[0], parentWidth, defaultWidth);

		// If we have max, use that...
		if (parts.length >= 2)
		{
			int maxWidthSize = processWidthSegment(parts[1], parentWidth, defaultWidth);
			if (width > maxWidthSize)
				width = maxWidthSize;
		}

		// If we have a minimum, enforce that...
		if (parts.length >= 3 && !parts[2].equals(""))
		{
			int minWidthSize = processWidthSegment(parts[2], parentWidth, defaultWidth);
			if (width < minWidthSize)
				width = minWidthSize;
		}

		return width - trailingPad;
	}

	/** Helper function used to process one of the width segments for "default:max:min" logic */
	private int processWidthSegment(String segment, int maxWidth, int defaultWidth)
	{
		boolean isPercent = segment.endsWith("%");
		if (isPercent)
			segment = segment.substring(0, segment.length() - 1);

		// An empty segment means the default width.
		int segmentWidth = (segment.length() == 0) ? defaultWidth : Integer.parseInt(segment);

		// A percentage is of the parent width, not of the default width.
		if (isPercent)
			segmentWidth = Math.round((maxWidth * segmentWidth) / 100f);

		// Negative width means subtract that from the default...
		if (segmentWidth <= 0)
			segmentWidth = defaultWidth + segmentWidth;

		return segmentWidth;
	}

	/**
	 * Make a copy of the Primitive. All simpleframework.xml attributes will be copied.
	 */
	public Primitive copy()
	{
		// Validated caches are copied only when this is validated.
		return autoCopyFields(this.validated);
	}

	/**
	 * Copy all the attribute fields automatically.
	 * @param includeValidated include copying caches after the @CopyValidated annnotation
	 */
	protected Primitive autoCopyFields(boolean includeValidated)
	{
		Primitive result = null;

		try
		{
			// Needs a public no-argument constructor. On any failure the error is reported and
			// null is returned.
			result = this.getClass().newInstance();

			Class<?> currentClass = this.getClass();

			// Walks up to Object so that inherited fields such as x, y and IF are copied too.
			// Values are copied by reference, so arrays and lists are shared with the copy.
			while (currentClass != Object.class)
			{
				Field[] fields = currentClass.getDeclaredFields();

				for (Field field : fields)
				{
					if (   (includeValidated && field.isAnnotationPresent(CopyValidated.class))

						|| (   (   field.isAnnotationPresent(Attribute.class)
						        || field.isAnnotationPresent(org.simpleframework.xml.Text.class))
						     && !field.isAnnotationPresent(NoCopy.class)  ) )
					{
						field.setAccessible(true);
						field.set(result, field.get(this));
					}
				}

				currentClass = currentClass.getSuperclass();
			}
		}
		catch (Exception e)
		{
			new UnhandledExceptionHandler().uncaughtException(e);
			result = null;
		}

		return result;
	}

	public final void validate(LayoutTemplate template, Resolver resolver, int width)
			throws CancelledException
	{
		// Don't validate a primitive more that once since some primitives do
		// irreversible things in their validateImpl methods.
		//
		if (validated)
			return;

		// If cancelled, throw an exception.
		if (IF != null && !resolver.resolveBoolean(IF))
			throw new CancelledException("if != true");

		validateImpl(template, resolver, width);

		validated = true;
	}

	protected abstract void validateImpl(LayoutTemplate template, Resolver resolver, int width)
		throws CancelledException;

	/**
	 * Perform any resolution of substitution tags in the primitives or
	 * its children.
	 *
	 * Throws CancelledException if the "if" condition is not true.
	 */
	public Primitive resolve(LayoutTemplate layoutTemplate, Resolver resolver)
			throws CancelledException
	{
		// If cancelled, throw an exception.
		if (IF != null && !resolver.resolveBoolean(IF))
			throw new CancelledException("if != true");

		return this;
	}

	/** Subclasses should override as necessary */
	public Validation<? extends Primitive> validate(int pageWidth, int pageHeight, boolean usingContainerYPos, boolean isLastSplitPart)
	{
		validated = true;
		return new Validation<Primitive>(this);
	}

	public void invalidate()
	{
		this.validated = false;
	}

	/** Subclasses should override as necessary */
	public void place(Page page)
	{
	}

	/** Subclasses should override as necessary */
	public boolean constrainHeight(int pageMaxHeight)
	{
		return false;
	}

	public static class SplitResult<T extends Primitive>
	{
		private T part1;
		private T part2;

		public SplitResult(T part1, T part2)
		{
			this.part1 = part1;
			this.part2 = part2;
		}

		public SplitResult(T onlyPart)
		{
			this.part1 = null;
			// The part that goes on is a copy, not this instance.
			this.part2 = (T) onlyPart.copy();
		}

		public T getPart1()
		{
			return part1;
		}

		public T getPart2()
		{
			return part2;
		}
	}

	/**
	 * Split a paint element vertically at the given height. The results must
	 * be primitives of the same type as the original and the if they are
	 * non-null, the first must have a getMaxY() less than the given height
	 * and the second must have getY() >= the given height.
	 *
	 * If this method returns two non-null sets, and the first set is empty
	 * then null shall be returned. If the second set is empty, then it shall
	 * be set to null.
	 */
	public final <T extends Primitive> SplitResult<? extends T> split(int maxHeight, LayoutTemplate template, boolean forceSplit)
	{
		// Callers must validate first.
		assert(validated);

		SplitResult result;

		// Entirely below maxHeight: all of it goes to the second part. Entirely above it: all of
		// it stays in the first part.
		if (this.getY() >= maxHeight)
			result = new SplitResult<T>((T) this);

		else if (this.getMaxY() <= maxHeight)
			result = new SplitResult<T>((T) this, null);

		else
			result = splitImpl(maxHeight, template, forceSplit);

		// The split method on primitives call shallowCopy to make
		// copies. Hence, the old validated/position flags don't get copied
		// and we must initialize them here for part1 and part2 where
		// we know that we have fully validated/positioned, valid primitives.
		//
		if (result.getPart1() != null)
		{
			result.getPart1().validated = true;
		}
		if (result.getPart2() != null)
		{
			result.getPart2().validated = true;
		}

		return result;
	}

	/** Subclasses should override as necessary */
	protected SplitResult<? extends Primitive> splitImpl(int maxHeight, LayoutTemplate template, boolean forceSplit)
	{
		// A forced split keeps the whole primitive on this page even if it overflows. Otherwise
		// the whole primitive moves on.
		if (forceSplit)
			return new SplitResult<Primitive>(this, null);
		else
			return new SplitResult<Primitive>(this);
	}

	//--------------------------------------------------------------------------
	// Validation
	//--------------------------------------------------------------------------

	public static class Validation<T extends Primitive>
	{
		private T result;
		private boolean complete;  // true if this set of primitives can fit on the page
		private PageBreak pageBreak;
		private java.util.List<Primitive> rootElements = null;

		public Validation(T result)
		{
			this.result = result;
			// A validation is complete exactly when it has a result.
			this.complete = (result != null);
			this.pageBreak = null;
		}

		public Validation(T result, boolean complete)
		{
			this.result = result;
			this.complete = complete;
			this.pageBreak = null;
		}

		public Validation(T result, Validation<?> other)
		{
			this.result = result;
			this.complete = other.complete;
			this.pageBreak = other.pageBreak;
			this.rootElements = other.rootElements;
		}

		public T getResult()
		{
			return this.result;
		}

		public void setResult(T result)
		{
			this.result = result;
		}

		public boolean isComplete()
		{
			return this.complete;
		}

		public boolean isPageBreak()
		{
			return this.pageBreak != null;
		}

		public void setPageBreak(PageBreak pageBreak)
		{
			this.pageBreak = pageBreak;
		}

		public PageBreak getPageBreak()
		{
			return this.pageBreak;
		}

		public java.util.List<Primitive> getRootElements()
		{
			return this.rootElements;
		}

		public void clearComplete()
		{
			this.complete = false;
		}

		/**
		 * The first page break wins, and the result is complete only if both are. Adopting other's
		 * root list shares it, so a later addAll changes both.
		 */
		public void accumulateFlags(Validation<?> other)
		{
			if (this.pageBreak == null)
				this.pageBreak = other.getPageBreak();

			this.complete &= other.isComplete();

			if (this.rootElements != null)
			{
				if (other.getRootElements() != null)
					this.rootElements.addAll(other.getRootElements());
			}
			else
				this.rootElements = other.getRootElements();
		}

		public boolean isEmpty()
		{
			return (this.result == null);
		}

		public void addRootElement(Primitive element)
		{
			if (this.rootElements == null)
				this.rootElements = new ArrayList<Primitive>();

			this.rootElements.add(element);
		}
	}

	//--------------------------------------------------------------------------
	// Instance Data
	//--------------------------------------------------------------------------

	@Attribute(required=false)
	public int x;

	@Attribute(required=false)
	public int y;

	/**
	 * When set, this must resolve to true or validate and resolve throw CancelledException.
	 */
	@Attribute(required=false, name="if")
	public String IF = null;

	/** See getters/setters */
	@CopyValidated
	protected boolean validated = false;

	/** See getters/setters */
	@CopyValidated
	protected boolean positioned = false;
}
