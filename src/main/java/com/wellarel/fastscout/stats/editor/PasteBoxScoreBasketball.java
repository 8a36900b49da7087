/*
 * A modal dialog that takes a basketball box score from the clipboard, shows it in a preview
 * table, and writes each player's stats into the home or away BoxScoreEditor's table model.
 * Clipboard data is read either as table data or as plain text, which parseStatCrewBoxScore splits
 * into a grid whose row 0 holds the column headings. On OK, applyPreviewData maps each heading
 * through columnMap to a target column or to a special handling code, and finds each player's row
 * with findPlayerRow. Unknown players are resolved through a PlayerMapping lookup or by asking the
 * user to map or create a player, which writes to the database through the shared Connection.
 */
package com.wellarel.fastscout.stats.editor;

import com.wellarel.commons.ui.ArrayList2DTableModel;
import com.wellarel.commons.ui.ProgressWindow;
import com.wellarel.commons.ui.editor.HtmlEditor;
import com.wellarel.commons.ui.editor.TransferHelper;
import com.wellarel.commons.ui.layout.BorderPanel;
import com.wellarel.commons.ui.layout.BottomPanel;
import com.wellarel.commons.ui.layout.FlowPanel;
import com.wellarel.commons.ui.layout.JInsetPanel;
import com.wellarel.commons.ui.layout.LeftSidePanel;
import com.wellarel.commons.ui.layout.MatrixPanel;
import com.wellarel.commons.util.ArrayList2D;
import com.wellarel.commons.util.URLUtils;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;

import org.apache.commons.lang.mutable.MutableInt;

public class PasteBoxScoreBasketball extends JDialog
{
    /**
     * The two editors being filled; the radio buttons choose which one receives the pasted rows,
     * and each editor also supplies team names and ids for the labels and URL buttons.
     */
    BoxScoreEditor homeEditor;
    BoxScoreEditor awayEditor;
    Connection conn;
    int seasonId;

    ButtonGroup choices = new ButtonGroup();
    JRadioButton homeChoice;
    JRadioButton awayChoice;
    /**
     * Holds the parsed clipboard grid: row 0 is the heading row and later rows are players, and
     * every getItem call reads from this model.
     */
    ArrayList2DTableModel<String> previewData = new ArrayList2DTableModel<String>(new ArrayList2D<String>(), true);
    JTable previewTable = new JTable(previewData);
    JScrollPane scroll = new JScrollPane(previewTable);
    JButton pasteData = new JButton(new AbstractAction("Fetch Clipboard") {
        public void actionPerformed(ActionEvent ev)
        {
            fetchClipboardData();
        }
    });

    JLabel homeLabel;
    JLabel awayLabel;
    JLabel homeURLLabel;
    JLabel awayURLLabel;

    JButton gotoHomeTeamURLButton = new JButton(new AbstractAction("Goto Team URL") {
        public void actionPerformed(ActionEvent ev)
        {
            gotoTeamURL(homeEditor.homeTeamId);
        }
    });
    JButton setHomeTeamURLButton = new JButton(new AbstractAction("Set Team URL") {
        public void actionPerformed(ActionEvent ev)
        {
            setTeamURL(homeEditor.homeTeamId, homeEditor.homeTeam, homeURLLabel);
        }
    });
    JButton gotoAwayTeamURLButton = new JButton(new AbstractAction("Goto Team URL") {
        public void actionPerformed(ActionEvent ev)
        {
            gotoTeamURL(awayEditor.awayTeamId);
        }
    });
    JButton setAwayTeamURLButton = new JButton(new AbstractAction("Set Team URL") {
        public void actionPerformed(ActionEvent ev)
        {
            setTeamURL(awayEditor.awayTeamId, awayEditor.awayTeam, awayURLLabel);
        }
    });

    JButton okButton = new JButton(new AbstractAction("OK") {
        public void actionPerformed(ActionEvent ev)
        {
            applyPreviewData();
        }
    });
    JButton cancelButton = new JButton(new AbstractAction("Cancel") {
        public void actionPerformed(ActionEvent ev)
        {
            setVisible(false);
        }
    });

