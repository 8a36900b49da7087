/*
 * Builds a table topic from the plays of the most recent FastDraw project, with one column per
 * chosen play field and rows limited by optional playbook, team, season and series filters. The
 * element swaps between a config card (field checklist plus filter controls) and an edit card
 * (Refresh, Edit Filter): configMode copies the setup keys from currentData into the controls,
 * storeConfig writes them back, and loadPlayCalls rebuilds the rows from those keys. fieldMap is
 * shared state holding one field id per table column, and PlayCallTable keeps it in step when
 * columns are inserted, deleted or pasted. The loading flag stops listeners from reacting while
 * controls are filled by code. initEditorContents must set currentData and fieldMap before
 * setupFields or doFieldChange run, because both read them.
 */
package com.wellarel.fastscout.elements;

import com.wellarel.commons.Commons;
import com.wellarel.commons.datatree.DataTree;
import com.wellarel.commons.dictionary.ProductLevel;
import com.wellarel.commons.license.License;
import com.wellarel.commons.ui.JCheckList;
import com.wellarel.commons.ui.LinkButton;
import com.wellarel.commons.ui.ProgressWindow;
import com.wellarel.commons.ui.editor.HtmlEditor;
import com.wellarel.commons.ui.editor.RichTextTable;
import com.wellarel.commons.ui.layout.BorderPanel;
import com.wellarel.commons.ui.layout.FlowPanel;
import com.wellarel.commons.ui.layout.JInsetPanel;
import com.wellarel.commons.ui.layout.MatrixLayout;
import com.wellarel.commons.ui.layout.MatrixPanel;
import com.wellarel.commons.ui.layout.TopPanel;
import com.wellarel.commons.util.ArrayList2D;
import com.wellarel.fastdraw.FlexField;
import com.wellarel.fastdraw.Project;
import com.wellarel.fastdraw.SeasonComboBox;
import com.wellarel.fastdraw.drawing.Play;
import com.wellarel.fastdraw.playbook.Playbook;
import com.wellarel.fastdraw.playbook.PlaybookChapter;
import com.wellarel.fastdraw.playbook.PlaybookLibraryCombo;
import com.wellarel.fastdraw.playbook.PlaybookSection;
import com.wellarel.fastscout.ApplicationFrame;
import com.wellarel.fastscout.Constants;
import com.wellarel.fastscout.documents.Document;
import com.wellarel.fastscout.fastdraw.ProjectManager;
import com.wellarel.fastscout.stats.StatsManager;
import com.wellarel.fastscout.ui.editor.FSRichTextTable;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * This <code>PlayCallElement</code> represents a table of FastDraw plays,
 * optionally filtered by playbook, team, season and series
 */
public class PlayCallElement extends TableElement implements Constants {
    /**
     * Field ids: standard fields use 0 or negative ids, and checklist entries after the standard
     * ones get positive ids from their position, so checklist index n maps to id n -
     * (STANDARD_FIELDS.length - 1), e.g. index 5 gives id 2.
     */
    private static final int NOTES_IDX = 0; // Field id of 'Play Notes'
    /**
     * A column with this id is tied to no field: loadPlayCalls leaves its cells empty, and drops
     * it when its header is also empty.
     */
    private static final int UNKNOWN_IDX = -1; // Field id of an unknown field

    private static final int PLAY_NAME_IDX = -2; // Field id of 'Play Name'
    private static final int SERIES_IDX = -3; // Field id of 'Series'
    private static final int FRAME_DESCRIPTION_IDX = -4; // Field id of 'Frame Description'
    static final String PLAY_NAME_FIELD = "Play Name";
    static final String PLAY_NOTES_FIELD = "Play Notes";
    static final String SERIES_FIELD = "Series";
    static final String FRAME_DESCRIPTION_FIELD = "Frame Description";
    static final String[] STANDARD_FIELDS = new String[]{ // Standard fields
            PLAY_NAME_FIELD,
            PLAY_NOTES_FIELD,
            SERIES_FIELD,
            FRAME_DESCRIPTION_FIELD
    };
    /**
     * Position i here matches position i in STANDARD_FIELDS and in the field checklist, because
     * setupFields always adds the standard fields first.
     */
    static final int[] STANDARD_FIELD_INDEXES = new int[]{ // Field ids, parallel to STANDARD_FIELDS
            PLAY_NAME_IDX,
            NOTES_IDX,
            SERIES_IDX,
            FRAME_DESCRIPTION_IDX
    };

    /**
     * Stored in setup.team or setup.season instead of a real value, so the filter is resolved from
     * the document's team or season each time plays are loaded.
     */
    static final String CURRENT = "<Current>"; // Use the current document's value

    static final String SETUP_FIELDS = "setup.fields";

    /**
     * Holds fieldMap as an Integer array, one entry per table column, so column-to-field links
     * survive between sessions.
     */
    static final String SETUP_COLUMN_MAP = "setup.columnMap";

