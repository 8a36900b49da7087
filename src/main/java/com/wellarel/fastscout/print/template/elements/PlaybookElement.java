package com.wellarel.fastscout.print.template.elements;

import com.wellarel.commons.print.template.PrimitiveSet;

/**
 * The primitives a playbook topic (&lt;fdPlaybookElement id="..."&gt;) is printed with in a template.
 */
public class PlaybookElement extends PrimitiveSet
{
}