    /**
     * Negative values are handling codes that applyPreviewData treats specially; non-negative
     * values are column indices in the editor's table model where the number is written.
     */
    private static final int SKIP_COLUMN = -1;
    private static final int POSITION_GS = -2;
    private static final int MINUTES_PLAYED = -3;
    private static final int COMPUTE_DEF_REBOUNDS = -4;
    private static final int PLAYER_NUMBER = -5;
    private static final int PLAYER_NAME = -6;
    /**
     * A second heading that maps to this value inside one row of headings is redirected to column
     * 5 in applyPreviewData, and the parser inserts a position column before it when it directly
     * follows the name.
     */
    private static final int FGM_COLUMN = 3;
    /**
     * Keys are upper-case headings, because findDataColumn upper-cases before lookup; several
     * aliases share a target, so "FGM", "FGM-A" and "FG-FGA" all land in column 3. Headings that
     * are not keys become SKIP_COLUMN.
     */
    static Map<String,Integer> columnMap = new HashMap<String,Integer>();
    static
    {
        columnMap.put("POS", POSITION_GS);
        columnMap.put("P", POSITION_GS);
        columnMap.put("MIN", MINUTES_PLAYED);
        columnMap.put("FGM", FGM_COLUMN);
        columnMap.put("FGA", 4);
        columnMap.put("FGM-A", FGM_COLUMN);
        columnMap.put("FGM-FGA", FGM_COLUMN);
        columnMap.put("FG-FGA", FGM_COLUMN);
        columnMap.put("3FG", 5);
        columnMap.put("3FGA", 6);
        columnMap.put("3PM-A", 5);
        columnMap.put("3GM-A", 5);
        columnMap.put("3FGM-3FGA", 5); columnMap.put("FGM3-FGA3", 5);
        columnMap.put("FT", 7);
        columnMap.put("FTA", 8);
        columnMap.put("FTM-A", 7);
        columnMap.put("FTM-FTA", 7);
        columnMap.put("FT-FTA", 7);
        columnMap.put("PTS", 12); columnMap.put("TP", 12);
        columnMap.put("OFF REB", 9); columnMap.put("OFF-DEF", 9); columnMap.put("OREB", 9); columnMap.put("OFF", 9); columnMap.put("OF", 9); columnMap.put("O", 9);
        columnMap.put("DEF REB", 10); columnMap.put("DE", 10); columnMap.put("DEF", 10); columnMap.put("DREB", 10); columnMap.put("D", 10);
        columnMap.put("TOT REB", SKIP_COLUMN); columnMap.put("TOT", SKIP_COLUMN);
        // A single REB heading holds total rebounds, so its value is turned into column 10 by
        // subtracting the column after it.
        columnMap.put("REB", COMPUTE_DEF_REBOUNDS);
        columnMap.put("AST", 13); columnMap.put("A", 13);
        columnMap.put("TO", 14);
        columnMap.put("S", 16); columnMap.put("ST", 16); columnMap.put("STL", 16);
        columnMap.put("BLKS", 15); columnMap.put("BLK", 15); columnMap.put("BS", 15);
        columnMap.put("PF", 11); columnMap.put("FOULS", 11);
        columnMap.put("##", PLAYER_NUMBER); // skip player number
        columnMap.put("#", PLAYER_NUMBER); // skip player number
        columnMap.put("PLAYER", PLAYER_NAME);
        columnMap.put("PLAYER NAME", PLAYER_NAME);
    }

