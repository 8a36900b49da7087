package com.wellarel.commons.print.template;

/**
 * A container that aligns its children itself, through its halign and valign attributes, when it
 * is given a width or a height.
 */
public interface Alignable
{
}
