package com.wellarel.commons.print.template.elements;

import com.wellarel.commons.print.template.PrimitiveSet;

/**
 * The primitives a list topic is printed with (&lt;listElement id="..."&gt; in a template).
 */
public class ListElement extends PrimitiveSet
{
}
