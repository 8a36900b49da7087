package com.wellarel.fastscout.print.template.elements;

import com.wellarel.commons.print.template.PrimitiveSet;

/**
 * The primitives a FastDraw plays topic (&lt;fdPlaysElement id="..."&gt;) is printed with in a template.
 */
public class FdPlaysElement extends PrimitiveSet
{
}
