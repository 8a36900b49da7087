/*
 * Repeats its body once for each element of an array, collection or count looked up through the in
 * expression, and produces a flat PrimitiveList. Each repetition resolves fresh copies of the body
 * against a child resolver that binds the item name and, optionally, a 1-based counter, so
 * bindings do not carry over between iterations. A source that cannot be used yields a Text
 * message instead.
 */
package com.wellarel.commons.print.template;

import com.wellarel.commons.util.CancelledException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.simpleframework.xml.Attribute;

public class For extends PrimitiveSet
{
	/**
	 * Name for value in the array. Names may appear in expressions
	 * e.g.:  "cust" and make a bunch of "$cust.name$" blocks
	 */
	@Attribute(name="item", required=true)
	public String item;
	
	@Attribute(name="in", required=true)
	public String in;
	
	@Attribute(name="counter", required=false)
	public String counter;
	
	@Attribute(name="limit", required=false)
	public Integer limit;
	
	@Override
	public Primitive resolve(LayoutTemplate spec, Resolver resolver) throws CancelledException
	{
		super.resolve(spec, resolver);
		Object array = resolver.resolveObject(in);
		// A source that is null or of any other type yields a visible message, set in the "text"
		// font if one is defined and otherwise in the first font.
		if (array==null || !(array instanceof Object[] || array instanceof Collection || array instanceof Integer))
		{
			return new Text("&lt;for&gt;: cannot resolve " + in, 0,0, spec.getFont("text", resolver)!=null ? "text" : spec.fonts.get(0).id).resolve(spec, resolver);
		}
		
		// Arrays and integers are turned into collections; an Integer n becomes the list 1..n.
		if (array instanceof Object[])
			array=Arrays.asList((Object[])array);
		else if (array instanceof Integer)
			array=makeCountList((Integer)array);
			
		List<Primitive> resolved = new ArrayList<Primitive>(primitives.size()*((Collection<?>)array).size());
		int counterValue=0;
		for (Object element : ((Collection<?>)array))
		{
			counterValue++;
			Resolver subResolver=new Resolver(resolver);
			subResolver.put(item, element);
			if (counter != null)
				subResolver.put(counter, counterValue);
			List<Primitive> copy = createBodyCopy();
			resolvePrimitives(copy, spec, subResolver);
			resolved.addAll(copy);
			// The limit is checked after the copy is added, so limit 2 emits exactly two copies of
			// the body, even when the source has five elements.
			if (limit != null && counterValue==limit) break;
		}
		return new PrimitiveList(resolved);
	}

	private Object makeCountList(int count)
	{
		List<Integer> list=new ArrayList<Integer>(count);
		for (int i=1; i <= count; i++)
			list.add(i);
		return list;
	}

	private List<Primitive> createBodyCopy()
	{
		ArrayList<Primitive> result = new ArrayList<Primitive>(primitives.size());
		for (Primitive primitive: primitives)
		{
			// Each iteration works on copies, so the template body stays unresolved for the next
			// iteration.
			result.add(primitive.copy());
		}
		return result;
	}
	
	/**
	 * Does nothing: the body is resolved separately on each copy
	 * made in resolve.
	 */
	@Override
	protected PrimitiveSet resolvePrimitives(LayoutTemplate spec, Resolver resolver)
	{
		return this;
	}
}
