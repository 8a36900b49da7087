/*
 * Edits a working copy of a TableFilter in a modal dialog. The constructor builds a three-column
 * table model that reads and writes the copy's rules directly, installs editors for each column (a
 * combo box of table column titles, a combo box of comparisons, and a text field that only accepts
 * number or range text), then lays out, centers and shows the dialog. Because the dialog is modal,
 * the constructor does not return until OK or Cancel hides it. After that, getFilter returns the
 * edited copy, or null if the dialog was cancelled. Edits never touch the filter object passed in.
 */
package com.wellarel.fastscout.elements.filter;

import com.wellarel.commons.ui.layout.BorderPanel;
import com.wellarel.commons.ui.layout.BottomPanel;
import com.wellarel.commons.ui.layout.JInsetPanel;
import com.wellarel.commons.ui.layout.LeftSidePanel;
import com.wellarel.commons.ui.layout.MatrixPanel;
import com.wellarel.fastscout.ui.editor.FSRichTextTable;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.ParseException;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * Dialog to edit a TableFilter.
 *
 */
public class TableFilterDialog extends JDialog {

    // Class Variables

    /**
     * The working instance of the table filter to edit
     */
    TableFilter filter;
    /**
     * The table being filtered
     */
    FSRichTextTable table;

    // Components

    /**
     * Radio button to set the table filter to match all
     */
    JRadioButton matchAll = new JRadioButton("All Conditions must be met");
    /**
     * Radio button to set the table filter to match any
     */
    JRadioButton matchAny = new JRadioButton("At least one Condition must be met");
    /**
     * Group that connects the above radio buttons
     */
    ButtonGroup matchGroup = new ButtonGroup();

    /**
     * Model for the table of rules
     */
    AbstractTableModel filterTableModel;
    /**
     * Combo box for choosing statistic
     */
    JComboBox columnNameChoice;
    /**
     * Combo box for choosing operation
     */
    JComboBox opChoice;
    /**
     * Edit box for entering the value
     */
    JFormattedTextField valueEdit;
    /**
     * Table for editing list of filter rules
     */
    JTable tableEdit;
    /**
     * Button to Add a rule
     */
    JButton addRule;
    /**
     * Button to Remove an existing Rule
     */
    JButton deleteRule;
    /**
     * Action for the When Finished Button
     */
    JButton ok;
    /**
     * Action Button for cancelling edits
     */
    JButton cancel;