    static final String SETUP_PLAYBOOK = "setup.playbook";
    static final String SETUP_TEAM = "setup.team";
    static final String SETUP_SEASON = "setup.season";
    static final String SETUP_SERIES = "setup.series";

    /**
     * The tree being edited or configured; initEditorContents sets it, and configMode,
     * storeConfig, storeFields and the buttons all read or write it.
     */
    DataTree currentData;
    /**
     * True only while editing defaults (initDefaults); then loadPlayCalls does nothing and the
     * first team and season entries show CURRENT instead of a resolved value.
     */
    boolean isDefaults;
    /**
     * Set while controls are filled by code so that item listeners neither mark the element dirty
     * nor run doFieldChange.
     */
    boolean loading;
    /**
     * One field id per table column, in column order; UNKNOWN_IDX for columns not linked to a
     * field.
     */
    ArrayList<Integer> fieldMap;

    //
    // GUI values for the config screen
    //

    JCheckList<String> fields = new JCheckList<>();
    JScrollPane fieldScroll = new JScrollPane(fields);
    JCheckBox filterPlaybook = new JCheckBox("Plays in Playbook ");
    PlaybookLibraryCombo playbookChoice = new PlaybookLibraryCombo();
    JCheckBox filterTeam = new JCheckBox("Team ");
    JComboBox teamChoice = new JComboBox<>();
    JCheckBox filterSeason = new JCheckBox("Season ");
    JComboBox seasonChoice = new JComboBox<>();
    JCheckBox filterSeries = new JCheckBox("Series ");
    JComboBox seriesChoice = new JComboBox<>();
    JInsetPanel northPanel = new BorderPanel();

    JButton configOK = new JButton(
            new AbstractAction("OK") {
                // Runs under a wait cursor that the finally block restores even if loading throws;
                // initEditor then returns to edit mode only if at least one play row was loaded,
                // otherwise the config card stays open.
                public void actionPerformed(ActionEvent e) {
                    ApplicationFrame.getInstance().setCursor(
                            Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                    try {
                        // The config and the table must be stored before loading, because
                        // loadPlayCalls reads the filters, headers and column map from currentData.
                        storeConfig();
                        storeEditor(currentData);
                        loadPlayCalls(currentData, false);
                        initEditor(getDocument(), currentData);
                    } finally {
                        ApplicationFrame.getInstance().setCursor(
                                Cursor.getDefaultCursor());
                    }
                }
            });

    JButton configCancel = new JButton(
            new AbstractAction("Cancel") {
                // Switches back without storing the filter values, so the stored setup is
                // unchanged; columns already added or removed by ticking fields stay in the table.
                public void actionPerformed(ActionEvent e) {
                    editMode();
                }
            });

    private LinkButton refresh = new LinkButton(
            new AbstractAction("Refresh") {
                // Confirmation is asked only when there is at least one row beyond the header,
                // since only then is data lost. Passing false lets the reload run even when no
                // filter is set, which loads every play.
                public void actionPerformed(ActionEvent e) {
                    if (table.getRowCount() > 1) {
                        int ans = JOptionPane.showConfirmDialog(
                                ApplicationFrame.getInstance(),
                                "<html>Refreshing the FastDraw Play Calls Topic will replace all data currently in the table.<br><br>Are you sure you wish to proceed?",
                                "Refresh FastDraw Play Calls",
                                JOptionPane.YES_NO_OPTION,
                                JOptionPane.WARNING_MESSAGE);

                        if (ans != JOptionPane.YES_OPTION)
                            return;
                    }

                    loadPlayCalls(currentData, false);
                    initEditor(getDocument(), currentData);
                }
            });

    private LinkButton editConfig = new LinkButton(
            new AbstractAction("Edit Filter") {
                public void actionPerformed(ActionEvent e) {
                    configMode();
                }
            });

    private JInsetPanel configCard;
    private FlowPanel editCard;
    private BorderPanel configButtons = new BorderPanel(
            new Component[]{
                new FlowPanel(FlowLayout.CENTER, new Object[]{configOK}),
                null, null, null, configCancel
            });
    private List<Playbook> playbooks;

    public PlayCallElement(DataTree data) {
        super(data);
        fieldScroll.setPreferredSize(new Dimension(200, 150));
        // The item event is handed to doFieldChange on a later event-dispatch turn, so the column
        // edits and any confirm dialog happen after the checklist has finished handling the click.
        fields.addItemListener(
                new ItemListener() {
                    public void itemStateChanged(ItemEvent e) {
                        if (!loading) {
                            final String item = (String) e.getItem();
                            SwingUtilities.invokeLater(
                                    new Runnable() {
                                        public void run() {
                                            doFieldChange(item);
                                        }
                                    });
                        }
                    }
                });

        JInsetPanel p1 = new MatrixPanel(
                4,
                2,
                5,
                5,
                new Object[]{
                    filterPlaybook, playbookChoice,
                    filterTeam, teamChoice, filterSeason,
                    seasonChoice, filterSeries, seriesChoice});

        playbookChoice.setMaximumSize(new Dimension(350, 30));
        ((MatrixLayout) p1.getLayout()).setScaled(false);

        // One listener shared by all four combos; changes made while loading is set are ignored.
        ItemListener setDirty =
                new ItemListener() {
                    public void itemStateChanged(ItemEvent e) {
                        if (!loading)
                            setDirty(true);
                    }
                };

        // Action events come only from user clicks, not from setSelected in configMode, which is
        // why configMode sets each combo's enabled state itself.
        filterPlaybook.addActionListener(
                new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        playbookChoice.setEnabled(
                                filterPlaybook.isSelected());
                        setDirty(true);
                    }
                });

