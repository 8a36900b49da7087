/*
 * Shows every Team row joined with its TeamURL row in an editable Swing table, optionally limited
 * to teams with a conference, and writes each cell edit straight back to the database. buildQuery
 * closes the previous model before installing a new one, and the inner model re-runs its query
 * after each successful update so the table shows the stored values.
 */
package com.wellarel.fastscout.stats.editor;

import com.wellarel.commons.ui.layout.BorderPanel;
import com.wellarel.commons.ui.text.IntegerDocument;
import com.wellarel.fastscout.stats.model.TeamTableModel;

import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;

import javax.swing.DefaultCellEditor;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.jdesktop.swingx.table.DatePickerCellEditor;

public class TeamTableEditor extends BorderPanel {
	Connection conn;
	JTable table = new JTable();
	TeamEditorModel tableModel;
	JScrollPane scroll = new JScrollPane(table);
	
	/**
	 * confFilter chooses whether teams without a conference are hidden; the query runs before the
	 * scroll pane is added.
	 */
	public TeamTableEditor(Connection conn, boolean confFilter) {
		super(3, 3);
		this.conn = conn;
		
		table.setGridColor(Color.lightGray);
		table.setDefaultEditor(Date.class, new DatePickerCellEditor());
		table.setDefaultEditor(Integer.class, new DefaultCellEditor(new JTextField(new IntegerDocument(), "", 0)));
		// The popup trigger is checked on both press and release because platforms differ on which
		// event carries it.
		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				if (e.isPopupTrigger()) {
					showPopup(e.getX(), e.getY());
				}
			}
			@Override
			public void mouseReleased(MouseEvent e) {
				if (e.isPopupTrigger()) {
					showPopup(e.getX(), e.getY());
				}
			}
		});
		
		buildQuery(confFilter);
		add(scroll, "Center");
	}

	public void refresh(boolean confFilter) {
		buildQuery(confFilter);
	}
	
	public void buildQuery(boolean confFilter) {
		// Closes the current model before replacing it; the first call finds none.
		if (tableModel != null) { tableModel.close(); }

		// The %s receives either an empty string or the WHERE clause, placed between the join and
		// ORDER BY.
		String sql = String.format("SELECT * FROM Team left join TeamURL on Team.ID = TeamURL.TeamID %s ORDER BY Team.DisplayName", 
				confFilter ? " where Conference is not null " : "");
		
		table.setModel(tableModel = new TeamEditorModel(sql, conn));
	}
			
	private void showPopup(int x, int y) {
		JPopupMenu menu = new JPopupMenu();
		// The menu has no items, so only an empty popup appears at the click position.
		menu.show(this, x, y);
	}	
	
	class TeamEditorModel extends TeamTableModel {
		
		TeamEditorModel(String sql, Connection conn) {
			super(sql, conn);
		}
		
		@Override
		public boolean isCellEditable(int row, int col) {
			return true;
		}

		@Override
		public int getRowCount() {
			// Adds one row past the data rows; setValueAt ignores edits to the row equal to nrows.
			return super.getRowCount() + 1;
		}

		/*
		 * Deal with the case where we are changing something in the TeamURL record, but none exists (a team with no TeamURL row yet)
		 */
		@Override
		public void setValueAt(Object cellData, int row, int col) {
			// The extra row has no Team record behind it, so there is nothing to update.
			if (row == nrows) {
				return;
			}
			try {
				int rowIndex = 0;
				int teamUrlId = 0;
				
				/* Handle the case where we are changing something in the TeamURL record, but none exists */
				if (row != nrows) {
					// The result set is 1-based, so table row 0 is result row 1.
					resultSet.absolute(1 + row);
					// Values are read by table-qualified label so the two id columns can be told
					// apart; TeamURL.id reads as 0 when the left join found no TeamURL row.
					rowIndex = resultSet.getInt("Team.id");
					teamUrlId = resultSet.getInt("TeamURL.id");				
				}

				// Creates the missing TeamURL row first so a TeamURL column has a row to update;
				// e.g. team 12 with no URL row gets a new row whose generated id becomes the
				// update target.
				if (teamUrlId == 0) {
					PreparedStatement pstmt=null;

					try {
						pstmt = conn.prepareStatement("insert into TeamURL (teamId) values (?)", PreparedStatement.RETURN_GENERATED_KEYS);
						pstmt.setInt(1, rowIndex);
						pstmt.executeUpdate();
						
						ResultSet rs = pstmt.getGeneratedKeys();
						rs.next();
						teamUrlId = rs.getInt(1);
						rs.close();
					} catch (Exception e) {
					} finally {
						pstmt.close();
					}
				}
				
				// Table and column names come from columns[col]; only the value and the id are
				// bound parameters.
				PreparedStatement pstmt = conn.prepareStatement("UPDATE " 
						+ columns[col].table + " SET " 
						+ columns[col].name + "=? WHERE ID=?");

				switch (columns[col].type) {
				case Types.VARCHAR:			
					// Longer text is truncated to the column length, e.g. a 40-character value in
					// a 32-wide column keeps its first 32 characters.
					cellData = ((String)cellData).length() > columns[col].length ? ((String)cellData).substring(0, columns[col].length) : cellData;
					pstmt.setString(1, (String) cellData);
					break;
				case Types.BOOLEAN:
					pstmt.setInt(1, ((Boolean) cellData).booleanValue() ? 1 : 0);
					break;
				case Types.INTEGER:
					// Text that does not parse as an integer is stored as NULL.
					if (cellData instanceof String) {
						try {
							pstmt.setInt(1, Integer.parseInt((String) cellData));
						} catch (NumberFormatException ex) {
							pstmt.setObject(1, null);
						} 
					} else {
						pstmt.setInt(1, (Integer) cellData);
					}
					break;
				case Types.DATE:
					if (cellData == null) {
						pstmt.setDate(1, null);
					} else {
						pstmt.setDate(1, new Date(((java.util.Date) cellData).getTime()));
					}
					break;
				// Any other SQL type is rejected and caught below, leaving the row unchanged.
				default:
					throw new UnsupportedOperationException();
				}

				// Team columns are updated by the team id, all others by the TeamURL id.
				pstmt.setInt(2, columns[col].table.equalsIgnoreCase("Team") ? rowIndex : teamUrlId);
				pstmt.executeUpdate();
				// Re-runs the query so the edited value shows in the table.
				doQuery();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}				
	}
}
