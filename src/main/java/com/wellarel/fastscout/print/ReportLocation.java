package com.wellarel.fastscout.print;

import com.wellarel.commons.print.Location;

/**
 * <code>ReportLocation</code> is an implementation of the 
 * <code>Location</code> class for use in specifying a <code>Report</code>.
 *
 */
public class ReportLocation extends Location {

  private Report report;
  
  /**
   * Creates a new report location.
   * @param report The report.
   */
  public ReportLocation(Report report) {
    // Both base values are null. Name and type come from the overrides below.
    super(null, null);
    this.report = report;
  }
  
  /* (non-Javadoc)
   * @see com.wellarel.commons.print.Location#getName()
   */
  public String getName() {
    // Requires a non-null report.
    return report.getName();
  }
  
  /* (non-Javadoc)
   * @see com.wellarel.commons.print.Location#getType()
   */
  public String getType() {
    return "Report";
  }

}