    /**
     * The filter may be null, but the table must not be, since its column titles fill the
     * statistic choices. The caller gets control back only after the user closes the dialog.
     */
    public TableFilterDialog(JFrame frame, TableFilter filter, FSRichTextTable table) {

        // Construct the dialog box
        super(frame, "Filters", true);
        // Putting both radios in one group keeps them mutually exclusive, so the matchAll state
        // alone decides AND or OR.
        matchGroup.add(matchAll);
        matchGroup.add(matchAny);

        // Create the table model used for the rules
        filterTableModel = new AbstractTableModel() {

            public int getRowCount() {
                // Every call reads the dialog's current filter field rather than a captured value,
                // so the view always follows the working copy assigned later in the constructor.
                return TableFilterDialog.this.filter.size();
            }

            public int getColumnCount() {
                // The three columns are, in order, column name, comparison and value; the editors
                // installed below are bound to these same indices.
                return 3;
            }

            // Each cell maps straight onto the rule at that row, so the table holds no data of its
            // own.
            public Object getValueAt(int row, int column) {
                switch (column) {
                    case 0:
                        return TableFilterDialog.this.filter.get(row).getColumnName();
                    case 1:
                        return TableFilterDialog.this.filter.get(row).getOp();
                    case 2:
                        return TableFilterDialog.this.filter.get(row).getValue();
                }
                return null;
            }

            // The casts rely on the editors installed below: the column-title combo yields
            // Strings, the comparison combo yields Comparison values, and the text-field editor
            // yields its text as a String.
            public void setValueAt(Object value, int row, int column) {
                switch (column) {
                    case 0:
                        TableFilterDialog.this.filter.get(row).setColumnName((String) value);
                        break;
                    case 1:
                        TableFilterDialog.this.filter.get(row).setOp((TableFilter.Comparison) value);
                        break;
                    case 2:
                        TableFilterDialog.this.filter.get(row).setValue((String) value);
                        break;
                }
            }

            @Override
            public String getColumnName(int column) {
                switch (column) {
                    case 0:
                        return "Statistic";
                    case 1:
                        return "Comparison";
                    case 2:
                        return "Value";
                }
                return null;
            }

            // Reporting Comparison for column 1 makes the default renderer show the enum's
            // descriptive toString text, such as "Less Than".
            @Override
            public Class<?> getColumnClass(int column) {
                switch (column) {
                    case 0:
                        return String.class;
                    case 1:
                        return TableFilter.Comparison.class;
                    case 2:
                        return String.class;
                }
                return String.class;
            }

            // All cells can be edited, so a click on any cell opens that column's editor.
            @Override
            public boolean isCellEditable(int row, int column) {
                return true;
            }
        };

        // Create the table editing components
        columnNameChoice = new JComboBox();
        // The combo lists every Comparison, shown by its readable name, and hands the enum
        // constant back to setValueAt.
        opChoice = new JComboBox(new DefaultComboBoxModel(TableFilter.Comparison.values()));
        valueEdit = new JFormattedTextField(new JFormattedTextField.AbstractFormatter() {
            // Accepts blank text, a single number, or two numbers joined by "-". Each number has
            // an optional minus sign, digits, an optional decimal part and an optional trailing
            // "%". Spaces are removed first, so the returned text is the compacted form. For
            // example, "1.5% - 3" becomes "1.5%-3": the pattern matches "1.5%", the rest "-3"
            // starts with "-", and "3" then matches as the second number.
            public Object stringToValue(String text) throws ParseException {
                text = text.replaceAll(" ", "");
                if (text.equals(""))
                    return text;
                Matcher matcher = Pattern.compile("^-?[0-9]+(\\.[0-9]*)?%?").matcher(text);
                if (!matcher.find())
                    throw new ParseException(text, 0);
                // pos tracks where parsing stands in the compacted text, so each ParseException
                // carries the offset where the text went wrong. For "5x", the remainder "x" does
                // not start with "-", so the error is at offset 1.
                int pos = matcher.end();
                String remaining = text.substring(pos).trim();
                if (remaining.length() > 0) {
                    if (!remaining.startsWith("-"))
                        throw new ParseException(text, pos);
                    remaining = remaining.substring(1).trim();
                    // After the "-" and any whitespace are skipped, pos is recomputed from the
                    // remainder's length. For "1.5%-3" (length 6, remainder "3"), pos is 5.
                    pos = text.length() - remaining.length();
                }
                if (remaining.length() > 0) {
                    // The ^ anchor applies to the new input, so the second number must begin right
                    // after the dash.
                    matcher.reset(remaining);
                    if (!matcher.find())
                        throw new ParseException(text, pos);
                    // Anything left after the second number, as in "1-2-3", is refused at the
                    // offset where it starts.
                    if (remaining.substring(matcher.end()).trim().length() > 0) {
                        throw new ParseException(text, pos + matcher.end());
                    }
                }
                return text;
            }

            public String valueToString(Object value) throws ParseException {
                // Values in this column are always the text form itself, so no conversion is
                // needed.
                return (String) value;
            }

            @Override
            protected DocumentFilter getDocumentFilter() {
                // Every insert, delete and replace is checked by building the resulting full text
                // and parsing it. Intermediate text ending in "-" is parsed as if a digit followed,
                // so a number can still be started after it. A refused edit signals
                // invalidEdit and leaves the document unchanged.
                return new DocumentFilter() {

                    public void insertString(DocumentFilter.FilterBypass fb, int offset, String insert, AttributeSet attr) throws BadLocationException {
                        String oldValue = valueEdit.getText();
                        // The predicted text is built from the field's current text and the
                        // document offset, so the check sees exactly what the field would hold
                        // after the edit.
                        String newValue = oldValue.substring(0, offset) + insert + oldValue.substring(offset);
                        try {
                            // Worked case: typing "-" into an empty field checks "-0", which
                            // passes. Typing "-" after "5" checks "5-0", which passes, so a range
                            // can be started.
                            stringToValue(newValue.endsWith("-") ? newValue + "0" : newValue);
                        } catch (ParseException e) {
                            invalidEdit();
                            return;
                        }
                        fb.insertString(offset, insert, attr);
                    }

                    public void remove(DocumentFilter.FilterBypass fb, int offset, int length) throws BadLocationException {
                        String oldValue = valueEdit.getText();
                        // Deletions are checked too. Deleting the "1" from "1-2" leaves "-2",
                        // which parses as a negative number and is allowed.
                        String newValue = oldValue.substring(0, offset) + oldValue.substring(offset + length);
                        try {
                            stringToValue(newValue.endsWith("-") ? newValue + "0" : newValue);
                        } catch (ParseException e) {
                            invalidEdit();
                            return;
                        }
                        fb.remove(offset, length);
                    }

                    public void replace(DocumentFilter.FilterBypass fb, int offset, int length, String replace, AttributeSet attr) throws BadLocationException {
                        String oldValue = valueEdit.getText();
                        // Typing over a selection or pasting arrives here, and the whole resulting
                        // text is checked the same way.
                        String newValue = oldValue.substring(0, offset) + replace + oldValue.substring(offset + length);
                        try {
                            stringToValue(newValue.endsWith("-") ? newValue + "0" : newValue);
                        } catch (ParseException e) {
                            invalidEdit();
                            return;
                        }
                        fb.replace(offset, length, replace, attr);
                    }
                };
            }
        });
        tableEdit = new JTable(filterTableModel);

        // Create the add and delete rule buttons
        addRule = new JButton(new AbstractAction("Add") {
            public void actionPerformed(ActionEvent e) {
                // The index is read before the add, so it equals the new rule's row. The insert
                // event updates the view before that row is selected.
                int newRow = TableFilterDialog.this.filter.size();
                TableFilterDialog.this.filter.add(new TableFilter.FilterRule());
                TableFilterDialog.this.filterTableModel.fireTableRowsInserted(newRow, newRow);
                TableFilterDialog.this.tableEdit.setRowSelectionInterval(newRow, newRow);
            }
        });
        deleteRule = new JButton(new AbstractAction("Delete") {
            public void actionPerformed(ActionEvent e) {
                // Any in-progress cell edit is discarded before the rule list changes, so a
                // pending value is not committed into a shifted row.
                if (TableFilterDialog.this.tableEdit.getCellEditor() != null)
                {
                    TableFilterDialog.this.tableEdit.getCellEditor().cancelCellEditing();
                }
                int row = TableFilterDialog.this.tableEdit.getSelectedRow();
                if (row != -1) {
                    TableFilterDialog.this.filter.remove(row);
                    TableFilterDialog.this.filterTableModel.fireTableRowsDeleted(row, row);
                    // The selection stays near the deleted row. Deleting row 2 of 3 leaves 2
                    // rules, so row 1 is selected. Deleting the only rule gives -1, and nothing is
                    // selected.
                    if (row == TableFilterDialog.this.filter.size())
                        row--;
                    if (row != -1)
                        TableFilterDialog.this.tableEdit.setRowSelectionInterval(row, row);
                }
            }
        });

        // Create the action buttons
        ok = new JButton(new AbstractAction("OK") {
            public void actionPerformed(ActionEvent e) {
                // An active edit is committed first, so the check below sees its value. If the
                // editor refuses to stop, the dialog stays open.
                if (TableFilterDialog.this.tableEdit.getCellEditor() != null)
                    if (!TableFilterDialog.this.tableEdit.getCellEditor().stopCellEditing())
                        return;
                // Only the first incomplete rule is reported. A missing column name points to
                // column 0 before a missing value points to column 2, and any incomplete rule
                // keeps the dialog open.
                for (int i = 0; i < TableFilterDialog.this.filter.size(); i++) {
                    int column;
                    TableFilter.FilterRule rule = TableFilterDialog.this.filter.get(i);
                    if (rule.getColumnName() == null || rule.getColumnName().equals(""))
                        column = 0;
                    else if (rule.getValue() == null || rule.getValue().equals(""))
                        column = 2;
                    else
                        continue;
                    TableFilterDialog.this.tableEdit.setRowSelectionInterval(i, i);
                    TableFilterDialog.this.tableEdit.setColumnSelectionInterval(column, column);
                    // The offending cell is opened for editing before the warning appears, so
                    // afterwards its editor can take focus and the user can fix it at once.
                    TableFilterDialog.this.tableEdit.editCellAt(i, column);
                    JOptionPane.showMessageDialog(TableFilterDialog.this.tableEdit, "<html>This Filter rule is incomplete.<br>Please make sure it is complete, or else remove it.", "Filter Error", JOptionPane.WARNING_MESSAGE);
                    TableFilterDialog.this.tableEdit.getEditorComponent().requestFocusInWindow();
                    return;
                }
                // The radio choice is copied into the filter only on OK; matchAny is simply the
                // opposite of matchAll.
                TableFilterDialog.this.filter.setMatchAll(TableFilterDialog.this.matchAll.isSelected());
                // Hiding the modal dialog lets the constructor return, and getFilter then yields
                // the edited copy.
                TableFilterDialog.this.setVisible(false); // accept the new filter
            }
        });
        cancel = new JButton(new AbstractAction("Cancel") {
            public void actionPerformed(ActionEvent e) {
                // A null filter is how getFilter tells the caller that the dialog was cancelled.
                TableFilterDialog.this.filter = null;
                TableFilterDialog.this.setVisible(false); // return null value
            }
        });

        // Set this dialog into cancel mode if the user closes the window.
        setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        // Closing the window is routed through the Cancel button, so it also leaves the filter
        // null.
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                cancel.doClick();
            }
        });

        // Set the default values on the components;

        TableFilter filterCopy;
        // A copy is edited, and its FilterRule objects are new, so the caller's filter stays
        // unchanged whatever the outcome.
        if (filter == null)
            filterCopy = new TableFilter();
        else
            filterCopy = new TableFilter(filter);
        // An empty filter gets one blank rule so the user has a row to edit. OK will demand that
        // the rule be completed or deleted.
        if (filterCopy.size() == 0)
            filterCopy.add(new TableFilter.FilterRule());
        // The model methods and the button actions read this field, so the working copy takes
        // effect from here on.
        this.filter = filterCopy;

        this.table = table;

        matchAll.setSelected(filterCopy.isMatchAll());
        matchAny.setSelected(!filterCopy.isMatchAll());

        Vector<String> v = new Vector<String>();
        // The chosen title is stored as the rule's column name. TableFilter.filter looks that name
        // up among the header texts and the "Col #n" defaults, and it skips rules whose name it
        // cannot find.
        for (int i = 0; i < table.getColumnCount(); i++) {
            v.add(table.getColumnTitle(i));
        }
        columnNameChoice.setModel(new DefaultComboBoxModel(v));
        tableEdit.getColumnModel().getColumn(0).setCellEditor(new DefaultCellEditor(columnNameChoice));
        tableEdit.getColumnModel().getColumn(1).setCellEditor(new DefaultCellEditor(opChoice));
        tableEdit.getColumnModel().getColumn(2).setCellEditor(new DefaultCellEditor(valueEdit));

        tableEdit.setGridColor(Color.lightGray);
        tableEdit.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        tableEdit.setRowSelectionAllowed(true);
        tableEdit.setColumnSelectionAllowed(false);
        // The row height matches the combo box's preferred height, so the combo editors fit inside
        // a row.
        tableEdit.setRowHeight((int) opChoice.getPreferredSize().getHeight());

        // When focus leaves the value field, valid text is committed instead of being dropped.
        valueEdit.setFocusLostBehavior(JFormattedTextField.COMMIT);

        // Lay out the components in a border panel
        JScrollPane tableScroll = new JScrollPane(tableEdit);
        tableScroll.setPreferredSize(new Dimension(450, 150));
        JInsetPanel c = new BorderPanel(10, 10, new Component[]{
            tableScroll,
            new MatrixPanel(1, 2, new Object[]{
                new BottomPanel(0, 10, new Object[]{addRule, deleteRule}), 
                new BottomPanel(2, new Object[]{
                    new LeftSidePanel(2, 2, new Object[]{matchAll, matchAny})
                }),
            }), 
            null, 
            new BottomPanel(1, new Object[]{
                new JInsetPanel(new GridLayout(1,2,10,0), ok, cancel)
            }),
        });
        c.setInsets(10);
        add(c);

        // Pack the dialog and show it in the middle of the screen
        pack();
        // The dialog is centered on the primary screen. On a 1920x1080 screen, a 500x300 dialog
        // lands at (710, 390).
        Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
        this.setLocation((d.width - this.getWidth()) / 2, (d.height - this.getHeight()) / 2);
        // Because the dialog is modal, this call blocks until OK, Cancel or closing the window
        // hides it.
        this.setVisible(true);
    }

    /**
     * Return the resulting filter, or null if the Dialog was cancelled.
     */
    public TableFilter getFilter() {
        // Returns the edited copy after OK, or null after Cancel or closing the window. The result
        // is never the object passed to the constructor.
        return filter;
    }
}
