/*
 * Builds a Swing panel of game filters, or "splits", and exposes the current choices through the
 * StatsClient.Splits getters. The filters are result, site, last N games, player inclusion,
 * conference size, conference, division, margin range, date range, an opponent list and a list of
 * specific games. Any user change reaches registered ItemListeners through fireItemListener, which
 * sends one event with the panel as its source. updateControls(client) records the owning
 * StatsClient as parent, which the opponent and game dialogs read, and enables, disables or resets
 * each control from the league, team, mode, stat type and current selections. The saveState and
 * restoreState overloads move the state through Preferences keys, a DataTree or another Splits
 * object, while StatsManager queries fill the league-dependent lists on demand.
 */
package com.wellarel.fastscout.stats;

import com.wellarel.commons.datatree.DataTree;
import com.wellarel.commons.dictionary.ProductLevel;
import com.wellarel.commons.dictionary.Sport;
import com.wellarel.commons.license.License;
import com.wellarel.commons.ui.GraphicsUtil;
import com.wellarel.commons.ui.JCheckList;
import com.wellarel.commons.ui.LinkButton;
import com.wellarel.commons.ui.LinkChoice;
import com.wellarel.commons.ui.layout.BorderPanel;
import com.wellarel.commons.ui.layout.FlowPanel;
import com.wellarel.commons.ui.layout.JInsetPanel;
import com.wellarel.commons.ui.layout.JTitledPanel;
import com.wellarel.commons.ui.layout.LeftSideLayout;
import com.wellarel.commons.ui.layout.MatrixPanel;
import com.wellarel.commons.ui.text.IntegerDocument;
import com.wellarel.fastscout.ApplicationFrame;
import com.wellarel.fastscout.Data;
import com.wellarel.fastscout.Preferences;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.ItemSelectable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.text.JTextComponent;

import org.jdesktop.swingx.JXDatePicker;

/**
 * In every String combo, index 0 holds the " - - " marker meaning "no filter", and the getters
 * pass that marker through unchanged. getSelectedObjects returns the panel itself, so a listener
 * must re-read the whole filter through the getters rather than rely on the event's item.
 */
@SuppressWarnings({"unchecked", "ConstantConditions"})
public class SplitsPanel extends JTitledPanel implements StatsClient.Splits, ItemSelectable {
    // Fixed conference choices used for basketball leagues other than NBA. In restoreState(String,
    // StatsClient), a stored conference one character long is read as an index into these entries.
    private static final String[] SIMPLE_CONFERENCE_CHOICES = new String[]{" - - ", "Conference", "Non-Conference"};

    // Caption shown on the opponent button while no opponent is ticked; updateControls switches
    // back to it whenever the selection count drops to zero.
    private static final String ALL_OPPONENTS = "All Opponents";

    // Caption shown on the games button while no game is ticked; updateControls restores it when
    // the selection count is zero.
    private static final String ALL_GAMES = "All Games";

    // Row and column gap used by the MatrixPanels of the horizontal layout.
    static final int LINE_SPACING = 3;

    // Inset used around the matrix blocks and as the gap inside the two dialog BorderPanels.
    static final int INSET_SPACING = 5;

    // getResult returns the selected text, so " - - " reaches callers as the no-filter value.
    JComboBox resultChoice = new JComboBox(new String[]{" - - ", "Win", "Loss"});

    JComboBox siteChoice = new JComboBox(new String[]{" - - ", "Home", "Away", "Neutral"});

    // Filled in the constructor so that the index equals the game count; getLast returns that
    // index, and index 0 means no limit.
    JComboBox lastChoice = null;

    // Holds the PlayerInclude constants themselves, so getPlayerInclude casts the selection
    // directly; the DataTree form stores only the ordinal.
    JComboBox includeChoice = new JComboBox(StatsClient.PlayerInclude.values());

    // Starts with just the marker. updateControls refills it for NCAAF, and the restoreState
    // overloads append a saved value that is not yet in the list.
    JComboBox confSizeChoice = new JComboBox(new String[]{" - - "});

    // Basketball starts with the fixed choices, while other sports start with the marker alone;
    // the popup listener below reloads the entries from the database before the list opens.
    JComboBox conferenceChoice = new JComboBox(Data.getSport() == Sport.BASKETBALL ? SIMPLE_CONFERENCE_CHOICES : new String[]{" - - "});

    // Starts with the marker alone; the popup listener below requeries the divisions before the
    // list opens.
    JComboBox divisionChoice = new JComboBox(new String[]{" - - "});

    // getPointSpreadMin parses this text; empty or unparsable text yields null, meaning no lower
    // bound.
    JTextField decidedByMin = new JTextField(new IntegerDocument(), "", 4);

    // getPointSpreadMax parses this text; empty or unparsable text yields null, meaning no upper
    // bound.
    JTextField decidedByMax = new JTextField(new IntegerDocument(), "", 4);

    // getDateMin treats empty editor text as no bound, even if the picker still holds a date.
    JXDatePicker dateMin = new JXDatePicker();

    JXDatePicker dateMax = new JXDatePicker();

    // The ticked names here form the opponent filter returned by getOpponents; unticked entries
    // are only candidates shown in the dialog.
    JCheckList<String> opponentList = new JCheckList<String>();

    JScrollPane opponentScroll = new JScrollPane(opponentList);

    // Opponent mode: index 0 Disabled, 1 Include, 2 Exclude. Indices 1 and 2 enable the list and
    // its buttons, and index 1 also disables the team filters in updateControls.
    LinkChoice opponentListChoice = new LinkChoice("", new String[]{"Disabled", "Include", "Exclude"});

    // Opens the opponent dialog; updateControls rewrites its caption with the number of ticked
    // opponents.
    LinkButton opponentEdit = new LinkButton(ALL_OPPONENTS);

    LinkButton opponentAll = new LinkButton("Select All");

    LinkButton opponentNone = new LinkButton("Select None");

    // Content of the opponent confirm dialog: the scrolling list, the mode choice and a row
    // holding the Select All and Select None links.
    JInsetPanel opponentPanel = new BorderPanel(INSET_SPACING, new Component[]{
            opponentScroll,
            opponentListChoice,
            null,
            new MatrixPanel(1, 2, new Object[]{new FlowPanel(new Object[]{opponentAll}), new FlowPanel(FlowLayout.RIGHT, new Object[]{opponentNone})}),
    }).setInsets(10);

    // The ticked Competition entries form the game filter; getCompetitions maps them to their id
    // strings.
    JCheckList<Competition> competitionList = new JCheckList<Competition>();

    JScrollPane competitionScroll = new JScrollPane(competitionList);

    LinkButton competitionEdit = new LinkButton(ALL_GAMES);

    LinkButton competitionAll = new LinkButton("Select All");

    LinkButton competitionNone = new LinkButton("Select None");

    // Content of the game confirm dialog, built like the opponent panel but without a mode choice.
    JInsetPanel competitionPanel = new BorderPanel(INSET_SPACING, new Component[]{
            competitionScroll,
            null,
            null,
            new MatrixPanel(1, 2, new Object[]{new FlowPanel(new Object[]{competitionAll}), new FlowPanel(FlowLayout.RIGHT, new Object[]{competitionNone})}),
    }).setInsets(10);

    // Reset first, then updateControls so captions and enabled states match the cleared values,
    // then notify once more. The resets may already have fired events through the combo listeners,
    // and this final call makes sure listeners also see the fully consistent state. parent must
    // already have been set by updateControls.
    LinkButton clearSplits = new LinkButton(new AbstractAction("Clear") {
        public void actionPerformed(ActionEvent evt) {
            resetState();
            updateControls(parent);
            fireItemListener();
        }
    });

    // The constructor gives all of these except decisionLabel and dateLabel a plain version of the
    // panel font; those two keep the default label font.
    JLabel resultLabel = new JLabel("Result:"),
            siteLabel = new JLabel("Site:"),
            lastLabel = new JLabel("Last:"),
            includeLabel = new JLabel("Include:"),
            confSizeLabel = new JLabel("Size:"),
            conferenceLabel = new JLabel("Conference:"),
            divisionLabel = new JLabel("Division:"),
            decisionLabel = new JLabel("Decided by:"),
            decisionMinLabel = new JLabel("At Least:"),
            decisionMaxLabel = new JLabel("At Most:"),
            dateLabel = new JLabel("Dates:"),
            dateMinLabel = new JLabel("After:"),
            dateMaxLabel = new JLabel("Before:"),
            opponentLabel = new JLabel("Opponent:"),
            competitionLabel = new JLabel("Games:");

