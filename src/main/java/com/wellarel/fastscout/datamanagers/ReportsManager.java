/*
 * Manages reports stored as named child trees of the "reports" subtree, wrapping each in a Report
 * that is given this manager and the shared TopicsManager. getReports returns the reports that
 * getList yields for FilterBy.HIDE, sorted. newReport and copyReport build reports under a fresh
 * random UUID. addCopyOfReport adds a child tree keyed by the source report's UUID, fills it and
 * stores it.
 */
package com.wellarel.fastscout.datamanagers;

import com.wellarel.commons.datatree.DataTree;
import com.wellarel.fastscout.print.Report;

import java.util.Collections;
import java.util.UUID;
import java.util.Vector;

public class ReportsManager extends DataManager<Report> {

  private TopicsManager topicsManager;
  
  public ReportsManager(DataTree data, TopicsManager topicsManager) {
    super(data);
    assert SubTreeType.REPORTS.toString().equals(data.getName());
    this.topicsManager = topicsManager;
  }

  public Report getReport(String name) {
    DataTree dataTree = data.getDataTree(name);
    return dataTree != null ? wrapDataTree(dataTree) : null; 
  }

  public Report addReport(String name) {
    return wrapDataTree(data.putDataTree(name));
  }

  public void copyFrom(ReportsManager source) {
    data.copyFrom(source.getRootTree());
  }

  public Vector<Report> getReports() {
    // Copied into a new Vector before sorting; Collections.sort uses Report's natural ordering.
    Vector<Report> reports = new Vector<Report>(getList(FilterBy.HIDE));
    Collections.sort(reports);
    return reports;
  }

  @Override
  protected Report wrapDataTree(DataTree dataTree, String... args) {
    return new Report(dataTree, this, topicsManager);
  }

  public Report newReport(String newReportName) {
    // The report is built from a new random UUID and the name, not from an existing child tree.
    return new Report(UUID.randomUUID().toString(), newReportName, this, topicsManager);
  }

  public Report copyReport(String reportName, String newReportName) {
    Report reportExists = getReport(reportName);
    // Returns null without creating anything when no report has that name.
    if (reportExists == null) {
      return null;
    }
    Report newReport = newReport(newReportName);
    newReport.copyReport(reportExists);
    return newReport;
  }
  
  public Report addCopyOfReport(Report report) {
    // The child tree is keyed by the source's UUID, so the copy keeps the same id. The name and
    // contents are copied before store is called.
    Report newReport = addReport(report.getUuid());
    newReport.setName(report.getName());
    newReport.copyReport(report);
    newReport.store();
    return newReport;
  }
}
