package com.wellarel.fastscout.stats;

import com.wellarel.commons.util.UnhandledExceptionHandler;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * A collection of static util methods to install in the database as
 * user defined functions.
 */
public class sqlUtils {

  /**
   * Given a value, return that value unless outside the bounds of lower and upper.
   * If the value is null return null.
   * 
   * @return value, lower or upper depending on whether value is above, below or within the range.
   */
  public static Double bracket(Double value, Double lower, Double upper) {
    // A null value gives null, but a null bound with a non-null value throws NullPointerException
    // on unboxing. The upper bound is checked first, so if lower exceeds upper an out-of-range
    // value may come back as either bound.
    if (value == null)
      return null;
    else if (value > upper) 
      return upper;
    else if (value < lower) 
      return lower;
    else
      return value;
    }
  
  /**
   * Install various sqlUtils methods as user defined database functions.
   */
  public static void installUtils(Connection conn) {
    // The alias points at this class by its fully qualified name, so moving or renaming the class
    // or method breaks the database function.
    try {
      conn.prepareStatement("create alias bracket for \"com.wellarel.fastscout.stats.sqlUtils.bracket\";").execute();
      } 
    catch (SQLException e) {
      // The failure is reported but not rethrown, so callers carry on without the alias.
      new UnhandledExceptionHandler().uncaughtException(e);
      }
    }
  }
