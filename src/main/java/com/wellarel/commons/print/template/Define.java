package com.wellarel.commons.print.template;

import org.simpleframework.xml.Attribute;

/**
* Compute a derived parameter value and add it to the available data.
* When this appears in the data section of a layout, it is processed after
* the parameters.
*/
public class Define
{
	/**
	 * Parameter name
	 */
	@Attribute(required=true)
	public String name;

	/**
	 * The value expression. If it starts with $ it is resolved as an object,
	 * otherwise as text that may contain substitutions.
	 * A null result throws an exception unless nullable=true.
	 */
	@Attribute(required=true)
	public String value;
	
	/**
	 * Allow a null result to be stored
	 */
	@Attribute(required=false)
	public boolean nullable=false;
	
	public void process(Resolver resolver) throws MissingDataException
	{		
		Object result=null;
		if (value==null) throw new MissingDataException("Value expression", "for "+name);
		// A leading $ stores the resolved object with its own type. Anything else is stored as
		// substituted text.
		if (value.startsWith("$"))
			result=resolver.resolveObject(value);
		else
			result=resolver.resolveText(value);

		// Defines run in list order, so a later define can use an earlier one's name.
		if (result!=null || nullable)
			resolver.put(name, result);
		else
			throw new MissingDataException("Value",value);
	}
	
}
