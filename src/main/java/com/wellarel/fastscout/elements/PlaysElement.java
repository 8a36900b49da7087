/*
 * Lets the user pick an ordered list of FastDraw plays for a document element and choose how they
 * are laid out when printed. The plays sit in the `plays` list. A four-column table model shows
 * them. The add link appends plays chosen from the last FastDraw project, and the remove link and
 * row dragging change the list; each of these changes marks the element dirty. initEditor rebuilds
 * the list from the play UUID strings under PLAYIDS, and storeEditor writes the UUIDs back only
 * when the element is dirty. initConfiguration and storeConfiguration move "numberOfColumns" and
 * "newline" between the DataTree and the radio buttons and checkbox.
 */
package com.wellarel.fastscout.elements;

import com.wellarel.commons.Commons;
import com.wellarel.commons.datatree.DataTree;
import com.wellarel.commons.print.template.PrimitiveSet;
import com.wellarel.commons.ui.LinkButton;
import com.wellarel.commons.ui.RowDraggableJTable;
import com.wellarel.commons.ui.layout.BorderPanel;
import com.wellarel.commons.ui.layout.FlowPanel;
import com.wellarel.commons.ui.layout.LeftSidePanel;
import com.wellarel.commons.util.UnhandledExceptionHandler;
import com.wellarel.fastdraw.Project;
import com.wellarel.fastdraw.SeasonComboBox;
import com.wellarel.fastdraw.drawing.Play;
import com.wellarel.fastdraw.drawing.PlayRef;
import com.wellarel.fastscout.ApplicationFrame;
import com.wellarel.fastscout.documents.Document;
import com.wellarel.fastscout.fastdraw.PlaySelectorDialog;
import com.wellarel.fastscout.fastdraw.ProjectManager;
import com.wellarel.fastscout.print.template.FastScoutTemplate;
import com.wellarel.fastscout.print.template.Plays;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

public class PlaysElement extends Element {
    JRadioButton columns1RadioButton = new JRadioButton("1 column", false);
    JRadioButton columns2RadioButton = new JRadioButton("2 column", false);
    JRadioButton columns3RadioButton = new JRadioButton("3 column", false);
    /**
     * Starts selected so the UI matches the 4-column fallback that initConfiguration and
     * storeConfiguration use.
     */
    JRadioButton columns4RadioButton = new JRadioButton("4 column", true);

    ButtonGroup columnsGroup = new ButtonGroup();

    JCheckBox lineCheckBox = new JCheckBox("Start each play on a new line", false);

    LinkButton addPlays = new LinkButton("Add Plays...");
    LinkButton rmPlays = new LinkButton("Remove Selected Plays");

    /**
     * Backs the table model. The reorder handler replaces this list with a new one, so the
     * anonymous classes below read the field each time instead of holding the old list.
     */
    List<Play> plays = new ArrayList<Play>();

    AbstractTableModel playsTableModel = new AbstractTableModel() {

        public int getColumnCount() {
            return 4;
        }

        public int getRowCount() {
            return plays.size();
        }

        // Column 0, or any column outside 1 to 3, shows the play name. An exception while reading
        // a play, such as a null team or series, shows as an empty cell instead of failing the
        // render.
        public Object getValueAt(int r, int c) {
            try {
                switch (c) {
                    case 1:
                        return plays.get(r).getTeam().getText();
                    case 2:
                        return plays.get(r).getSeries().getText();
                    case 3:
                        return SeasonComboBox.getLabel(plays.get(r).getSeason());
                    default:
                        return plays.get(r).getName();
                }

            } catch (Exception ex) {
                return "";
            }
        }

        @Override
        public String getColumnName(int column) {
            switch (column) {
                case 1:
                    return "Team";
                case 2:
                    return "Series";
                case 3:
                    return "Season";
                default:
                    return "Name";
            }
        }
    };

    JTable table = new RowDraggableJTable(playsTableModel) {
        @Override
        public void notifyRowsReordered(int r[], int i, int r2[], int s, int l) {
            // r2 holds old row indices in their new order. For example, r2 = {2, 0, 1} moves the
            // third play to the top. Rows s through l are then reselected so the dragged rows stay
            // highlighted.
            List<Play> newPlays = new ArrayList<Play>();
            for (int p : r2) {
                newPlays.add(plays.get(p));
            }
            plays = newPlays;
            playsTableModel.fireTableDataChanged();
            getSelectionModel().setSelectionInterval(s, l);
            setDirty(true);
        }

        @Override
        public String toString(int row) {
            // Supplies the play name as the text of a row.
            return plays.get(row).getName();
        }
    };

    JScrollPane scroll = new JScrollPane(table);

    JPanel configurationPanel = new LeftSidePanel(0, 0, false,
            "Number of columns across page:", columns1RadioButton, columns2RadioButton,
            columns3RadioButton, columns4RadioButton, 10,
            lineCheckBox, 10);

    JPanel editorPanel = new BorderPanel(
            scroll,
            new FlowPanel(0, 10, 0, addPlays, rmPlays));

