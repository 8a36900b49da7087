/*
 * Provides an editor element that shows a box-score statistics table and acts as the StatsClient
 * that feeds that table its query settings. initEditor restores the stored choices into the Swing
 * controls and fills the season list from a database query. It then either rebuilds the preview
 * from the stored "table" rows or runs a fresh stats setup. Changes to any control pass through
 * configListener, which rebuilds the preview and marks the element dirty. storeEditor writes the
 * choices back and, when the preview was rebuilt, turns it into string arrays with column widths
 * and group headers. The isLoading flag mutes the listener while settings are being restored, and
 * isDefaults swaps league, team and season for placeholders and hides the preview.
 */
package com.wellarel.fastscout.elements;

import com.wellarel.commons.datatree.DataTree;
import com.wellarel.commons.dictionary.ProductLevel;
import com.wellarel.commons.dictionary.Sport;
import com.wellarel.commons.license.License;
import com.wellarel.commons.print.template.Primitive;
import com.wellarel.commons.print.template.PrimitiveSet;
import com.wellarel.commons.print.template.Table;
import com.wellarel.commons.ui.ProgressWindow;
import com.wellarel.commons.ui.layout.BorderPanel;
import com.wellarel.commons.ui.layout.JInsetPanel;
import com.wellarel.commons.ui.layout.JSpacer;
import com.wellarel.commons.ui.layout.JTitledPanel;
import com.wellarel.commons.ui.layout.LeftSidePanel;
import com.wellarel.commons.ui.layout.MatrixLayout;
import com.wellarel.commons.ui.layout.TopLayout;
import com.wellarel.commons.ui.layout.TopPanel;
import com.wellarel.commons.util.ArrayList2D;
import com.wellarel.fastscout.Data;
import com.wellarel.fastscout.documents.Document;
import com.wellarel.fastscout.print.template.FastScoutTemplate;
import com.wellarel.fastscout.stats.QueryBuilder;
import com.wellarel.fastscout.stats.SplitsPanel;
import com.wellarel.fastscout.stats.StatColumns;
import com.wellarel.fastscout.stats.StatDefinitions;
import com.wellarel.fastscout.stats.StatsBlock;
import com.wellarel.fastscout.stats.StatsClient;
import com.wellarel.fastscout.stats.StatsManager;
import com.wellarel.fastscout.stats.StatsTable;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class BoxScoreElement extends Element implements StatsClient {
    /**
     * Keys under which the selections are saved in the element's DataTree; PLAYER_COLUMN is also
     * the sort label used when nothing else is selected.
     */
    public static final String STATS                   = "stats";
    public static final String PHASE                   = "phase";
    public static final String VIEW                   = "view";
    public static final String SORT                    = "sort";
    public static final String SORT_ORDER              = "sortOrder";
    public static final String PLAYER_COLUMN           = "Player";
    /**
     * Gaps handed to the layouts and insets below; the Sort By label uses a spacer one smaller
     * than INSET_SPACING.
     */
    static final        int    LINE_SPACING            = 3;
    static final        int    INSET_SPACING           = 5;

    /**
     * Is the element configuring the defaults of the document
     */
    boolean            isDefaults     = false;
    /**
     * Element data from the last initEditor call; outside defaults mode its parent supplies the
     * league, team and season.
     */
    DataTree           currentData;
    /**
     * All box-score stat blocks; more than one of them is what makes tableChoice exist.
     */
    ArrayList<StatsBlock> allStats       = StatDefinitions.getBoxScoreStats().listStatBlocks();
    /**
     * Block that drives the preview and the sort list; it stays null until initEditor or the
     * listener sets it, and initPreview does nothing while it is null.
     */
    StatsBlock            currentStats;

    /**
     * Set by every preview rebuild and cleared by initEditor, so storeEditor serializes the table
     * only when it was rebuilt after the load.
     */
    boolean         previewDirty = false;
    /**
     * True only inside initEditor's try block, so configListener ignores the item events fired
     * while stored settings are put back.
     */
    boolean         isLoading    = false;
    JComboBox statChoice   = new JComboBox(new String[]{"Total", "Average"});
    /**
     * Placeholder model that initEditor replaces with the queried seasons.
     */
    JComboBox               seasonChoice = new JComboBox(new String[]{" - - "});
    JComboBox               phaseChoice  = new JComboBox(new String[]{"All", "Pre-Season", "Regular Season", "Post Season"});

    /**
     * Null when there is only one stat block, which means the view is fixed and no Stats View row
     * is shown.
     */
    JComboBox  tableChoice = allStats.size() > 1 ? new JComboBox(allStats.toArray()) : null;
    JComboBox sortChoice    = new JComboBox();
    JCheckBox sortDescending = new JCheckBox("Descending");
    SplitsPanel splits       = new SplitsPanel(true);

    /**
     * Built on the first getEditorPanel call; initEditor hides it in the unlicensed path, so
     * getEditorPanel must have run before then.
     */
    JInsetPanel editorPanel = null;

    JInsetPanel previewPanel = new LeftSidePanel(0, 0, true);
    JScrollPane previewPane = new JScrollPane(previewPanel);
    StatsTable  previewTable = null;

    /**
     * Entries are either Column objects with their own SQL or names of existing stat columns. The
     * jersey column shows the number when a player has exactly one distinct number and "Mult"
     * otherwise, and the position column works the same way with "Mlt".
     */
    private static Object[]   basketballBoxScoreColumns = new Object[]
                                                                  {
                                                                          new StatColumns.Column("##", "Jersey", "CASEWHEN( COUNT(DISTINCT PlayerSeason.Number)=1, CONVERT( MAX(PlayerSeason.Number), NVARCHAR), 'Mult')", 40){
                                                                              // Sorts on the raw maximum number rather than on the
                                                                              // converted text, so ascending order gives 9 before
                                                                              // 10 instead of the text order "10", "9".
                                                                              public String getSort(StatType stats, QueryBuilder query, String order) {
                                                                                  return("MAX(PlayerSeason.Number) " + order);
                                                                              }
                                                                          },
                                                                          new StatColumns.Column("##", "Jersey", "''"),
                                                                          "Player",
                                                                          new StatColumns.Column("", "Position", "CASEWHEN( COUNT(DISTINCT PlayerSeason.Position)=1, MAX(PlayerSeason.Position), 'Mlt')", 25),
                                                                          new StatColumns.Column("", "Position", "''"),
                                                                          "FGMA",
                                                                          "TPMA",
                                                                          "FTMA",
                                                                          "OFF",
                                                                          "DEF",
                                                                          "TOT",
                                                                          "PF",
                                                                          "PTS",
                                                                          "AST",
                                                                          "TO",
                                                                          "BLK",
                                                                          "STL",
                                                                          "MIN",
                                                                  };
    /**
     * Spans count table columns: a blank over three, TOT-FG and 3-PT over one each, a blank over
     * one, Rebounds over three and a blank over the last seven.
     */
    private static StatsTable.Row basketballGroupHeaders    = new StatsTable.Row(StatsTable.bold, StatsTable.COLUMNCOLOR, Color.black,
                                                                                       new StatsTable.Cell("", 3),
                                                                                       new StatsTable.Cell("TOT-FG", 1), new StatsTable.Cell("3-PT", 1),
                                                                                       new StatsTable.Cell("", 1),
                                                                                       new StatsTable.Cell("Rebounds", 3),
                                                                                       new StatsTable.Cell("", 7)
                                                                          );
    /**
     * Built only for basketball, as a subset of the first box-score block with the columns and
     * group header above; initEditor uses it only when the view is fixed.
     */
    private StatsBlock        basketballStats           = (Data.getSport() == Sport.BASKETBALL) ? StatsBlock.BoxScoreStats.getStatsSubset(StatDefinitions.getBoxScoreStats().listStatBlocks().get(0), basketballBoxScoreColumns, basketballGroupHeaders) : null;

    ItemListener configListener = new ItemListener() {
        // Shared by all six controls and by the splits panel.
        public void itemStateChanged(ItemEvent e) {
            // Restoring settings fires these events too; returning here keeps a load from
            // rebuilding the preview or marking the document dirty.
            if (isLoading) return;
            if (tableChoice != null) {
                // A new view changes the available player columns, so the block is rewrapped and
                // the sort list rebuilt before the preview.
                currentStats = new StatsBlock.BoxScoreStats((StatsBlock) tableChoice.getSelectedItem());
                updateSortColumns();
            }
            // The splits controls are refreshed before the preview, so the rebuild sees their
            // current state.
            splits.updateControls(BoxScoreElement.this);
            updatePreview();
            setDirty(true);
        }
    };

    public BoxScoreElement(DataTree document) {
        super(document);
    }

    /**
     * No configuration panel; initConfiguration and storeConfiguration are empty to match.
     */
    public JPanel getConfigurationPanel() {
        return null;
    }

    /**
     * Builds the controls once and returns the same panel later. Every call resets isDefaults to
     * false, so getDefaultsPanel must set it afterwards.
     */
    public JPanel getEditorPanel() {
        //If this is the first time through, build the basic elements
        if (editorPanel == null) {
            //Build the top panel - the configuration items
            JInsetPanel configPanel = new JInsetPanel(new MatrixLayout(6, 2, LINE_SPACING, LINE_SPACING));
            configPanel.setInsets(INSET_SPACING);
            // Label/control pairs fill the 6x2 matrix row by row: stat type, season, game type,
            // the optional view row, then sort.
            configPanel.add(new JLabel("Stat Type:"));
            configPanel.add(statChoice);

            configPanel.add(new JLabel("Season:"));
            configPanel.add(seasonChoice);

            configPanel.add(new JLabel("Game Type:"));
            configPanel.add(phaseChoice);

            if (tableChoice!=null) {
                configPanel.add(new JLabel("Stats View:"));
                configPanel.add(tableChoice);
                // The view listener is registered here because this combo exists only when several
                // views are available.
                tableChoice.addItemListener(configListener);
            }

            // A spacer one pixel less than the inset comes before the label, and the sort combo
            // and Descending box share the second cell.
            configPanel.add(new LeftSidePanel(0, new Object[]{new JSpacer(INSET_SPACING - 1, INSET_SPACING - 1), new JLabel("Sort By:")}));
            configPanel.add(new LeftSidePanel(0, 0, true, new Object[]{sortChoice, sortDescending}));

            //Build the left panel - general (with the config panel attached)
            JTitledPanel general = new JTitledPanel("General", new TopLayout());
            general.add(configPanel);

            //Add the panels to the left panel
            editorPanel = new BorderPanel(INSET_SPACING, INSET_SPACING);
            editorPanel.add(new TopPanel(true, new Object[]{general, INSET_SPACING, splits}), BorderLayout.NORTH);
            editorPanel.add(previewPane, BorderLayout.CENTER);
            // Further down, the splits panel is shown only at the BASIC product level or higher.
            previewPanel.setBackground(Color.white);

            //Configure the main panel
            splits.setVisible(License.getInstance().isAtLeastProductLevel(ProductLevel.BASIC));
            editorPanel.setInsets(INSET_SPACING);
            editorPanel.setBorder(BorderFactory.createEtchedBorder());
            editorPanel.setOpaque(true);
            editorPanel.setBackground(Color.white);

            //Set listeners on the config buttons
            statChoice.addItemListener(configListener);
            // Each config control, including the statChoice line above, feeds the same listener,
            // so any change rebuilds the preview and sets the dirty flag.
            seasonChoice.addItemListener(configListener);
            phaseChoice.addItemListener(configListener);
            sortChoice.addItemListener(configListener);
            sortDescending.addItemListener(configListener);
            splits.addItemListener(configListener);
        }
        // Cleared on each call, so a plain editor request always leaves defaults mode.
        isDefaults = false;
        return editorPanel;
    }

    public JPanel getDefaultsPanel() {
        //Get the editor panel, but hide the preview
        JPanel defaultsPanel = getEditorPanel();
        // Set after getEditorPanel, which clears it; the updatePreview call that follows then
        // hides the preview through initPreview.
        isDefaults = true;
        updatePreview();

        return defaultsPanel;
    }

    /**
     * Create the actual objects needed to draw the preview screen.
     * The actual contents will be filled in by either a scout query or a
     * file load.  Depending on the document (isDefaults), some items
     * may not be built.
     */
    private boolean initPreview() {

        //If the stats table hasn't been selected yet, bail.
        if (currentStats == null) return false;

        //Setup the preview table
        if (previewTable != null)
            previewPanel.remove(previewTable);
        // The old table is removed first so the panel holds only the current one; a table is
        // installed even in defaults mode, but it is hidden there.
        previewTable = currentStats.getTable();
        previewPanel.add(previewTable);

        //If this is a default document, we are done
        if (isDefaults) {
            previewPane.setVisible(false);
            previewTable.setVisible(false);
            return false;
        }
        // True only when a stats block is chosen and this is not the defaults document; callers
        // fill the table only in that case.
        return true;
    }

    /**
     * Rebuild the preview table
     */
    private void updatePreview() {

        //If we can't do all of the prep work, just make sure
        //the preview is flagged dirty and repaint
        if (initPreview()) {
            // Passes this element as the StatsClient, so the block builds its query from the
            // getters at the bottom of this class (league, season, phase, sort, splits).
            currentStats.setup(this);
            // Shrinks the width of every column of the table just installed by 10 percent,
            // rounded; a width of 40 becomes 36.
            for (int i = 0; i < previewTable.columns.length; i++)
                previewTable.columns[i] = (int) Math.round(previewTable.columns[i] * .9);
        }

        // Marked dirty even when initPreview declined, so storeEditor still tries buildBoxScore,
        // which has its own guards.
        previewDirty = true;
        previewPane.revalidate();
        previewPane.repaint();
    }

    /**
     * Load the preview with the data stored in the data tree
     *
     * @param data The elements data; the loaded contents will come from the "table" entry
     */
    private boolean loadPreview(DataTree data) {

        //If we can't do all of the prep work, just
        //bail and if we need to update, the preview
        //will be recreated as a scout query.
        if (initPreview()) {

            //Verify that there is some data.  If there isn't, just bail
            //and if we need to get some, the preview will be recreate as
            //a scount query
            String[] store = data.getStringArray("table");
            // With no stored table this returns false, and initEditor falls back to a query-based
            // updatePreview.
            if (store == null) return false;

            ArrayList2D<String> table = new ArrayList2D<String>(store);
            // The stored layout is header, players, team, then opponent, so three rows is the
            // minimum and means zero players. With 5 rows, rows 1 and 2 are players, row 3 is the
            // team and row 4 the opponent.
            if (table.getRowCount() < 3) return false;

            //Add the column headers.
            int row = 0;
            previewTable.columnHeader = new StatsTable.Row(StatsTable.bold, StatsTable.COLUMNCOLOR, Color.black);
            // The header gets no column types, since null is passed for them.
            copyTableRowToPreview(table.getRow(row), previewTable.columnHeader, null);

            //Add each of the player rows
            boolean altColor = false;
            // Stops two rows before the end, leaving row pointing at the team row.
            for (row = 1; row < table.getRowCount() - 2; row++) {
                // Toggled before use, so the first player row gets ODDCOLOR.
                altColor = !altColor;
                StatsTable.Row tableRow = new StatsTable.Row(StatsTable.plain, (altColor ? StatsTable.ODDCOLOR : StatsTable.EVENCOLOR), Color.black, StatsTable.ODDCOLOR);
                // Player cells take their column types from the player columns by position, so
                // that array must be at least as long as the stored row.
                copyTableRowToPreview(table.getRow(row), tableRow, currentStats.getPlayerColumns().getColumns());
                previewTable.players.add(tableRow);
            }

            //Add the team row
            previewTable.teamRow = new StatsTable.Row(StatsTable.bold, StatsTable.COLUMNCOLOR, Color.black);
            // The post-increment moves row onto the opponent row for the next copy.
            copyTableRowToPreview(table.getRow(row++), previewTable.teamRow, currentStats.getTeamColumns().getColumns());

            //Add the opponent row
            previewTable.opponentRow = new StatsTable.Row(StatsTable.bold, StatsTable.OPONENTCOLOR, Color.black);
            copyTableRowToPreview(table.getRow(row), previewTable.opponentRow, currentStats.getTeamColumns().getColumns());

            //Get the column widths from the stored document (makes sure
            //those get persisted when the document gets re-saved!
            previewTable.columns = data.getIntegerArray("colWidths");
        }

        // Also true when initPreview declined, which stops initEditor from running updatePreview
        // for the defaults document or when no block is chosen.
        return true;
    }

    public void initConfiguration(DataTree configuration) {
    }

    public void storeConfiguration(DataTree configuration) {
    }

    public void initDefaults(DataTree defaults) {
        // Set before initEditor so that getLeagueResolved reads the "myteam" league during the
        // season query; there is no document in this mode.
        isDefaults = true;
        initEditor(null, defaults);
    }

    public void initEditor(Document document, DataTree data) {
        // The data is kept because the league, team and season getters read from its parent.
        super.initEditor(document, data);
        currentData = data;

        // Below BASIC the element shows nothing and returns before isLoading is set;
        // setDirty(false) is not reached on this path.
        if (!License.getInstance().isAtLeastProductLevel(ProductLevel.BASIC)) {
            editorPanel.setVisible(false);
            return;
        }

        //This just keeps the programattic screen changes from triggering the document to "dirty"
        isLoading = true;

        // The finally block always clears isLoading, even if the query or a restore step throws;
        // setDirty(false) then runs only on success.
        try {
            //Setup the seasons
            List seasons = StatsManager.queryList("select Name from Season where leagueid=(select id from League where nick=?) order by Name desc", getLeagueResolved());
            // The queried names come newest first by name, with "CURRENT SEASON" at index 0 and
            // the " - - " placeholder at index 1 placed ahead of them.
            seasons.add(0, "CURRENT SEASON");
            seasons.add(1, " - - ");
            seasonChoice.setModel(new DefaultComboBoxModel(seasons.toArray()));

            //Restore the configuration
            statChoice.setSelectedItem(data.getString(STATS, "Total"));

            // With no stored season, index 0 ("CURRENT SEASON") is chosen; the statChoice line
            // above defaults to "Total" in the same way.
            String selectedSeason = data.getString("season", null);
            if (selectedSeason != null)
                seasonChoice.setSelectedItem(selectedSeason);
            else
                seasonChoice.setSelectedIndex(0);

            phaseChoice.setSelectedItem(data.getString(PHASE, "All"));

            if (tableChoice != null) {
                String selectedView = data.getString(VIEW, null);
                if (selectedView != null) {
                    // Views are matched by title; if no title matches, the combo keeps whatever
                    // selection it already has.
                    for (StatsBlock view : allStats) {
                        if (view.getTitle().equals(selectedView)) {
                            tableChoice.setSelectedItem(view);
                            break;
                        }
                    }
                } else {
                    tableChoice.setSelectedIndex(0);
                }
            }

            // The splits are restored before currentStats is set; the listener is muted, so this
            // triggers no rebuild.
            splits.restoreState(data, this);
            if (tableChoice == null) {
                // With a fixed view, basketball uses the trimmed column subset and other sports
                // use the first block unchanged.
                if (Data.getSport()== Sport.BASKETBALL)
                    currentStats = new StatsBlock.BoxScoreStats(basketballStats);
                else
                    currentStats = new StatsBlock.BoxScoreStats(allStats.get(0));
            }
            else {
                currentStats = new StatsBlock.BoxScoreStats((StatsBlock) tableChoice.getSelectedItem());
            }

            // This needs currentStats, so it must follow the block choice; the stored sort label
            // is then selected, with "Player" as the fallback.
            updateSortColumns();
            sortChoice.setSelectedItem(data.getString(SORT, PLAYER_COLUMN));
            sortDescending.setSelected(data.getBoolean(SORT_ORDER, false));

            // Cleared so that a table loaded from storage is not re-serialized unless a rebuild
            // happens; the fallback updatePreview sets it again.
            previewDirty = false;
            splits.updateControls(this);
            // A stored table is shown as saved; only when there is none, or it is too short, is
            // the preview rebuilt from a query.
            if (!loadPreview(data)) {
                updatePreview();
            }
        } finally {
            //Flag this so we know user input beyond this point results in dirty
            isLoading = false;
        }

        setDirty(false);
    }

    public void storeEditor(DataTree data) {
        //If we don't know we're dirty, assume there's nothing to do.
        if (!isDirty()) return;

        // Each choice is stored as its display text, so the season may be saved as the literal
        // "CURRENT SEASON" and resolved again by getSeason.
        data.put(STATS, statChoice.getSelectedItem().toString());
        data.put("season", seasonChoice.getSelectedItem().toString());
        data.put(PHASE, phaseChoice.getSelectedItem().toString());
        if (tableChoice != null)
            data.put(VIEW, tableChoice.getSelectedItem().toString());
        data.put(SORT, sortChoice.getSelectedItem().toString());
        data.put(SORT_ORDER, sortDescending.isSelected());

        // The saved splits state is written before buildBoxScore, which runs only when the preview
        // was rebuilt after the load.
        splits.saveState(data);
        //Rebuild the box score if need be...
        if (previewDirty) buildBoxScore(data);
    }

    public boolean isEmpty(DataTree data, DataTree configData) {
        // With no data, no table, or a rowCount under 4 (the default is 0 when the key is
        // missing), the element counts as empty; 4 rows means header, one player, team and
        // opponent.
        if (data == null) return true;
        if (data.getStringArray("table") == null)
            return true;
        //If its got at least 4 rows (column headers add totals plus data) it counts
        return (data.getInteger("rowCount", 0) < 4);
    }

    /**
     * For printing, the element maps to the template's table primitive with the given id.
     */
    public PrimitiveSet getPrimitiveSet(FastScoutTemplate template, String id) {
        return template.getTableElementById(id);
    }

    public Class<? extends Primitive> getPrimitiveClass() {
        return Table.class;
    }

    public String getPrintTopicType() {
        return "table";
    }

    /**
     * No rich-text panes, so an empty list is returned.
     */
    public List<JEditorPane> getEditorPanes() {
        return(new ArrayList<JEditorPane>());
    }

    protected void preprocessDefaults(DataTree defaults) {
    }

    public void updateDataItems(final DataTree data, Document document) {
        // Runs as a UI task: it reloads the controls from the data, then builds the box score.
        // buildBoxScore is called directly here, even though storeEditor would skip clean data.
        ProgressWindow.performUITask(new Runnable() {
            public void run() {
                initEditor(BoxScoreElement.this.getDocument(), data);
                buildBoxScore(data);
            }
        });
    }

    /**
     * Reverses copyRowToTable: tags such as the <b> wrappers are stripped, and then &lt; and &gt;
     * become literal brackets, so "<b>A&lt;B</b>" becomes "A<B".
     */
    private void copyTableRowToPreview(ArrayList<String> tableRow, StatsTable.Row previewRow, StatColumns.Column[] columnTypes) {
        //Add  any fields to the row
        for (int i = 0; i < tableRow.size(); i++) {
            // Null cells become empty strings so that the cell count still matches the stored row.
            String value = tableRow.get(i);

            //Strip out any HTML
            if (value == null)
                value = "";
            else
                value = value.replaceAll("<[^>]+>", "");

            // Unescaping comes after tag stripping so that escaped brackets survive as text and
            // are not taken for tags.
            value = value.replace("&lt;", "<").replace("&gt;", ">");
            // The column type is picked by cell index when types are given; header rows pass null.
            previewRow.add(new StatsTable.Cell(value, columnTypes == null ? null : columnTypes[i], previewRow));
        }
    }

    /**
     * Escapes brackets first and then applies the format, so "A<B" with "<b>%s</b>" gives
     * "<b>A&lt;B</b>"; null text becomes "".
     */
    private void copyRowToTable(StatsTable.Row row, ArrayList2D<String> table, int tableRowIndex, String bold) {
        //Copy each cell, escaping angle brackets and applying the format
        for (int i = 0; i < row.size(); i++) {
            String cellText = row.get(i).getText();
            if (cellText == null)
                table.set(tableRowIndex, i, "");
            else
                table.set(tableRowIndex, i, String.format(bold, cellText.replace("<", "&lt;").replace(">", "&gt;")));
        }
    }

    /**
     * Runs only at BASIC or higher, outside defaults mode and once a preview table exists. It then
     * rebuilds the preview from the current settings before copying it.
     */
    private void buildBoxScore(DataTree data) {

        //If in the demo version, skip out
        if (!License.getInstance().isAtLeastProductLevel(ProductLevel.BASIC)) return;

        //If this is the base document, skip it, also, skip if caused by a scout query
        if (isDefaults || previewTable == null)
            return;

        //Make sure the table matches the latest settings...
        updatePreview();

        //If there are no rows to store and a table is already stored, keep it
        if (previewTable.players.size() < 1 && null != data.getStringArray("table"))
            return;

        //Create a new Table for the BoxScore rows
        ArrayList2D<String> table = new ArrayList2D<String>(previewTable.players.size() + 3, previewTable.columns.length);

        //Start adding the contents here
        int row = 0;
        // The table is sized as players plus three (header, team, opponent) by the number of width
        // entries; row 0 is the header.
        copyRowToTable(previewTable.columnHeader, table, row++, "%s");
        for (StatsTable.Row player : previewTable.players)
            copyRowToTable(player, table, row++, "%s");

        // After the player loop, row points at the team slot; the opponent copy does not advance
        // row, so row is left at the last row for the scan below.
        if (previewTable.teamRow != null)
            copyRowToTable(previewTable.teamRow, table, row++, "<b>%s</b>");

        if (previewTable.opponentRow != null)
            copyRowToTable(previewTable.opponentRow, table, row, "<b>%s</b>");

        // Replace the 'Team-???' with 'All Opponents' if present
        for (int col = 0; col < table.getColumnCount(); col++) {
            // Only the first cell in the last row that starts with "<b>Team" is renamed, and the
            // scan stops there.
            if (table.get(row, col) != null && table.get(row, col).startsWith("<b>Team")) {
                table.set(row, col, "<b>All Opponents</b>");
                break;
            }
        }

        //put it all together
        data.put("table", table.toStringArray());
        // Counts are stored next to the flattened table; includeColHeader is true because row 0
        // holds the headers.
        data.put("rowCount", table.getRowCount());
        data.put("colCount", table.getColumnCount());
        data.put("includeColHeader", true);
        data.put("includeRowHeader", false);
        data.put("colWidths", previewTable.columns);

        // Group header texts and their column spans are saved as parallel arrays of equal length.
        if (previewTable.groupHeader != null) {
            String[] groupHeaders = new String[previewTable.groupHeader.size()];
            Integer[] groupHeaderSpans = new Integer[previewTable.groupHeader.size()];
            for (int i = 0; i < groupHeaders.length; i++) {
                groupHeaders[i] = previewTable.groupHeader.get(i).getText();
                groupHeaderSpans[i] = previewTable.groupHeader.get(i).getSpan();
            }
            data.put("groupHeaders", groupHeaders);
            data.put("groupHeaderSpans", groupHeaderSpans);
        }
    }

    /**
     * The available columns for the sort list can change
     * depending on what's available in the statistics display
     */
    private void updateSortColumns() {
        //Get the list of columns and the current selection
        Object previous = sortChoice.getSelectedItem();
        // The sort list mirrors the player columns one for one, which lets getSortColumn index
        // them by the combo's selected index.
        StatColumns.Column[] columns = currentStats.getPlayerColumns().getColumns();

        //Change over the column labels
        String[] viewLabels = new String[columns.length];
        for (int i = 0; i < columns.length; i++) {
            StatColumns.Column col = columns[i];
            // A column with an empty header is listed under its SQL label.
            viewLabels[i] = col.getHeader().equals("") ? col.getSqlLabel() : col.getHeader();
        }
        sortChoice.setModel(new DefaultComboBoxModel(viewLabels));
        // A fresh model selects its first label; if the previous label is missing from the new
        // list, the uneditable combo keeps that first label.
        sortChoice.setSelectedItem(previous == null ? PLAYER_COLUMN : previous);
    }

    /**
     * Get the actual league that the statistics are being based on
     */
    public String getLeagueResolved() {
        // The season query needs a real league name, so in defaults mode it reads the "myteam"
        // league instead of the placeholder that getLeague returns.
        if (isDefaults)
            return Data.data.putDataTree("myteam").getString("league");

        return currentData.getParent().getString("league");
    }

    //  ---------------------------------------------------------------
    //  StatsClient intefrace
    //  ---------------------------------------------------------------
    public String getLeague() {
        // Defaults mode returns a placeholder league name; otherwise the league comes from the
        // element data's parent.
        return isDefaults ? "CURRENT LEAGUE" : currentData.getParent().getString("league");
    }

    public String getMode() { return "Box Score"; }

    /**
     * Any selection other than "Total" means averages.
     */
    public StatType getStatType() { return statChoice.getSelectedItem().equals("Total") ? StatType.TOTAL : StatType.AVERAGE; }

    public Scope getScope() { return Scope.LEAGUE; }

    public String getView() { return "Full View"; }

    /**
     * The selected index points into the same column array that updateSortColumns used to build
     * the list.
     */
    public String getSortColumn() { return currentStats.getPlayerColumns().getColumns()[sortChoice.getSelectedIndex()].getSqlLabel(); }

    public boolean isSortDescending() { return sortDescending.isSelected(); }

    public String getTeam() { return isDefaults ? "CURRENT TEAM" : currentData.getParent().getString("team"); }

    public List<Integer> getPlayerGroup() { return null; }

    public String getSeason() {
        // "CURRENT SEASON" outside defaults mode resolves to the parent's season, or " - - " if
        // there is none; every other choice, and any choice in defaults mode, is returned as
        // shown.
        return (isDefaults || !"CURRENT SEASON".equals(seasonChoice.getSelectedItem())) ? seasonChoice.getSelectedItem().toString() : currentData.getParent().getString("season", " - - ");
    }

    public String getPhase() { return phaseChoice.getSelectedItem().toString(); }

    public boolean isTemplate() { return false; }

    public boolean forcePlainHeaderText() {
        return true;
    }

    public boolean canDeffer() { return false; }

    public Splits getSplits() { return splits; }

    public String getPlayer() { return null; }

    public String getScout() { return "Scout"; }

    public void statClicked(StatsBlock stats, MouseEvent e) {
    }


}
