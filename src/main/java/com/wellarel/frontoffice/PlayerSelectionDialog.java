/*
 * Shows a modal dialog where the user browses the players of the document's league in the database
 * and builds a list of chosen ones, held in a PlayerSet loaded from the document. Changing the
 * team, season, position or active filter rebuilds the upper table through
 * refreshAvailablePlayers. addPlayers and removePlayers read ids and names from the chosen rows'
 * result set, edit the PlayerSet, and rebuild the lower table through refreshSelectedPlayers. Both
 * tables query one connection and share one column list. OK writes the PlayerSet back into the
 * document, Cancel or closing the window drops the edits, and dispose closes both table models.
 */
package com.wellarel.frontoffice;

import com.wellarel.commons.ui.layout.BorderPanel;
import com.wellarel.commons.ui.layout.BottomPanel;
import com.wellarel.commons.ui.layout.FlowPanel;
import com.wellarel.commons.ui.layout.JInsetPanel;
import com.wellarel.commons.util.UnhandledExceptionHandler;
import com.wellarel.fastscout.documents.Document;
import com.wellarel.fastscout.stats.Query;
import com.wellarel.fastscout.stats.StatsManager;
import com.wellarel.fastscout.stats.editor.SQLChoice;
import com.wellarel.fastscout.stats.model.SQLColumn;
import com.wellarel.fastscout.stats.model.SQLTableModel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;

public class PlayerSelectionDialog extends JDialog
{
    private Document document;

    /**
     * Working copy of the document's chosen players; it reaches the document only when OK calls
     * save.
     */
    private PlayerSet playerSet;
    private SQLChoice teamChoice, seasonChoice, positionChoice;
    private JCheckBox activeOnlyCheckBox;

    private JTable availablePlayers = new JTable();
    private SQLTableModel availablePlayersModel;

    private JTable selectedPlayers = new JTable();
    private SQLTableModel selectedPlayersModel;

    /**
     * Connection for the document's league, obtained once in the constructor and used by the
     * filter choices and by every table model built afterwards.
     */
    private Connection conn;

    private JButton add = new JButton("Add"),
            remove = new JButton("Remove"),
            okButton = new JButton("OK"),
            cancel = new JButton("Cancel");

    /**
     * Column layout shared by both tables, so the browse and selection views show the same 13
     * columns; addPlayers and removePlayers read PlayerSeason.id and Player.Name directly from the
     * result set rather than through these columns.
     */
    static SQLColumn[] selectedPlayerColumns = {
            new SQLColumn("Player", "PlayerName", "Name", Types.VARCHAR, 400),
            new SQLColumn("Team", "Team.Name", "Team", Types.VARCHAR, 50),
            new SQLColumn("PlayerSeason", "Number", "Number", Types.INTEGER, 0),
            new SQLColumn("PlayerSeason", "Position", "Position", Types.VARCHAR, 10),
            new SQLColumn("Player", "Height", "Ht (in.)", Types.INTEGER, 0),
            new SQLColumn("Player", "Weight", "Wt (lb.)", Types.INTEGER, 0),
            new SQLColumn("Player", "Birthdate", "Birthdate", Types.DATE, 0),
            new SQLColumn("PlayerSeason", "Class", "Class", Types.VARCHAR, 50),
            new SQLColumn("Player", "Player.City", "City", Types.VARCHAR, 50),
            new SQLColumn("Player", "Player.State", "State", Types.VARCHAR, 50),
            new SQLColumn("Player", "Player.Country", "Country", Types.VARCHAR, 50),
            new SQLColumn("Player", "Player.Name", "IDName", Types.VARCHAR, 400),
            new SQLColumn("PlayerSeason", "Active", "Active", Types.BOOLEAN, 0),
    };