    /**
     * Because the dialog is modal, setVisible(true) at the end blocks, and the constructor returns
     * only after OK or Cancel hides it.
     */
    public PasteBoxScoreBasketball(JFrame parentFrame, BoxScoreEditor homeTab, BoxScoreEditor awayTab, Connection conn, int seasonId)
    {
        super(parentFrame, "Paste Data", true);
        this.homeEditor = homeTab;
        this.awayEditor = awayTab;
        this.conn = conn;
        this.seasonId = seasonId;

        // Home is preselected; fetchClipboardData may switch to the away button if the pasted
        // players belong to the away editor.
        homeChoice = new JRadioButton(homeTab.homeTeam);
        awayChoice = new JRadioButton(awayTab.awayTeam);
        choices.add(homeChoice);
        choices.add(awayChoice);
        homeChoice.setSelected(true);
        homeLabel = new JLabel(homeTab.homeTeam+": ");
        awayLabel = new JLabel(awayTab.awayTeam+": ");
        homeURLLabel = new JLabel(getTeamURL(homeTab.homeTeamId));
        awayURLLabel = new JLabel(getTeamURL(awayTab.awayTeamId));

        scroll.setPreferredSize(new Dimension(700,400));

        FlowPanel line1 = new FlowPanel(0, 5, 0, new Object[] { "Team:", homeChoice, awayChoice, 5, pasteData });
        FlowPanel line2 = new FlowPanel(0, 5, 0, new Object[] { homeLabel, homeURLLabel, gotoHomeTeamURLButton, setHomeTeamURLButton });
        FlowPanel line3 = new FlowPanel(0, 5, 0, new Object[] { awayLabel, awayURLLabel, gotoAwayTeamURLButton, setAwayTeamURLButton });
        LeftSidePanel instructionsPanel = new LeftSidePanel(0, 5,
                new Object[] {
                        "<html>If the preview is empty, or it looks wrong, try copying the data again, then click 'Fetch Clipboard'.<br>IMPORTANT: For correct data import, please select the title row and the player rows from the source,<br>but don't include the TEAM or Totals row.",
                        line2,
                        line3,
                        line1
        });

        JInsetPanel previewPanel = new BorderPanel(new Component[] { scroll }).addBorder(BorderFactory.createTitledBorder(" Preview "));
        BottomPanel bottomPanel = new BottomPanel(1, new Object[] { new MatrixPanel(1, 2, 10, 0, new Object[] { okButton, cancelButton }) });
        JInsetPanel borderPanel = new BorderPanel(10, new Component[] { previewPanel, instructionsPanel, null, bottomPanel}).setInsets(10);

        getContentPane().add(borderPanel);
        // The clipboard is read before pack so the preview is filled and the OK button is enabled
        // or disabled when the dialog first appears.
        fetchClipboardData();
        pack();
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        setLocation((screenSize.width-getWidth()) / 2, (screenSize.height-getHeight()) / 2);
        setVisible(true);
    }

    private void gotoTeamURL(int teamId)
    {
        URLUtils.launchURL(getTeamURL(teamId));
    }

