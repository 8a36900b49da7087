package com.wellarel.commons.print.template.elements;

import com.wellarel.commons.print.template.PrimitiveSet;

/**
 * The primitives a table topic is printed with (&lt;tableElement id="..."&gt; in a template).
 */
public class TableElement extends PrimitiveSet
{
}
