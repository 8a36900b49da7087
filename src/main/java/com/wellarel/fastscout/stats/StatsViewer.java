/*
 * Provides a modal Swing dialog in which the user picks one statistic from live stats tables and
 * inserts it as HTML into a text component at the caret. The constructor builds the control
 * panels, limits the modes by license and template settings, and fills the team and season lists
 * for the chosen league. It then restores either a stored query reference (edit mode) or the saved
 * preferences, and calls loadStats, which swaps in the StatsGroup for the current mode and passes
 * this dialog to it as the StatsClient. After that, every control change runs configListener,
 * which refreshes the dependent lists and reloads. Clicking a cell updates currentStatsBlock, and
 * the insert button writes that block's selected result and saves the choices. The fields
 * currentStats, currentStatsBlock, lastLeague, lastScopeChoice and forceLoad carry state between
 * these steps.
 */
package com.wellarel.fastscout.stats;

import com.wellarel.commons.Commons;
import com.wellarel.commons.datatree.DataTree;
import com.wellarel.commons.dictionary.Product;
import com.wellarel.commons.dictionary.ProductLevel;
import com.wellarel.commons.dictionary.Sport;
import com.wellarel.commons.license.License;
import com.wellarel.commons.ui.DefaultMultiLevelComboModel;
import com.wellarel.commons.ui.LinkButton;
import com.wellarel.commons.ui.LinkChoice;
import com.wellarel.commons.ui.MultiLevelComboPopup;
import com.wellarel.commons.ui.ProgressWindow;
import com.wellarel.commons.ui.layout.BorderPanel;
import com.wellarel.commons.ui.layout.BottomPanel;
import com.wellarel.commons.ui.layout.FlowPanel;
import com.wellarel.commons.ui.layout.JTitledPanel;
import com.wellarel.commons.ui.layout.LeftSideLayout;
import com.wellarel.commons.ui.layout.LeftSidePanel;
import com.wellarel.commons.ui.layout.MatrixPanel;
import com.wellarel.commons.util.ArrayList2D;
import com.wellarel.commons.util.UnhandledExceptionHandler;
import com.wellarel.fastscout.ApplicationFrame;
import com.wellarel.fastscout.Constants;
import com.wellarel.fastscout.Data;
import com.wellarel.fastscout.Preferences;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ExecutorService;

import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.plaf.basic.ComboPopup;
import javax.swing.plaf.metal.MetalComboBoxUI;
import javax.swing.text.JTextComponent;
import javax.swing.text.Position;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;

import org.jdesktop.swingx.JXBusyLabel;

/**
 * The dialog is its own StatsClient: the stats groups read the league, team, season, phase, scope,
 * stat type, splits and scout values through the getters at the end of the class, and report cell
 * clicks back through statClicked.
 */
@SuppressWarnings("serial")
public class StatsViewer extends JDialog implements StatsClient {
    public static final String BOX_SCORE = "Box Score";
    public static final String COMPETITION_STATS = "Competition Stats";
    public static final String TEAM_STATS = "Team Stats";
    public static final String PLAYER_INFO = "Player Info";
    public static final String FULL_VIEW = "Full View";
    public static final String TEAM_VIEW = "Team View";
    public static final String PLAYER_VIEW = "Player View";
    /**
     * Each stat type label needs an entry here, because setStatChoices passes the looked-up level
     * straight to the license check. All six labels currently need only BASIC.
     */
    public static final Map<String, ProductLevel> statLevels = new HashMap<String, ProductLevel>();
    /**
     * The minimum product level for each mode title, read by setModeChoices in the same way
     * statLevels is read for stat types.
     */
    public static final Map<String, ProductLevel> modeLevels = new HashMap<String, ProductLevel>();
    static {
        statLevels.put("Total", ProductLevel.BASIC);
        statLevels.put("Average", ProductLevel.BASIC);
        statLevels.put("Normalized", ProductLevel.BASIC);
        statLevels.put("Ranking", ProductLevel.BASIC);
        statLevels.put("Differential", ProductLevel.BASIC);
        statLevels.put("% of Team Total", ProductLevel.BASIC);
        
        modeLevels.put(BOX_SCORE, ProductLevel.BASIC);
        modeLevels.put(COMPETITION_STATS, ProductLevel.BASIC);
        modeLevels.put(TEAM_STATS, ProductLevel.BASIC);
        modeLevels.put(PLAYER_INFO, ProductLevel.BASIC);
    }
    /**
     * The saved "stat.mode" preference is an index into whichever of these modes the license and
     * template settings leave available, not necessarily into this full array.
     */
    private static final String[] ALL_MODES = new String[] {BOX_SCORE, COMPETITION_STATS, TEAM_STATS, PLAYER_INFO};
    private static final String[] ALL_STAT_TYPES = new String[] { "Total", "Average", "Normalized", "Ranking",
            "Differential", "% of Team Total" };
    /**
     * Scopes are shown by their toString text, and getScope maps the text back with valueOf after
     * upper-casing it, so each Scope's toString must upper-case to its constant name.
     */
    private static final String[] ALL_SCOPES = new String[] {Scope.LEAGUE.toString(), Scope.CONFERENCE.toString(),
            Scope.DIVISION.toString(), Scope.TEAM.toString() };
    /**
     * The team-stats scope lists leave out TEAM. The limited lists also leave out DIVISION.
     * selectStats chooses among the four lists.
     */
    private static final String[] TEAM_SCOPES = new String[] {Scope.LEAGUE.toString(), Scope.CONFERENCE.toString(),
        Scope.DIVISION.toString()};
    private static final String[] SCOPES_LIMITED = new String[] {Scope.LEAGUE.toString(),
            Scope.CONFERENCE.toString(), Scope.TEAM.toString() };
    private static final String[] TEAM_SCOPES_LIMITED = new String[] {Scope.LEAGUE.toString(),
        Scope.CONFERENCE.toString()};
    /**
     * The same name serves as the insert action's name and as the command string of the event that
     * fires it.
     */
    private static final String INSERT_STAT = "insert-stat";

