/*
 * Builds a modal form with one input per column of a table editor, pre-filled with defaults. On Ok
 * it moves the given result set to its insert row and writes each input into it. Inputs are chosen
 * by SQL type or by the kind of column constant and kept in editors. The Ok handler reads them
 * back from that map with matching type checks. For the Team, Season and Schedule tables it first
 * computes a new id by query.
 */
package com.wellarel.fastscout.stats.editor;

import com.wellarel.commons.ui.layout.FlowPanel;
import com.wellarel.commons.ui.layout.JInsetPanel;
import com.wellarel.commons.ui.layout.LeftSideLayout;
import com.wellarel.commons.ui.layout.MatrixPanel;
import com.wellarel.commons.ui.text.IntegerDocument;
import com.wellarel.fastscout.stats.editor.SQLTableEditor.Column;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JTextField;

import org.jdesktop.swingx.JXDatePicker;

public class InsertRecordDialog extends JDialog {
    JButton ok = new JButton("Ok");
    JButton cancel = new JButton("Cancel");
    /**
     * Maps each column that received an input to that input. Columns left out, such as an INTEGER
     * column named ID, have no entry, so the Ok handler's lookup gives null and its instanceof
     * checks skip them.
     */
    HashMap<Column, JComponent> editors = new HashMap<Column, JComponent>();

