/*
 * Copies the enum's constants into the list at construction; getEnumConstants returns them in
 * declaration order, which is ordinal order.
 */
package com.wellarel.fastdraw.position;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The constants of an enum in ordinal order, so a stored ordinal reads back as its constant with
 * get(ordinal).
 */
public class PropertyList<T> extends ArrayList<T>
{
    public PropertyList(Class<T> type)
    {
        super(Arrays.asList(type.getEnumConstants()));
    }
}
