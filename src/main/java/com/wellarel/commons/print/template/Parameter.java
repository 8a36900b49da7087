/*
 * Holds a named value and produces it from a value expression through resolve, which must run
 * before getValue returns anything for an instance built from XML. The two-argument constructor
 * sets the value directly instead.
 */
package com.wellarel.commons.print.template;

import org.simpleframework.xml.Attribute;

public class Parameter
{
	@Attribute(required=true)
	public String name;

	@Attribute(required=true, name="value")
	public String valueExpression;

	private Object value;

	public Parameter()
	{
	}

	public Parameter(String name, Object value)
	{
		this.name = name;
		this.value = value;
	}

	public Parameter(Parameter other)
	{
		this.name = other.name;
		this.valueExpression = other.valueExpression;
		this.value = other.value;
	}

	public void resolve(Resolver resolver)
	{
		// An expression that is exactly "${name}" fetches the stored object without converting it.
		// Anything else, such as "${a}${b}", where the first "}" is not the last character, is
		// substituted as text, and then each backslash escape is reduced to its character, so a\;b
		// becomes a;b.
		if (valueExpression.startsWith("${")
		&& valueExpression.indexOf("}") == (valueExpression.length()-1))
		{
			value = resolver.getData(valueExpression.substring(2, valueExpression.length()-1));
		}
		else
		{
			value = resolver.resolveText(valueExpression);
			value = ((String)value).replaceAll("\\\\(.)", "$1");
		}
	}

	public Object getValue()
	{
		return value;
	}
}