    public PlaysElement(DataTree def) {
        super(def);

        table.setGridColor(Color.lightGray);

        columnsGroup.add(columns1RadioButton);
        columnsGroup.add(columns2RadioButton);
        columnsGroup.add(columns3RadioButton);
        columnsGroup.add(columns4RadioButton);

        // Shows an error dialog when no FastDraw project can be found. Otherwise, plays chosen in
        // the dialog are appended after the current ones, and plays already in the list are not
        // removed, so duplicates are kept.
        addPlays.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                try {
                    Project project = ProjectManager.getLastFastDrawProject();
                    if (project == null) {
                        JOptionPane.showMessageDialog(ApplicationFrame.getInstance(), "Could not locate FastDraw data file.", Commons.getAppName(), JOptionPane.ERROR_MESSAGE);
                    } else {
                        PlaySelectorDialog psd = new PlaySelectorDialog(
                                ApplicationFrame.getInstance(),
                                project);
                        if (psd.ok) {
                            plays.addAll(psd.viewer.getSelectedPlays());
                            playsTableModel.fireTableDataChanged();
                            setDirty(true);
                        }
                    }
                } catch (Exception ex) {
                    (new UnhandledExceptionHandler()).uncaughtException(ex);
                }
            }
        });

        rmPlays.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent ev) {
                int[] rows = table.getSelectedRows();
                // Removes from the last selected index back to the first, so each removal leaves
                // the lower indices still to be removed unshifted. For example, with rows {1, 3},
                // row 3 goes first, and then row 1 is still at index 1.
                for (int i = rows.length - 1; i >= 0; i--) {
                    plays.remove(rows[i]);
                }
                playsTableModel.fireTableDataChanged();
                setDirty(true);
            }
        });
    }

    public JPanel getConfigurationPanel() {
        return configurationPanel;
    }

    public JPanel getEditorPanel() {
        return editorPanel;
    }

    public void initConfiguration(DataTree t) {
        //
        // Init the checkbox.
        //
        lineCheckBox.setSelected(t.getBoolean("newline", false));

        //
        // Init the radio group.
        //
        int numberOfColumns = t.getInteger("numberOfColumns", 4);
        // Any stored value other than 1, 2 or 3, including a missing key (default 4) or a value
        // such as 7, selects 4 columns.
        switch (numberOfColumns) {
            case 1:
                columns1RadioButton.setSelected(true);
                break;
            case 2:
                columns2RadioButton.setSelected(true);
                break;
            case 3:
                columns3RadioButton.setSelected(true);
                break;
            default:
                columns4RadioButton.setSelected(true);
                break;
        }
    }

    public void storeConfiguration(DataTree t) {
        t.put("newline", lineCheckBox.isSelected());
        // Maps the selected button back to 1 to 3, and falls back to 4, the mirror of
        // initConfiguration.
        t.put("numberOfColumns", (columns1RadioButton.isSelected() ? 1
                : columns2RadioButton.isSelected() ? 2
                : columns3RadioButton.isSelected() ? 3
                : 4));
    }

    /**
     * DataTree key for the ordered array of play UUID strings.
     */
    public static final String PLAYIDS = "playids";

    @Override
    protected void preprocessDefaults(DataTree defaults) {
        //
        // If the defaults are empty then we need to set them.
        //
        if (defaults.isEmpty()) {
            // Seeds an empty id array so that new defaults hold the key with no plays.
            defaults.put(PLAYIDS, new String[0]);
        }
    }

    public void initEditor(Document doc, DataTree t) {
        super.initEditor(doc, t);

        // Without a project or without stored ids, the list stays empty. An id the project cannot
        // resolve becomes a PlayRef named "Could not find play", so its UUID is kept and written
        // back by the next storeEditor.
        Project project = ProjectManager.getLastFastDrawProject();
        plays.clear();
        String[] ids = t.getStringArray(PLAYIDS);
        if (project != null && ids != null) {
            for (String id : ids) {
                Play play = project.getPlayByUUID(id);
                if (play == null) {
                    play = new PlayRef(project, id);
                    play.setName("Could not find play");
                }
                plays.add(play);
            }
        }
        playsTableModel.fireTableDataChanged();
        // The load is not a user edit, so the dirty flag is cleared after the table is refreshed.
        setDirty(false);
    }

    public void storeEditor(DataTree t) {
        // When the element is clean, t is left untouched. Otherwise the ids are written in the
        // current list order, which is the print order.
        if (isDirty()) {
            String[] ids = new String[plays.size()];
            for (int i = 0; i < ids.length; i++) {
                ids[i] = plays.get(i).getUUID();
            }
            t.put(PLAYIDS, ids);
        }
    }

    @Override
    public boolean isEmpty(DataTree defaults, DataTree current) {
        // Uses only the defaults, and ignores current. It is empty when there are no defaults or
        // when the defaults hold no play ids.
        if (defaults == null) {
            return true;
        }

        String[] ids = defaults.getStringArray(PLAYIDS);
        return ids == null || ids.length == 0;
    }

    public PrimitiveSet getPrimitiveSet(FastScoutTemplate template, String t) {
        // Looks up this element's print primitives in the template by id.
        return template.getPlaysElementById(t);
    }

    public Class<? extends PrimitiveSet> getPrimitiveClass() {
        return Plays.class;
    }

    public String getPrintTopicType() {
        return "fdPlays";
    }

    @Override
    public List<JEditorPane> getEditorPanes() {
        // Plays have no rich-text editors, so a new empty list is returned on every call.
        return new ArrayList<JEditorPane>();
    }
}