    // StatsClient from the latest updateControls call. The dialogs, Competition.getDescription and
    // the no-argument updateControls read it, so it must be set before any of them run.
    StatsClient parent = null;

    // League seen at the last update. updateControls compares the client league with it to clear
    // league-specific selections, and the popup listeners compare against it to decide whether to
    // requery.
    String lastLeague = null;

    // Team seen at the last update; a different team makes updateControls clear the game
    // selection.
    String lastTeam = null;

    // Public static map from league nickname to a pair of Month values, filled once when the class
    // loads.
    public static Map<String, Month[]> seasonStart = new HashMap<String, Month[]>();

    static {
        seasonStart.put("NBA", new Month[]{Month.OCTOBER, Month.SEPTEMBER});
        seasonStart.put("NBADEV", new Month[]{Month.OCTOBER, Month.SEPTEMBER});
        seasonStart.put("NCAAB", new Month[]{Month.OCTOBER, Month.SEPTEMBER});
        seasonStart.put("WNCAAB", new Month[]{Month.OCTOBER, Month.SEPTEMBER});
        seasonStart.put("NFL", new Month[]{Month.SEPTEMBER, Month.FEBRUARY});
        seasonStart.put("NCAAF", new Month[]{Month.SEPTEMBER, Month.JANUARY});
        seasonStart.put("CFL", new Month[]{Month.JUNE, Month.DECEMBER});
    }