    /**
     * Builds the dialog, wires its listeners, loads both tables and shows it; because the dialog
     * is modal, the final setVisible(true) blocks the caller until the dialog is hidden.
     */
    public PlayerSelectionDialog(JFrame parent, Document doc)
    {
        super(parent, "Select Players", true);

        document = doc;
        playerSet = new PlayerSet(document);

        conn = StatsManager.getConnection(doc.getLeague());
        // Without a connection nothing can be listed, so the user is told and the dialog is
        // disposed before any component is built; dispose copes because both models are still
        // null.
        if (conn == null)
        {
            JOptionPane.showMessageDialog(parent, "Unable to access Database for " + doc.getLeague() + "!", "Select Players", JOptionPane.ERROR_MESSAGE);
            dispose();
            return;
        }

        // The '<All>' row has id 0, which refreshAvailablePlayers treats as no team filter.
        teamChoice = new SQLChoice(conn, "SELECT 0 as ID, '<All>' as NAME UNION SELECT ID, NAME from Team ORDER BY NAME");
        seasonChoice = new SQLChoice(conn, "Season", "Name", "Name desc");
        // Positions are a fixed list rather than a table; id 0 again means no filter, and the G, F
        // and C strings are matched with LIKE '%x%', so each matches any stored position
        // containing that letter.
        positionChoice = new SQLChoice(conn,
                "SELECT 0 as ID, '<All>' as POSITION " +
                        "UNION SELECT 1 as ID, 'G' as Position " +
                        "UNION SELECT 2 as ID, 'F' as Position " +
                        "UNION SELECT 3 as ID, 'C' as Position ORDER BY ID");
        activeOnlyCheckBox = new JCheckBox("Include active only", true);

        FlowPanel top = new FlowPanel(10, "Team: ", teamChoice, 10, "Season: ", seasonChoice, 10, "Position: ", positionChoice, 10, activeOnlyCheckBox);
        JInsetPanel topPanel = new BorderPanel(10, new JScrollPane(availablePlayers), top);
        topPanel.setInsets(20, 10, 10, 10);
        topPanel.setBorder(BorderFactory.createTitledBorder(" Browse Players "));
        topPanel.setPreferredSize(new Dimension(400, 300));

        JInsetPanel buttons = new BottomPanel(1, 20, add, remove);
        buttons.setInsets(10, 10, 5, 10);

        JInsetPanel bottomPanel = new BorderPanel(new JScrollPane(selectedPlayers));
        bottomPanel.setInsets(20, 10, 10, 10);
        bottomPanel.setBorder(BorderFactory.createTitledBorder(" Selected Players "));

        JInsetPanel middlePanel = new BorderPanel(bottomPanel, buttons);
        JInsetPanel okPanel = new BottomPanel(1, 20, okButton, cancel).setInsets(10);

        getContentPane().add(topPanel, BorderLayout.NORTH);
        getContentPane().add(middlePanel, BorderLayout.CENTER);
        getContentPane().add(okPanel, BorderLayout.SOUTH);

        // Each filter change rebuilds the browse table from scratch using the current values of
        // all four filters.
        seasonChoice.addItemListener(new ItemListener()
        {
            public void itemStateChanged(ItemEvent event)
            {
                refreshAvailablePlayers();
            }
        });

        teamChoice.addItemListener(new ItemListener()
        {
            public void itemStateChanged(ItemEvent event)
            {
                refreshAvailablePlayers();
            }
        });

        positionChoice.addItemListener(new ItemListener()
        {
            public void itemStateChanged(ItemEvent event)
            {
                refreshAvailablePlayers();
            }
        });

        activeOnlyCheckBox.addItemListener(new ItemListener()
        {
            public void itemStateChanged(ItemEvent event)
            {
                refreshAvailablePlayers();
            }
        });

        availablePlayers.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        availablePlayers.setAutoscrolls(true);
        availablePlayers.setRowSelectionAllowed(true);
        availablePlayers.setColumnSelectionAllowed(false);
        // A left-button double click adds the selected rows, the same as pressing Add.
        availablePlayers.addMouseListener(new MouseAdapter()
        {
            public void mouseClicked(MouseEvent e)
            {
                if (e.getButton() == MouseEvent.BUTTON1)
                    if (e.getClickCount() == 2)
                        addPlayers();
            }
        });

        selectedPlayers.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        selectedPlayers.setRowSelectionAllowed(true);
        selectedPlayers.setColumnSelectionAllowed(false);
        // A left-button double click removes the selected rows, the same as pressing Remove.
        selectedPlayers.addMouseListener(new MouseAdapter()
        {
            public void mouseClicked(MouseEvent e)
            {
                if (e.getButton() == MouseEvent.BUTTON1)
                    if (e.getClickCount() == 2)
                        removePlayers();
            }
        });

        add.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent actionEvent)
            {
                addPlayers();
            }
        });

        remove.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent actionEvent)
            {
                removePlayers();
            }
        });

        okButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent actionEvent)
            {
                // Saves the working set into the document, then reuses the Cancel handler to hide
                // and dispose the dialog.
                playerSet.save(document);
                cancel.doClick();
            }
        });

        cancel.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent actionEvent)
            {
                // Hiding ends the modal wait in the constructor's setVisible(true); dispose then
                // closes both models.
                setVisible(false);
                dispose();
            }
        });

        // Closing from the title bar is routed to Cancel, so unsaved edits are dropped the same
        // way.
        setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent event)
            {
                cancel.doClick();
            }
        });

        // If selecting the document's season fires the listener, the browse table is already built
        // here; the explicit refresh below ensures a model exists even when no change event fires,
        // and the selection table is filled from the set loaded from the document.
        seasonChoice.setSelectedItem(document.getSeason());
        refreshAvailablePlayers();
        refreshSelectedPlayers();

        setSize(800, 650);
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        // Centers the dialog: on a 1920x1080 screen the 800x650 dialog is placed at (560, 215).
        setLocation((screen.width - getWidth()) / 2, (screen.height - getHeight()) / 2);
        setVisible(true);
    }

    /**
     * Closes the current table models before releasing the window; reached from Cancel, from OK
     * through Cancel, and from the failed-connection path.
     */
    public void dispose()
    {
        if (availablePlayersModel != null)
            availablePlayersModel.close();

        if (selectedPlayersModel != null)
            selectedPlayersModel.close();

        super.dispose();
    }

    private void addPlayers()
    {
        // Each selected row becomes a Player built from its PlayerSeason id and Player.Name; an
        // SQL error on one row is reported and the loop continues with the rest.
        ResultSet rs = availablePlayersModel.getResultSet();

        for (int row : availablePlayers.getSelectedRows())
        {
            try
            {
                // Table rows count from 0 while JDBC rows start at 1, so selecting the first and
                // third rows moves the cursor to rows 1 and 3.
                rs.absolute(row + 1);
                playerSet.add(new PlayerSet.Player(rs.getInt("PlayerSeason.id"), rs.getString("Player.Name")));
            } catch (SQLException e)
            {
                new UnhandledExceptionHandler().uncaughtException(e);
            }
        }

        refreshSelectedPlayers();
    }

    private void removePlayers()
    {
        ResultSet rs = selectedPlayersModel.getResultSet();

        for (int row : selectedPlayers.getSelectedRows())
        {
            try
            {
                rs.absolute(row + 1);
                // Removal goes by equality, so a Player leaves the set only if both the id and the
                // name read from the row match a stored entry.
                playerSet.remove(new PlayerSet.Player(rs.getInt("PlayerSeason.id"), rs.getString("Player.Name")));
            } catch (SQLException e)
            {
                new UnhandledExceptionHandler().uncaughtException(e);
            }
        }

        refreshSelectedPlayers();
    }

    private void refreshAvailablePlayers()
    {
        // Closes the previous model before a new one replaces it.
        if (availablePlayersModel != null)
            availablePlayersModel.close();

        // The season filter is always applied and the others are appended only when set; with
        // season id 7, team <All>, position G and active-only checked, the WHERE clause ends with
        // SeasonId=7 AND PlayerSeason.Active AND PlayerSeason.Position LIKE '%G%'.
        String query = "SELECT Player.Last || ', ' || Player.First as PlayerName, * " +
                "FROM Player,PlayerSeason,Team " +
                "WHERE Player.id=PlayerSeason.PlayerId AND PlayerSeason.TeamID = Team.Id AND " +
                "SeasonId=" + seasonChoice.getSelectedId();

        if (teamChoice.getSelectedId() != 0)
            query += " AND TeamId=" + teamChoice.getSelectedId();

        if (activeOnlyCheckBox.isSelected())
            query += " AND PlayerSeason.Active ";

        if (positionChoice.getSelectedId() != 0)
            query += " AND PlayerSeason.Position LIKE '%" + positionChoice.getSelectedString() + "%' ";

        query += " ORDER BY Last, First, Team.Name";

        availablePlayers.setModel(availablePlayersModel = new SQLTableModel(query, selectedPlayerColumns, conn));
        availablePlayers.setAutoscrolls(true);
    }

    private void refreshSelectedPlayers()
    {
        if (selectedPlayersModel != null)
            selectedPlayersModel.close();

        // The set's PlayerSeason ids become an IN list, so the table shows the rows for the stored
        // ids, joined to their player and team rows and sorted like the browse table.
        String query = "SELECT Player.Last || ', ' || Player.First as PlayerName, * " +
                "FROM Player " +
                "INNER JOIN PlayerSeason ON Player.id=PlayerSeason.PlayerId " +
                " INNER JOIN Team ON Team.id=PlayerSeason.TeamId WHERE PlayerSeason.id in (" + Query.toSqlIdSet(playerSet.getPlayerPSIds()) + ")" +
                " ORDER BY Last,First, Team.Name";

        selectedPlayers.setModel(selectedPlayersModel = new SQLTableModel(query, selectedPlayerColumns, conn));
        selectedPlayers.setAutoscrolls(true);
    }
}
