package com.wellarel.fastscout;

import java.util.ResourceBundle;

/**
 * Access to localized strings
 */
public class FastScoutStrings {

  // Bundle with all the strings based on the default locale
  private static final ResourceBundle resourceBundle =
      ResourceBundle.getBundle("com.wellarel.fastscout.FastScout");

  // utility method to get the message associated to the 'key'
  public static String getString(String key) {
    // Throws MissingResourceException when the key is absent from the bundle.
    return resourceBundle.getString(key);
  }
}
