package com.wellarel.fastscout.print.template.elements;

import com.wellarel.commons.print.template.PrimitiveSet;

/**
 * The primitives a personnel topic (&lt;personnelElement id="..."&gt;) is printed with in a template.
 */
public class PersonnelElement extends PrimitiveSet
{
}
