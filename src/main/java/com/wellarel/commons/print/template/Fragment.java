/*
 * Each resolve builds a fresh list from what every primitive's copy() returns, resolves that list
 * with PrimitiveSet.resolvePrimitives against the layout and resolver, and wraps it in one
 * PrimitiveList.
 */
package com.wellarel.commons.print.template;

import java.util.ArrayList;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;

/**
 * A named group of primitives that an &lt;include/&gt; puts in its own place.
 */
public class Fragment
{
	@Attribute(required=false)
	public String id;

	/**
	 * Inline, so the primitives sit directly in the fragment element with no wrapper.
	 */
	@ElementList(required=false, inline=true)
	public java.util.List<Primitive> primitives = new ArrayList<Primitive>();

	/**
	 * @return resolved copies of the primitives, to be spliced in where the include was
	 */
	public Primitive resolve(LayoutTemplate layout, Resolver resolver)
	{
		java.util.List<Primitive> copies = new ArrayList<Primitive>();
		for (Primitive p : primitives)
			copies.add(p.copy());
		PrimitiveSet.resolvePrimitives(copies, layout, resolver);
		return new PrimitiveList(copies);
	}
}