    public InsertRecordDialog(
            JFrame mainWindow,
            final ResultSet resultSet,
            final SQLTableEditor tableEditor) {
        // The true flag makes the dialog modal, so the setVisible(true) at the end of this
        // constructor does not return until a button hides the dialog.
        super(mainWindow, "Insert Record", true);
        JInsetPanel panel = new MatrixPanel(0, 2, 0, 2);
        for (Column column : tableEditor.columns) {
            JComponent editor;
            // Columns without a constant get an input chosen by their java.sql.Types code; any
            // type not listed falls to the plain text field.
            if (column.constant == null) {
                editor = null;
                switch (column.type) {
                    default:
                        editor = new JTextField("", 10);
                        break;
                    case Types.DATE:
                        editor = new JXDatePicker(new Date());
                        break;
                    case Types.TIMESTAMP:
                        // TIMESTAMP starts as text holding the current time in year-month-day
                        // hour:minute:second form, which the Ok handler passes on with
                        // updateString.
                        editor = new JTextField(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()), 10);
                        break;
                    case Types.INTEGER:
                        // The ID column gets no editor; it is filled in when the row is inserted
                        if (!column.name.equalsIgnoreCase("ID")) {
                            if (column.choice != null) {
                                // A column with a choice places that same component in this dialog
                                // rather than a new one.
                                editor = column.choice;
                            } else {
                                editor = new JTextField(new IntegerDocument(), "", 10);
                            }
                        }

                        break;
                    case Types.BOOLEAN:
                        editor = new JCheckBox("", true);
                        break;
                }
                if (editor != null) {
                    // Schedule rows get fixed starting values for some columns; each cast assumes
                    // the input built above has that widget type for the named column.
                    if ("Schedule".equals(tableEditor.tableName)) {
                        if (column.name.equals("Status")) {
                            ((JTextField) editor).setText(String.format("%s", 0));
                        }
                        if (column.name.equals("Source")) {
                            ((JTextField) editor).setText("MANUAL");
                        }
                        if (column.name.equals("GameDate")) {
                            ((JXDatePicker) editor).setDate(((JXDatePicker) column.constant).getDate());
                        }
                        if (column.name.equals("GameTime")) {
                            ((JTextField) editor).setText("00:00:00");
                        }
                        if (column.name.equals("Scraped")) {
                            ((JTextField) editor).setText(null);
                        }
                    }
                    panel.add(column.label);
                    editors.put(column, editor);
                    panel.add(editor);
                }
            } else if (column.constant instanceof Object[]) {
                panel.add(column.label);
                editor = new JComboBox((Object[]) column.constant);
                editors.put(column, editor);
                panel.add(editor);
            } else if (column.constant instanceof JXDatePicker) {
                panel.add(column.label);
                // A picker constant is shown as a new picker seeded with the constant's date.
                editor = new JXDatePicker(((JXDatePicker) column.constant).getDate());
                editors.put(column, editor);
                panel.add(editor);
            }
        }
        ok.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Move to the insert row, assigning a generated id for tables that need one
                try {
                    if ("Team".equals(tableEditor.tableName)) {
                        // New team ids count downward from the lowest existing id
                        ResultSet rs = tableEditor.conn.createStatement().executeQuery("SELECT MIN(id) FROM Team");
                        rs.next();
                        // Worked example: if the lowest id is -3 the new team gets -4. On an empty
                        // table MIN gives SQL NULL, getInt returns 0, and the id is -1.
                        int id = rs.getInt(1) - 1;
                        rs.close();
                        // moveToInsertRow has to come before updateInt, because the id update
                        // targets the insert row.
                        resultSet.moveToInsertRow();
                        resultSet.updateInt("id", id);
                    } else if ("Season".equals(tableEditor.tableName)) {
                        ResultSet rs = tableEditor.conn.createStatement().executeQuery("SELECT MAX(id) FROM Season");
                        rs.next();
                        // Season and Schedule count upward instead: a highest id of 12 gives 13,
                        // and an empty table gives 1.
                        int id = rs.getInt(1) + 1;
                        rs.close();
                        resultSet.moveToInsertRow();
                        resultSet.updateInt("id", id);
                    } else if ("Schedule".equals(tableEditor.tableName)) {
                        ResultSet rs = tableEditor.conn.createStatement().executeQuery("SELECT MAX(id) FROM Schedule");
                        rs.next();
                        int id = rs.getInt(1) + 1;
                        rs.close();
                        resultSet.moveToInsertRow();
                        resultSet.updateInt("id", id);
                    }

                    else {
                        resultSet.moveToInsertRow();
                    }
                } catch (SQLException e1) {
                    // A failure here is only printed; the column loop below still runs.
                    e1.printStackTrace();
                }
                for (Column col : tableEditor.columns) {
                    // Each column has its own try, so one failed update is printed and the
                    // remaining columns are still written.
                    try {
                        JComponent editor = editors.get(col);
                        if (col.constant == null) {
                            switch (col.type) {
                                case Types.INTEGER:
                                    if (editor instanceof SQLChoice) {
                                        // A choice column writes the id reported by getSelectedId
                                        // rather than any text.
                                        resultSet.updateInt(col.name, ((SQLChoice) editor).getSelectedId());
                                    }
                                    if (editor instanceof JTextField) {
                                        try {
                                            resultSet.updateInt(col.name, Integer.parseInt(((JTextField) editor).getText()));
                                        } catch (NumberFormatException nfe) {
                                            // Empty or non-numeric text, such as a blank field,
                                            // stores SQL NULL instead of stopping the loop.
                                            resultSet.updateObject(col.name, null);
                                        }
                                    }
                                    break;
                                default:
                                    if (editor instanceof JTextField) {
                                        resultSet.updateString(col.name, ((JTextField) editor).getText());
                                    }
                                    break;
                                case Types.DATE:
                                    if (editor instanceof JXDatePicker) {
                                        // The picker's java.util.Date is converted to
                                        // java.sql.Date through its millisecond value; a cleared
                                        // picker writes NULL.
                                        resultSet.updateDate(col.name, ((JXDatePicker) editor).getDate() == null ? null : new java.sql.Date(((JXDatePicker) editor).getDate().getTime()));
                                    }
                                    break;
                                case Types.TIMESTAMP:
                                    // An empty timestamp field writes NULL; otherwise the text is
                                    // handed to the driver as a string.
                                    if (((JTextField)editor).getText().length() > 0) {
                                        if (editor instanceof JTextField) {
                                            resultSet.updateString(col.name, ((JTextField) editor).getText());
                                        }
                                    } else {
                                        resultSet.updateTimestamp(col.name, null);
                                    }
                                    break;
                                case Types.BOOLEAN:
                                    if (editor instanceof JCheckBox) {
                                        resultSet.updateBoolean(col.name, ((JCheckBox) editor).isSelected());
                                    }
                                    break;
                            }
                        }
                        else if (col.constant instanceof Object[]) {
                            if (editor instanceof JComboBox) {
                                resultSet.updateString(col.name, (String)((JComboBox) editor).getSelectedItem());
                            }
                        }
                        else if (col.constant instanceof JXDatePicker) {
                            // Writes the date held by the column's own constant picker, not by the
                            // picker shown in this dialog.
                            resultSet.updateDate(col.name, ((JXDatePicker) col.constant).getDate() == null ? null : new java.sql.Date(((JXDatePicker) col.constant).getDate().getTime()));
                        }
                    } catch (SQLException ex) {
                        ex.printStackTrace();
                    }
                }
                // Hiding the dialog ends the modal wait in the constructor. The result set is left
                // on its insert row with the values set, and this handler does not call insertRow.
                InsertRecordDialog.this.setVisible(false);
            }
        });

        cancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Cancel only hides the dialog and makes no result set calls.
                InsertRecordDialog.this.setVisible(false);
            }
        });
        getContentPane().setLayout(new LeftSideLayout(0, 10, true));
        getContentPane().add(panel);
        getContentPane().add(new FlowPanel(1, 5, 5, ok, cancel));
        // The window close button does nothing, so the dialog is left only through Ok or Cancel.
        setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        pack();
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // Centers the packed dialog: on a 1920-pixel-wide screen, a 400-pixel-wide dialog gets x =
        // (1920 - 400) / 2 = 760.
        setLocation((screenSize.width - getWidth()) / 2, (screenSize.height - getHeight()) / 2);
        setVisible(true);
    }
}
