package com.wellarel.fastscout.elements.filter;

import com.wellarel.commons.datatree.DataTree;
import com.wellarel.commons.ui.editor.HtmlEditor;
import com.wellarel.commons.ui.editor.RichTextTable;
import com.wellarel.commons.util.ArrayList2D;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * A complex filter for running over a FSRichTextTable.  A filter contains a list of FilterRules linked logically by an
 * AND or OR.
 *
 */
public class TableFilter {

    /**
     * The set of rules in this filter
     */
    private ArrayList<FilterRule> rules = new ArrayList<FilterRule>();
    /**
     * whether this filter performs an AND or an OR on the rules
     */
    private boolean matchAll = true;

    /**
     * Create a new, empty Table Filter
     */
    public TableFilter() {
    }

    /**
     * Load a Table Filter from the given data tree.
     *
     * @param tree the data tree to load from
     */
    public TableFilter(DataTree tree) {
        // A null tree leaves an empty filter that keeps every row, with matchAll at its default of
        // true.
        if (tree == null)
            return;
        matchAll = tree.getBoolean("matchAll", true);
        // Rules are stored as a count under "rules" and children "rule0" to "rule<n-1>", the
        // layout written by storeFilter; both must change together.
        int ruleCount = tree.getInteger("rules", 0);
        for (int i = 0; i < ruleCount; i++) {
            rules.add(new FilterRule(tree.getDataTree("rule" + i)));
        }
    }

    /**
     * Create a copy of the given filter
     *
     * @param filter the filter to copy
     */
    public TableFilter(TableFilter filter) {
        // Each rule is rebuilt as a new FilterRule, so setters called on the copy's rules never
        // reach the source filter.
        matchAll = filter.matchAll;
        for (FilterRule rule : filter.rules) {
            rules.add(new FilterRule(rule.getColumnName(), rule.getOp(), rule.getValue()));
        }
    }

    /**
     * Store this table filter to the given data tree.
     *
     * @param tree the data tree to store to
     */
    public void storeFilter(DataTree tree) {
        tree.put("matchAll", matchAll);
        tree.put("rules", rules.size());
        for (int i = 0; i < rules.size(); i++) {
            rules.get(i).storeRule(tree.putDataTree("rule" + i));
        }
    }

    /**
     * Iterate over the given rows of the data, removing any rows that do not pass the filter
     *
     * @param data The data to filter
     * @param hasHeader Whether the data has a header row.
     */
    public void filter(ArrayList2D<String> data, boolean hasHeader) {

        // Fill in the mapping from the headers to their values
        Map<String, Integer> headerMapping = new HashMap<String, Integer>();
        for (int i = 0; i < data.getColumnCount(); i++) {
            // Every column can be named by its 1-based default, e.g. column index 2 as "Col #3".
            // With a header row, the header text is also accepted. If two keys collide, the later
            // column wins.
            headerMapping.put("Col #" + (i + 1), i); // Default header name
            if (hasHeader) {
                // Header cells are rich text, so only their plain text is compared with rule
                // names. A blank header leaves just the default name.
                String s = HtmlEditor.makePlainText(data.get(0, i));
                if (!s.equals(""))
                    headerMapping.put(s, i);
            }
        }

        // Loop through rows and check to see if should delete
        for (int i = hasHeader ? 1 : 0; i < data.getRowCount(); i++) {
            // AND starts true and any failing rule clears it. OR starts false and any passing rule
            // sets it. An empty rule list keeps every row. Rules naming an unknown column are
            // skipped, so if all are unknown, AND keeps the row and OR deletes it.
            boolean keepRow = matchAll || (rules.size() == 0); // match semantics
            for (FilterRule rule : rules) {
                Integer column = headerMapping.get(rule.getColumnName());
                if (column == null) {
                    continue;  // unknown header, ignore this column
                }
                if (rule.apply(data.get(i, column))) {
                    if (!matchAll) {
                        keepRow = true;
                        break;
                    }
                } else // rule failed
                {
                    if (matchAll) {
                        keepRow = false;
                        break;
                    }
                }
            }
            if (!keepRow) {
                // The decrement offsets the loop's increment, so the row shifted into index i is
                // tested next instead of skipped.
                data.deleteRowAt(i--);
            }
        }
    }