    // horizontal picks a left-aligned FlowLayout holding two label/control matrices; otherwise a
    // LeftSideLayout stacks two flow rows of one-row matrices. Either way, the Clear link is added
    // last and positioned by hand in doLayout.
    public SplitsPanel(boolean horizontal) {
        super("Splits", horizontal ? new FlowLayout(FlowLayout.LEFT, 5, 0) : new LeftSideLayout(0, 4, false));
        setBackground(Color.white);

        // Index i holds "i games" for i from 1 to 500, so index 12 is "12 games" and getLast
        // returns 12 with no parsing needed.
        String[] games = new String[501];
        games[0] = " - - ";
        for (int i = 1; i < games.length; i++) {
            games[i] = i + " games";
        }
        lastChoice = new JComboBox(games);

        resultLabel.setFont(getFont().deriveFont(Font.PLAIN));
        siteLabel.setFont(getFont().deriveFont(Font.PLAIN));
        lastLabel.setFont(getFont().deriveFont(Font.PLAIN));
        includeLabel.setFont(getFont().deriveFont(Font.PLAIN));
        confSizeLabel.setFont(getFont().deriveFont(Font.PLAIN));
        conferenceLabel.setFont(getFont().deriveFont(Font.PLAIN));
        divisionLabel.setFont(getFont().deriveFont(Font.PLAIN));
        decisionMinLabel.setFont(getFont().deriveFont(Font.PLAIN));
        decisionMaxLabel.setFont(getFont().deriveFont(Font.PLAIN));
        dateMinLabel.setFont(getFont().deriveFont(Font.PLAIN));
        dateMaxLabel.setFont(getFont().deriveFont(Font.PLAIN));
        opponentLabel.setFont(getFont().deriveFont(Font.PLAIN));
        competitionLabel.setFont(getFont().deriveFont(Font.PLAIN));
        // Below the BASIC product level, the opponent and game editors are left out of both
        // layouts; the controls still exist, and updateControls still sets their captions and
        // state.
        boolean trial = !License.getInstance().isAtLeastProductLevel(ProductLevel.BASIC);
        if (horizontal) {
            // Seven rows of label/control pairs for the combo filters.
            JInsetPanel splits = new MatrixPanel(7, 2, LINE_SPACING, LINE_SPACING, new Object[]{
                    divisionLabel, divisionChoice,
                    conferenceLabel, conferenceChoice,
                    confSizeLabel, confSizeChoice,
                    resultLabel, resultChoice,
                    siteLabel, siteChoice,
                    lastLabel, lastChoice,
                    includeLabel, includeChoice
            });
            splits.setInsets(INSET_SPACING);
            add(splits);

            // Sized for six rows; the margin and date rows fill four, and the opponent and game
            // rows are appended only when licensed.
            JInsetPanel tree = new MatrixPanel(6, 2, LINE_SPACING, LINE_SPACING, new Object[]{
                    new FlowPanel(2, new Object[]{decisionLabel, 10, decisionMinLabel}), decidedByMin,
                    new FlowPanel(2, new Object[]{decisionMaxLabel}), decidedByMax,
                    new FlowPanel(2, new Object[]{dateLabel, 10, dateMinLabel}), dateMin,
                    new FlowPanel(2, new Object[]{dateMaxLabel}), dateMax,
            });
            if (!trial) {
                tree.add(
                        new FlowPanel(2, new Object[]{opponentLabel}), new FlowPanel(new Object[]{opponentEdit}),
                        new FlowPanel(2, new Object[]{competitionLabel}), new FlowPanel(new Object[]{competitionEdit})
                );
            }
            tree.setInsets(INSET_SPACING);
            add(tree);
        } else {
            add(new FlowPanel(0, 0, 4, true, new Object[]{
                    new MatrixPanel(1, 2, 4, 0, new Object[]{divisionLabel, divisionChoice}),
                    15,
                    new MatrixPanel(1, 2, 4, 0, new Object[]{conferenceLabel, conferenceChoice}),
                    15,
                    new MatrixPanel(1, 2, 4, 0, new Object[]{confSizeLabel, confSizeChoice}),
                    15,
                    new MatrixPanel(1, 2, 4, 0, new Object[]{resultLabel, resultChoice}),
                    15,
                    new MatrixPanel(1, 2, 4, 0, new Object[]{siteLabel, siteChoice}),
                    15,
                    new MatrixPanel(1, 2, 4, 0, new Object[]{lastLabel, lastChoice}),
                    15,
                    new MatrixPanel(1, 2, 4, 0, new Object[]{includeLabel, includeChoice}),
            }));
            FlowPanel dateAndOpponentPanel = new FlowPanel(0, 0, 4, true, new Object[]{
                    new MatrixPanel(1, 5, 4, 4, new Object[]{decisionLabel, decisionMinLabel, decidedByMin, decisionMaxLabel, decidedByMax}),
                    15,
                    new MatrixPanel(1, 5, 4, 4, new Object[]{dateLabel, dateMinLabel, dateMin, dateMaxLabel, dateMax}),
                    15
            });
            if (!trial) {
                dateAndOpponentPanel.add(new Object[]{
                        new MatrixPanel(1, 2, 4, 4, new Object[]{opponentLabel, opponentEdit}),
                        15,
                        new MatrixPanel(1, 2, 4, 4, new Object[]{competitionLabel, competitionEdit})
                });
            }
            add(dateAndOpponentPanel);
        }
        add(clearSplits);
        // Basketball has no conference-size filter, so its label and combo are hidden in both
        // layouts.
        if (Data.getSport() == Sport.BASKETBALL) {
            confSizeLabel.setVisible(false);
            confSizeChoice.setVisible(false);
        }

        // Rebuilds the conference list just before the popup opens. The listener keeps its own
        // lastLeague, which shadows the panel field, so the panel's value is always read as
        // SplitsPanel.this.lastLeague.
        conferenceChoice.addPopupMenuListener(new PopupMenuListener() {
            String lastLeague = null;

            String lastConfSize = null;

            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                // The list is already current when it was last filled for the same league and
                // conference size, so no query is run.
                if (SplitsPanel.this.lastLeague != null &&
                        SplitsPanel.this.lastLeague.equals(lastLeague) &&
                        getConfSize().equals(lastConfSize)) {
                    return;
                }

                // Kept so the previous choice can be reselected after the model is replaced. A
                // non-editable JComboBox ignores an item that is not in its list, so the selection
                // then stays at the new model's first entry, " - - ".
                String current = conferenceChoice.getSelectedItem().toString();

                lastLeague = SplitsPanel.this.lastLeague;
                // Non-NBA basketball leagues get the fixed choices; NBA and other sports load
                // their conferences from the database.
                if (Data.getSport() == Sport.BASKETBALL && !lastLeague.equals("NBA")) {
                    conferenceChoice.setModel(new DefaultComboBoxModel(SIMPLE_CONFERENCE_CHOICES));
                } else {
                    // For NCAAF with no size chosen, the default team's size narrows the list. If
                    // that size matches the last fill, the model already holds this list and the
                    // method returns early.
                    if ("NCAAF".equals(lastLeague) && " - - ".equals(getConfSize())) {
                        String s = getDefaultConfSize();
                        if (s.equals(lastConfSize)) {
                            return;
                        }
                        lastConfSize = s;
                    } else {
                        lastConfSize = getConfSize();
                    }
                    // Distinct non-null conferences in the league; the league is bound as a
                    // parameter, and the optional size is escaped with Query.escape and inlined.
                    StringBuilder query = new StringBuilder("select distinct Conference from Team " +
                            "inner join League on Team.leagueid=League.id " +
                            "where League.Nick=? and not Conference is null");
                    if (!" - - ".equals(lastConfSize)) {
                        query.append(" and Team.confSize='").append(Query.escape(lastConfSize)).append("'").append(" ");
                    }
                    List<String> conferences = StatsManager.queryList(query.toString(), lastLeague);
                    // Prepended so the no-filter marker stays at index 0 after the model swap.
                    conferences.add(0, " - - ");
                    conferenceChoice.setModel(new DefaultComboBoxModel(conferences.toArray()));
                }
                conferenceChoice.setSelectedItem(current);
                conferenceChoice.revalidate();
            }

            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
            }

            public void popupMenuCanceled(PopupMenuEvent e) {
            }
        });

        // Rebuilds the division list from the league, conference and size just before the popup
        // opens, then reopens the popup on a later event so the new entries are displayed.
        divisionChoice.addPopupMenuListener(new PopupMenuListener() {
            boolean doingPopup = false;

            String lastLeague = null;

            String lastConfSize = null;

            String lastConference = null;

            public void popupMenuWillBecomeVisible(PopupMenuEvent ev) {
                // True only during the deferred hide and show below. showPopup calls this method
                // again, and returning here stops a second query and another round of reopening.
                if (doingPopup) {
                    return;
                }

                // Skips the query when league, size and conference all match the values used for
                // the last fill.
                if (SplitsPanel.this.lastLeague != null &&
                        SplitsPanel.this.lastLeague.equals(lastLeague) &&
                        getConfSize().equals(lastConfSize) &&
                        getConference().equals(lastConference)) {
                    return;
                }

                String current = divisionChoice.getSelectedItem().toString();

                lastLeague = SplitsPanel.this.lastLeague;
                // As with conferences, NCAAF without a chosen size falls back to the default
                // team's size.
                if ("NCAAF".equals(lastLeague) && " - - ".equals(getConfSize())) {
                    lastConfSize = getDefaultConfSize();
                } else {
                    lastConfSize = getConfSize();
                }
                lastConference = getConference();

                // Both optional filters are escaped and inlined, and the league is a bound
                // parameter. For example, conference "East" with size " - - " adds only the
                // Conference condition.
                StringBuilder query = new StringBuilder("select distinct Division from Team " +
                        "inner join League on Team.leagueid=League.id " +
                        "where not Division is NULL and League.Nick=?");
                if (!" - - ".equals(lastConference)) {
                    query.append(" and Team.Conference='").append(Query.escape(lastConference)).append("'").append(" ");
                }
                if (!" - - ".equals(lastConfSize)) {
                    query.append(" and Team.confSize='").append(Query.escape(lastConfSize)).append("'").append(" ");
                }
                List<String> divisions = StatsManager.queryList(query.toString(), lastLeague);
                divisions.add(0, " - - ");
                divisionChoice.setModel(new DefaultComboBoxModel(divisions.toArray()));
                divisionChoice.setSelectedItem(current);
                // reopen the popup so it shows the new entries
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        doingPopup = true;
                        divisionChoice.hidePopup();

                        divisionChoice.showPopup();
                        doingPopup = false;
                    }
                });
            }

            public void popupMenuWillBecomeInvisible(PopupMenuEvent ev) {
            }

            public void popupMenuCanceled(PopupMenuEvent ev) {
            }
        });


        // Fixed size for the opponent dialog's scroll pane.
        opponentScroll.setPreferredSize(new Dimension(200, 200));
        opponentEdit.addActionListener(opponentEditHandler);
        opponentAll.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                opponentList.selectAll();
            }
        });
        opponentNone.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                opponentList.clearSelection();
            }
        });
        // Same rule that updateControls applies: the list and its two links work only in Include
        // or Exclude mode.
        opponentListChoice.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent event) {
                boolean enabled = opponentListChoice.getSelectedIndex() > 0;
                opponentList.setEnabled(enabled);
                opponentAll.setEnabled(enabled);
                opponentNone.setEnabled(enabled);
            }
        });

        competitionScroll.setPreferredSize(new Dimension(400, 400));
        competitionEdit.addActionListener(competitionEditHandler);
        competitionAll.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                competitionList.selectAll();
            }
        });
        competitionNone.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                competitionList.clearSelection();
            }
        });

        // A combo change fires DESELECTED for the old item and SELECTED for the new one; ignoring
        // DESELECTED gives listeners one notification per change.
        ItemListener changeListener = new ItemListener() {
            public void itemStateChanged(ItemEvent ev) {
                if (ev.getStateChange() != ItemEvent.DESELECTED) {
                    fireItemListener();
                }
            }
        };
        resultChoice.addItemListener(changeListener);
        siteChoice.addItemListener(changeListener);
        lastChoice.addItemListener(changeListener);
        includeChoice.addItemListener(changeListener);
        confSizeChoice.addItemListener(changeListener);
        conferenceChoice.addItemListener(changeListener);
        divisionChoice.addItemListener(changeListener);

        // Shared by both margin fields. Each focus gain overwrites the snapshot, and since only
        // one field holds focus at a time, focus loss fires only when that field's text changed.
        FocusListener textFocus = new FocusListener() {
            String value;

            public void focusGained(FocusEvent ev) {
                value = ((JTextComponent) ev.getComponent()).getText();
            }

            public void focusLost(FocusEvent ev) {
                if (!((JTextComponent) ev.getComponent()).getText().equals(value)) {
                    fireItemListener();
                }
            }
        };

        // Attached to the pickers' text editors, so the enclosing JXDatePicker is found by walking
        // up the component tree. value holds the date seen at focus gain.
        FocusListener dateFocus = new FocusListener() {
            Date value;

            public void focusGained(FocusEvent ev) {
                JXDatePicker picker = GraphicsUtil.getComponentAncestor(JXDatePicker.class, ev.getComponent());
                if (picker != null) {
                    value = picker.getDate();
                }
            }

            public void focusLost(FocusEvent ev) {
                JXDatePicker picker = GraphicsUtil.getComponentAncestor(JXDatePicker.class, ev.getComponent());
                if (picker == null) {
                    return;
                }

                try {
                    // Typed text has to be committed before getDate reflects it. On a parse error,
                    // focus returns to the editor and no event fires.
                    picker.commitEdit();
                } catch (ParseException e) {
                    ev.getComponent().requestFocusInWindow();
                    return;
                }
                Date d = picker.getDate();
                // Null-aware comparison: null before and null after fires nothing, while null
                // before and a date after fires once.
                if (d == null ? value != null : !d.equals(value)) {
                    fireItemListener();
                }
            }
        };
        // Enter in a margin field or an action from a picker notifies at once, separately from the
        // focus-based checks.
        ActionListener commitListener = new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                fireItemListener();
            }
        };
        decidedByMin.addActionListener(commitListener);
        decidedByMax.addActionListener(commitListener);
        dateMin.addActionListener(commitListener);
        dateMax.addActionListener(commitListener);
        decidedByMin.addFocusListener(textFocus);
        decidedByMax.addFocusListener(textFocus);
        // The date editor is a direct child of the picker, so only direct children are scanned for
        // text components.
        for (Component textComponent : dateMin.getComponents()) {
            if (textComponent instanceof JTextComponent) {
                textComponent.addFocusListener(dateFocus);
            }
        }
        for (Component textComponent : dateMax.getComponents()) {
            if (textComponent instanceof JTextComponent) {
                textComponent.addFocusListener(dateFocus);
            }
        }
    }

    // Clear is hidden while the layout manager runs, so it takes no slot in the flow. It is then
    // placed by hand at its preferred size at a fixed position.
    public void doLayout() {
        clearSplits.setVisible(false);
        super.doLayout();
        clearSplits.setVisible(true);
        Dimension size = clearSplits.getPreferredSize();
        clearSplits.setBounds(50, 2, size.width, size.height);
    }

    // Hidden the same way, so the Clear link does not count toward the panel's preferred size.
    public Dimension getPreferredSize() {
        clearSplits.setVisible(false);
        Dimension size = super.getPreferredSize();
        clearSplits.setVisible(true);
        return size;
    }

    // The recursive enable switches every nested control. When enabled, updateControls runs again
    // so filters that the current context rules out go back to disabled; this needs parent to be
    // set.
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        for (Component c : getComponents()) {
            setEnabled(c, enabled);
        }
        if (isEnabled()) {
            updateControls();
        }
    }

    // Depth-first walk that applies the flag to c and every descendant.
    private static void setEnabled(Component c, boolean enabled) {
        c.setEnabled(enabled);
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                setEnabled(child, enabled);
            }
        }
    }

    // Keeps the previous ticked names (only when the mode is not Disabled) and the mode, loads the
    // candidate opponents, and rebuilds the list with surviving names ticked. OK normalizes and
    // notifies; Cancel restores the saved names and mode.
    private final ActionListener opponentEditHandler = new ActionListener() {
        public void actionPerformed(ActionEvent evt) {
            List<String> opponents = null;
            if (opponentListChoice.getSelectedIndex() > 0) {
                opponents = opponentList.getSelection();
            }

            final List<String> oppArray;
            int selectedIndex = opponentListChoice.getSelectedIndex();

            // A template only offers the "MY TEAM" placeholder instead of real opponent names.
            if (parent.isTemplate()) {
                oppArray = new ArrayList<String>();
                oppArray.add("MY TEAM");
            } else {
                String query;
                // " - - " means all seasons. The Season join and its parameter are added together,
                // so the query takes three bound values with a season and two without.
                boolean season = !parent.getSeason().equals(" - - ");
                query = "SELECT Opponent.Name from Team\n" +
                        "inner join League on Team.leagueid=League.id\n" +
                        "inner join Competition on Competition.hometeamid=Team.id or Competition.awayteamid=Team.id\n" +
                        "inner join Team as Opponent on Opponent.id=CASEWHEN(Competition.hometeamid=Team.id, Competition.awayteamid, Competition.hometeamid)\n" +
                        (season ? "inner join Season on Competition.seasonid=Season.id\n" : "") +
                        "WHERE Team.Name=? and League.Nick=?" + (season ? " and Season.Name=?" : "") + "\n" +
                        "GROUP BY Opponent.Name ORDER BY Opponent.Name";
                if (season) {
                    oppArray = StatsManager.queryList(query, parent.getTeam(), parent.getLeagueResolved(), parent.getSeason());
                } else {
                    oppArray = StatsManager.queryList(query, parent.getTeam(), parent.getLeagueResolved());
                }
            }
            opponentList.removeAll();
            if (opponents != null) {
                for (String opponent : opponents) {
                    // Outside templates, the placeholder stands for the application's current team
                    // name.
                    if (opponent.equals("MY TEAM") && !parent.isTemplate()) {
                        opponent = Data.getTeam();
                    }
                    // Previously ticked names that are no longer candidates are dropped. For
                    // example, ticking A and B and then switching season so that only A remains
                    // keeps A ticked.
                    if (oppArray.contains(opponent)) {
                        opponentList.add(opponent, true);
                    }
                }
            }
            // All other candidates are added unticked; the contains check keeps names that are
            // already ticked from being added twice.
            for (String opponent : oppArray) {
                if (!opponentList.contains(opponent)) {
                    opponentList.add(opponent, false);
                }
            }
            if (JOptionPane.showConfirmDialog(SplitsPanel.this, opponentPanel, "Opponents", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION) {
                // Disabled mode or an empty selection both collapse to "no opponent filter":
                // nothing ticked and mode Disabled.
                if (opponentListChoice.getSelectedIndex() == 0 || opponentList.getSelection().size() == 0) {
                    opponentList.clearSelection();
                    opponentListChoice.setSelectedIndex(0);
                }

                fireItemListener();
                updateControls();
            } else {
                // Cancel rebuilds the list from the saved names only, all ticked; when the mode
                // was Disabled, opponents is null and the list stays empty.
                opponentList.removeAll();
                if (opponents != null) {
                    opponentList.add(new Vector(opponents));
                    opponentList.selectAll();
                }

                opponentListChoice.setSelectedIndex(selectedIndex);
            }
        }
    };

    // Refreshes the games list and keeps the earlier selection. On OK, ticking every game is
    // treated as no filter; on Cancel, the list is rebuilt from the earlier selection only, all
    // ticked.
    private final ActionListener competitionEditHandler = new ActionListener() {
        public void actionPerformed(ActionEvent evt) {
            List<Competition> games = updateCompetitionList(parent);

            if (JOptionPane.showConfirmDialog(SplitsPanel.this, competitionPanel, "Opponents", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION) {
                // For example, with 10 games listed and all 10 ticked, the selection is cleared
                // and the caption becomes "All Games".
                if (competitionList.getSelection().size() == competitionList.getArray().size()) {
                    competitionList.clearSelection();
                }
                fireItemListener();
                updateControls();
            } else {
                competitionList.removeAll();
                competitionList.add(new Vector(games));
                competitionList.selectAll();
            }
        }
    };

    // Queries the ids of the client team's games in its league, newest first, narrowed by season,
    // player and phase when set. It rebuilds the list with still-matching earlier selections
    // ticked and then the rest unticked, and returns the selection taken before the rebuild.
    private List<Competition> updateCompetitionList(StatsClient client) {
        List<Competition> usedGames = competitionList.getSelection();
        boolean season = !client.getSeason().equals(" - - ");
        String player = client.getPlayer();
        StringBuilder query = new StringBuilder("select ");
        query.append(" Competition.id from Competition\n")
                .append(" inner join Season on Competition.seasonid = Season.id\n")
                .append(" inner join Team on (Competition.hometeamid = Team.id OR Competition.awayteamid = Team.id)\n")
                .append(" inner join League on Team.leagueid = League.id\n");
        // With a player, the PlayerSeason join limits games to seasons in which that player was on
        // the team.
        if (player != null) {
            query.append(" inner join PlayerSeason on PlayerSeason.teamid=Team.id and PlayerSeason.seasonid=Season.id \n")
                    .append(" inner join Player on Player.id = PlayerSeason.playerid\n");
        }
        // League and team are bound parameters; season and player are escaped with Query.escape
        // and inlined.
        query.append("WHERE League.nick=? and Team.Name=?");
        if (season) {
            query.append(" and Season.Name='").append(Query.escape(client.getSeason())).append("'\n");
        }
        if (player != null) {
            query.append(" and Player.Name='").append(Query.escape(player)).append("'\n");
        }

        // Phase matches Competition.Type by prefix: "Pre-Season" uses Pre, "Regular Season" uses
        // Reg, and "Post Season" takes everything else. Any other phase value adds no condition.
        if ("Pre-Season".equals(client.getPhase())) {
            query.append(" and (Competition.Type like 'Pre%') \n");
        }

        if ("Regular Season".equals(client.getPhase())) {
            query.append(" and (Competition.Type like 'Reg%') \n");
        }

        if ("Post Season".equals(client.getPhase())) {
            query.append(" and NOT (Competition.Type like 'Reg%' or Competition.Type like 'Pre%') \n");
        }
        query.append("order by Competition.Start DESC");
        List<String> gameIDs = StatsManager.queryList(query.toString(), client.getLeagueResolved(), client.getTeam());
        competitionList.removeAll();
        if (usedGames != null) {
            for (Competition competition : usedGames) {
                // Ids are compared as strings, so a ticked game stays ticked only if the new query
                // returns its id.
                if (gameIDs.contains(competition.getId())) {
                    competitionList.add(competition, true);
                }
            }
        }
        for (String gameID : gameIDs) {
            // Competition equality is by id alone, so contains skips games already added as
            // ticked.
            Competition competition = new Competition(gameID);
            if (!competitionList.contains(competition)) {
                competitionList.add(competition, false);
            }
        }
        return usedGames;
    }

    // Prefers the team of the document open in the topic tree and falls back to the
    // application-wide team.
    private String getDefaultTeam() {
        if (ApplicationFrame.getTopicTree().getDocumentNode() != null && ApplicationFrame.getTopicTree().getDocumentNode().getDocument() != null) {
            return ApplicationFrame.getTopicTree().getDocumentNode().getDocument().getTeam();
        }
        return Data.getTeam();
    }

    // Looks up the default team's conference size in the panel's lastLeague.
    private String getDefaultConfSize() {
        return StatsManager.queryString("select confSize from Team inner join League on Team.leagueid=Leagueid where Team.Name=? and League.nick=?", getDefaultTeam(), lastLeague);
    }

    // Looks up the default team's conference in the panel's lastLeague.
    private String getDefaultConference() {
        return StatsManager.queryString("select Conference from Team inner join League on Team.leagueid=Leagueid where Team.Name=? and League.nick=?", getDefaultTeam(), lastLeague);
    }

    public Object[] getSelectedObjects() {
        return new Object[]{this};
    }

    @SuppressWarnings({"SuspiciousMethodCalls"})
    public void removeItemListener(ItemListener itemListener) {
        listenerList.remove(ItemListener.class, itemListener);
    }

    // EventListenerList stores flat class/listener pairs, so the loop steps back two slots at a
    // time and notifies the most recently added listener first. Each listener gets a new event
    // with this panel as source and no item.
    private void fireItemListener() {
        Object[] l = listenerList.getListenerList();
        for (int i = l.length - 2; i >= 0; i -= 2) {
            if (l[i] == ItemListener.class) {
                ((ItemListener) l[i + 1]).itemStateChanged(new ItemEvent(this, 0, null, ItemEvent.ITEM_STATE_CHANGED));
            }
        }
    }

    // Initialized with the other field initializers, before the constructor body attaches any
    // listeners that could call fireItemListener.
    private EventListenerList listenerList = new EventListenerList();

    public void addItemListener(ItemListener itemListener) {
        listenerList.add(ItemListener.class, itemListener);
    }

    // Writes under key-prefixed names. Fixed-list combos are stored as indices; size, conference
    // and division as text because their lists change by league; dates as editor text. Lists are
    // stored as a count plus numbered entries: with key "k" and two opponents, that gives
    // k.opponentCount=2, k.opponent0 and k.opponent1.
    public void saveState(String key) {
        Preferences.put(key + ".lastLeague", lastLeague);
        Preferences.put(key + ".lastTeam", lastTeam);

        Preferences.putInt(key + ".result", resultChoice.getSelectedIndex());
        Preferences.putInt(key + ".site", siteChoice.getSelectedIndex());
        Preferences.putInt(key + ".last", lastChoice.getSelectedIndex());
        Preferences.putInt(key + ".include", includeChoice.getSelectedIndex());
        Preferences.put(key + ".confSize", confSizeChoice.getSelectedItem().toString());
        Preferences.put(key + ".conference", conferenceChoice.getSelectedItem().toString());
        Preferences.put(key + ".division", divisionChoice.getSelectedItem().toString());
        Preferences.put(key + ".decidedByMin", decidedByMin.getText());
        Preferences.put(key + ".decidedByMax", decidedByMax.getText());
        Preferences.put(key + ".dateMin", dateMin.getEditor().getText());
        Preferences.put(key + ".dateMax", dateMax.getEditor().getText());
        Preferences.putInt(key + ".opponentChoice", opponentListChoice.getSelectedIndex());
        ArrayList list = opponentList.getSelection();
        Preferences.putInt(key + ".opponentCount", list.size());
        //noinspection StringConcatenationInLoop
        for (int i = 0; i < list.size(); i++) {
            Preferences.put(key + ".opponent" + i, (String) list.get(i));
        }
        list = competitionList.getSelection();
        Preferences.putInt(key + ".competitionCount", list.size());
        //noinspection StringConcatenationInLoop
        for (int i = 0; i < list.size(); i++) {
            Preferences.put(key + ".competition" + i, ((Competition) list.get(i)).getId());
        }
    }

    // Stores display text rather than indices except for include (an ordinal) and the opponent
    // mode. "games" therefore holds text such as "5 games", and competitions are stored as id
    // strings.
    public void saveState(DataTree splits) {
        splits.put("result", resultChoice.getSelectedItem().toString());
        splits.put("site", siteChoice.getSelectedItem().toString());
        splits.put("games", lastChoice.getSelectedItem().toString());
        splits.put("include", ((StatsClient.PlayerInclude) includeChoice.getSelectedItem()).ordinal());
        splits.put("confSize", confSizeChoice.getSelectedItem().toString());
        splits.put("conference", conferenceChoice.getSelectedItem().toString());
        splits.put("division", divisionChoice.getSelectedItem().toString());
        splits.put("decidedByMin", decidedByMin.getText());
        splits.put("decidedByMax", decidedByMax.getText());
        splits.put("dateMin", dateMin.getEditor().getText());
        splits.put("dateMax", dateMax.getEditor().getText());
        splits.put("opponentChoice", opponentListChoice.getSelectedIndex());
        List<String> list = opponentList.getSelection();
        splits.put("opponents", list.toArray(new String[list.size()]));
        list = getCompetitions();
        splits.put("competitions", list.toArray(new String[list.size()]));
    }

    // lastLeague and lastTeam come from the saved values, so when the client has since moved to
    // another league or team, the closing updateControls clears the selections tied to the old
    // one. Each value falls back to its no-filter default when the key is missing.
    public void restoreState(String key, StatsClient client) {
        lastLeague = Preferences.get(key + ".lastLeague", client.getLeague());
        lastTeam = Preferences.get(key + ".lastTeam", client.getTeam());

        resultChoice.setSelectedIndex(Preferences.getInt(key + ".result", 0));
        siteChoice.setSelectedIndex(Preferences.getInt(key + ".site", 0));
        lastChoice.setSelectedIndex(Preferences.getInt(key + ".last", 0));
        includeChoice.setSelectedIndex(Preferences.getInt(key + ".include", 0));
        String confSize = Preferences.get(key + ".confSize", " - - ");
        confSizeChoice.setSelectedItem(confSize);
        // A saved value missing from the current list is ignored by setSelectedItem, so it is
        // appended and selected. For example, "East" saved while the list holds only " - - " ends
        // up as a second entry and is selected.
        if (!confSize.equals(confSizeChoice.getSelectedItem())) {
            confSizeChoice.addItem(confSize);
            confSizeChoice.setSelectedItem(confSize);
        }

        String conference = Preferences.get(key + ".conference", " - - ");
        // For basketball, a one-character stored value is read back as an index into the fixed
        // choices instead of as text.
        if (Data.getSport() == Sport.BASKETBALL && conference.length() == 1) {
            conferenceChoice.setSelectedIndex(Preferences.getInt(key + ".conference", 0));
        } else {
            conferenceChoice.setSelectedItem(conference);
            if (!conference.equals(conferenceChoice.getSelectedItem())) {
                conferenceChoice.addItem(conference);
                conferenceChoice.setSelectedItem(conference);
            }
        }

        String division = Preferences.get(key + ".division", " - - ");
        divisionChoice.setSelectedItem(division);
        if (!division.equals(divisionChoice.getSelectedItem())) {
            divisionChoice.addItem(division);
            divisionChoice.setSelectedItem(division);
        }

        decidedByMin.setText(Preferences.get(key + ".decidedByMin", ""));
        decidedByMax.setText(Preferences.get(key + ".decidedByMax", ""));
        // Editor text is set first, then the text is parsed with the picker's first format. An
        // empty or unparsable string throws ParseException and clears the date.
        dateMin.getEditor().setText(Preferences.get(key + ".dateMin", ""));
        dateMax.getEditor().setText(Preferences.get(key + ".dateMax", ""));
        try {
            dateMin.setDate(dateMin.getFormats()[0].parse(Preferences.get(key + ".dateMin", "")));
        } catch (ParseException e) {
            dateMin.setDate(null);
        }
        try {
            dateMax.setDate(dateMax.getFormats()[0].parse(Preferences.get(key + ".dateMax", "")));
        } catch (ParseException e) {
            dateMax.setDate(null);
        }

        // Opponents and games are restored exactly as saved, all ticked; the candidate entries are
        // only loaded again when a dialog opens.
        opponentListChoice.setSelectedIndex(Preferences.getInt(key + ".opponentChoice", 0));
        int count = Preferences.getInt(key + ".opponentCount", 0);
        opponentList.removeAll();
        for (int i = 0; i < count; i++) {
            String id = Preferences.get(key + ".opponent" + i, null);
            if (id != null) {
                opponentList.add(id, true);
            }
        }
        count = Preferences.getInt(key + ".competitionCount", 0);
        competitionList.removeAll();
        for (int i = 0; i < count; i++) {
            String id = Preferences.get(key + ".competition" + i, null);
            if (id != null) {
                competitionList.add(new Competition(id), true);
            }
        }
        updateControls(client);
    }

    // lastLeague and lastTeam are taken from the client, so the closing updateControls sees no
    // change and keeps the restored selections.
    public void restoreState(DataTree splits, StatsClient client) {
        lastLeague = client.getLeague();
        lastTeam = client.getTeam();

        resultChoice.setSelectedItem(splits.getString("result", " - - "));
        siteChoice.setSelectedItem(splits.getString("site", " - - "));
        lastChoice.setSelectedItem(splits.getString("games", " - - "));
        // The stored ordinal indexes PlayerInclude.values(); a missing key gives 0, the first
        // constant.
        includeChoice.setSelectedItem(StatsClient.PlayerInclude.values()[splits.getInteger("include", 0)]);
        String confSize = splits.getString("confSize", " - - ");
        confSizeChoice.setSelectedItem(confSize);
        if (!confSize.equals(confSizeChoice.getSelectedItem())) {
            confSizeChoice.addItem(confSize);
            confSizeChoice.setSelectedItem(confSize);
        }
        String conference = splits.getString("conference", " - - ");
        conferenceChoice.setSelectedItem(conference);
        if (!conference.equals(conferenceChoice.getSelectedItem())) {
            conferenceChoice.addItem(conference);
            conferenceChoice.setSelectedItem(conference);
        }
        String division = splits.getString("division", " - - ");
        divisionChoice.setSelectedItem(division);
        if (!division.equals(divisionChoice.getSelectedItem())) {
            divisionChoice.addItem(division);
            divisionChoice.setSelectedItem(division);
        }
        decidedByMin.setText(splits.getString("decidedByMin", ""));
        decidedByMax.setText(splits.getString("decidedByMax", ""));
        try {
            dateMin.setDate(dateMin.getFormats()[0].parse(splits.getString("dateMin", "")));
        } catch (ParseException e) {
            dateMin.setDate(null);
        }
        try {
            dateMax.setDate(dateMax.getFormats()[0].parse(splits.getString("dateMax", "")));
        } catch (ParseException e) {
            dateMax.setDate(null);
        }

        // Every restored opponent name is ticked; the mode comes back as its stored index.
        opponentListChoice.setSelectedIndex(splits.getInteger("opponentChoice", 0));
        String[] opponents = splits.getStringArray("opponents");
        opponentList.removeAll();
        if (opponents != null) {
            opponentList.add(opponents);
            opponentList.selectAll();
        }
        // The array variable is reused for the competition ids, which are wrapped as Competition
        // entries and all ticked.
        opponents = splits.getStringArray("competitions");
        competitionList.removeAll();
        if (opponents != null) {
            for (String id : opponents) {
                competitionList.add(new Competition(id));
            }
            competitionList.selectAll();
        }
        updateControls(client);
    }

    // Copies another Splits object's values into the controls. Unlike the DataTree form, this
    // works from typed values: the game count, Date objects and Integer margins.
    public void restoreState(StatsClient.Splits splits, StatsClient client) {
        lastLeague = client.getLeague();
        lastTeam = client.getTeam();

        resultChoice.setSelectedItem(splits.getResult());
        siteChoice.setSelectedItem(splits.getSite());
        // A count of 0 maps to the marker; any other count n maps to the text "n games", which is
        // the entry at index n.
        lastChoice.setSelectedItem(splits.getLast() == 0 ? " - - " : splits.getLast() + " games");
        includeChoice.setSelectedItem(splits.getPlayerInclude());
        String confSize = splits.getConfSize();
        confSizeChoice.setSelectedItem(confSize);
        if (!confSize.equals(confSizeChoice.getSelectedItem())) {
            confSizeChoice.addItem(confSize);
            confSizeChoice.setSelectedItem(confSize);
        }
        String conference = splits.getConference();
        conferenceChoice.setSelectedItem(conference);
        if (!conference.equals(conferenceChoice.getSelectedItem())) {
            conferenceChoice.addItem(conference);
            conferenceChoice.setSelectedItem(conference);
        }
        String division = splits.getDivision();
        divisionChoice.setSelectedItem(division);
        if (!division.equals(divisionChoice.getSelectedItem())) {
            divisionChoice.addItem(division);
            divisionChoice.setSelectedItem(division);
        }
        decidedByMin.setText(splits.getPointSpreadMin() == null ? "" : splits.getPointSpreadMin().toString());
        decidedByMax.setText(splits.getPointSpreadMax() == null ? "" : splits.getPointSpreadMax().toString());
        dateMin.setDate(splits.getDateMin());
        dateMax.setDate(splits.getDateMax());
        List<String> opponents = splits.getOpponents();
        // No list gives Disabled (0), an include list gives Include (1), and an exclude list gives
        // Exclude (2).
        opponentListChoice.setSelectedIndex(opponents == null ? 0 : splits.isOpponentsInclude() ? 1 : 2);
        opponentList.removeAll();
        if (opponents != null && opponents.size() > 0) {
            // Only the first entry is checked: when it is the placeholder and the client is not a
            // template, the list holds just the current team name.
            if (opponents.get(0).equals("MY TEAM") && !client.isTemplate()) {
                opponentList.add(Data.getTeam());
            } else {
                opponentList.add(new Vector(opponents));
            }
            opponentList.selectAll();
        }
        List<String> competitions = splits.getCompetitions();
        competitionList.removeAll();
        if (competitions != null) {
            for (String id : competitions) {
                competitionList.add(new Competition(id));
            }
            competitionList.selectAll();
        }
        updateControls(client);
    }

    // Returns every filter to index 0 or empty. Opponent and game entries stay in their lists but
    // are unticked, and parent, lastLeague and lastTeam are left unchanged.
    public void resetState() {
        resultChoice.setSelectedIndex(0);
        siteChoice.setSelectedIndex(0);
        lastChoice.setSelectedIndex(0);
        includeChoice.setSelectedIndex(0);
        confSizeChoice.setSelectedIndex(0);
        conferenceChoice.setSelectedIndex(0);
        divisionChoice.setSelectedIndex(0);
        decidedByMin.setText("");
        decidedByMax.setText("");
        dateMin.setDate(null);
        dateMax.setDate(null);
        opponentList.clearSelection();
        opponentListChoice.setSelectedIndex(0);
        competitionList.clearSelection();
    }

    // Static, so it is shared by every SplitsPanel. Changing selections here fires listeners that
    // can call back into updateControls, and the guard makes those nested calls return at once;
    // finally always resets it.
    private static boolean updateGuard = false;

    public void updateControls(StatsClient client) {
        if (updateGuard) {
            return;
        }

        updateGuard = true;
        try {
            parent = client;
            // Conference, division and opponent names belong to one league, so a league change
            // clears them.
            if (!client.getLeague().equals(lastLeague)) {
                opponentList.clearSelection();
                conferenceChoice.setSelectedIndex(0);
                divisionChoice.setSelectedIndex(0);
            }

            // The "MY TEAM" placeholder is valid only in templates, and real names only outside
            // them. For example, a template whose first ticked name is "MY TEAM" compares true
            // with true and keeps the selection.
            if (opponentList.hasSelection() && opponentList.getSelection().get(0).equals("MY TEAM") != client.isTemplate()) {
                opponentList.clearSelection();
            }

            // For the same team, ticked games are requeried so that games no longer matching the
            // season, phase or player drop out; a new team clears them.
            if (lastTeam != null && lastTeam.equals(client.getTeam())) {
                if (competitionList.getSelection().size() > 0) {
                    updateCompetitionList(client);
                }
            } else {
                competitionList.clearSelection();
            }

            lastLeague = client.getLeague();
            lastTeam = client.getTeam();

            // && binds tighter than ||: Box Score, or Competition Stats with a player chosen, and
            // only for a resolved league not containing "NCAA". Competition Stats with no player
            // gives false.
            boolean includeEnabled = (client.getMode().equals("Box Score") || client.getMode().equals("Competition Stats") && client.getPlayer() != null) && !client.getLeagueResolved().contains("NCAA");
            includeLabel.setVisible(includeEnabled);
            includeChoice.setVisible(includeEnabled);

            boolean teamEnabled = true;
            boolean contextEnabled = true;
            boolean gamesAllowed = true;
            // Last-N and game picking are allowed only when the include choice is hidden or set to
            // CURRENT.
            boolean lastAllowed = !includeEnabled || includeChoice.getSelectedItem() == StatsClient.PlayerInclude.CURRENT;
            // Including specific opponents turns off the team filters; ticked games outside a
            // template turn off both team and context filters.
            if (opponentListChoice.getSelectedIndex() == 1) {
                teamEnabled = false;
            }
            if (client.isTemplate()) {
                gamesAllowed = false;
            } else {
                if (competitionList.getSelection().size() > 0) {
                    teamEnabled = false;
                    contextEnabled = false;
                }
            }

            divisionLabel.setEnabled(teamEnabled);
            divisionChoice.setEnabled(teamEnabled);
            conferenceLabel.setEnabled(teamEnabled);
            conferenceChoice.setEnabled(teamEnabled);
            confSizeLabel.setEnabled(teamEnabled);
            confSizeChoice.setEnabled(teamEnabled);
            // Disabled filters are reset to the marker so they never narrow results while they
            // cannot be seen or changed.
            if (!teamEnabled) {
                divisionChoice.setSelectedIndex(0);
                conferenceChoice.setSelectedIndex(0);
                confSizeChoice.setSelectedIndex(0);
            }

            // Include needs the team filters active, the choice visible, and a stat type other
            // than ranking or percent of team.
            includeChoice.setEnabled(teamEnabled && includeChoice.isVisible() && client.getStatType() != StatsClient.StatType.RANKING && client.getStatType() != StatsClient.StatType.PERCENT_OF_TEAM);
            includeLabel.setEnabled(includeChoice.isEnabled());
            if (!includeChoice.isEnabled()) {
                includeChoice.setSelectedIndex(0);
            }

            resultLabel.setEnabled(contextEnabled);
            resultChoice.setEnabled(contextEnabled);
            siteLabel.setEnabled(contextEnabled);
            siteChoice.setEnabled(contextEnabled);
            dateMinLabel.setEnabled(contextEnabled);
            dateMin.setEnabled(contextEnabled);
            dateMaxLabel.setEnabled(contextEnabled);
            dateMax.setEnabled(contextEnabled);
            decisionMinLabel.setEnabled(contextEnabled);
            decidedByMin.setEnabled(contextEnabled);
            decisionMaxLabel.setEnabled(contextEnabled);
            decidedByMax.setEnabled(contextEnabled);
            if (!contextEnabled) {
                resultChoice.setSelectedIndex(0);
                siteChoice.setSelectedIndex(0);
                dateMin.setDate(null);
                dateMax.setDate(null);
                decidedByMin.setText("");
                decidedByMax.setText("");
            }

            // Last-N also depends on the context filters, a non-ranking stat type and lastAllowed.
            lastChoice.setEnabled(contextEnabled && client.getStatType() != StatsClient.StatType.RANKING && lastAllowed);
            lastLabel.setEnabled(lastChoice.isEnabled());
            if (!lastChoice.isEnabled()) {
                lastChoice.setSelectedIndex(0);
            }

            // Template mode or a non-CURRENT include disables game picking and clears any ticked
            // games.
            competitionEdit.setEnabled(gamesAllowed && lastAllowed);
            competitionLabel.setEnabled(competitionEdit.isEnabled());
            if (!competitionEdit.isEnabled()) {
                competitionList.clearSelection();
            }
            int selectedCount = competitionList.getSelection().size();
            if (selectedCount == 0) {
                competitionEdit.setText(ALL_GAMES);
            } else {
                // For example, 1 gives "1 Game Selected" and 3 gives "3 Games Selected".
                competitionEdit.setText("" + selectedCount + " Game" + (selectedCount > 1 ? "s" : "") + " Selected");
            }

            opponentLabel.setEnabled(contextEnabled);
            opponentEdit.setEnabled(contextEnabled);
            if (!contextEnabled) {
                opponentList.clearSelection();
                opponentListChoice.setSelectedIndex(0);
            }
            selectedCount = opponentList.getSelection().size();
            if (selectedCount == 0) {
                opponentEdit.setText(ALL_OPPONENTS);
            } else {
                if (opponentListChoice.getSelectedIndex() == 2) {
                    // In Exclude mode the caption reads, for example, "Exclude 2 Opponents".
                    opponentEdit.setText("Exclude " + selectedCount + " Opponent" + (selectedCount > 1 ? "s" : ""));
                } else {
                    opponentEdit.setText("" + selectedCount + " Opponent" + (selectedCount > 1 ? "s" : "") + " Selected");
                }
            }
            boolean enabled = opponentListChoice.getSelectedIndex() > 0;
            opponentList.setEnabled(enabled);
            opponentAll.setEnabled(enabled);
            opponentNone.setEnabled(enabled);
            // For basketball, division is available only in the NBA, and conference size stays
            // hidden.
            if (Data.getSport() == Sport.BASKETBALL) {
                divisionChoice.setEnabled(teamEnabled && lastLeague != null && lastLeague.equals("NBA"));
            } else {
                // NCAAF requeries the distinct conference sizes on every update and keeps the
                // current size when it is still listed; other non-basketball leagues reset size to
                // the marker and disable it.
                if ("NCAAF".equals(lastLeague)) {
                    confSizeChoice.setEnabled(teamEnabled);
                    String current = confSizeChoice.getSelectedItem().toString();
                    List<String> conferenceSizes = StatsManager.queryList("select distinct Team.confSize from Team inner join League on Team.leagueid=League.id where League.Nick=?", lastLeague);
                    conferenceSizes.add(0, " - - ");
                    confSizeChoice.setModel(new DefaultComboBoxModel(conferenceSizes.toArray()));
                    confSizeChoice.setSelectedItem(current);
                } else {
                    confSizeChoice.setSelectedIndex(0);
                    confSizeChoice.setEnabled(false);
                }
            }
        } finally {
            updateGuard = false;
        }
    }

    // Uses the stored parent, so updateControls(StatsClient) must have run at least once.
    private void updateControls() {
        updateControls(parent);
    }

    public String getConference() {
        return conferenceChoice.getSelectedItem().toString();
    }

    public String getSite() {
        return siteChoice.getSelectedItem().toString();
    }

    // The index equals the game count, so 0 (the marker) means no limit.
    public int getLast() {
        return lastChoice.getSelectedIndex();
    }

    public String getResult() {
        return resultChoice.getSelectedItem().toString();
    }

    // This panel has no month filter; the null result makes equals and hashCode treat month as
    // unset.
    public Month getMonth() {
        return null;
    }

    // This panel has no weekday filter.
    public String getWeekday() {
        return null;
    }

    // Always the no-filter marker; opponent filtering goes through getOpponents.
    @Deprecated
    public String getOpponent() {
        return " - - ";
    }

    public String getConfSize() {
        return confSizeChoice.getSelectedItem().toString();
    }

    public String getDivision() {
        return divisionChoice.getSelectedItem().toString();
    }

    // While the choice is hidden, CURRENT is reported whatever the combo holds.
    public StatsClient.PlayerInclude getPlayerInclude() {
        if (includeChoice.isVisible()) {
            return (StatsClient.PlayerInclude) includeChoice.getSelectedItem();
        }
        return StatsClient.PlayerInclude.CURRENT;
    }

    // Returns a new list of ticked game ids, empty when nothing is ticked.
    public List<String> getCompetitions() {
        List<String> competitionIDs = new ArrayList<String>();
        for (Competition competition : competitionList.getSelection()) {
            competitionIDs.add(competition.getId());
        }
        return competitionIDs;
    }

    // Ticked games always act as an include filter.
    public boolean isCompetitionsInclude() {
        return true;
    }

    public boolean isCompetitionsIncludeOnly() {
        return true;
    }

    public List<String> getOpponents() {
        return opponentList.getSelection();
    }

    // Disabled (0) and Include (1) both report true; only Exclude (2) gives false.
    public boolean isOpponentsInclude() {
        return opponentListChoice.getSelectedIndex() < 2;
    }

    // For example, "7" gives 7, while empty text throws NumberFormatException and gives null.
    public Integer getPointSpreadMin() {
        try {
            return Integer.parseInt(decidedByMin.getText());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public Integer getPointSpreadMax() {
        try {
            return Integer.parseInt(decidedByMax.getText());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // An empty editor counts as no date, so clearing the text drops the bound before the picker
    // commits.
    public Date getDateMin() {
        return dateMin.getEditor().getText() == null || dateMin.getEditor().getText().equals("") ? null : dateMin.getDate();
    }

    public Date getDateMax() {
        return dateMax.getEditor().getText() == null || dateMax.getEditor().getText().equals("") ? null : dateMax.getDate();
    }

    // Compares filter values with any Splits, not only another panel, checking each pair in a
    // null-safe way. Weekday is not compared.
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof StatsClient.Splits)) {
            return false;
        }

        StatsClient.Splits splits = (StatsClient.Splits) o;

        if (getConference() != null ? !getConference().equals(splits.getConference()) : splits.getConference() != null) {
            return false;
        }
        if (getConfSize() != null ? !getConfSize().equals(splits.getConfSize()) : splits.getConfSize() != null) {
            return false;
        }
        if (getDateMin() != null ? !getDateMin().equals(splits.getDateMin()) : splits.getDateMin() != null) {
            return false;
        }
        if (getDateMax() != null ? !getDateMax().equals(splits.getDateMax()) : splits.getDateMax() != null) {
            return false;
        }
        if (getDivision() != null ? !getDivision().equals(splits.getDivision()) : splits.getDivision() != null) {
            return false;
        }
        if (getLast() != splits.getLast()) {
            return false;
        }
        if (getPlayerInclude() != null ? !getPlayerInclude().equals(splits.getPlayerInclude()) : splits.getPlayerInclude() != null) {
            return false;
        }
        if (getPointSpreadMin() != null ? !getPointSpreadMin().equals(splits.getPointSpreadMin()) : splits.getPointSpreadMin() != null) {
            return false;
        }
        if (getPointSpreadMax() != null ? !getPointSpreadMax().equals(splits.getPointSpreadMax()) : splits.getPointSpreadMax() != null) {
            return false;
        }
        if (getResult() != null ? !getResult().equals(splits.getResult()) : splits.getResult() != null) {
            return false;
        }
        if (getSite() != null ? !getSite().equals(splits.getSite()) : splits.getSite() != null) {
            return false;
        }
        if (getMonth() != null ? !getMonth().equals(splits.getMonth()) : splits.getMonth() != null) {
            return false;
        }

        if (isCompetitionsInclude() != splits.isCompetitionsInclude()) {
            return false;
        }
        if (isCompetitionsIncludeOnly() != splits.isCompetitionsIncludeOnly()) {
            return false;
        }
        if (isOpponentsInclude() != splits.isOpponentsInclude()) {
            return false;
        }

        // When this side is null, an empty list on the other side still counts as equal.
        if (getCompetitions() != null ? !getCompetitions().equals(splits.getCompetitions()) : splits.getCompetitions() != null && splits.getCompetitions().size() != 0) {
            return false;
        }
        if (getOpponents() != null ? !getOpponents().equals(splits.getOpponents()) : splits.getOpponents() != null && splits.getOpponents().size() != 0) {
            return false;
        }
        return true;
    }

    // Uses 31 as the multiplier over the filter values and 11 for the three flags. It is computed
    // from the live controls, so the value changes whenever a filter changes.
    public int hashCode() {
        int hash = 0;
        if (getConference() != null) {
            hash = hash * 31 + getConference().hashCode();
        }
        if (getConfSize() != null) {
            hash = hash * 31 + getConfSize().hashCode();
        }
        if (getDateMin() != null) {
            hash = hash * 31 + getDateMin().hashCode();
        }
        if (getDateMax() != null) {
            hash = hash * 31 + getDateMax().hashCode();
        }
        if (getDivision() != null) {
            hash = hash * 31 + getDivision().hashCode();
        }
        if (getMonth() != null) {
            hash = hash * 31 + getMonth().hashCode();
        }
        if (getPlayerInclude() != null) {
            hash = hash * 31 + getPlayerInclude().hashCode();
        }
        if (getPointSpreadMin() != null) {
            hash = hash * 31 + getPointSpreadMin().hashCode();
        }
        if (getPointSpreadMax() != null) {
            hash = hash * 31 + getPointSpreadMax().hashCode();
        }
        if (getResult() != null) {
            hash = hash * 31 + getResult().hashCode();
        }
        if (getSite() != null) {
            hash = hash * 31 + getSite().hashCode();
        }
        if (getCompetitions() != null) {
            hash = hash * 31 + getCompetitions().hashCode();
        }
        if (getOpponents() != null) {
            hash = hash * 31 + getOpponents().hashCode();
        }
        hash = hash * 31 + getLast();
        hash = hash * 11 + (isCompetitionsInclude() ? 1 : 0);
        hash = hash * 11 + (isCompetitionsIncludeOnly() ? 1 : 0);
        hash = hash * 11 + (isOpponentsInclude() ? 1 : 0);
        return hash;
    }

    // Wraps a game id for the check list. Equality and hash use the id alone, so entries built
    // from the same id match in contains; the display text is loaded lazily.
    class Competition {
        private String id;

        private String description;

        Competition(String id) {
            this.id = id;
        }

        String getDescription() {
            // A null result leaves description null, so the query runs again on the next call.
            if (description == null) {
                // Builds an HTML line: the start date in Data's pattern, " @ " when the team
                // played away, the opponent's name and nick, a green W, a red L or a blank for a
                // tie, then the score. For example, 80 to 75 gives W and "80-75".
                String query = "select CONCAT('<html>', FORMATDATETIME(Competition.start, '" + Data.getDatePattern() + "'), " +
                        "CASEWHEN(Competition.hometeamid=Team.id, ' ', ' @ '), Opponent.Name, ' ', Opponent.Nick, " +
                        "CASEWHEN(TS.points > OTS.points, ' <font color=\"green\">W</font> ', CASEWHEN(TS.points < OTS.points, ' <font color=\"red\">L</font> ', ' ')), " +
                        "TS.points, '-', OTS.points )\n" +
                        "from Competition " +
                        "inner join Team on Competition.hometeamid=Team.id or Competition.awayteamid=Team.id\n" +
                        "inner join CompetitionTeamStats as TS on Competition.id=TS.competitionid and TS.teamid=Team.id\n" +
                        "inner join Team as Opponent on Opponent.id = CASEWHEN(Competition.hometeamid=Team.id, Competition.awayteamid, Competition.hometeamid)\n" +
                        "inner join CompetitionTeamStats as OTS on Competition.id=OTS.competitionid and OTS.teamid=Opponent.id\n" +
                        "inner join League on League.id=Team.leagueid\n" +
                        "WHERE Competition.id=? and Team.Name=? and League.Nick=?";
                // Reads the team and league from parent, so updateControls must have set it before
                // any entry is shown.
                description = StatsManager.queryString(
                        query,
                        id,
                        parent.getTeam(),
                        parent.getLeague());
            }
            return description;
        }

        public String getId() {
            return id;
        }

        public String toString() {
            return getDescription();
        }

        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            Competition that = (Competition) o;

            if (id != null ? !id.equals(that.id) : that.id != null) {
                return false;
            }

            return true;
        }

        public int hashCode() {
            return (id != null ? id.hashCode() : 0);
        }
    }

    // Month names with one-based numbers. toString capitalizes only the first letter, so SEPTEMBER
    // shows as "September"; toNumber and getMonth convert between a month and 1 to 12.
    public static enum Month {
        JANUARY, FEBRUARY, MARCH, APRIL, MAY, JUNE, JULY, AUGUST, SEPTEMBER, OCTOBER, NOVEMBER, DECEMBER;

        public String toString() {
            String name = name();
            return name.substring(0, 1) + name.substring(1).toLowerCase();
        }

        public int toNumber() {
            return ordinal() + 1;
        }

        public static Month getMonth(int index) {
            // getMonth(1) returns JANUARY; an index outside 1 to 12 throws
            // ArrayIndexOutOfBoundsException.
            return values()[index - 1];
        }
    }
}
