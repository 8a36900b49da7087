/*
 * Declares one template parameter with a name, type and default, and process stores a typed value
 * for it in the resolver. If data is supplied, its text is parsed unless the type is "string", and
 * values that are not strings are kept as they are. If no data is supplied, the parsed default is
 * used, and a null result raises MissingDataException.
 */
package com.wellarel.commons.print.template;

import org.simpleframework.xml.Attribute;

public class Param
{
	@Attribute(required=true)
	public String name;

	@Attribute(required=true)
	public String label;

	@Attribute(required=true)
	public String type;

	@Attribute(required=true, name="default")
	public String defaultValue;

	/**
	 * Verifies the argument exists in the given set of arguments,
	 * or raises an exception.
	 *
	 * @throws MissingDataException on missing data
	 */
	public void process(Resolver resolver) throws MissingDataException
	{
		Object arg = resolver.getData(name);

		if (arg == null)
			arg = getDefaultValue();
		else if (arg instanceof String && !this.type.equals("string"))
			arg = parseValue((String)arg);

		if (arg == null)
			throw new MissingDataException("Parameter", name);

		resolver.put(name, arg);
	}

	public Object getDefaultValue()
	{
		return parseValue(this.defaultValue);
	}

	/**
	 * Only "string", "integer" and "boolean" are recognised, and any other type gives null. An
	 * unparsable integer such as "12x" also gives null, while a boolean is true only for "true" in
	 * any case.
	 */
	public Object parseValue(String value)
	{
		try
		{
			if (this.type.equals("string"))
				return value;
			if (this.type.equals("integer"))
				return Integer.parseInt(value);
			if (this.type.equals("boolean"))
				return Boolean.parseBoolean(value);

			return null;
		}
		catch (Exception e)
		{
			return null;
		}
	}
}
