/*
 * Holds the parameter and define entries of a layout's data section and processes them into the
 * resolver.
 */
package com.wellarel.commons.print.template;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;

public class Data
{
	@ElementList(inline=true, name="parameter", required=false, type=Param.class)
	public List<Param> parameters=new ArrayList<Param>();

	@ElementList(inline=true, name="define", required=false)
	public List<Define> defines=new ArrayList<Define>();

	public void process(Resolver resolver) throws MissingDataException
	{
		for (Param param : parameters)
		{
			param.process(resolver);
		}
		// Defines run after every parameter has been processed, so their values are already in the
		// resolver.
		for (Define define : defines)
		{
			define.process(resolver);
		}
		
	}
}
