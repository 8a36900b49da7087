package com.wellarel.fastscout.print;

import com.wellarel.commons.datatree.DataTree;
import com.wellarel.commons.print.TemplateManager;
import com.wellarel.fastscout.Data;
import com.wellarel.fastscout.datamanagers.ReportsManager;
import com.wellarel.fastscout.datamanagers.TopicsManager;
import com.wellarel.fastscout.documents.Document;
import com.wellarel.fastscout.print.template.FastScoutTemplate;
import com.wellarel.fastscout.topics.Topic;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * A report. This is a list of cells that should be printed as a report.
 * The cells correspond to the headers on the report. Most of the time, they are documents.
 */
public class Report extends RowList implements Comparable<Report> {

    /**
     * The UUID of this report. This will match the key in the reports table in the main data dictionary
     */
    private String uuid;
    /**
     * Unlocalized name of the report
     */
    private String name; // the user's name for this report
    /**
     * The name of the template used in the report.
     */
    private String templateName;
    /**
     * The name of the style used in the report.
     * @see #templateName
     */
    private String styleName;
    /**
     * The manager whose tree store() writes to; without one it writes to the reports of Data.data.
     */
    private ReportsManager reportsManager;

    /**
     * Create the report.
     * @param uuid the key of the report in the reports table of the data dictionary
     * @param name the name of the report
     */
    public Report(String uuid, String name) {
        this.uuid = uuid;
        this.name = name;
    }

    public Report(String uuid, String name, ReportsManager reportsManager, TopicsManager topicsManager) {
        this(uuid, name);
        this.reportsManager = reportsManager;
    }

    /**
     * The report stored in reportData, named by its key like getReport(String) reads it, but
     * without the template check.
     */
    public Report(DataTree reportData, ReportsManager reportsManager, TopicsManager topicsManager) {
        this(reportData.getName(), reportData.getString("name", "Unknown"), reportsManager, topicsManager);
        deSerialize(reportData.getString("cells", ""));
        templateName = reportData.getString("template", "Seattle");
        styleName = reportData.getString("style", "Green");
    }

    /**
     * Replaces this report's cells, template and style with copies of the other report's; the
     * uuid and name stay.
     */
    public void copyReport(Report report) {
        clear();
        deSerialize(report.serialize().toString());
        templateName = report.templateName;
        styleName = report.styleName;
    }

    /**
     * For alphabetical sorting
     */
    public int compareTo(Report report) {
        // Case is ignored, so names differing only in case sort as equal, although equals compares
        // uuid and cells instead of names. A null name throws here.
        return name.compareToIgnoreCase(report.name);
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Report report = (Report) o;

        // Both uuids being null counts as a match.
        if (uuid != null ? !uuid.equals(report.uuid) : report.uuid != null) return false;

        if (size() != report.size()) {
            return false;
        } else {
            // Both template and style names are dereferenced here, so they must be set; getReport
            // always sets both, the constructor sets neither.
            if (!templateName.equals(report.templateName)) return false;
            if (!styleName.equals(report.styleName)) return false;

            for (int j = 0; j < size(); ++j) {
                if (get(j).size() != report.get(j).size()) {
                    return false;
                } else {
                    for (int i = 0; i < get(j).size(); ++i) {
                        // Rows are compared cell by cell and in order, so the same cells in
                        // another order make reports unequal.
                        if (!get(j).get(i).equals(report.get(j).get(i))) {
                            return false;
                        }
                    }
                }
            }
        }

        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Mixes the uuid hash into the inherited list hash with the usual multiply-by-31 step.
        result = 31 * result + (uuid != null ? uuid.hashCode() : 0);
        return result;
    }

	public void hide() {
        DataTree reportData = getReportData(uuid);
        if (reportData != null) {
            // The entry stays in the data dictionary; getReports skips it from now on. A report
            // with no stored entry is left as it is.
            reportData.put("hide", true);
        }
    }

    /**
     * Rename the report, prompting the user.
     */
    public void rename(JDialog parent) {
        DataTree reportData = Data.data.putDataTree("reports").putDataTree(uuid);
        String newName = JOptionPane.showInputDialog(
                        parent,
                        "Rename report:",
                        reportData.getString("name", "unknown")
                    );
        // keep the old name if the user cancelled or entered nothing
        if (newName != null && newName.trim().length() != 0) {
            // Only the stored entry changes; this object's name field keeps the old value until
            // the report is loaded again. The new name is stored untrimmed.
            reportData.put("name", newName);
        }
    }

