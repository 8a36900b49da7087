/*
 * Looks up print strings by key in the Print resource bundle.
 */
package com.wellarel.fastscout.print;

import java.util.ResourceBundle;

/**
 * Get string resources from Print.properties
 */
public class PrintStrings {

    private static final String RESOURCE_NAME = "com.wellarel.fastscout.print.Print";

    static public String getString(String key) {
        ResourceBundle bundle = ResourceBundle.getBundle(RESOURCE_NAME);
        // A key missing from the bundle throws MissingResourceException.
        return bundle.getString(key);
    }

}
