/*
 * Edits a rich-text grid stored in a DataTree as a flat string array under "table", along with
 * "rowCount", "colCount", column widths, header flags and sort settings. The constructor runs four
 * protected hooks, which subclasses can override to swap parts. Defaults are seeded with a blank
 * grid and sorted by the saved sort column during postprocessing. initEditor loads data into the
 * FSRichTextTable, and storeEditor writes every key back only after a change event has marked the
 * element dirty. updateDataItems reloads, sorts and stores the table inside a UI task.
 */
package com.wellarel.fastscout.elements;

import com.wellarel.commons.datatree.DataTree;
import com.wellarel.commons.print.template.Primitive;
import com.wellarel.commons.print.template.PrimitiveSet;
import com.wellarel.commons.print.template.Table;
import com.wellarel.commons.ui.ProgressWindow;
import com.wellarel.commons.ui.editor.HtmlEditor;
import com.wellarel.commons.ui.editor.RichTextTable;
import com.wellarel.commons.ui.layout.BorderPanel;
import com.wellarel.commons.util.ArrayList2D;
import com.wellarel.fastscout.documents.Document;
import com.wellarel.fastscout.print.template.FastScoutTemplate;
import com.wellarel.fastscout.stats.Query;
import com.wellarel.fastscout.ui.editor.FSRichTextTable;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class TableElement extends Element {

    protected FSRichTextTable table;
    protected JPanel editorPanel;

    public TableElement(DataTree defaults) {
        super(defaults);

        // Order matters: configureTable attaches a listener to the table, and createEditorPanel
        // wraps it, so both need createTable to have run first.
        createTable();
        configureTable();
        createEditorPanel();
        configureEditorPanel();
    }

    protected void createTable() {
        table = new FSRichTextTable();
    }

    protected void configureTable() {
        table.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                setDirty(true);
            }
        });
    }

    protected void createEditorPanel() {
        editorPanel = new BorderPanel(10, 10, table);
    }

    protected void configureEditorPanel() {
        editorPanel.setOpaque(false);
    }

    @Override
    public FSRichTextTable getRichTextTable() {
        return table;
    }

    public JPanel getConfigurationPanel() {
        return null;
    }

    public JPanel getEditorPanel() {
        return editorPanel;
    }

    ///////////////////////////
    // DEFAULTS MANIPULATION //
    ///////////////////////////
    public void initConfiguration(DataTree t) {
    }

    public void storeConfiguration(DataTree t) {
    }

    @Override
    protected void preprocessDefaults(DataTree defaults) {
        if (defaults.isEmpty()) {
            // With empty defaults, loadTable finds no "table" and builds a blank grid, which
            // storeTable then writes. Data items are cached on every call, not only for new
            // defaults.
            storeTable(defaults, loadTable(defaults, 4, 6));
        }
        cacheDataItems(defaults, getDocument(defaults));
    }

    @Override
    public void postprocessDefaults(DataTree defaults) {
        // Loads, sorts and stores the grid, and then clears the Query cache.
        ArrayList2D<String> table = loadTable(defaults, 4, 6);
        sortTableData(defaults, table);
        storeTable(defaults, table);
        Query.clearQueryCache();
    }

    protected ArrayList2D<String> loadTable(DataTree defaults, int rowCount, int colCount) {
        String items[] = defaults.getStringArray("table");
        ArrayList2D<String> table = null;
        // A missing array, or one with fewer than three entries, becomes a grid of rowCount by
        // colCount empty strings (4 by 6 for every caller here). Otherwise ArrayList2D rebuilds
        // the grid from the flat array.
        if (items == null || items.length < 3) {
            table = new ArrayList2D<String>(
                    rowCount, colCount, "");
        } else {
            table = new ArrayList2D<String>(items);
        }
        return table;
    }

    protected void storeTable(DataTree defaults, ArrayList2D<String> table) {
        // The counts are written next to the flat array so readers can get the grid size without
        // parsing it.
        defaults.put("table", table.toStringArray());
        defaults.put("rowCount", table.getRowCount());
        defaults.put("colCount", table.getColumnCount());
    }

    protected void sortTableData(DataTree defaults, ArrayList2D<String> table) {
        //===========================
        // Sort the table
        //===========================
        int sortColumn = defaults.getInteger("sortColumn", -1);
        // A sortColumn of -1 (also the default) leaves rows in place. Cells are compared as
        // RichTextTable.SmartSortValue. Descending order swaps the operands. The last argument is
        // 1 when includeColHeader is true or absent, and 0 otherwise.
        if (sortColumn != -1) {
            final boolean sortDescending = defaults.getBoolean("sortDescending");
            table.sortRows(
                    new Comparator<String>() {
                public int compare(String s1, String s2) {
                    RichTextTable.SmartSortValue v1 = new RichTextTable.SmartSortValue(s1);
                    RichTextTable.SmartSortValue v2 = new RichTextTable.SmartSortValue(s2);

                    if (sortDescending) {
                        return v2.compareTo(v1);
                    } else {
                        return v1.compareTo(v2);
                    }
                }
            },
                    sortColumn,
                    defaults.getBoolean("includeColHeader", Boolean.valueOf(true)) ? 1 : 0);
        }
    }

    @Override
    public void updateStats(DataTree data, Document doc, ProgressWindow.Status status) {
        // Refreshes the cached data items from this element's defaults against doc before the base
        // update, and clears the Query cache afterwards.
        cacheDataItems(getDefaults(), doc);
        super.updateStats(data, doc, status);
        Query.clearQueryCache();
    }

    /////////////////////////
    // EDITOR MANIPULATION //
    /////////////////////////	
    @Override
    public void initEditor(Document doc, DataTree t) {
        super.initEditor(doc, t);

        ArrayList2D<String> table = loadTable(t, 4, 6);
        Integer[] widths = t.getIntegerArray("colWidths");
        // Missing widths, or a count that does not match the column count, are replaced by 75 for
        // each column. For example, a 6-column grid with 5 stored widths gets six widths of 75.
        if (widths == null || widths.length != table.getColumnCount()) {
            widths = new Integer[table.getColumnCount()];
            for (int i = 0; i < widths.length; i++) {
                widths[i] = Integer.valueOf(75);
            }
        }
        this.table.setTable(table, widths);


        // Both header flags default to true, and sorting defaults to column -1 ascending.
        this.table.setColHeader(t.getBoolean("includeColHeader", Boolean.valueOf(true)));
        this.table.setRowHeader(t.getBoolean("includeRowHeader", Boolean.valueOf(true)));

        this.table.setSortColumn(t.getInteger("sortColumn", -1));
        this.table.setSortDescending(t.getBoolean("sortDescending", Boolean.valueOf(false)));

        // Cleared last so the loaded state counts as unchanged, even if the setters above raised
        // change events.
        setDirty(false);
    }

    @Override
    public void storeEditor(DataTree data) {
        // Writes every table key together. When the element is clean, data keeps its previous
        // values.
        if (isDirty()) {
            data.put("table", table.getTable().toStringArray());
            data.put("rowCount", table.getRowCount());
            data.put("colCount", table.getColumnCount());
            data.put("colWidths", table.getWidths());
            data.put("includeColHeader", table.isColHeader());
            data.put("includeRowHeader", table.isRowHeader());

            data.put("sortColumn", table.getSortColumn());
            data.put("sortDescending", table.isSortDescending());
        }
    }

    @Override
    public boolean isEmpty(DataTree defaults, DataTree current) {
        // An element is empty when the base check says so or the defaults hold no table. A missing
        // current table is compared as equal to the defaults.
        if (super.isEmpty(defaults, current)) {
            return true;
        }

        String[] a = defaults.getStringArray("table");
        String[] b = current.getStringArray("table");

        if (a == null) {
            return true;
        }
        if (b == null) {
            b = a;
        }

        boolean isDifferent = (a.length != b.length);
        boolean isEmpty = false;

        // Cell checks start at index 2 and skip null default cells. isDifferent is set by a length
        // mismatch or by any default cell that differs from current. The flag isEmpty is set when
        // a default cell has non-blank plain text.
        for (int i = 2; i < a.length; i++) {
            if (a[i] != null) {
                if (i >= b.length || !a[i].equals(b[i])) {
                    isDifferent = true;
                }

                if (!"".equals(HtmlEditor.makePlainText(a[i]).trim())) {
                    isEmpty = true;
                }
            }
        }

        // True when no default cell has visible text, or when current matches the defaults
        // exactly.
        return isEmpty == false || isDifferent == false;
    }

    public PrimitiveSet getPrimitiveSet(FastScoutTemplate template, String t) {
        // Looks up this element's print primitive in the template by id.
        return template.getTableElementById(t);
    }

    public Class<? extends Primitive> getPrimitiveClass() {
        return Table.class;
    }

    public String getPrintTopicType() {
        return "table";
    }

    @Override
    public boolean hasTable() {
        return true;
    }

    @Override
    public void notifySelected() {
        // Moves keyboard focus to the grid when the element is selected.
        table.requestFocusInWindow();
    }

    @Override
    public List<JEditorPane> getEditorPanes() {
        ArrayList<JEditorPane> panes = new ArrayList<JEditorPane>();
        // Gathers the table's editor panes into a new list.
        table.listEditorPanes(panes);

        return panes;
    }

    @Override
    public void updateDataItems(final DataTree data, Document doc) {
        super.updateDataItems(data, doc);
        // Runs as a UI task: it reloads the editor from data, which clears dirty, then sorts by
        // the chosen column. storeEditor then writes data only if the sort has marked the element
        // dirty again.
        ProgressWindow.performUITask(new Runnable() {
            public void run() {
                initEditor(getDocument(), data);
                table.doSortByColumn();
                storeEditor(data);
            }
        });
    }
}