    public boolean isMatchAll() {
        return matchAll;
    }

    public void setMatchAll(boolean matchAll) {
        this.matchAll = matchAll;
    }

    // Array list methods

    public void add(int i, FilterRule rule) {
        rules.add(i, rule);
    }

    public boolean add(FilterRule rule) {
        return rules.add(rule);
    }

    public void clear() {
        rules.clear();
    }

    public boolean contains(FilterRule rule) {
        return rules.contains(rule);
    }

    public FilterRule get(int i) {
        return rules.get(i);
    }

    public FilterRule remove(int i) {
        return rules.remove(i);
    }

    public boolean remove(FilterRule rule) {
        return rules.remove(rule);
    }

    public FilterRule set(int i, FilterRule rule) {
        return rules.set(i, rule);
    }

    public int size() {
        return rules.size();
    }

    public int indexOf(FilterRule rule) {
        return rules.indexOf(rule);
    }

    public boolean isEmpty() {
        return rules.isEmpty();
    }

    // Nested Classes

    /**
     * Holds the three parts of a Filter rule.
     */
    public static class FilterRule {

        String columnName;
        Comparison op;
        String value;

        public FilterRule() {
            columnName = "";
            op = Comparison.EQUAL;
            value = "";
        }

        public FilterRule(String columnName, Comparison op, String value) {
            this.columnName = columnName;
            this.op = op;
            this.value = value;
        }

        private FilterRule(DataTree tree) {
            columnName = tree.getString("column");
            // The operator is stored by ordinal, so reordering Comparison changes what saved
            // filters mean. An ordinal outside the enum throws. A missing entry gives EQUAL.
            op = Comparison.values()[tree.getInteger("op", Comparison.EQUAL.ordinal())];
            value = tree.getString("value");
        }

        private void storeRule(DataTree tree) {
            tree.put("column", columnName);
            tree.put("op", op.ordinal());
            tree.put("value", value);
        }

        public String getColumnName() {
            return columnName;
        }

        public Comparison getOp() {
            return op;
        }

        public String getValue() {
            return value;
        }

        public void setColumnName(String columnName) {
            this.columnName = columnName;
        }

        public void setOp(Comparison op) {
            this.op = op;
        }

        public void setValue(String value) {
            this.value = value;
        }

        /**
         * Apply this rule to the given cell data string
         *
         * @param cellText the contents of a cell to apply this rule to
         * @return true if the cell data passes the rule, false if it fails
         */
        public boolean apply(String cellText) {
            // The cell is the left operand, so LT passes when the cell sorts before the rule's
            // value under SmartSortValue ordering.
            RichTextTable.SmartSortValue cellData = new RichTextTable.SmartSortValue(this.value);
            int val = new RichTextTable.SmartSortValue(cellText).compareTo(cellData);
            switch (op) {
                case LT:
                    return val < 0;
                case LTE:
                    return val <= 0;
                case EQUAL:
                    return val == 0;
                case GTE:
                    return val >= 0;
                case GT:
                    return val > 0;
                case NE:
                    return val != 0;
                // A constant with no case here fails every cell.
                default:
                    return false;
            }
        }
    }

    /**
     * Enumeration of possible comparison operators
     */
    public enum Comparison {
        /**
         * Declaration order is persisted through ordinal(); add new constants only at the end.
         */
        LT("Less Than"),
        LTE("Less Than or Equal To"),
        EQUAL("Equal To"),
        GTE("Greater Than or Equal To"),
        GT("Greater Than"),
        NE("Not Equal To");

        private String name;

        private Comparison(String name) {
            this.name = name;
        }

        /**
         * The label is what the operator combo box and rule table display.
         */
        public String toString() {
            return name;
        }
    }

}