    /**
     * Store the report name and contents in the data dictionary.
     */
    public void store() {
        DataTree reportData = (reportsManager != null ? reportsManager.getRootTree() : Data.data.putDataTree("reports"/* not internationalized */)).putDataTree(uuid);
        reportData.put("name"/* not internationalized */, name);
        // Cells are kept as serialized text and read back by deSerialize in getReport.
        reportData.put("cells"/* not internationalized */, serialize().toString());
        reportData.put("template", templateName);
        reportData.put("style", styleName);
    }

    /**
     * Create a new report. The report will not be selected.
     * This only creates the report in the data dictionary. To select the report,
     * retrieve it with getReport() and select it in your UI.
     * @param parent the parent that invokes this operation
     */
    public static void createReport(JDialog parent) {
        String reportName = JOptionPane.showInputDialog(
                parent,
                "Enter a name for the new report:",
                ""
            );
        // A cancelled or blank name creates nothing.
        if (reportName != null && reportName.trim().length() != 0) {
            // user entered something. Create the new report
            // create the new report in the data dictionary

            String uuid = UUID.randomUUID().toString();

            DataTree reportData = Data.data.putDataTree("reports" /* not internationlized */).putDataTree(uuid);
            reportData.put("name"/* not internationalized */, reportName);
            // No template or style is stored, so getReport gives the new report the Seattle/Green
            // defaults.
            reportData.put("cells"/* not internationalized */, "");
        }
    }

    /**
     * Get the report with the specified UUID.
     * @param uuid the UUID of the report to retrieve. If there is no report with this UUID, null
     * is returned.
     */
    public static Report getReport(String uuid) {
        DataTree reports = getReportData(uuid);
        DataTree reportData = reports;

        if (reportData == null) {
            return null;
        }

        // The uuid is the node's own name, that is its key under "reports".
        Report report = new Report(reportData.getName(), reportData.getString("name", "Unknown"/* not internationalized */));
        report.deSerialize(reportData.getString("cells"/* not internationalized */, ""));
        report.templateName = reportData.getString("template", "Seattle");
        report.styleName = reportData.getString("style", "Green");


        // Check that the file is available:
        File templateTxt = new File(new File(new File(FSTemplateLibrary.templateManager.getMasterTemplatesFolder(), report.templateName), report.styleName), "template.xml");	// NON-NLS
        // For Seattle/Green the file checked is <master templates
        // folder>/Seattle/Green/template.xml. Both names revert together, so a missing style never
        // keeps a template it does not belong to.
        if(!templateTxt.exists() || !templateTxt.canRead())
        {
            // not available, use defaults.
            report.templateName = "Seattle";
            report.styleName = "Green";
        }

        return report;
    }

    private static DataTree getReportData(String uuid) {
        // getDataTree is used here, so an unknown uuid yields null; every caller checks for it.
        return Data.data.putDataTree("reports"/* not internationlized */).getDataTree(uuid);
    }