    LinkChoice modeChoice = new LinkChoice("Mode:", ALL_MODES);
    LinkChoice statChoice = new LinkChoice("Stat Type:", ALL_STAT_TYPES);
    LinkChoice scopeChoice = new LinkChoice("Scope:", ALL_SCOPES);
    /**
     * The single blank entry is a placeholder until updateSeasonChoices installs the real model.
     */
    JComboBox seasonChoice = new JComboBox(new String[] { "" });
    LinkChoice phaseChoice = new LinkChoice("Game Type:", new String[] { "All", "Pre-Season", "Regular Season",
            "Post Season" });
    /**
     * The league list is read once, at construction. In template mode a "CURRENT LEAGUE" entry is
     * inserted at index 0.
     */
    JComboBox leagueChoice = new JComboBox(new Vector<String>(StatsManager.getLeagues()));
    /**
     * The model is replaced by updateTeamChoices with a multi-level TeamInfo model, and
     * createSubjectPanel gives this combo a matching popup.
     */
    JComboBox teamChoice = new JComboBox(new String[] { "" });
    /**
     * The constructor sets the view from its arguments (index 2 with a player name, otherwise 1
     * for templates, otherwise 0) and then hides the control.
     */
    LinkChoice viewChoice = new LinkChoice("View:", new String[] { FULL_VIEW, TEAM_VIEW, PLAYER_VIEW });
    /**
     * The scout control is placed in the layout only in template mode, and it is visible only
     * while the Team View is selected.
     */
    LinkChoice scoutChoice = new LinkChoice("", new String[] { "Scout", "Scout Against" });
    SplitsPanel viewerSplits = new SplitsPanel(false);
    /**
     * Holds the scope the user last chose while the scope control is hidden, so the choice can be
     * restored when the stat type needs a scope again.
     */
    StatsClient.Scope lastScopeChoice = StatsClient.Scope.LEAGUE;
    private String playerName;
    private boolean template;
    /**
     * This is set only when the constructor receives a stat reference. It removes the
     * non-breaking-space padding that insertStat otherwise adds.
     */
    private boolean editing = false;

    // Additional controls
    JPanel dataPane = new BorderPanel();
    JButton dataButton = new JButton("Insert Stat");
    JButton cancelButton = new JButton("Cancel");
    JLabel seasonLabel = new JLabel("Season:");
    JLabel leagueLabel = new JLabel("League:");
    JLabel teamLabel = new JLabel("Team:");
    JXBusyLabel working = new JXBusyLabel();
    /**
     * This link appears when loadStats finds deferred cells. It reruns the whole load with
     * forceLoad set, so canDeffer reports false for that run.
     */
    LinkButton forceLoadStats = new LinkButton(new AbstractAction("Load Data Now") {
        @Override
        public void actionPerformed(ActionEvent e) {
            // Ignores activation while the link is hidden, for example if the action fires again
            // after a completed load has hidden it.
            if (!forceLoadStats.isVisible())
                return;

            ProgressWindow progress = new ProgressWindow("Loading Stats, Please wait...", true, new ProgressWindow.Task() {
                @Override
                public void run(ProgressWindow.Status status) throws Exception {
                    // forceLoad is read through canDeffer during this load and cleared afterwards,
                    // so later loads can defer again.
                    forceLoad = true;
                    loadStats();
                    forceLoad = false;
                }
            });

            // After a cancelled load the link stays visible so that the user can try again.
            if (!progress.isCanceled()) {
                forceLoadStats.setVisible(false);
                forceLoadStats.revalidate();
            }
            dataPane.repaint();
        }
    });

    /**
     * This is the stats group whose pane currently fills dataPane. selectStats replaces it on
     * every reload.
     */
    StatsGroup currentStats;
    /**
     * This is the block that holds the selected cell. It is null until a cell is clicked or
     * restored, and the insert button returns without doing anything while it is null.
     */
    StatsBlock currentStatsBlock;
    /**
     * Whenever this is non-null, it is shut down by selectStats, by Cancel and after a successful
     * insert.
     */
    ExecutorService statLoader;
    boolean forceLoad;
    /**
     * Starts empty so that the first updateChoices call sees a different league and fills the team
     * and season lists.
     */
    String lastLeague = "";

    /**
     * This is a standalone launcher. It initializes the license and common services with an empty
     * data tree, opens a frame holding an HTML text pane, and shows the dialog for the first known
     * league, or null if there is none.
     */
    public static void main(String[] args) {
        License.getInstance().init(Product.FASTSCOUT, java.util.prefs.Preferences.userNodeForPackage(Preferences.class), "4.2.1");
        Commons.init(null, Product.FASTSCOUT, Constants.FASTSCOUT_VERSION);
        Data.data = new DataTree();
        StatsManager.resetConnectionList();
        JFrame frame = new JFrame("test StatsViewer");
        JTextPane editor = new JTextPane();
        editor.setContentType("text/html");
        frame.getContentPane().add(editor);
        frame.pack();
        frame.setVisible(true);

        new StatsViewer(frame, editor, StatsManager.getLeagues().stream().findFirst().orElse(null), null, null, null, false, false, null).setVisible(true);

    }

