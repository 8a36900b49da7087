package com.wellarel.commons.print.template.elements;

import com.wellarel.commons.print.template.PrimitiveSet;

/**
 * The primitives a text topic is printed with (&lt;textElement id="..."&gt; in a template).
 */
public class TextElement extends PrimitiveSet
{
}