    /**
     * Get all of the reports from the data dictionary.
     * @return the set of reports defined in the data dictionary that are not hidden.
     */
    public static Vector<Report> getReports() {
        Vector<Report> reports = new Vector<Report>();

        if (Data.data != null) {
            for (Object object : Data.data.putDataTree("reports"/* not internationlized */)) {
                // Entries without a "hide" flag count as visible.
                if (object instanceof DataTree && !((DataTree) object).getBoolean("hide", false)) {
                	// right now, everything in this tree is a data tree. But if that changes, make sure it still works

                    Report report = getReport(((DataTree) object).getName());

                    if (report != null) {
                        reports.add(report);
                    }
                }
            }
        }

        // sort into alphabetical order
        Collections.sort(reports);

        return reports;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTemplateName() {
        return templateName;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    public String getStyleName() {
        return styleName;
    }

    public void setStyleName(String styleName) {
        this.styleName = styleName;
    }

    public String getUuid() {
        return uuid;
    }

    /**
     * Get a complete FastScout template for the report. We assume that the Report-level template can apply to all documents.
     */
    public FastScoutTemplate getTemplate() {
        return getTemplate(null);
    }

    /**
     * Get a complete FastScout template for the report, with support for custom templates.
     * @param document if this is NULL then we use the Report-level, else use the document-level.
     */
    public FastScoutTemplate getTemplate(Document document) {
        TemplateManager.Style templateStyle = getTemplateStyle();

        // Customizations are consulted only when the style directory is named "Custom"; any other
        // style uses its default layout template.
        if ("Custom".equals(templateStyle.getDir().getName())) {
            String templateName = getCustomization(templateStyle, document);

            // An empty name counts as no customization.
            if (templateName != null && templateName.length() > 0) {
                return (FastScoutTemplate) FSTemplateLibrary.templateManager.getLayoutTemplate(templateStyle.getDir(), templateName);
            }
        }

        // else, no customization is in use.
        return (FastScoutTemplate) FSTemplateLibrary.templateManager.getLayoutTemplate(templateStyle.getDir());
    }

    public TemplateManager.Style getTemplateStyle() {
        return FSTemplateLibrary.templateManager.loadTemplateStyle(templateName, styleName);
    }

    /**
     * Get our customization - 2 places: at document-level or at report-level. Document wins.
     * @param document if this is NULL then we use the Report-level, else use the document-level.
     * @return the name of the template for our customization to the specific document/ report : not expanded on file system yet.
     */
    public String getCustomization(TemplateManager.Style templateStyle, Document document) {
        // This is checked only with assertions enabled; getTemplate calls this method only for the
        // "Custom" directory.
        assert("Custom".equals(templateStyle.getDir().getName()));

        String templateName = null;

        // DOCUMENT first
        if (document != null) {
            templateName = getDocCustomization(templateStyle, document);

            if (templateName != null && templateName.length() > 0) {
                return templateName;
            }
        }

        // then the REPORT level:
        DataTree reportData = getReportData(this.uuid);
        if (reportData != null) {
            DataTree customSkins = reportData.getDataTree("customTemplates");
            if (customSkins != null) {
                // At report level the template name is stored directly under "customTemplates",
                // keyed by the base template's name.
                templateName = customSkins.getString(templateStyle.getTemplate().getName());
                if (templateName != null && templateName.length() > 0) {
                    return templateName;
                }
            }
        }

        return null;
    }

    /*
     * DOCUMENT ONLY. never look at report.
     */
/* package */ String getDocCustomization(TemplateManager.Style templateStyle, Document document) {
        String templateName = null;
        DataTree customSkins = document.getData().getDataTree("customTemplates");
        if (customSkins != null) {
            // A document's "customTemplates" holds one subtree per report uuid, so the same
            // document can carry a different customization in each report.
            DataTree docCustomSkins = customSkins.getDataTree(this.getUuid());
            if (docCustomSkins != null) {
                templateName = docCustomSkins.getString(templateStyle.getTemplate().getName());
                if (templateName != null && templateName.length() > 0) {
                    return templateName;
                }
            }
        }

        return null;
    }


    /**
     * Store a customization - a single customization can be saved on a Per Document or Per Report basis:
     * @param templateName the name of the template for our customization to the specific document/ report.
     * @param document if this is NULL then we use the Report-level, else use the document-level.
     */
    public void putCustomization(TemplateManager.Style templateStyle, Document document, String templateName) {

        DataTree docOrReport;
        if (document != null) {
            docOrReport = document.getData();
        } else {
            docOrReport = getReportData(this.uuid);
        }

        // With a null document the report must already be stored, since getReportData yields null
        // otherwise.
        DataTree customSkins = docOrReport.putDataTree("customTemplates");
        DataTree docOrReportCustomSkins;

        if (document != null) {
            docOrReportCustomSkins = customSkins.putDataTree(this.getUuid());
        } else {
            docOrReportCustomSkins = customSkins;
        }

        // Uses the same key layout that getCustomization and getDocCustomization read back.
        docOrReportCustomSkins.put(templateStyle.getTemplate().getName(), templateName);
    }

    public boolean hasDocCustomization(TemplateManager.Style templateStyle, Document document) {
        // Only a document-level customization counts; a report-level one alone gives false.
        return (document != null && getDocCustomization(templateStyle, document) != null);
    }

    public boolean hasDocCustomization(final Document document) {
        return hasDocCustomization(getTemplateStyle(), document);
    }

    /**
     * Get all the topics in this report.
     * @return an empty list if there are no topics.
     */
    public List<Topic> getTopics() {
        ArrayList<Topic> topics = new ArrayList<Topic>();
        accumulateTopics(topics);
        return topics;
    }
}