    /**
     * Called on Cancel and after a successful insert. Any failure is swallowed, so closing the
     * dialog never fails because of preferences.
     */
    private void saveState() {
        try {
            // Modes and stat types are stored as list indices, so the saved value means whatever
            // is at that index in the filtered list the next time.
            Preferences.putInt("stat.mode", modeChoice.getSelectedIndex());
            Preferences.putInt("stat.stat", statChoice.getSelectedIndex());
            // The scope is saved as its enum ordinal. While scope is not in use, the scope choice is
            // hidden and reset to League, so the remembered choice is saved instead.
            Preferences.putInt("stat.scope", (isScopeUsed() ? getScope() : lastScopeChoice).ordinal());
            Preferences.putInt("stat.view", viewChoice.getSelectedIndex());

            // Splits save their own settings under the same "stat." key prefix.
            viewerSplits.saveState("stat.");

            Preferences.putInt("stat.phase", phaseChoice.getSelectedIndex());
            Preferences.putInt("stat.opponent", scoutChoice.getSelectedIndex());

            // The window bounds are saved so that restoreBounds can reopen the dialog at the same
            // place and size.
            Rectangle bounds = getBounds();
            Preferences.putInt("stat.win.x", bounds.x);
            Preferences.putInt("stat.win.y", bounds.y);
            Preferences.putInt("stat.win.width", bounds.width);
            Preferences.putInt("stat.win.height", bounds.height);
        } catch (Exception e) {
            // Ignore it
        }
    }
    /**
     * Mode and stat type are restored before the scope, because isScopeUsed reads the restored
     * stat type to decide whether the scope control is shown.
     */
    private void restoreState() {
        modeChoice.setSelectedIndex(Preferences.getInt("stat.mode", 0));
        statChoice.setSelectedIndex(Preferences.getInt("stat.stat", 0));
        scopeChoice.setVisible(isScopeUsed());
        // The stored value is an enum ordinal written by saveState and indexes Scope.values()
        // directly. It defaults to 0, the first scope.
        scopeChoice.setSelectedItem(StatsClient.Scope.values()[Preferences.getInt("stat.scope", 0)].toString());
        viewChoice.setSelectedIndex(Preferences.getInt("stat.view", 0));

        // Below BASIC the splits are hidden by the constructor, and their settings are reset
        // instead of restored.
        if(License.getInstance().isAtLeastProductLevel(ProductLevel.BASIC))
            viewerSplits.restoreState("stat.", this);
        else
            viewerSplits.resetState();
            
        phaseChoice.setSelectedIndex(Preferences.getInt("stat.phase", 0));
        scoutChoice.setSelectedIndex(Preferences.getInt("stat.opponent", 0));

        // Bounds default to 900x650 at the screen origin when nothing has been saved.
        restoreBounds();
    }
    /**
     * Fills the controls from a stored stat reference. The stored placeholders "CURRENT SEASON"
     * and "CURRENT TEAM" are replaced by the caller's season and team, except in template mode,
     * where the placeholders are kept because template lists contain them.
     */
    private void loadState(QueryRef ref, String season, String team) {
        StatsBlock block = ref.getStatsBlock();
        StoredStatParams params = StoredStatParams.load(ref.getParamId());

        // Example: when the stored season is "CURRENT SEASON" and the caller passes season S
        // outside template mode, S is selected. When a concrete season is stored, that season is
        // selected.
        seasonChoice.setSelectedItem(params.getSeason().equals("CURRENT SEASON") && !template ? season : params.getSeason());
        teamChoice.setSelectedItem(new TeamInfo(params.getTeam().equals("CURRENT TEAM") && !template ? team : params.getTeam()));
        // The mode is taken from the title of the block's group, not from the stored parameters.
        modeChoice.setSelectedItem(block.getGroup().title);
        statChoice.setSelectedItem(params.getStatType().toString());
        scopeChoice.setSelectedItem(params.getScope().toString());
        phaseChoice.setSelectedItem(params.getPhase());
        scoutChoice.setSelectedItem(params.getScout());
        
        // The splits come from the stored parameters rather than from the preferences used by
        // restoreState.
        viewerSplits.restoreState(params.getSplits(), this);
    }
    private void restoreBounds() {
        // Defaults: x 0, y 0, width 900, height 650.
        setBounds(new Rectangle(Preferences.getInt("stat.win.x", 0), Preferences.getInt("stat.win.y", 0), Preferences
                .getInt("stat.win.width", 900), Preferences.getInt("stat.win.height", 650)));
    }