        playbookChoice.addItemListener(setDirty);
        filterTeam.addActionListener(
                new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        teamChoice.setEnabled(filterTeam.isSelected());
                        setDirty(true);
                    }
                });

        teamChoice.addItemListener(setDirty);
        filterSeason.addActionListener(
                new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        seasonChoice.setEnabled(filterSeason.isSelected());
                        setDirty(true);
                    }
                });

        seasonChoice.addItemListener(setDirty);
        filterSeries.addActionListener(
                new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        seriesChoice.setEnabled(filterSeries.isSelected());
                        setDirty(true);
                    }
                });

        seriesChoice.addItemListener(setDirty);

        configCard =
                new BorderPanel(
                        20,
                        20,
                        new Component[]{
                            new MatrixPanel(
                                    2,
                                    2,
                                    10,
                                    10,
                                    new Object[]{
                                        new TopPanel(
                                                new Object[]{"Fields to Include:"}),
                                        fieldScroll,
                                        new TopPanel(new Object[]{"Limit To:"}),
                                        p1
                                    }),
                            null,
                            null,
                            configButtons
                        });
        configCard.setInsets(5);
        northPanel.add(configCard);

        editCard = new FlowPanel(
                FlowLayout.LEFT,
                20,
                0,
                new Object[]{
                    refresh,
                    editConfig
                });

        // northPanel holds either configCard or editCard; configMode and editMode swap between
        // them.
        editorPanel.add(northPanel, BorderLayout.NORTH);
    }

    @Override
    protected void createTable() {
        // The subclass keeps fieldMap aligned with the table's columns on every insert, delete and
        // paste.
        table = new PlayCallTable();
    }

    /**
     * Makes the table match one checklist change. The scan finds a column already mapped to the
     * field (first wins and stops), or an unmapped column whose header text equals the item (last
     * wins), and remembers the first unmapped column with an empty header as free. Example with
     * checklist [Play Name, Play Notes, Series, Frame Description, A, B]: ticking B (index 5)
     * gives fieldId 5 - 3 = 2; with no matching column and no free one, a column is appended with
     * header B and mapped to 2.
     */
    private void doFieldChange(String item) {
        int idx = fields.getArray().indexOf(item);
        int fieldId =
                idx < STANDARD_FIELDS.length ? STANDARD_FIELD_INDEXES[idx] :
                        idx - (STANDARD_FIELDS.length - 1);

        // Pads fieldMap so fieldMap.get works for every column, e.g. when the stored column map is
        // shorter than the table.
        while (fieldMap.size() < table.getColumnCount())
            fieldMap.add(UNKNOWN_IDX);

        int fromIdx = -1;
        int toIdx = -1;

        // Check for a matching field column or set the position
        // of a free field column for a new entry.
        for (int idxt = 0; idxt < table.getColumnCount(); idxt++) {
            if (fieldMap.get(idxt) == UNKNOWN_IDX) {
                if (item.equals(HtmlEditor.makePlainText(table.getText(0, idxt)))) {
                    toIdx = idxt;
                } else if (fromIdx == -1 && "".equals(
                        HtmlEditor.makePlainText(table.getText(0, idxt))))
                    fromIdx = idxt;
            } else if (fieldMap.get(idxt) == fieldId) {
                toIdx = idxt;
                break;
            }
        }

        if (fields.getSelection().contains(item)) {
            // The user picked an entry in the field list
            if (toIdx == -1) {
                // Not found, add a new column
                if (fromIdx > -1) {
                    // Reuse the free column
                    toIdx = fromIdx;
                } else {
                    // Add a new column at the end
                    toIdx = table.getColumnCount();
                    // Width is 25 per character, so "Series" gets 150.
                    // PlayCallTable.insertColumnAt also inserts UNKNOWN_IDX into fieldMap at
                    // toIdx, which the fieldMap.get below relies on.
                    table.insertColumnAt(toIdx, item.length() * 25);
                }

                table.setText(0, toIdx, item);
                setDirty(true);
            }

            // An unmapped column matched by header text is adopted here; a column already mapped
            // is left as it is.
            if (fieldMap.get(toIdx) == UNKNOWN_IDX) {
                fieldMap.set(toIdx, fieldId);
                setDirty(true);
            }
        } else {
            // They de-selected an item from the field list
            if (toIdx != -1) {
                // Yes deletes the column, and PlayCallTable drops its fieldMap entry; No keeps the
                // column and header but unmaps it, so ticking the field again finds it by header
                // text.
                int ans = JOptionPane.showConfirmDialog(
                        ApplicationFrame.getInstance(),
                        "Would you like to remove the column '" +
                                item +
                                "' from the table as well?",
                        Commons.getAppName(),
                        JOptionPane.YES_NO_OPTION,
                        JOptionPane.QUESTION_MESSAGE);

                if (ans == JOptionPane.YES_OPTION)
                    table.deleteColumnAt(toIdx);
                else
                    fieldMap.set(toIdx, UNKNOWN_IDX);

                setDirty(true);
            }
        }
    }

    /**
     * Resets the fixed row count that configMode sets to 1, so play rows can be edited again.
     */
    private void editMode() {
        northPanel.removeAll();
        northPanel.add(editCard);
        northPanel.invalidate();
        editorPanel.revalidate();
        table.setFixedRowCount(-1);
    }

    /**
     * Does nothing when there is no usable project (none, or license below BASIC) or no data.
     * setupFields may call doFieldChange directly, which marks the element dirty despite the
     * loading flag.
     */
    private void configMode() {
        Project fastDraw = getFastDrawProject();

        if (fastDraw == null || currentData == null)
            return;

        loading = true;
        setupFields(fastDraw);

        // Playbook
        playbookChoice.refreshModel();
        playbooks = fastDraw.getPlaybooks();
        // An empty UUID means the playbook filter is off.
        String playbookUUID = currentData.getString(SETUP_PLAYBOOK, "");
        if (!playbookUUID.equals("")) {
            Playbook currPlaybook =
                    fastDraw.getPlaybookByUUID(playbookUUID);

            playbookChoice.setSelectedItem(currPlaybook);
            playbookChoice.setEnabled(true);
            filterPlaybook.setSelected(true);
        } else {
            playbookChoice.setSelectedIndex(-1);
            playbookChoice.setEnabled(false);
            filterPlaybook.setSelected(false);
        }

        // Team
        final List teams = new ArrayList();
        teams.addAll(fastDraw.getTeamSet().getList());

        teams.add(
                0,
                new Object() {
                    public String toString() {
                        if (isDefaults)
                            return CURRENT;
                        else {
                            Document doc = ApplicationFrame.currentDocument();
                            String currTeam =
                                    doc == null ? "<none>" : doc.getTeam();

                            // Get the team full name
                            String fullName =
                                    getTeamFullName(currentData, currTeam);

                            String rtn = "<Current: ";
                            for (int i = 1; i < teams.size(); i++) {
                                String team = teams.get(i).toString();
                                if (team.equals(currTeam) ||
                                        team.equals(fullName))
                                    return rtn + team + ">";
                            }
                            return rtn + currTeam + " - Not Found>";
                        }
                    }
                });

        teamChoice.setModel(new DefaultComboBoxModel(teams.toArray()));
        String currTeam = currentData.getString(SETUP_TEAM, "");
        // An empty stored team means the filter is off.
        boolean enabled = !"".equals(currTeam);

        teamChoice.setSelectedIndex(-1);
        teamChoice.setEnabled(enabled);
        filterTeam.setSelected(enabled);

        // A stored CURRENT selects the placeholder; otherwise the search starts at 1 to skip it
        // and matches name or full name. If nothing matches, the box stays ticked with no
        // selection, and storeConfig then stores "" and turns the filter off.
        if (enabled) {
            if (!currTeam.equals(CURRENT)) {
                String fullName = getTeamFullName(currentData, currTeam);

                // Get the selected team.  It can be matched by name or full name.
                for (int idx = 1; idx < teams.size(); idx++) {
                    String team = teams.get(idx).toString();
                    if (team.equals(currTeam) || team.equals(fullName)) {
                        teamChoice.setSelectedIndex(idx);
                        break;
                    }
                }
            } else {
                teamChoice.setSelectedIndex(0);
            }
        }

        // Season
        final List seasons = new ArrayList();
        seasons.addAll(SeasonComboBox.getSeasonsVector(false));

        seasons.add(
                0,
                new Object() {
                    public String toString() {
                        if (isDefaults)
                            return CURRENT;
                        else {
                            String currSeason =
                                    currentData == null ?
                                            "<none>" :
                                            getDocument(
                                                    currentData).getSeason();
                            String rtn = "<Current: " + currSeason;
                            if (currSeason != null) {
                                int currYear =
                                        SeasonComboBox.getYear(currSeason);

                                for (int idx = 1; idx < seasons.size(); idx++) {
                                    if (SeasonComboBox.getYear(
                                            seasons.get(
                                                    idx).toString()) ==
                                            currYear)
                                        return rtn + ">";
                                }
                            }
                            return rtn + " - Not Found>";
                        }
                    }
                });

        seasonChoice.setModel(new DefaultComboBoxModel(seasons.toArray()));
        String currSeason = currentData.getString(SETUP_SEASON, "");
        enabled = !"".equals(currSeason);
        seasonChoice.setSelectedIndex(-1);
        seasonChoice.setEnabled(enabled);
        filterSeason.setSelected(enabled);

        if (enabled) {
            if (!currSeason.equals(CURRENT)) {
                // Stored seasons are matched by exact text, unlike the year comparison the
                // placeholder uses.
                for (int idx = 1; idx < seasons.size(); idx++) {
                    if (seasons.get(idx).toString().equals(currSeason)) {
                        seasonChoice.setSelectedIndex(idx);
                        break;
                    }
                }
            } else {
                seasonChoice.setSelectedIndex(0);
            }
        }

        // Series
        final List series = new ArrayList();
        series.addAll(fastDraw.getSeriesSet().getList());
        seriesChoice.setModel(new DefaultComboBoxModel(series.toArray()));
        String currSeries = currentData.getString(SETUP_SERIES, "");
        enabled = !"".equals(currSeries);
        seriesChoice.setSelectedIndex(-1);
        seriesChoice.setEnabled(enabled);
        filterSeries.setSelected(enabled);

        if (enabled) {
            for (int idx = 0; idx < series.size(); idx++) {
                if (series.get(idx).toString().equals(currSeries)) {
                    seriesChoice.setSelectedIndex(idx);
                    break;
                }
            }
        }

        loading = false;

        // Display
        northPanel.removeAll();
        northPanel.add(configCard);
        northPanel.invalidate();
        editorPanel.revalidate();

        // Play rows are deleted only when the data counts as empty; otherwise existing rows are
        // kept while the filter is edited.
        if (isEmpty(currentData, getDefaults())) {
            table.setFixedRowCount(-1);
            while (table.getRowCount() > 1)
                table.deleteRowAt(1);
        }

        table.setFixedRowCount(1);
        // In defaults mode the values are saved through storeDefaults, so OK and Cancel are
        // hidden.
        configButtons.setVisible(!isDefaults);
    }

    /**
     * Rebuilds the checklist as the standard fields, then the visible flex fields in project
     * order, so positions match the field id formula. Each stored field is then ticked and passed
     * to doFieldChange to make sure it has a mapped column. A stored name found nowhere is
     * appended ticked but gets no column mapping.
     */
    private void setupFields(Project fastDraw) {
        if (fastDraw == null)
            return;

        fields.removeAll();

        // Start it off with the standard fixed fields
        fields.add(STANDARD_FIELDS);

        // Add optional fields
        for (Iterator iter = fastDraw.flexfields.iterator();
             iter.hasNext(); ) {
            FlexField field = (FlexField) iter.next();

            if (field.isVisible())
                fields.add(field.getLabel());
        }

        fields.clearSelection();

        // Select the stored fields
        String[] selectFields = currentData.getStringArray(SETUP_FIELDS);

        if (selectFields != null) {
            for (int idx = 0; idx < selectFields.length; idx++) {
                String field = selectFields[idx];
                int fieldIdx = fields.getArray().indexOf(field);

                if (fieldIdx != -1)
                    fields.select(fieldIdx);
                else {
                    // A stored "Frame Description (1st Frame)" maps to
                    // the standard "Frame Description" field; any other
                    // unknown field is added without a column mapping.
                    boolean firstFrameFound = false;

                    if (field.equals("Frame Description (1st Frame)")) {
                        fieldIdx = fields.getArray().indexOf("Frame Description");

                        if (fieldIdx != -1) {
                            firstFrameFound = true;
                            fields.select(fieldIdx);
                            // The renamed value is what doFieldChange receives below, so the
                            // column is mapped to the standard Frame Description id.
                            field = "Frame Description";
                        }
                    }

                    if (!firstFrameFound) {
                        fields.add(field, true);
                        continue;
                    }
                }

                doFieldChange(field);
            }
        }
    }

    /**
     * Saves the ticked checklist names under setup.fields; loadPlayCalls uses their count and
     * stops early when there are none.
     */
    private void storeFields() {
        ArrayList fieldVector = new ArrayList();

        for (String item : fields.getSelection()) {
            fieldVector.add(item.toString());
        }

        currentData.put(
                SETUP_FIELDS,
                (String[]) fieldVector.toArray(new String[fieldVector.size()]));
    }

    /**
     * Every caller treats null as "do nothing", so without a project or a BASIC-level license, no
     * plays are loaded and config mode never opens.
     */
    private Project getFastDrawProject() {
        Project fastDraw = ProjectManager.getLastFastDrawProject();

        if (fastDraw == null ||
                !License.getInstance().isAtLeastProductLevel(ProductLevel.BASIC))
            return null;
        else
            return fastDraw;
    }

    /**
     * Skipped unless something is dirty. Each filter is saved only when its box is ticked and an
     * entry is selected, otherwise as "" (off). The playbook is saved by UUID, and entry 0 of team
     * or season is saved as CURRENT rather than its display text.
     */
    private void storeConfig() {
        if (currentData == null || !isDirty())
            return;

        storeFields();

        if (filterPlaybook.isSelected() &&
                playbookChoice.getSelectedIndex() > -1)
            currentData.put(
                    SETUP_PLAYBOOK,
                    playbookChoice.getSelectedItem().getUUID());
        else
            currentData.put(SETUP_PLAYBOOK, "");

        if (filterTeam.isSelected() && teamChoice.getSelectedIndex() > -1)
            currentData.put(
                    SETUP_TEAM,
                    teamChoice.getSelectedIndex() == 0 ?
                            CURRENT :
                            teamChoice.getSelectedItem().toString());
        else
            currentData.put(SETUP_TEAM, "");

        if (filterSeason.isSelected() && seasonChoice.getSelectedIndex() > -1)
            currentData.put(
                    SETUP_SEASON,
                    seasonChoice.getSelectedIndex() == 0 ?
                            CURRENT :
                            seasonChoice.getSelectedItem().toString());
        else
            currentData.put(SETUP_SEASON, "");

        if (filterSeries.isSelected() && seriesChoice.getSelectedIndex() > -1)
            currentData.put(
                    SETUP_SERIES,
                    seriesChoice.getSelectedItem().toString());
        else
            currentData.put(SETUP_SERIES, "");
    }

    /**
     * Rebuilds play rows in data from the stored setup. With useFilters true, as for a new
     * instance, it returns when no filter is set, so a fresh topic is not filled with every play;
     * OK and Refresh pass false. It also returns when no fields are chosen or the stored playbook
     * is not found. The local fieldMap comes from the stored column map, not the editor field, and
     * is written back at the end; callers then run initEditor to reload it.
     */
    private void loadPlayCalls(DataTree data, boolean useFilters) {
        if (isDefaults || data == null)
            return;

        Project fastDraw = getFastDrawProject();
        if (fastDraw == null)
            return;

        String[] selectFields = data.getStringArray(SETUP_FIELDS);
        Integer[] fieldArr = data.getIntegerArray(SETUP_COLUMN_MAP);
        ArrayList fieldMap =
                fieldArr != null ?
                        new ArrayList(Arrays.asList(fieldArr)) : new ArrayList();
        String currPlaybook = data.getString(SETUP_PLAYBOOK, "");
        String currTeam = data.getString(SETUP_TEAM, "");
        String fullTeam = null;
        String currSeason = data.getString(SETUP_SEASON, "");
        String currSeries = data.getString(SETUP_SERIES, "");

        if (selectFields == null || selectFields.length == 0)
            return;

        if (useFilters &&
                currPlaybook.equals("") &&
                currTeam.equals("") &&
                currSeason.equals("") &&
                currSeries.equals(""))
            return;

        Set playbookSet = null;
        if (!currPlaybook.equals("")) {
            Playbook playbook = fastDraw.getPlaybookByUUID(currPlaybook);
            if (playbook == null)
                return;

            // Collects every play from every section of every chapter; plays are later tested for
            // membership here.
            playbookSet = new HashSet();
            for (PlaybookChapter chapter : playbook) {

                for (Iterator sections = chapter.iterator(); sections.hasNext(); ) {
                    PlaybookSection section = (PlaybookSection) sections.next();

                    for (Play play : section) {
                        playbookSet.add(play);
                    }
                }
            }
        }

        // Resolve the current team and season
        if (CURRENT.equals(currTeam)) {
            currTeam = getDocument(data).getTeam();
            fullTeam = getTeamFullName(data, currTeam);
        }
        if (CURRENT.equals(currSeason))
            currSeason = getDocument(data).getSeason();

        ArrayList2D plays = loadTable(data, 1, selectFields.length);

        // Map additional columns as unknown
        while (fieldMap.size() < plays.getColumnCount())
            fieldMap.add(UNKNOWN_IDX);

        // Add missing columns to the table
        while (fieldMap.size() > plays.getColumnCount())
            plays.insertColumnAt(plays.getColumnCount());

        // Delete empty, unknown columns
        for (int colIdx = 0; colIdx < plays.getColumnCount(); colIdx++) {
            if (plays.get(0, colIdx) == null ||
                    "".equals(
                            HtmlEditor.makePlainText((String) plays.get(0, colIdx))) &&
                            ((Integer) fieldMap.get(colIdx)) == UNKNOWN_IDX) {
                fieldMap.remove(colIdx);
                plays.deleteColumnAt(colIdx--);
            }
        }

        if (plays.getColumnCount() == 0)
            return;

        assert (plays.getColumnCount() == fieldMap.size());

        // Keep only the header row
        plays.setRowCount(1);

        // Compare each play to the filter choices
        int rowCnt = 0;
        Iterator iter = fastDraw.getPlays().iterator();
        while (iter.hasNext()) {
            Play play = (Play) iter.next();

            // A play is skipped when any active filter fails: it is not in the playbook, its team
            // text equals neither the short nor the full name, its season differs from the
            // filter's year, or its series text differs.
            if (playbookSet != null &&
                    !playbookSet.contains(play) ||
                    !currTeam.equals("") &&
                            !currTeam.equals(
                                    play.getTeam().getText()) &&
                            (fullTeam == null ||
                                    !fullTeam.equals(
                                            play.getTeam().getText())) ||
                    !currSeason.equals("") &&
                            play.getSeason() != SeasonComboBox.getYear(currSeason) ||
                    !currSeries.equals("") &&
                            !currSeries.equals(
                                    play.getSeries().getText()))
                continue;

            rowCnt++;
            plays.insertRowAt(rowCnt);

            for (int colIdx = 0; colIdx < plays.getColumnCount(); colIdx++) {
                // Play Notes (id 0) has no case of its own and falls to default, which reads
                // play.getField(0); Frame Description uses the first frame; unmapped columns stay
                // blank.
                switch (((Integer) fieldMap.get(colIdx)).intValue()) {
                    case PLAY_NAME_IDX: {
                        plays.set(rowCnt, colIdx, play.getName());
                        break;
                    }
                    case FRAME_DESCRIPTION_IDX: {
                        plays.set(rowCnt, colIdx, play.get(0).getDescription());
                        break;
                    }
                    case SERIES_IDX: {
                        plays.set(rowCnt, colIdx, play.getSeries().getText());
                        break;
                    }
                    case UNKNOWN_IDX:
                        break;
                    default: {
                        plays.set(
                                rowCnt,
                                colIdx,
                                play.getField(
                                        ((Integer) fieldMap.get(
                                                colIdx)).intValue()));
                        break;
                    }

                }
            }

            // The row count includes the header, so 1001 rows means 1000 plays; loading stops
            // after the warning.
            if (plays.getRowCount() >= 1001) {
                JOptionPane.showMessageDialog(
                        ApplicationFrame.getInstance(),
                        "More than 1000 plays meet the filter criteria.  Only the first 1000 plays have been loaded.",
                        "Play Call Topic",
                        JOptionPane.WARNING_MESSAGE);
                break;
            }
        }

        // Column map is stored with the table so it matches the columns left after empty unmapped
        // ones were removed.
        sortTableData(data, plays);
        storeTable(data, plays);
        data.put("includeRowHeader", false);
        data.put("includeColHeader", true);
        data.put(
                SETUP_COLUMN_MAP,
                (Integer[]) fieldMap.toArray(new Integer[fieldMap.size()]));
    }

    /**
     * Asks the stats database for "Name Nick" of the team with this name in the league with the
     * given nick. The league comes from the global data when editing defaults, otherwise from
     * data's document.
     */
    private String getTeamFullName(DataTree data, String team) {
        return StatsManager.queryString(
                "Select CONCAT(Name, ' ', Nick) from Team where Team.Name=?" +
                        " and Team.LeagueID=(select ID from League where League.Nick=?)",
                team,
                isDefaults ?
                        com.wellarel.fastscout.Data.getLeague() :
                        getDocument(data).getLeague());
    }

    /**
     * Counts as empty when there is no data, the superclass says so, or the stored rowCount is at
     * most 1 (header only, or missing and defaulted to 0).
     */
    public boolean isEmpty(DataTree data, DataTree defaults) {
        if (data == null)
            return true;
        else if (super.isEmpty(data, defaults))
            return true;
        else if (data.getInteger("rowCount", new Integer(0)).intValue() <= 1)
            return true;
        else
            return false;
    }

    /**
     * Opens the config card when there are no play rows, so a new topic starts at the filter
     * setup, and the edit card otherwise.
     */
    public void initEditor(Document doc, DataTree data) {
        isDefaults = false;
        initEditorContents(doc, data);
        if (isEmpty(data, getDefaults())) {
            configMode();
        } else {
            editMode();
        }
    }

    /**
     * currentData and fieldMap are set before setupFields, since setupFields and doFieldChange
     * read both. Without a stored column map every current column starts unmapped.
     */
    protected void initEditorContents(Document doc, DataTree data) {
        currentData = data;
        super.initEditor(doc, data);

        Integer fieldArray[] = data.getIntegerArray(SETUP_COLUMN_MAP);
        if (fieldArray != null) {
            fieldMap = new ArrayList<>(Arrays.asList(fieldArray));
        } else { // Set to default
            fieldMap = new ArrayList<>();
            for (int idx = 0; idx < table.getColumnCount(); idx++)
                fieldMap.add(UNKNOWN_IDX);
        }

        loading = true;
        setupFields(getFastDrawProject());
        loading = false;
    }

    /**
     * Saves the editor's column map and ticked fields alongside the table so loadPlayCalls can
     * read them.
     */
    public void storeEditor(DataTree data) {
        super.storeEditor(data);
        data.put(
                SETUP_COLUMN_MAP,
                fieldMap.toArray(new Integer[fieldMap.size()]));
        storeFields();
    }

    /**
     * Defaults have no document, so config mode opens at once regardless of content.
     */
    public void initDefaults(DataTree data) {
        isDefaults = true;
        initEditorContents(null, data);
        configMode();
    }

    public void storeDefaults(DataTree data) {
        super.storeDefaults(data);
        // storeConfig writes into currentData, which initDefaults set to the tree it was given.
        storeConfig();
    }

    /**
     * Loads with filters required, so a topic whose defaults set no filter starts with only its
     * stored header row.
     */
    public void initializeInstance(
            DataTree data,
            Document doc,
            ProgressWindow.Status status) {
        data.copyFrom(getDefaults());
        loadPlayCalls(data, true);
    }

    /**
     * Inverse of the mapping in doFieldChange: id -3 gives index 2 (Series), and id 2 gives 2 + 4
     * - 1 = 5. Returns -1 for a non-positive id not in STANDARD_FIELD_INDEXES or a positive id
     * past the end of the checklist.
     */
    private int fieldIndexForFieldId(int fieldId) {
        int fieldIdx = -1;

        if (fieldId <= 0) {
            for (int idx = 0; idx < STANDARD_FIELD_INDEXES.length; idx++) {
                if (fieldId == STANDARD_FIELD_INDEXES[idx]) {
                    fieldIdx = idx;
                    break;
                }
            }
        } else {
            fieldIdx = fieldId + STANDARD_FIELDS.length - 1;

            if (fieldIdx >= fields.getArray().size())
                fieldIdx = -1;
        }

        return fieldIdx;
    }

    /**
     * Table that keeps the outer element's fieldMap aligned with its columns and carries field ids
     * through copy and paste.
     */
    protected class PlayCallTable extends FSRichTextTable {
        @Override
        public boolean insertColumnAt(int idx, int width) {
            boolean inserted = super.insertColumnAt(idx, width);
            // A new column always starts unmapped, at the same index as in the table.
            if (inserted)
                fieldMap.add(idx, UNKNOWN_IDX);

            return inserted;
        }

        @Override
        public boolean deleteColumnAt(int column) {
            boolean deleted = super.deleteColumnAt(column);
            if (deleted) {
                // The id is read before removal; the checklist entry is unticked only when no
                // other column still maps to that field.
                int fieldId = fieldMap.get(column);

                fieldMap.remove(column);
                if (fieldId != UNKNOWN_IDX && !fieldMap.contains(fieldId)) {
                    int fieldIdx = fieldIndexForFieldId(fieldId);

                    if (fieldIdx > -1)
                        fields.deselect(fieldIdx);
                }
            }

            return deleted;
        }

        @Override
        protected void insertPastedColumns(TableTransfer data, int tableStartColumn, int pastedColumnCount) {
            // After the base class inserts the columns, columns copied from a play call table get
            // their field ids back and the field is ticked again; ids whose field is not in this
            // checklist leave the column as the insert left it.
            super.insertPastedColumns(data, tableStartColumn, pastedColumnCount);

            // Set the associated fieldMap record for these columns
            if (data instanceof PlayCallTransfer) {
                List ids = ((PlayCallTransfer) data).getFieldIndexes();

                if (ids != null) {
                    assert (ids.size() == data.getTable().getColumnCount());

                    for (int idx = 0; idx < ids.size(); idx++) {
                        int fieldId = (Integer) ids.get(idx);

                        // Set the fieldMap mapping
                        int fieldIdx = fieldIndexForFieldId(fieldId);

                        if (fieldIdx != -1) {
                            fieldMap.set(idx + tableStartColumn, fieldId);

                            // Re-select the field in the field list
                            fields.select(fieldIdx);
                        }
                    }
                }
            }
        }

        @Override
        protected TableTransfer createTableTransfer(ArrayList2D<String> table, ArrayList<Integer> selectRows, int action) {
            List fieldIdx = null;

            // Field ids are collected only for action 2, in column order and only for columns
            // whose selector is ticked; for other actions the transfer carries null and pasting
            // leaves the mappings alone.
            if (action == 2) {
                fieldIdx = new ArrayList();

                // Insure we are in PlayCallElement
                assert (PlayCallElement.this.table == this);
                // Collect the field ids of the selected columns
                assert (fieldMap.size() == getColumnCount());
                for (int idx = 0; idx < fieldMap.size(); idx++) {
                    if (colSelectors.get(idx).isSelected())
                        fieldIdx.add(fieldMap.get(idx));
                }
            }

            return new PlayCallTransfer(table, selectRows, action, fieldIdx);
        }

        /**
         * Carries the copied columns' field ids next to the copied grid so that
         * insertPastedColumns can restore their mappings.
         */
        protected class PlayCallTransfer extends TableTransfer {
            private List<Integer> fieldIndex;

            public PlayCallTransfer(
                    ArrayList2D<String> table,
                    ArrayList<Integer> selectRows,
                    int action,
                    List<Integer> fieldIndex) {
                super(table, selectRows, action);
                this.fieldIndex = fieldIndex;
            }

            public List<Integer> getFieldIndexes() {
                return fieldIndex;
            }
        }
    }
}