    /**
     * Prompts with the current URL as the default; a null result means the user cancelled and
     * nothing is written. The update runs first, and an insert is done only when it changed no
     * rows, so a team gets at most one row from this path.
     */
    private void setTeamURL(int homeTeamId, String team, JLabel urlLabel)
    {
        String currentURL = getTeamURL(homeTeamId);
        Object result = JOptionPane.showInputDialog(null, "Enter Schedule URL for "+team, "Set Team Schedule URL",
                            JOptionPane.INFORMATION_MESSAGE, null, null, currentURL);
        if (result != null) {
            String newURL = result.toString();
            try {
                PreparedStatement stat = conn.prepareStatement("Update TeamURL Set ScheduleURL=? WHERE TeamID=?");
                stat.setString(1, newURL);
                stat.setInt(2, homeTeamId);
                int rows = stat.executeUpdate();
                stat.close();
                if (rows == 0) {
                    PreparedStatement insert = conn.prepareStatement("INSERT INTO TeamURL (TeamID, ScheduleURL) VALUES (?,?)");
                    insert.setInt(1, homeTeamId);
                    insert.setString(2, newURL);
                    insert.executeUpdate();
                    insert.close();
                }
                // The label is updated only after the database write succeeds; on SQLException the
                // stack trace is printed and the label keeps its old text.
                urlLabel.setText(newURL);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Falls back to a fixed default URL when the team has no TeamURL row or the query throws.
     */
    private String getTeamURL(int teamId)
    {
        String teamURL = "http://www.google.com";
        try {
            PreparedStatement stat2 = conn.prepareStatement("SELECT ScheduleURL FROM TeamURL WHERE TeamID=?");
            stat2.setInt(1, teamId);
            ResultSet results2 = stat2.executeQuery();
            if (results2.next()) {
                teamURL = results2.getString(1);
                results2.close();
            }
        } catch (SQLException e) {}
        return teamURL;
    }

    /**
     * Fills the preview from the clipboard, then picks the team whose editor knows one of the
     * pasted players. Table data from the cleaner is used directly; other non-list content is
     * treated as text and parsed. OK is enabled only when one of those paths produced data.
     */
    private void fetchClipboardData()
    {
        boolean clipboardChecked = TransferHelper.checkClipboard(3);
        boolean dataIsAvailable = false;
        if (clipboardChecked && TransferHelper.isTable()) {
            previewData.setTable(TransferHelper.getCleaner().getTableData());
            dataIsAvailable = true;
        } else if (clipboardChecked && !TransferHelper.isList()) {
            try {
                String strResult = null;
                if (TransferHelper.getCleaner() != null) {
                    String result = TransferHelper.getCleaner().getResult();
                    // HTML that uses <br> line breaks is turned into plain text so the parser can
                    // split it on newlines; otherwise the plain string flavor is used.
                    if (result.matches("(?is:.*<br ?/?>.*)"))
                        strResult = HtmlEditor.makePlainText(result);
                }
                if (strResult == null)
                    strResult = TransferHelper.getTransferString(DataFlavor.stringFlavor);
                ArrayList2D<String> data = parseStatCrewBoxScore(strResult);
                if (data != null) {
                    dataIsAvailable = true;
                    previewData.setTable(data);
                }
            } catch (UnsupportedFlavorException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Team detection: the currently selected team is tried first, and only when none of its
        // players match is the other team tried, which flips the radio button.
        BoxScoreEditor tab = homeChoice.isSelected() ? homeEditor : awayEditor;
        BoxScoreEditor other = homeChoice.isSelected() ? awayEditor : homeEditor;
        ArrayList2D<String> data = previewData.getTable();
        Boolean found = false;
        // The noQuery flags are raised on both models during the search and lowered again
        // afterwards. The search calls findPlayerRow with prompting off, so no dialog appears
        // here.
        tab.tableModel.noQuery = true;
        other.tableModel.noQuery = true;
        // Row 0 is the heading row, so the search starts at 1.
        for (int i=1; i<data.getRowCount(); i++) {
            String player = getItem(i, getPlayerColumn());
            if (findPlayerRow(player, tab, false) >= 0) {
                found = true;
                break;
            }
        }
        if (! found) {
            for (int i=1; i<data.getRowCount(); i++) {
                String player = getItem(i, getPlayerColumn());
                if (findPlayerRow(player, other, false) >= 0) {
                    found = true;
                    if (homeChoice.isSelected()) awayChoice.setSelected(true);
                    else homeChoice.setSelected(true);
                    break;
                }
            }
        }
        tab.tableModel.noQuery = false;
        other.tableModel.noQuery = false;
        okButton.setEnabled(dataIsAvailable);
    }

    private ArrayList2D<String> parseStatCrewBoxScore(String strResult)
    {
        String [] strings = strResult.split("\n");
        if (strings.length < 6) return null;
        ArrayList<String> headings = new ArrayList<String>(Arrays.asList(strings[0].trim().split("[\\s]+")));
        if (headings.size() < 6) return null;
        ArrayList<Integer> dataColumns = new ArrayList<Integer>(headings.size());
        for (int i=0; i<headings.size(); i++) {
            int column = findDataColumn(headings.get(i));
            dataColumns.add(column);
            switch (column) {
                // "Player Name" arrives as two tokens, so they are joined into one heading that
                // columnMap still matches. When the next heading is a field-goal column, a "P"
                // position heading is inserted so rows that carry a position letter after the name
                // stay aligned.
                case PLAYER_NAME:
                    if (headings.get(i+1).equalsIgnoreCase("Name")) {
                        headings.set(i, headings.get(i)+" "+headings.get(i+1));
                        headings.remove(i+1);
                    }
                    if (findDataColumn(headings.get(i+1)) == FGM_COLUMN) {
                        headings.add(i+1, "P");
                        dataColumns.add(POSITION_GS);
                        i++;
                    }
                    break;
            }
        }
        ArrayList2D<String> data = new ArrayList2D<String>(strings.length, headings.size());
        for (int i=0; i<headings.size(); i++) {
            data.set(0, i, headings.get(i));
        }
        // One matcher is reused for every line; reset swaps in the next line and clears any region
        // set by pushBack.
        Matcher m = Pattern.compile("\\S+").matcher("");
        for (int i=1; i<strings.length; i++) {
            m.reset(strings[i]);
            for (int j=0; m.find() && j<headings.size(); j++) {
                String value = m.group();
                switch (dataColumns.get(j)) {
                    // A name can span several tokens: tokens are appended until one that is a
                    // single letter, '*' or '-' (a position) or one made only of digits and dashes
                    // (a stat). For "SMITH, JOHN F 3-7", the name becomes "SMITH, JOHN" and "F" is
                    // pushed back for the next column.
                    case PLAYER_NAME:
                        String next = lookAhead(m);
                        while (! next.isEmpty() && ! next.matches("[a-zA-Z*-]") && ! next.matches("[0-9-]+")) {
                            value += " "+next;
                            next = lookAhead(m);
                        }
                        if (! next.isEmpty()) pushBack(m);
                        // Trailing dots such as "JOHN...." are removed from the name.
                        value = value.replaceAll("\\.+$", "");
                        break;
                    case POSITION_GS:
                        // A row without a position puts a number here, so the cell is left empty
                        // and the token is pushed back to be read as the next column's value.
                        if (! value.matches("[a-zA-Z*-]+")) { value = ""; pushBack(m); }
                        break;
                }
                data.set(i, j, value);
            }
        }
        return data;
    }

    /**
     * Consumes the next token, or returns an empty string when the line has none left.
     */
    private String lookAhead(Matcher m)
    {
        return m.find() ? m.group() : "";
    }

    /**
     * Moves the region start back to the last match so the next find returns that same token
     * again.
     */
    private void pushBack(Matcher m)
    {
        m.region(m.start(), m.regionEnd());
    }

    /**
     * Writes every preview row into the selected editor inside a ProgressWindow task. The progress
     * maximum is rows times columns, one step for the player lookup and one per column. The
     * editor's noQuery flag stays raised while writing, then is cleared and doQuery runs before
     * the dialog hides.
     */
    private void applyPreviewData()
    {
        final BoxScoreEditor tab = homeChoice.isSelected() ? homeEditor : awayEditor;
        final ArrayList2D<String> data = previewData.getTable();

        tab.tableModel.noQuery = true;

        new ProgressWindow("Loading Data", true, new ProgressWindow.Task() {
            public void run(ProgressWindow.Status status) throws Exception
            {
                status.setMax(data.getRowCount()*data.getColumnCount());
                for (int i=1; i<data.getRowCount(); i++) {
                    int playerColumn = getPlayerColumn();
                    // The raw name is read without stripping so a trailing '*' survives and marks
                    // a starter, and is then removed before lookup.
                    String player = getItem(i, playerColumn, false);
                    boolean startingPlayer = false;
                    if (player.endsWith("*")) {
                        startingPlayer = true;
                        player = player.substring(0, player.length()-1).trim();
                    }
                    int toRow = findPlayerRow(player, tab, true);
                    status.advance();
                    // An unknown player is skipped after a warning. Progress jumps by columns
                    // minus one because one step was already taken after the lookup. -2 marks a
                    // team or totals row, which is skipped silently.
                    if (toRow == -1) {
                        JOptionPane.showMessageDialog(PasteBoxScoreBasketball.this, "Skipping unknown player '"+player+"'", "Paste Data", JOptionPane.WARNING_MESSAGE);
                        status.setCurrent(status.getCurrent()+data.getColumnCount()-1);
                        continue;
                    } else if (toRow == -2) {
                        continue;
                    }
                    Boolean wasFGM = false;
                    for (int j=0; j<data.getColumnCount(); j++) {
                        String column = getItem(0, j);
                        int dataColumn = findDataColumn(column);
                        // a second field goal column holds the three-pointers
                        if (dataColumn == FGM_COLUMN) {
                            if (wasFGM) {
                                dataColumn = 5;
                            } else {
                                wasFGM = true;
                            }
                        }
                        String value = getItem(i, j);
                        switch (dataColumn) {
                            case SKIP_COLUMN:
                                break;
                            // A name followed only by empty cells is not a stat line, so j is
                            // pushed past the last column to end the row. Otherwise flag column 1
                            // is set true, and column 2 too for starters.
                            case PLAYER_NAME:
                                // if it's a player row, make sure there are stats in the following columns
                                boolean noStats = true;
                                for (int k=j+1; k<data.getColumnCount(); k++) {
                                    String value2 = getItem(i, k);
                                    if (!"".equals(value2)) {
                                        noStats = false;
                                        break;
                                    }
                                }
                                if (noStats) {
                                    j = data.getColumnCount();
                                    continue;
                                } else {
                                    tab.tableModel.setValueAt(true, toRow, 1);
                                    if (startingPlayer) tab.tableModel.setValueAt(true, toRow, 2);
                                }
                                break;
                            case COMPUTE_DEF_REBOUNDS:
                                // Example: REB "7" with "3" in the next column writes "4" to
                                // column 10. The next column's value is read with getNumericItem,
                                // and both values must parse as integers.
                                tab.tableModel.setValueAt(Integer.toString(Integer.parseInt(value) - Integer.parseInt(getNumericItem(i, j+1))), toRow, 10);
                                break;
                            case MINUTES_PLAYED:
                                // Minutes without a colon get ":00" appended, so "32" is stored as
                                // "32:00" in column 17.
                                if (value.indexOf(":") == -1) {
                                    value = value.trim() + ":00";
                                    tab.tableModel.setValueAt(value, toRow, 17);
                                } else {
                                    tab.tableModel.setValueAt(value, toRow, 17);
                                }
                                break;
                            case POSITION_GS:
                                // Any position other than empty or "-" sets column 2 true; the
                                // position text itself is not stored.
                                if (value.equals("") || value.equals("-")) value = "";
                                else tab.tableModel.setValueAt(true, toRow, 2);
                                break;
                            case PLAYER_NUMBER:
                                break;
                            default:
                                // A paired value like "5-10" is split across two adjacent columns:
                                // under "FGM-A", 5 goes to column 3 and 10 to column 4. A single
                                // number goes to the mapped column alone.
                                value = getNumericItem(i, j);
                                if (value.matches("\\d+-\\d+")) {
                                    String [] strings = value.split("-");
                                    tab.tableModel.setValueAt(strings[0], toRow, dataColumn);
                                    tab.tableModel.setValueAt(strings[1], toRow, dataColumn+1);
                                } else {
                                    tab.tableModel.setValueAt(value, toRow, dataColumn);
                                }
                                break;
                        }
                        status.advance();
                    }
                }
            }
        });

        tab.tableModel.noQuery = false;
        tab.tableModel.doQuery();
        setVisible(false);
    }

    /**
     * Box scores that start with a "#" or "##" jersey-number column have the name in column 1;
     * otherwise the name is in column 0.
     */
    private int getPlayerColumn()
    {
        return ("##".equals(getItem(0, 0)) || "#".equals(getItem(0, 0))) ? 1 : 0;
    }

    /**
     * Trailing non-digits are removed after getItem's own stripping, so "12*" becomes "12".
     */
    private String getNumericItem(int i, int j)
    {
        return getItem(i,j).replaceAll("\\D*$", "");
    }

    private String getItem(int i, int j)
    {
        return getItem(i, j, true);
    }

    /**
     * A missing cell reads as an empty string. With stripping on, trailing '-', '*' and '/' are
     * removed, so "Smith*" becomes "Smith".
     */
    private String getItem(int i, int j, boolean stripTrailingChars)
    {
        String rawValue = previewData.getTable().get(i,j);
        if (rawValue == null) return "";
        String value = HtmlEditor.makePlainText(rawValue);
        if (stripTrailingChars) value = value.replaceAll("[-*/]*$", "");
        return value;
    }

    private int findDataColumn(String column)
    {
        Integer value = columnMap.get(column.toUpperCase());
        return value == null ? SKIP_COLUMN : value;
    }

    /**
     * Returns a row index in the editor's model, -2 for a team or totals row, or -1 when not
     * found. It tries the model first, then a name stored in PlayerMapping, then, when
     * promptForConnection is true, asks the user. "Smith, John" is reordered to "John Smith"
     * before any lookup.
     */
    private int findPlayerRow(String playerName, BoxScoreEditor tab, Boolean promptForConnection)
    {
        String orig = playerName;
        if (playerName.contains(" *")) playerName = playerName.replace(" *", "");
        int c = playerName.indexOf(",");
        if (c != -1) {
            playerName = playerName.substring(c+1).trim()+" "+playerName.substring(0,c).trim();
        }
        int result = findPlayerRowInModel(playerName, tab);
        if (result != -1) return result;
        // This check comes after the model lookup, so a model row literally named "Team" still
        // wins.
        if (playerName.equalsIgnoreCase("Team") || playerName.equalsIgnoreCase("Total") || playerName.equalsIgnoreCase("Totals")) return -2;
        String player = null;
        try {
            PreparedStatement stat = conn.prepareStatement(
                    "SELECT Player.Name FROM PlayerMapping INNER JOIN Player ON Player.Id=PlayerMapping.PlayerId WHERE SourceIdentifier=?");
            stat.setString(1, playerName);
            ResultSet results = stat.executeQuery();
            if (results.next())
                player = results.getString(1);
            if (player != null) {
                result = findPlayerRowInModel(player, tab);
                if (result != -1) return result;
            }
        } catch (SQLException e) {
        }
        if (promptForConnection) {
            final String thePlayer = playerName;
            // The user's choice has to leave the anonymous Runnable, which can capture only final
            // locals, so it is carried in a MutableInt that starts at -1 for cancel or no match.
            final MutableInt matched = new MutableInt(-1);
            ProgressWindow.performUITask(new Runnable() {
                public void run()
                {
                    ButtonGroup choices = new ButtonGroup();
                    JRadioButton mapTo = new JRadioButton("Map to: ");
                    JRadioButton createNew = new JRadioButton("Create new Player");
                    choices.add(mapTo);
                    choices.add(createNew);
                    mapTo.setSelected(true);
                    JComboBox comboBox = new JComboBox(tab.playerNames);
                    // With no players in the editor, only creating a new player can be chosen.
                    if (tab.playerNames.size() > 0) comboBox.setSelectedIndex(0);
                    else {
                        createNew.setSelected(true);
                        mapTo.setEnabled(false);
                        comboBox.setEnabled(false);
                    }
                    int option = JOptionPane.showConfirmDialog(PasteBoxScoreBasketball.this,
                            new LeftSidePanel(0, 5, new Object[] {
                                    "Couldn't find player '" + thePlayer + "'.",
                                    "Would you like to:",
                                    new FlowPanel(new Object[]{mapTo, 10, comboBox}),
                                    createNew,
                                    "(or click Cancel to skip)"
                            }), "Can't Find Player", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
                    if (option == JOptionPane.OK_OPTION) {
                        if (mapTo.isSelected()) {
                            // Mapping stores the pasted name as a source identifier, so a later
                            // lookup finds it through the PlayerMapping query without prompting
                            // again.
                            createPlayerMapping(thePlayer, (BoxScoreEditor.PlayerName) comboBox.getSelectedItem());
                            matched.setValue(findPlayerRowInModel(comboBox.getSelectedItem().toString(), tab));
                        } else if (createNew.isSelected()) {
                            // The comma-form original is passed along so the new record keeps the
                            // source's first and last name split.
                            createNewPlayerRecord(thePlayer, orig, tab);
                            matched.setValue(findPlayerRowInModel(thePlayer, tab));
                        }
                    }
                }
            });
            if (matched.intValue() != -1) return matched.intValue();
        }
        return -1;
    }

    /**
     * Links the pasted identifier to an existing player id; the data source id is fixed at 1. A
     * failed insert only prints the stack trace, so the same name will be asked about again next
     * time.
     */
    private void createPlayerMapping(String identifier, BoxScoreEditor.PlayerName player)
    {
        try {
            PreparedStatement stat = conn.prepareStatement("INSERT INTO PlayerMapping (PlayerId, DataSourceId, SourceIdentifier) VALUES (?,1,?)");
            stat.setInt(1, player.id);
            stat.setString(2, identifier);
            stat.executeUpdate();
            stat.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Name split: "Smith, John" gives last "Smith", first "John"; "John A Smith" splits at the
     * last space into "John A" and "Smith"; a single word becomes the last name with an empty
     * first name.
     */
    private void createNewPlayerRecord(String playerName, String orig, BoxScoreEditor tab)
    {
        String firstname;
        String lastname;
        int c = orig.indexOf(",");
        if (c != -1) {
            lastname = orig.substring(0,c).trim();
            firstname = orig.substring(c+1).trim();
        } else {
            int lastSpace = playerName.lastIndexOf(" ");
            firstname = lastSpace == -1 ? "" : playerName.substring(0,lastSpace).trim();
            lastname = playerName.substring(lastSpace+1).trim();
        }
        try {
            PreparedStatement stat = conn.prepareStatement("INSERT INTO Player (Name, First, Last, City) VALUES (?, ?, ?, 'NEW')",
                    Statement.RETURN_GENERATED_KEYS);
            stat.setString(1, playerName);
            stat.setString(2, firstname);
            stat.setString(3, lastname);
            stat.executeUpdate();
            // The generated key of the new Player row is reused as the player id for the season
            // row and the competition stats row, both tied to this editor's team.
            ResultSet res = stat.getGeneratedKeys();
            res.next();
            int playerId = res.getInt(1);
            res.close();
            stat.close();
            int teamId = tab.home ? tab.homeTeamId : tab.awayTeamId;
            PreparedStatement stat2 = conn.prepareStatement("INSERT INTO PlayerSeason (PlayerId, SeasonId, TeamId, Active) VALUES (?, ?, ?, 1)");
            stat2.setInt(1, playerId);
            stat2.setInt(2, seasonId);
            stat2.setInt(3, teamId);
            stat2.executeUpdate();
            stat2.close();
            PreparedStatement stat3 = conn.prepareStatement("INSERT INTO CompetitionPlayerStats (CompetitionId, PlayerId, TeamId) VALUES (?,?,?)");
            stat3.setInt(1, tab.getCompetition());
            stat3.setInt(2, playerId);
            stat3.setInt(3, teamId);
            stat3.executeUpdate();
            stat3.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // The model is requeried even after an SQL failure, so findPlayerRowInModel sees the new
        // player when the inserts succeeded.
        tab.tableModel.doQuery();
    }

    /**
     * Compares case-insensitively against column 0, and the loop stops before the model's last
     * row, so that row is never matched.
     */
    private int findPlayerRowInModel(String playerName, BoxScoreEditor tab)
    {
        for (int i=0; i<tab.tableModel.getRowCount()-1; i++) {
            String player = (String) tab.tableModel.getValueAt(i, 0);
            if (playerName.equalsIgnoreCase(player)) {
                return i;
            }
        }
        return -1;
    }
}