    /**
     * A non-null stat is a serialized query reference, and it puts the dialog in edit mode. The
     * season, team and player name are the editor's context values, used in place of placeholders.
     */
    public StatsViewer(Frame parent, final JTextComponent editor, String league, String season, String team,
            String playerName, boolean template, boolean competitionOnly, String stat) throws HeadlessException {

        // Title choice: an edit when stat is given, "Select Default Stats" for a new template
        // stat, and "Select Stats" otherwise. The dialog is modal.
        super(parent, stat == null ? template ? "Select Default Stats" : "Select Stats" : "Edit Stat", true);

        this.playerName = playerName;
        this.template = template;

        // Build UI

        // Data panel
        JTitledPanel dataPanel = createDataPanel();

        // Season panel
        JTitledPanel seasonPanel = createSeasonPanel();

        // Subject panel
        JTitledPanel subjectPanel = createSubjectPanel();

        // Splits
        viewerSplits.setVisible(License.getInstance().isAtLeastProductLevel(ProductLevel.BASIC));

        
        // The insert and cancel buttons are centered at the bottom of the dialog.
        FlowPanel buttonBar = new FlowPanel(FlowLayout.CENTER, 10, 10, new Object[] { dataButton, cancelButton });

        // Arrange panels
        JPanel choicePane = new BottomPanel(BoxLayout.X_AXIS, 10, true, new Object[] { subjectPanel, dataPanel,
                seasonPanel });

        // The splits panel sits in its own bottom-aligned row, next to the choice panels.
        JPanel splitsPane = new BottomPanel(BoxLayout.X_AXIS, 10, true, new Object[] { viewerSplits });

        // The third element holds the "Load Data Now" link, so it lines up with the control
        // panels.
        LeftSidePanel pane = new LeftSidePanel(BoxLayout.X_AXIS, 10, true, new Object[] { choicePane, splitsPane,
            new LeftSidePanel(new Object[] { forceLoadStats }) });

        choicePane.setBackground(Color.WHITE);
        splitsPane.setBackground(Color.WHITE);
        
        // Both are hidden at first. forceLoadStats is shown only when loadStats finds deferred
        // cells.
        working.setVisible(false);
        forceLoadStats.setVisible(false);

        // The scout chooser is placed in the layout only for templates. Its visibility is managed
        // again below and in configListener.
        if (template)
            pane.add(scoutChoice);

        JScrollPane scroller = new JScrollPane(pane);
        scroller.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        // The control row scrolls sideways when it is too wide, and it never grows a vertical bar.
        scroller.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
        scroller.setBackground(Color.WHITE);

        LeftSidePanel alignPane = new LeftSidePanel(BoxLayout.X_AXIS, 10, true, new Object[] { scroller });
        alignPane.setBackground(Color.WHITE);
        alignPane.setInsets(10);

        dataPane.setBackground(Color.WHITE);
        setBackground(Color.WHITE);
        getContentPane().setBackground(Color.WHITE);
        getContentPane().setLayout(new BorderLayout(0, 0));
        getContentPane().add(alignPane, BorderLayout.NORTH);
        getContentPane().add(dataPane, BorderLayout.CENTER);
        getContentPane().add(buttonBar, BorderLayout.SOUTH);

        validate();

        // Handle closing dialog properly
        super.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        // Closing the window goes through the Cancel button, so background loading stops and the
        // state is saved exactly as on Cancel.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                cancelButton.doClick();
            }
        });

        // Update UI
        seasonLabel.setFont(getFont().deriveFont(Font.PLAIN));
        leagueLabel.setFont(getFont().deriveFont(Font.PLAIN));
        teamLabel.setFont(getFont().deriveFont(Font.PLAIN));
        // The parent shows a wait cursor during the first load below and is reset once loadStats
        // returns.
        parent.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        // Template mode offers a reduced set of modes: competition-only templates get Competition
        // and Team stats, and Player Info is offered only when a player name is given.
        if (template) {
            if (competitionOnly)
                setModeChoices(new String[] { COMPETITION_STATS, TEAM_STATS });
            else if (playerName == null)
                setModeChoices(new String[] { BOX_SCORE, TEAM_STATS });
            else
                setModeChoices(new String[] { BOX_SCORE, TEAM_STATS, PLAYER_INFO });
        } else {
            // Filter box based on product level
            setModeChoices(ALL_MODES);
        }
        
        // The template placeholder is resolved to the application's current league by
        // updateChoices and getLeagueResolved.
        if (template) {
            leagueChoice.insertItemAt("CURRENT LEAGUE", 0);
            leagueChoice.setSelectedIndex(0);
        } else {
            leagueChoice.setSelectedItem(league);
        }
        // This must run before the saved state is applied, because it installs the team and season
        // models that loadState, restoreState and the selections below choose from.
        updateChoices();                            // depends on selected league
        QueryRef ref = null;
        // In edit mode the stored reference decides the controls. Bounds are restored separately
        // because loadState does not touch them.
        if(stat != null) {
            editing = true;
            ref = new QueryRef(stat);
            loadState(ref, season, team);
            restoreBounds();
        } else {
            restoreState();
            // Outside template mode the caller's season and team override the defaults chosen when
            // the lists were filled.
            if (!template) {
                seasonChoice.setSelectedItem(season);
                teamChoice.setSelectedItem(new TeamInfo(team));
            }
        }
        // This overrides any restored view: 2 (Player View) when a player name is given, 1 (Team
        // View) for templates, 0 (Full View) otherwise.
        viewChoice.setSelectedIndex(playerName != null ? 2 : template ? 1 : 0);
        viewChoice.setVisible(false);
        scoutChoice.setVisible(template && viewChoice.getSelectedIndex() == 1);
        // The listeners are attached only after this load, so none of the selection changes made
        // above triggers a reload of its own.
        loadStats();

        parent.setCursor(Cursor.getDefaultCursor());

        // Button behaviors
        dataButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if(currentStatsBlock == null)
                    return;
                
                if(!insertStat(editor))
                    return;
                
                saveState();
                StatsViewer.this.dispose();
            }
        });
        // Insertion is disabled until a cell with text is selected, or until the edited stat's
        // cell is found below.
        dataButton.setEnabled(false);

        cancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Background loading is stopped before the dialog is disposed.
                if (statLoader != null)
                    statLoader.shutdownNow();
                saveState();
                StatsViewer.this.dispose();
            }
        });

        // Wire up events
        modeChoice.addItemListener(configListener);
        // All controls, including the splits, share one listener, so any selection change
        // refreshes the dependent lists and reloads the stats.
        statChoice.addItemListener(configListener);
        scopeChoice.addItemListener(configListener);
        seasonChoice.addItemListener(configListener);
        phaseChoice.addItemListener(configListener);
        leagueChoice.addItemListener(configListener);
        teamChoice.addItemListener(configListener);
        viewChoice.addItemListener(configListener);
        scoutChoice.addItemListener(configListener);

        viewerSplits.addItemListener(configListener);
        
        // Restore selected stat
        if(ref != null) {
            // In edit mode the stored block is looked up by name in the group that loadStats just
            // installed, and then its row and column are located.
            currentStatsBlock = currentStats.getStatsBlock(ref.getBlock());
            StatsTable table = currentStatsBlock.getTable();
            StatsTable.Row row = null;
            
            // Search for desired row
            switch(ref.getMode().charAt(0)) {
                // The first character of the stored mode selects the row: 'C' or 'c' matches a
                // competition by first-cell text, 'O' takes the opponent row, 'P' matches the
                // player name, and 'T' takes the team row. Any other character leaves row null,
                // and nothing is selected.
                case 'C':
                case 'c':
                    for(StatsTable.Row player : table.players)
                        if(player.get(0).getText().equals(ref.getCompetition())) {
                            row = player;
                            // This break leaves only the row loop. The break that follows it
                            // leaves the switch.
                            break;
                        }
                    
                    break;
                case 'O':
                    row = table.opponentRow;
                    break;
                case 'P':
                    for(StatsTable.Row player : table.players)
                        if(player.get(0).getText().equals(ref.getPlayer())) {
                            row = player;
                            break;
                        }
                    break;
                case 'T':
                    row = table.teamRow;
                    break;
            }
            
            // Now search the row for the desired column, select the cell
            if(row != null) {
                // The column is matched by its SQL label. The first match is selected, and
                // insertion is enabled only when a match is found.
                for(StatsTable.Cell cell : row)
                    if(cell.column.getSqlLabel().equals(ref.getColumn())) {
                        table.setSelectedCell(cell);
                        
                        // Allow the insert
                        dataButton.setEnabled(true);
                        break;
                    }
            }
        }
    }

    /**
     * Place the current queries selection into the editor specified as editor
     */
    private boolean insertStat(JTextComponent editor) {
        // Returns false, which keeps the dialog open, when the selected result is empty or the
        // HTML insertion throws. Otherwise it returns true, including when no editor was given.
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        try {
            String text = currentStatsBlock.getSelectedResult();
            if(text == null || text.equals(""))
                return false;
            
            if (editor != null) {
                try {
                    // And insert our text
                    editor.replaceSelection("");
                    // The position is created one past the caret so that text inserted at the
                    // caret moves it. For example, with the caret at 10, an insert of 7 characters
                    // moves the position from 11 to 18, and the caret is then set to 17, after the
                    // new text.
                    Position start = editor.getDocument().createPosition(editor.getCaretPosition() + 1);
                    // A new stat is padded with a non-breaking space on each side. An edited stat
                    // gets no padding.
                    String marker = editing ? "" : "&nbsp;";
                    String html = String.format("<span></span>%s%s%s", marker, text, marker);
                    // Inserts the HTML at the caret, with P as the parent tag and SPAN as the tag
                    // being added, by firing the editor kit's action directly with the editor as
                    // the event source.
                    new HTMLEditorKit.InsertHTMLTextAction(INSERT_STAT, html, HTML.Tag.P, HTML.Tag.SPAN).actionPerformed(new ActionEvent(editor, 0, INSERT_STAT));
                    editor.setCaretPosition(start.getOffset() - 1);
                } catch (Exception ex) {
                    // The error is reported, and the false result keeps the dialog open.
                    new UnhandledExceptionHandler().uncaughtException(ex);
                    return false;
                }
            }

            // Stop any background stat loading
            if (statLoader != null)
                statLoader.shutdownNow();
        } finally {
            // The cursor is reset on every exit path, including the early return for empty text.
            setCursor(Cursor.getDefaultCursor());
        }
        
        return true;
    }

    /**
     * Prepare the subject panel
     * 
     * @return panel
     */
    protected JTitledPanel createSubjectPanel() {
        // The team list holds a multi-level model, so the combo gets a popup that can show those
        // levels.
        teamChoice.setUI(new MetalComboBoxUI() {
            @Override
            protected ComboPopup createPopup() {
                return new MultiLevelComboPopup<>(comboBox, true);
            }
        });

        JTitledPanel pane = new JTitledPanel("Subject", new LeftSideLayout(BoxLayout.X_AXIS, 4, false), false);
        // Arranges two label and combo pairs, League and Team, in a 2x2 grid.
        MatrixPanel matrix = new MatrixPanel(2, 2, 4, 4, new Object[] { leagueLabel, leagueChoice, teamLabel,
                teamChoice });
        matrix.setOpaque(false);

        pane.add(matrix);

        return pane;
    }

    /**
     * Prepare the data choices panel
     * 
     * @return panel
     */
    protected JTitledPanel createDataPanel() {
        JTitledPanel pane = new JTitledPanel("Data Choices", new LeftSideLayout(BoxLayout.X_AXIS, 14, false), false);
        pane.add(modeChoice);
        pane.add(statChoice);
        pane.add(scopeChoice);
        pane.add(viewChoice);

        // The scope control starts hidden. restoreState and selectStats show it only for stat
        // types that use a scope.
        scopeChoice.setVisible(false);
        return pane;
    }

    /**
     * Prepare the season selectors
     * 
     * @return panel
     */
    protected JTitledPanel createSeasonPanel() {
        JTitledPanel pane = new JTitledPanel("Season", new LeftSideLayout(BoxLayout.X_AXIS, 4, false), false);

        // The season label and combo sit in one row, above the game-type choice.
        FlowPanel seasonPane = new FlowPanel(FlowLayout.LEFT, 4, 4, new Object[] { seasonLabel, seasonChoice });
        seasonPane.setOpaque(false);
        pane.add(seasonPane);

        pane.add(phaseChoice);
        return pane;
    }

    /**
     * Set list of available stats based on current license type
     */
    private void setStatChoices(String[] stats) {
        // Only add if user has access
        ArrayList<String> choices = new ArrayList<String>();
        // Only stat types that the license level allows are offered. The order of the given array
        // is kept.
        for(String stat : stats)
            if(License.getInstance().isAtLeastProductLevel(statLevels.get(stat)))
                choices.add(stat);
        
        statChoice.setLinks(choices.toArray(new String[choices.size()]));        
    }

    /**
     * Set list of available modes based on current license type
     */
    private void setModeChoices(String[] modes) {
        // Only add if user has access
        ArrayList<String> choices = new ArrayList<String>();
        // Filters the modes by license level in the same way setStatChoices filters stat types.
        for(String mode : modes)
            if(License.getInstance().isAtLeastProductLevel(modeLevels.get(mode)))
                choices.add(mode);
        
        modeChoice.setLinks(choices.toArray(new String[choices.size()]));        
    }

    /**
     * Determine stat type to use based on mode selections
     */
    private void selectStats() {
        // The previous group's pane is removed, and any loader is stopped, before a new group is
        // chosen, so two group panes never share dataPane.
        if (currentStats != null) {
            dataPane.remove(currentStats.getPane());
            
            if(statLoader != null) {
                statLoader.shutdownNow();
                working.setVisible(false);
                working.setBusy(false);
                statLoader = null;
            }
        }

        String[] allowed;
        // Player info
        viewerSplits.setEnabled(true);
        phaseChoice.setEnabled(true);
        // The mode picks the group and the allowed stat types. Player Info allows only Total and
        // also resets and disables the splits and the game type. Team Stats allows four types,
        // Competition Stats two, and any other mode falls back to the box score with all six.
        if (PLAYER_INFO.equals(modeChoice.getSelectedItem())) {
            currentStats = StatDefinitions.getPlayerStats();
            allowed = new String[] { "Total" };
            
            // Disable for Player Info mode
            viewerSplits.resetState();
            viewerSplits.setEnabled(false);
            phaseChoice.setEnabled(false);
        }

        // Team Info
        else if (TEAM_STATS.equals(modeChoice.getSelectedItem())) {
            currentStats = StatDefinitions.getTeamStats();
            allowed = new String[] { "Total", "Average", "Ranking", "Differential" };
        }
        
        // Competition Stats
        else if (COMPETITION_STATS.equals(modeChoice.getSelectedItem())) {
            currentStats = StatDefinitions.getCompetitionStats();
            allowed = new String[] { "Total", "Differential" };
        }

        // Default is box score
        else {
            currentStats = StatDefinitions.getBoxScoreStats();
            allowed = ALL_STAT_TYPES;
        }

        // The allowed types are narrowed again by the license level.
        setStatChoices(allowed);

        // Only Ranking and Differential use a scope. For basketball in any league other than the
        // one named in the check, Division is dropped. In template mode the raw "CURRENT LEAGUE"
        // entry also counts as another league.
        if (isScopeUsed()) {
            // Determine if scopes should be limited
            boolean limitScopes = (Data.getSport() == Sport.BASKETBALL && !getLeague().equals("NBA"))
                    ? true : false;

            // Team Stats never offers the Team scope.
            if (modeChoice.getSelectedItem().equals(TEAM_STATS))
                scopeChoice.setLinks(limitScopes ? TEAM_SCOPES_LIMITED : TEAM_SCOPES);
            else
                scopeChoice.setLinks(limitScopes ? SCOPES_LIMITED : ALL_SCOPES);

            // Example: with Ranking and Division selected, switching to Total stores DIVISION in
            // lastScopeChoice and resets the choice to the first scope. Switching back to Ranking
            // selects Division again.
            if (!scopeChoice.isVisible()) {
                scopeChoice.setVisible(true);
                scopeChoice.setSelectedItem(lastScopeChoice.toString());
            }
        } else {
            if (scopeChoice.isVisible()) {
                lastScopeChoice = getScope();
                scopeChoice.setVisible(false);
                scopeChoice.setSelectedIndex(0);
            }
        }

        // The new pane is shown with no block selected. loadStats then tries to select the cell
        // that was selected before.
        dataPane.add(currentStats.getPane(), BorderLayout.CENTER);
        currentStatsBlock = null;
        dataButton.setEnabled(false);
    }

    /**
     * Scope matters only for these two stat types. The check reads the current stat choice, so
     * statChoice must be set before the scope control is updated.
     */
    private boolean isScopeUsed() {
        return getStatType() == StatType.RANKING || getStatType() == StatType.DIFFERENTIAL;
    }

    /**
     * Load the stats for the current choices and restore the selected cell
     */
    protected void loadStats() {
        // The selected cell is remembered by the first-cell text of its row and by its column
        // index, because selectStats replaces the group and its tables.
        StatsBlock block = currentStatsBlock;
        
        // Get current "active" cell
        int col = -1;
        String row = null;
        if(block != null) {
            StatsTable.Cell cell = block.table.getSelectedCell();
            col = cell.getRow().indexOf(cell);
            row = cell.getRow().get(0).getText();
        }
        
        selectStats();
        // The group reads its query parameters back from this dialog through the StatsClient
        // getters.
        currentStats.setup(this);

        boolean deferredStats = false;

        // Check whether any stats were deferred
        for (StatsBlock stat : currentStats.listStatBlocks()) {
            // Player, team and opponent rows are scanned for cells that show the "..." marker. The
            // result only decides whether the force-load link is shown.
            for (StatsTable.Row player : stat.getTable().players) {
                if (loadDeferredStats(stat, player))
                    deferredStats = true;
            }
            if (loadDeferredStats(stat, stat.getTable().teamRow))
                deferredStats = true;
            if (loadDeferredStats(stat, stat.getTable().opponentRow))
                deferredStats = true;
        }

        // The link is shown only when at least one cell was marked deferred.
        forceLoadStats.setVisible(deferredStats);
        forceLoadStats.invalidate();

        // Reset everything after loading the data
        getContentPane().validate();
        // The pane is revalidated and repainted so that the new group pane replaces the old one on
        // screen.
        getContentPane().repaint();

        // Restore "active" cell
        try {
            // Attempt to retrieve originally selected cell
            if(block != null) {
                // The block is found again by title in the new group. When the mode changed and no
                // block has that title, the selection is lost and insertion stays disabled.
                this.currentStatsBlock = currentStats.getStatsBlock(block.getTitle());
                if(currentStatsBlock != null) {
                    StatsTable.Row selected = currentStatsBlock.table.findRow(row);
                    if(selected != null) {
                        StatsTable.Cell cell = selected.get(col);
                        if(cell != null) {
                            currentStatsBlock.table.setSelectedCell(cell);
                            dataButton.setEnabled(true);
                        }
                    }
                }
            }
        } catch(Exception ex) {
            // A failed restore is reported but does not abort the reload.
            new UnhandledExceptionHandler().uncaughtException(ex);
        }
    }

    /**
     * Reports whether any cell in the row shows "..."; a null row counts as having none. It loads
     * nothing itself.
     */
    private boolean loadDeferredStats(StatsBlock stat, StatsTable.Row row) {
        boolean hasDeferred = false;
        if (row == null)
            return false;

        for (StatsTable.Cell cell : row) {
            if (cell.text != null && cell.text.equals("..."))
                hasDeferred = true;
        }

        return hasDeferred;
    }

    /**
     * Each selection change fires a DESELECTED and then a SELECTED event, and only the second is
     * handled, so one change causes one reload.
     */
    protected ItemListener configListener = new ItemListener() {
        @Override
        public void itemStateChanged(ItemEvent e) {
            if (e.getStateChange() == ItemEvent.DESELECTED)
                return;

            try {
                StatsViewer.this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                // The scout chooser is kept visible only for template Team View, using the same
                // rule as the constructor.
                scoutChoice.setVisible(template && viewChoice.getSelectedIndex() == 1);
                updateChoices();
                loadStats();
                dataPane.revalidate();
                dataPane.repaint();
            } catch (Exception ex) {
                // Errors are reported instead of thrown, so one failed reload leaves the dialog
                // usable, and the cursor is reset either way.
                new UnhandledExceptionHandler().uncaughtException(ex);
            } finally {
                StatsViewer.this.setCursor(Cursor.getDefaultCursor());
            }
        }
    };

    /**
     * The team and season lists are rebuilt only when the league selection differs from
     * lastLeague. The splits controls are refreshed on every call.
     */
    public void updateChoices() {
        if (!lastLeague.equals(leagueChoice.getSelectedItem())) {
            // The field keeps the raw selection, which may be "CURRENT LEAGUE", and is used for
            // change detection. resolvedLeague is the league used for the queries.
            String resolvedLeague = this.lastLeague;
            try {
                this.lastLeague = leagueChoice.getSelectedItem().toString();
                if (template && "CURRENT LEAGUE".equals(this.lastLeague))
                    resolvedLeague = Data.getLeague();
                else
                    resolvedLeague = this.lastLeague;
            } catch (Exception e) {
                // If the selection cannot be read, both fall back to the application's current
                // league.
                resolvedLeague = this.lastLeague = Data.getLeague();
            }

            // Both lists are queried with the resolved league, so a template placeholder is never
            // sent to the queries.
            updateTeamChoices(resolvedLeague);
            updateSeasonChoices(resolvedLeague);
        }

        viewerSplits.updateControls(this);
    }

    /**
     * Update the season selector for the specified league. League should be in nick-name form.
     * 
     * @param league
     */
    protected void updateSeasonChoices(String league) {
        // Loads the season names for the league nickname in descending name order.
        List<String> seasons = StatsManager
                .queryList(
                        "select Name from Season where leagueid=(select id from League where nick=?) order by Name desc",
                        league);

        // The " - - " entry is always first. In templates "CURRENT SEASON" is placed before it.
        seasons.add(0, " - - ");
        if (template)
            seasons.add(0, "CURRENT SEASON");

        seasonChoice.setModel(new DefaultComboBoxModel(seasons.toArray()));
        // Templates select "CURRENT SEASON". Otherwise index 1, the first real season, is selected
        // when one exists. Example: the names B and A give [" - - ", B, A], and B is selected.
        // With no seasons, " - - " is selected.
        if (template)
            seasonChoice.setSelectedIndex(0);
        else
            seasonChoice.setSelectedIndex(seasons.size() > 1 ? 1 : 0);
    }

    /**
     * Populate a team choice based on the specified league
     * 
     * @param league
     */
    protected void updateTeamChoices(String league) {
        // In templates a new first row is inserted, holding the "CURRENT TEAM" placeholder in its
        // first column.
        ArrayList2D<TeamInfo> list = StatsManager.getTeams2(league, false);

        if (template) {
            list.insertRowAt(0);
            list.set(0, 0, new TeamInfo("CURRENT TEAM"));
        }

        teamChoice.setModel(new DefaultMultiLevelComboModel<TeamInfo>(list));

        // The first entry is selected when the list is not empty, which for templates is the
        // placeholder.
        if (list.getRowCount() > 0)
            teamChoice.setSelectedIndex(0);
    }

    public String getPhase() {
        return phaseChoice.getSelectedItem();
    }

    public String getMode() {
        return modeChoice.getSelectedItem();
    }

    /**
     * Maps the selected label back to the StatType whose toString matches it, and falls back to
     * TOTAL when nothing matches.
     */
    public StatsClient.StatType getStatType() {
        for (StatsClient.StatType type : StatsClient.StatType.values())
            if (statChoice.getSelectedItem().equals(type.toString()))
                return type;

        return StatsClient.StatType.TOTAL;
    }

    public StatsClient.Scope getScope() {
        // Parses the selected label as an enum name after upper-casing it. The label therefore has
        // to be one of the scope strings defined above.
        return StatsClient.Scope.valueOf(scopeChoice.getSelectedItem().toUpperCase());
    }

    public String getView() {
        return viewChoice.getSelectedItem();
    }

    /**
     * The dialog never sorts, so it reports no sort column and ascending order.
     */
    @Override
    public String getSortColumn() {
        return null;
    }

    @Override
    public boolean isSortDescending() {
        return false;
    }

    @Override
    public String getLeague() {
        // Returns the raw selection, which can be "CURRENT LEAGUE" in template mode.
        // getLeagueResolved substitutes the application's league.
        return leagueChoice.getSelectedItem().toString();
    }

    public String getLeagueResolved() {
        String league;
        try {
            league = leagueChoice.getSelectedItem().toString();
            if (template && "CURRENT LEAGUE".equals(league))
                league = Data.getLeague();
        } catch (Exception e) {
            // If the selection cannot be read, the application's current league is used, as in
            // updateChoices.
            league = Data.getLeague();
        }

        return league;
    }

    public String getTeam() {
        // When the list has items but nothing is selected, the first item is selected before it is
        // read. An empty list gives an empty name.
        if (teamChoice.getSelectedIndex() == -1 && teamChoice.getItemCount() > 0)
            teamChoice.setSelectedIndex(0);

        TeamInfo team = (TeamInfo) teamChoice.getSelectedItem();
        return team != null ? team.getInternalName() : "";
    }

    public String getPlayer() {
        return playerName;
    }

    /**
     * This client never restricts the stats to a group of players.
     */
    public List<Integer> getPlayerGroup() {
        return null;
    }

    /**
     * The result can be a placeholder: " - - ", or "CURRENT SEASON" in template mode.
     */
    public String getSeason() {
        return (String) seasonChoice.getSelectedItem();
    }

    @Override
    public boolean isTemplate() {
        return template;
    }

    @Override
    public boolean forcePlainHeaderText() {
        return false;
    }

    @Override
    public Splits getSplits() {
        // The splits panel itself is the Splits instance handed to clients, so equals and hashCode
        // include its state.
        return viewerSplits;
    }

    /**
     * Only one block keeps a selection: clicking a different block clears the old block's cell.
     * Insertion is enabled only for a selected cell with non-empty text.
     */
    @Override
    public void statClicked(StatsBlock stats, MouseEvent event) {
        // Deselect the cell in the previously selected block
        if(currentStatsBlock != null && currentStatsBlock != stats)
            currentStatsBlock.getTable().clearSelectedCell();

        currentStatsBlock = stats;
        StatsTable.Cell selectedCell = currentStatsBlock.getTable().getSelectedCell();
        dataButton.setEnabled(selectedCell != null && selectedCell.getText() != null && !selectedCell.getText().equals(""));
        
        // Insert stat on double-click
        if(event.getClickCount() == 2 && dataButton.isEnabled())
            dataButton.doClick();
        
        // Copy the SQL to the system clipboard if CTRL+ALT click
        else if((event.getModifiersEx() & (InputEvent.CTRL_DOWN_MASK | InputEvent.ALT_DOWN_MASK))
                == (InputEvent.CTRL_DOWN_MASK | InputEvent.ALT_DOWN_MASK)) {
            // When the block provides no SQL for the cell, nothing is copied or shown.
            String sql = currentStatsBlock.getStatSql(selectedCell);
            if(sql != null) {
                // Copy SQL to system clipboard
                Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(sql), null);

                // Show SQL to user
                JTextArea textArea = new JTextArea(sql);
                JScrollPane scrollPane = new JScrollPane(textArea);
                BorderPanel panel = new BorderPanel(new Component[] { scrollPane });
                // The SQL is shown in a scrollable text area, sized 500x600, in a message dialog
                // over the application frame.
                panel.setPreferredSize(new Dimension(500, 600));
                JOptionPane.showMessageDialog(ApplicationFrame.getInstance(), panel, "SQL Viewer", JOptionPane.PLAIN_MESSAGE);
            }
        }
    }

    public String getScout() {
        return scoutChoice.getSelectedItem();
    }

    /**
     * Returns false only while a forced load from the "Load Data Now" link is running.
     */
    public boolean canDeffer() {
        return !forceLoad;
    }
    
    @Override
    public boolean equals(Object obj) {
        // Compares query parameters through the getters, so the dialog can equal any StatsClient,
        // of any class, that has the same parameters. Objects that are not StatsClients use the
        // inherited equality.
        if(obj == null)
            return false;
        
        if(!(obj instanceof StatsClient))
            return super.equals(obj);
        
        StatsClient other = (StatsClient)obj;
        if (getLeague() != null ? !getLeague().equals(other.getLeague()) : other.getLeague() !=
                null)
            return false;
        if (getPhase() != null ? !getPhase().equals(other.getPhase()) : other.getPhase() != null)
            return false;
        if (getPlayer() != null ? !getPlayer().equals(other.getPlayer()) : other.getPlayer() !=
                null)
            return false;
        if (getPlayerGroup() != null ? !getPlayerGroup().equals(other.getPlayerGroup()) : other
                .getPlayerGroup() != null)
            return false;
        // The scope is read even when the scope control is hidden. In that case it is the first
        // scope, because selectStats resets the hidden choice.
        if (getScope() != null ? !getScope().equals(other.getScope()) : other.getScope() != null)
            return false;
        if (getScout() != null ? !getScout().equals(other.getScout()) : other.getScout() != null)
            return false;
        if (getSeason() != null ? !getSeason().equals(other.getSeason()) : other.getSeason() !=
                null)
            return false;
        if (getSortColumn() != null ? !getSortColumn().equals(other.getSortColumn()) : other
                .getSortColumn() != null)
            return false;
        if (getSplits() != null ? !getSplits().equals(other.getSplits()) : other.getSplits() !=
                null)
            return false;
        if (getStatType() != null ? !getStatType().equals(other.getStatType()) : other
                .getStatType() != null)
            return false;
        if (getTeam() != null ? !getTeam().equals(other.getTeam()) : other.getTeam() != null)
            return false;
        // All getter comparisons are null-safe. Only the sort direction is compared as a
        // primitive.
        if (isSortDescending() != other.isSortDescending())
            return false;

        return true;

    }
    
    @Override
    public int hashCode() {
        // Combines the same getters as equals, multiplying by 31 and skipping nulls, and then
        // folds in the sort flag with a factor of 11. Example: if only the league (hash h1) and
        // phase (hash h2) were non-null, the result would be (h1*31 + h2)*11.
        int hash = 0;
        if (getLeague() != null)
            hash = hash * 31 + getLeague().hashCode();
        if (getPhase() != null)
            hash = hash * 31 + getPhase().hashCode();
        if (getPlayer() != null)
            hash = hash * 31 + getPlayer().hashCode();
        if (getPlayerGroup() != null)
            hash = hash * 31 + getPlayerGroup().hashCode();
        if (getScope() != null)
            hash = hash * 31 + getScope().hashCode();
        if (getScout() != null)
            hash = hash * 31 + getScout().hashCode();
        if (getSeason() != null)
            hash = hash * 31 + getSeason().hashCode();
        if (getSortColumn() != null)
            hash = hash * 31 + getSortColumn().hashCode();
        if (getSplits() != null)
            hash = hash * 31 + getSplits().hashCode();
        if (getStatType() != null)
            hash = hash * 31 + getStatType().hashCode();
        if (getTeam() != null)
            hash = hash * 31 + getTeam().hashCode();
        hash = hash * 11 + (isSortDescending() ? 1 : 0);

        return hash;
    }
}
