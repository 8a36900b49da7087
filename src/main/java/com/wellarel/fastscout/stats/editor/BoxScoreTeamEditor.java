package com.wellarel.fastscout.stats.editor;

import com.wellarel.commons.ui.layout.BorderPanel;
import com.wellarel.commons.ui.text.IntegerDocument;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import javax.swing.DefaultCellEditor;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

/**
 * This class lets a user edit the game stats (by team) of a competition.
 * 
 * One way or another a competition id needs to get passed to this class.
 * Once that happens this class queries the CompetitionTeamStats table and
 * renders a two-row (one per team) table with all the appropriate stats
 * columns
 */

public class BoxScoreTeamEditor
	extends BorderPanel
{
	/**
	 * Background for the team-name column (column 0). The renderer below uses teamColor;
	 * playerColor is not referenced in this class.
	 */
	private static final Color playerColor = new Color (0x90c5dc);
	private static final Color teamColor = new Color (0x90dcb1);
	private static final Color textColor = new Color (0x333333);

	// members of the BoxScoreTeamEditor class
	Connection conn;
	BoxScoreTeamModel tableTeamModel;
	JTable table;
	JScrollPane scroll;
	int competitionId;
	int homeTeamId;
	int awayTeamId;
	String homeTeam;
	String awayTeam;



/**
 * Add a field to the column array whenever there's a new input
 * to enter. The first parameter is the table in which the column
 * is stored. The second parameter is the name of the column. The
 * third parameter is the label for the column. The fourth (optional)
 * parameter is the datatype of the column. The fifth (optional)
 * parameter is the maximum length for the column. The sixth (optional)
 * parameter is whether or not the column is editable.
 */

	Column columns [] =
	{
		new Column ("Team",			"Name",					"Team",				Types.VARCHAR, 12, false),
		new Column ("CompetitionTeamStats",		"PointsQtr1",		"Q1"),
		new Column ("CompetitionTeamStats",		"PointsQtr2",		"Q2"),
		new Column ("CompetitionTeamStats",		"PointsQtr3",		"Q3"),
		new Column ("CompetitionTeamStats",		"PointsQtr4",		"Q4"),
		new Column ("CompetitionTeamStats",		"PointsHalf1",		"H1"),
		new Column ("CompetitionTeamStats",		"PointsHalf2",		"H2"),
		new Column ("CompetitionTeamStats",		"PointsOvertime",	"OT"),
		new Column ("CompetitionTeamStats",		"PointsFastBreak",	"Fast Break"),
		new Column ("CompetitionTeamStats",		"PointsInPaint",	"In Paint"),
		new Column ("CompetitionTeamStats",		"PointsHighest",	"Highest"),
		new Column ("CompetitionTeamStats",		"PointsBiggestLead",	"BiggestLead"),
		new Column ("CompetitionTeamStats",		"PointsUnanswered",	"Unanswered"),
		new Column ("CompetitionTeamStats",		"ReboundsTeam",		"Team Rebounds"),
	};



	/**
	 * Must stay after the columns array. Field initializers run in declaration order, so moving
	 * this line earlier would leave ncols at 0.
	 */
	int ncols = columns.length;



/**
 * This TableCellRenderer manages the appearance of each stats
 * column.
 */

	private final TableCellRenderer intRenderer =
		new DefaultTableCellRenderer()
		{
			// This sets the background after the superclass call, so the selection highlight is
			// always replaced: teamColor in column 0 and white elsewhere.
			@Override
			public Component getTableCellRendererComponent
			(		JTable table,
					Object value,
					boolean isSelected,
					boolean hasFocus,
					int row,
					int column
			)
			{
				Component c = super.getTableCellRendererComponent (table, value, isSelected, hasFocus, row, column);
				if (column == 0)
					c.setBackground (teamColor);
				else
					c.setBackground (Color.white);
				c.setForeground (textColor);
				return c;
			}
		};



/**
 * This TableModel manages the contents of the table -- e.g.,
 * responds to JTable requests for how many rows or columns
 * are in the table and what the values of each cell are, and
 * enables us to change the value of a cell.
 */

	class BoxScoreTeamModel
		extends AbstractTableModel
	{
		/**
		 * Both statements must be scroll-insensitive, because doQuery and getValueAt call first(),
		 * which a forward-only result set rejects.
		 */
		Statement homeStatement;
		Statement awayStatement;
		ResultSet homeSet;
		ResultSet awaySet;
		String homeSql;
		String awaySql;
		int nrows;



/**
 * Construct an empty model.
 */

		BoxScoreTeamModel()
		{
			// Zero rows but still ncols columns, so clear() leaves the headers visible with an
			// empty body.
			nrows = 0;
		}



/**
 * Construct the model with the given home and away SQL queries. Query
 * the database and build the table.
 */

		BoxScoreTeamModel (String setSql, String awaySql)
		{
			try
			{
				homeStatement = conn.createStatement (ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
				awayStatement = conn.createStatement (ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			}
			catch (SQLException e) {}

			this.homeSql = setSql;
			this.awaySql = awaySql;
			// Uses the enclosing editor's conn, so the editor must have a connection before any
			// model is built this way.
			doQuery();
		}



/**
 * Do the given SQL query.
 */

		private void doQuery()
		{
			try
			{
				homeSet = homeStatement.executeQuery (homeSql);
				homeSet.first();

				awaySet = awayStatement.executeQuery (awaySql);
				awaySet.first();
			}
			catch (SQLException e)
			{
				e.printStackTrace();
			}

			// The row count is fixed at 2 even when a query above failed. In that case getValueAt
			// shows empty stat cells.
			nrows = 2;		// one row for "Home" and one row for "Away" team
			fireTableDataChanged();
		}



		/**
		 * Report how many rows exist in the table.
		 */

		public int getRowCount()
		{
			return nrows;
		}



		/**
		 * Report how many columns exist in the table.
		 */

		public int getColumnCount()
			{ return ncols; }



/**
 * Report the value stored in the cell indicated by [row, column]
 */

		public Object getValueAt (int row, int column)
		{
			try
			{
				// Row 1 is the home team and every other row index is the away team.
				if (row == 1)
				{
					// this is the home team - put the home team's name in the first column
					if (column == 0)
						return homeTeam;

					// otherwise put the stats in the remainder of the columns
					homeSet.first();
					// Each team's result set is expected to hold one row, and first() re-positions
					// on it for every read. Any failure, such as a team with no stats row, is
					// printed and the cell shows empty.
					return homeSet.getObject (columns [column].name);
				}
				else
				{
					// this is the away team - put the away team's name in the first column
					if (column == 0)
						return awayTeam;

					// otherwise put the stats in the remainder of the columns
					awaySet.first();
					return awaySet.getObject (columns [column].name);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				return null;
			}
		}



/**
 * Report the column name at the given column index.
 */

		public String getColumnName (int column)
		{
			return columns [column].label;
		}



/**
 * Report the column type at the given column index.
 */

		public Class<?> getColumnClass (int column)
		{
			// Only INTEGER columns report Integer.class and so get the IntegerDocument editor.
			// Column 0 is VARCHAR and reads as String.
			switch (columns [column].type)
			{
				case Types.INTEGER:	return Integer.class;
				default:		return String.class;
			}
		}

		
		/**
		 * Editability depends only on the column index; the Column.editable flag is not consulted.
		 */
		@Override
		public boolean isCellEditable (int row, int column)
		{
			// all columns in this table are editable except for column 0 (team name)
			return column > 0;
		}


/**
 * Change the value stored in the cell indicated by [row, column]
 */

		public void setValueAt (Object value, int row, int column)
		{
			PreparedStatement preparedStatement;

			try
			{
				if (row == 1)
				{
					preparedStatement = conn.prepareStatement
						("UPDATE CompetitionTeamStats " + 
							"SET " + columns [column].name + "=? " + 
							"WHERE CompetitionId=? AND TeamId=?");
					try
					{
						// The Integer editor returns its text as a String. Text that does not
						// parse, including "", stores SQL NULL in the column instead of failing.
						preparedStatement.setInt (1, Integer.parseInt ((String) value));
					}
					catch (NumberFormatException nfe)
					{
						preparedStatement.setObject (1, null);						
					}
				
					preparedStatement.setInt (2, competitionId);
					preparedStatement.setInt (3, homeTeamId);
					preparedStatement.executeUpdate();
					preparedStatement.close();
				}
				else
				{
					preparedStatement = conn.prepareStatement
						("UPDATE CompetitionTeamStats " + 
							"SET " + columns [column].name + "=? " +
							"WHERE CompetitionId=? AND TeamId=?");
					try
					{
						preparedStatement.setInt (1, Integer.parseInt ((String) value));
					}
					catch (NumberFormatException nfe)
					{
						preparedStatement.setObject (1, null);						
					}

					preparedStatement.setInt (2, competitionId);
					preparedStatement.setInt (3, awayTeamId);
					preparedStatement.executeUpdate();
					preparedStatement.close();
				}

				// Re-runs both queries so the table shows what was actually stored; for example,
				// "" shows as an empty cell after being written as NULL.
				doQuery();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			fireTableDataChanged();	
		}



		/**
		 * Each close is guarded on its own so a missing or failed home set still lets the away set
		 * close. This also covers the empty model, whose sets are null.
		 */
		public void close()
		{
			try
				{ homeSet.close(); }
			catch (Exception e)
				{}
			try
				{ awaySet.close(); }
			catch (Exception e)
				{}
			try
				{ homeStatement.close(); }
			catch (Exception e)
				{}
			try
				{ awayStatement.close(); }
			catch (Exception e)
				{}
		}

	}	// end of class BoxScoreTeamModel



	class Column
	{
		String table;
		String name;
		String label;
		int type;
		int length;
		boolean editable;

		/**
		 * Short form for stats columns: INTEGER type, length 0, editable.
		 */
		Column (String table, String name, String label)
			{ this (table, name, label, Types.INTEGER, 0, true); }

		Column (String table, String name, String label, int type, int length, boolean editable)
		{
			this.table = table;
			this.name = name;
			this.label = label;
			this.type = type;
			this.length = length;
			this.editable = editable;
		}
	}



/**
 * The constructor for the BoxScoreTeamEditor class takes the database
 * connection, which is saved for future reference.
 */

	public BoxScoreTeamEditor (Connection conn)
	{
		super (3, 3);

		table = new JTable();
		scroll = new JScrollPane (table, JScrollPane.VERTICAL_SCROLLBAR_NEVER, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

	// save parameters
		this.conn = conn;

		// set teh renderer for this table
		table.setDefaultEditor (Integer.class, new DefaultCellEditor (new JTextField (new IntegerDocument(), "", 0)));
		// Both classes share one renderer, so the team-name column and the stat columns get the
		// same colours and text colour.
		table.setDefaultRenderer (Integer.class, intRenderer);
		table.setDefaultRenderer (String.class, intRenderer);
		table.setGridColor (Color.lightGray);

		add (scroll, BorderLayout.CENTER);
	}



/**
 * Get the preferred size of this component, to let the parents
 * decide how to size this panel.
 */

	@Override
	public Dimension getPreferredSize()
	{
	// we need three rows of all the columns we have
	// if there's an error, just return a default size
		try
			{ return new Dimension (100, 2 + (table.getRowHeight() * 3)); }
		catch (Exception e)
			{ return new Dimension (100, 100); }
	}



	public void setCompetition (int competitionId)
	{
		// Stored before the lookup, so buildQuery uses this id even if the team lookup below
		// fails.
		this.competitionId = competitionId;		// saved for future reference

		PreparedStatement ps = null;

		try
		{
			ps = conn.prepareStatement ("SELECT HomeTeamId,AwayTeamId,Home.Name,Away.Name " + 
				"FROM Competition,Team Home,Team Away " +
				"WHERE Competition.id=? AND Competition.HomeTeamId=Home.id AND Competition.AwayTeamId=Away.id");
			ps.setInt (1 , competitionId);

			ResultSet rs = ps.executeQuery();
			// If no competition matches, the reads below throw. The exception is printed, and the
			// team ids and names keep their previous values, which are 0 and null on first use.
			rs.next();

			homeTeamId = rs.getInt (1);
			awayTeamId = rs.getInt (2);
			homeTeam = rs.getString (3);
			awayTeam = rs.getString (4);
		}
		catch (SQLException ex)
		{
			ex.printStackTrace();
		}

		finally
		{
			try
				{ ps.close(); }
			catch (Exception e)
				{}
		}
		// Runs even when the lookup failed, rebuilding the table from whatever team ids are
		// currently held.
		refresh();
	}



/**
 * Refresh this tab by rebuilding the table.
 */

	public void refresh()
	{
		buildQuery();
	}



	public void clear()
	{
		// clear the table model
		if (tableTeamModel != null) tableTeamModel.close();
		table.setModel (tableTeamModel = new BoxScoreTeamModel());

		validate();
	}



/**
 * Build the home and away queries and display the results in a table.
 */

	public void buildQuery()
	{
		String homeSql;
		String awaySql;

		// build the query string
		homeSql = "SELECT * " + 
			"FROM CompetitionTeamStats " + 
			"WHERE CompetitionId=" + competitionId + " " + 
			"AND TeamId=" + homeTeamId;

		awaySql = "SELECT * " + 
			"FROM CompetitionTeamStats " + 
			"WHERE CompetitionId=" + competitionId + " " + 
			"AND TeamId=" + awayTeamId;

		// initialize the model
		if (tableTeamModel != null) tableTeamModel.close();
		table.setModel (tableTeamModel = new BoxScoreTeamModel (homeSql, awaySql));

		// change appearance based on column
		table.getColumnModel().getColumn (0).setPreferredWidth (200);
		validate();
	}

}	// end of class BoxScoreTeamEditor
