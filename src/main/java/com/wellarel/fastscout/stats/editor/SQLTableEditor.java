/*
 * Shows one database table in a Swing JTable and writes cell edits, inserts and deletes straight
 * back through an updatable, scrollable JDBC ResultSet. buildQuery assembles a SELECT from the
 * table name, the optional where and orderBy text and the filter values held in each Column's
 * constant, then installs a fresh SQLTableEditorModel that runs it. Filter widgets call buildQuery
 * again whenever they change. The model reads and writes by moving the shared ResultSet cursor to
 * the requested row, and re-runs the query after each insert or delete. tableModel stays null
 * until buildQuery has run once, so it must be called before the table is used or right-clicked.
 */
package com.wellarel.fastscout.stats.editor;

import com.wellarel.commons.ui.text.IntegerDocument;
import com.wellarel.fastscout.ApplicationFrame;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.AbstractTableModel;

import org.jdesktop.swingx.JXDatePicker;
import org.jdesktop.swingx.table.DatePickerCellEditor;

public class SQLTableEditor extends JPanel
{
	Connection conn;
	String tableName;
	/**
	 * Array order is the table's column order; ncols caches its length for getColumnCount.
	 */
	Column[] columns;
	SQLTableEditorModel tableModel;
	JTable table = new JTable();
	JScrollPane scroll = new JScrollPane(table);
	/**
	 * Appended verbatim after ORDER BY when non-null; where is likewise inserted verbatim as the
	 * first WHERE condition.
	 */
	String orderBy;
	int ncols;
	JFrame owner;
	
	boolean insertAllowed = true;					// true if allowed to insert rows (Add row on right click)
	boolean insertFromDialog = false;				// true if insertions should be done from dialog rather than inline.

													// optional where clause for the query.	
	String where;

	public SQLTableEditor(Connection conn, String tableName, Column[] columns)
	{
		this.conn = conn;
		this.tableName = tableName;
		this.columns = columns;
		this.ncols = columns.length;
		
		// Filter widgets held as a column's constant re-run the query when they change; Object[]
		// constants only supply combo-box choices and insert defaults, so they get no listener.
		for(Column c : columns)
		{
			if(c.constant != null && !(c.constant instanceof Object[]))
			{
				if(c.constant instanceof SQLChoice)
				{
					((SQLChoice) c.constant).addItemListener(new ItemListener()
					{
						public void itemStateChanged(ItemEvent ie)
						{
							buildQuery();
						}
					});
				}
				else if(c.constant instanceof JXDatePicker)
				{
					((JXDatePicker) c.constant).addActionListener(new ActionListener()
					{
						public void actionPerformed(ActionEvent ae)
						{
							buildQuery();
						}
					});
				}
			}
		}
		
		table.setGridColor(Color.lightGray);
		// These editors are chosen through getColumnClass, which maps DATE and TIMESTAMP to
		// java.sql.Date and INTEGER to Integer.
		table.setDefaultEditor(java.sql.Date.class, new DatePickerCellEditor());
		table.setDefaultEditor(Integer.class, new DefaultCellEditor(new JTextField(new IntegerDocument(), "", 0)));

		// The popup trigger is checked on both press and release because platforms differ in which
		// event carries it.
		table.addMouseListener(new MouseAdapter()
		{
			public void mousePressed(MouseEvent e)
			{
				if (e.isPopupTrigger())
					showPopup(e.getX(), e.getY());
			}
			
			public void mouseReleased(MouseEvent e)
			{
				if (e.isPopupTrigger())
					showPopup(e.getX(), e.getY());
			}
		});
		
		setLayout(new BorderLayout());
		add(scroll, BorderLayout.CENTER);
	}
	
	/**
	 * Each statement must take exactly one parameter, which receives the ID value of the row being
	 * deleted; they run in insertion order before the row itself is deleted.
	 */
	ArrayList<String> subDeleteStatements = new ArrayList<>();
	public void addSubDeleteStatement(String statement) {
		subDeleteStatements.add(statement);
	}
	
	private void showPopup(int x, int y)
	{
		JPopupMenu menu = new JPopupMenu();
		
		// In dialog mode rows are added from the menu; otherwise they are added by editing the
		// blank last row. Column -1 tells setValueAt there is no edited cell to skip or write.
		if(insertFromDialog)
		{
			menu.add(new AbstractAction("Add row")
			{
				public void actionPerformed(ActionEvent e)
				{
					tableModel.setValueAt(null, tableModel.nrows, -1);
				}
			});
		}
		
		menu.add(new AbstractAction("Delete selected rows")
		{
			public void actionPerformed(ActionEvent e)
			{
				if(JOptionPane.YES_OPTION ==
						JOptionPane.showConfirmDialog(
								ApplicationFrame.getInstance(),
								"<html>Are you sure you want to delete the selected data?<br><br>" +
								"(Note: Data will not be deleted if it is in use.)",
								"FastDraw", JOptionPane.YES_NO_OPTION))
				{
					int[] selectedRows = table.getSelectedRows();
					// Walks the selection from the highest index down, so if the driver drops
					// deleted rows from the result set the lower indices still address their rows.
					for(int j = selectedRows.length - 1; j >= 0; j--)
					{
						int i = selectedRows[j];
						try
						{
							tableModel.resultSet.absolute(1 + i);
							
							// Failures here are swallowed so the row delete is still attempted; if
							// that fails, the error dialog reports it.
							for (String statementSql : subDeleteStatements) {
								try {
									PreparedStatement statement = conn.prepareStatement(statementSql);
									statement.setInt(1, tableModel.resultSet.getInt("ID"));
									statement.execute();
								} catch (Exception e2) {}
							}

							tableModel.resultSet.deleteRow();
						}
						catch (SQLException e1)
						{
							JOptionPane.showMessageDialog(null, "Error Deleting Record: " + e1.getMessage(), "Delete Error", JOptionPane.ERROR_MESSAGE);
							e1.printStackTrace();
						}
					}
					
					try
					{
						// Re-runs the query once after all deletes so nrows and the view match the
						// table again.
						tableModel.doQuery();
					}
					catch(SQLException e1)
					{
						e1.printStackTrace();
					}
				}
			}
		});
		
		
		menu.show(SQLTableEditor.this, x, y);
	}
	
	/**
	 * Simple wrapper for ResultSet
	 */
	class SQLTableEditorModel extends AbstractTableModel
	{
		/**
		 * Created scroll-insensitive and updatable so rows can be reached by absolute position and
		 * changed in place; s is reused while each doQuery replaces resultSet.
		 */
		Statement s;
		ResultSet resultSet;
		String sql;
		int nrows;

		SQLTableEditorModel(String sql) throws SQLException
		{
			this.sql = sql;

			s = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
			
			doQuery();
		}
		
		private void doQuery() throws SQLException
		{
			resultSet = s.executeQuery(sql);

			// Moving to the last row and reading its number gives the row count, e.g. 12 rows
			// leave getRow at 12; on an empty result last() finds no row and getRow returns 0.
			resultSet.last();
			nrows = resultSet.getRow();
			this.fireTableDataChanged();
			
		}

		public int getRowCount()
		{
			// One extra blank row is shown when inserts are allowed; setValueAt treats a write to
			// row nrows as an insert.
			return nrows +(insertAllowed?1:0);
		}

		public int getColumnCount()
		{
			return ncols;
		}

		public Object getValueAt(int row, int col)
		{
			try
			{
				// The blank insert row has no cursor position, so its cells show empty.
				if(row >= nrows)
					return null;
				
				resultSet.absolute(1 + row);
				
				switch(columns[col].type)
				{
				case Types.VARCHAR:
					return resultSet.getString(columns[col].name);
				case Types.INTEGER:
					// getInt returns 0 for SQL NULL, so NULL is checked first and shown as an
					// empty string rather than 0.
					if(resultSet.getObject(columns[col].name) == null)
						return "";
					
					return resultSet.getInt(columns[col].name);
				case Types.TIMESTAMP:
				case Types.DATE:
					return resultSet.getDate(columns[col].name);
				case Types.BOOLEAN:
					return resultSet.getBoolean(columns[col].name);
				default:
					return resultSet.getString(columns[col].name);
				}
			}
			catch (Exception e)
			{
				// Any read failure is printed and the cell shows an empty string.
				e.printStackTrace();
			}
			
			return "";
		}

		public String getColumnName(int column)
		{
			return columns[column].label;
		}
		
		public Class<?> getColumnClass(int column)
		{
			switch(columns[column].type)
			{
			case Types.INTEGER:
				return Integer.class;
			case Types.TIMESTAMP:
			case Types.DATE:
				return Date.class;
			case Types.BOOLEAN:
				return Boolean.class;
			default:
				return String.class;
			}
		}
		
		public boolean isCellEditable(int row, int col)
		{
			return true;
		}
		
		public void setValueAt(Object value, int row, int col)
		{
			try
			{
				// Row nrows is the blank row, so a new record is built in the insert row instead
				// of updating an existing one.
				if(row == nrows)
				{
					resultSet.moveToInsertRow();
					
					if(insertFromDialog)
						new InsertRecordDialog(owner, resultSet, SQLTableEditor.this);
					
					// Each column with a constant is pre-filled: the first element of an Object[]
					// list, a date picker's date, or the constant itself, with SQLChoice
					// selections resolved in updateResultSet. The edited column is skipped so its
					// typed value is written below instead.
					for (Column c : columns)
					 {
						if(col > -1 && c == columns[col]) continue;
						 
						if(c.constant instanceof Object[])							// object
							updateResultSet(c, ((Object[]) c.constant)[0]);
						else if(c.constant instanceof JXDatePicker)
							updateResultSet(c, ((JXDatePicker) c.constant).getDate());
						else
							if(c.constant != null)
								updateResultSet(c, c.constant);
					 }

					 if(!insertFromDialog && col > -1)
					 {
						 updateResultSet(columns[col], value);
					 }
					 
					// The cursor is left on the insert row, so the query is re-run to pick up the
					// new record and the new row count.
					resultSet.insertRow();

					doQuery();
				}
				else
				{
					// For an existing row the cursor is positioned, one column is changed and the
					// row is written at once with updateRow.
					resultSet.absolute(1 + row);

					updateResultSet(columns[col], value);

					resultSet.updateRow();
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		
		private void updateResultSet(Column c, Object value) throws SQLException
		{
			// Foreign-key values, either a chosen SQLChoice.Value or a whole SQLChoice, are stored
			// as their integer id regardless of the column type.
			if(value instanceof SQLChoice.Value)
				resultSet.updateInt(c.name, ((SQLChoice.Value) value).getId());

			else if(value instanceof SQLChoice)												// choice
				resultSet.updateInt(c.name, ((SQLChoice) value).getSelectedId());
			else
			{
				switch(c.type)
				{
				case Types.VARCHAR:														// string
					try
					{
						// Strings longer than the column length are cut to fit, e.g. length 4
						// turns "Smith" into "Smit".
						if(((String) value).length() > c.length)
							value = ((String) value).substring(0, c.length);
						
						resultSet.updateString(c.name, (String) value);
					}
					catch (SQLException e)
					{
						resultSet.updateObject(c.name, null);
					}
					
					break;
					
				case Types.BOOLEAN:
					try
					{
						// Booleans are stored as the integers 1 and 0.
						resultSet.updateInt(c.name, (Boolean) value ? 1 : 0);
					}
					catch(SQLException e)
					{
						resultSet.updateObject(c.name, null);
					}
					break;
					
				case Types.INTEGER:														// integer
					// Text from the integer editor is parsed; non-numeric text stores NULL, which
					// getValueAt then shows as an empty string.
					if(value instanceof String)
					{
						try
						{
							resultSet.updateInt(c.name, Integer.parseInt((String) value));
						}
						catch(NumberFormatException e)
						{
							resultSet.updateObject(c.name, null);
						}
					}
					else
					{
						try
						{
							resultSet.updateInt(c.name, (Integer) value);
						}
						catch(SQLException e)
						{
							resultSet.updateObject(c.name, null);
						}
					}
					break;
					
				case Types.DATE:
				case Types.TIMESTAMP:
					try
					{
						// Converts the picker's java.util.Date to java.sql.Date; null clears the
						// column.
						resultSet.updateDate(c.name, value == null ? null : new java.sql.Date(((java.util.Date) value).getTime()));
					}
					catch(SQLException e)
					{
						resultSet.updateObject(c.name, null);
					}
					break;
					
				case Types.TIME:
					// A null value or text that Time.valueOf cannot read as hh:mm:ss falls back to
					// 00:00:00.
					Time time = null;	
					try {
						time = Time.valueOf(value.toString());
					} catch(Exception e) {
						time = Time.valueOf("00:00:00");
					}
					 resultSet.updateTime("GameTime", time);
					
					break;
					
				default:
					// Other SQL types throw; setValueAt catches and prints the exception, so that
					// edit or insert is dropped.
					throw new UnsupportedOperationException();
				}
			}
		}
		
		public ResultSet getResultSet()
		{
			return resultSet;
		}
		
		public void close()
		{
			try
			{
				resultSet.close();
			}
			catch (Exception e) { }
		}
	}
	/**
	 * One table column: database name, header label, java.sql.Types code, VARCHAR length, an
	 * optional foreign table and column that buildQuery turns into a SQLChoice editor, and a
	 * constant that serves as both a query filter and an insert default, or only as a combo-box
	 * list when it is an Object[].
	 */
	static class Column
	{
		String name;
		String label;
		int type;
		int length;
		String foreignTable;
		String foreignColumn;
		Object constant;
		SQLChoice choice;
		
		Column(String name, int type)
		{
			this.name = name;
			this.label = name;
			this.type = type;
		}
		
		Column(String name, String label, int type)
		{
			this.name = name;
			this.label = label;
			this.type = type;
		}

		Column(String name, String label, int type, int length)
		{
			this.name = name;
			this.label = label;
			this.type = type;
			this.length = length;
		}
		
		Column(String name, int type, int length)
		{
			this.name = name;
			this.label = name;
			this.type = type;
			this.length = length;
		}
		
		Column(String name, String label, int type, int length, String foreignTable, String foreignColumn, Object constant)
		{
			this.name = name;
			// A null label falls back to the column name.
			this.label = label == null ? name : label;
			this.type = type;
			this.length = length;
			this.foreignTable = foreignTable;
			this.foreignColumn = foreignColumn;
			this.constant = constant;
		}
	}
	
	public boolean isInsertAllowed()
	{
		return insertAllowed;
	}

	public void setInsertAllowed(boolean insertAllowed)
	{
		this.insertAllowed = insertAllowed;
	}

	public boolean isInsertFromDialog()
	{
		return insertFromDialog;
	}

	public void setInsertFromDialog(boolean insertFromDialog, JFrame owner)
	{
		this.insertFromDialog = insertFromDialog;
		// owner is the parent frame handed to InsertRecordDialog when rows are added.
		this.owner = owner;
	}

	public String getOrderBy()
	{
		return orderBy;
	}

	public void setOrderBy(String orderBy)
	{
		this.orderBy = orderBy;
	}
	
	public String getWhere()
	{
		return where;
	}

	public void setWhere(String where)
	{
		this.where = where;
	}
	
	public void buildQuery()
	{
		// Example: table Player, where "Season=3", a column TeamID whose SQLChoice has id 7
		// selected, and orderBy "Name" give SELECT * FROM Player WHERE Season=3 AND TeamID=7 ORDER
		// BY Name.
		StringBuilder query = new StringBuilder("SELECT * FROM ").append(tableName);
		boolean hasWhere = false;
		
		if(where != null)
		{
			query.append(" WHERE ").append(where);
			hasWhere = true;
		}
		
		for (Column c : columns)
		 {
			 if(c.constant != null && !(c.constant instanceof Object[]))
			 {
				 // hasWhere makes the first condition start with WHERE and each later one with
				 // AND.
				 query.append(hasWhere ? " AND " : " WHERE ");
				 hasWhere = true;

				if(c.constant instanceof SQLChoice)
				{
					query
					.append(c.name)
					.append('=')
					.append(((SQLChoice) c.constant).getSelectedId());
				}
				else
				{
					switch(c.type)
					{
					case Types.INTEGER:
						query
						.append(c.name)
						.append('=')
						.append(c.constant);
						break;
						
					case Types.VARCHAR:
						query
						.append(c.name)
						.append('=')
						.append('\'').append(c.constant).append('\'');
						break;
						
					case Types.DATE:
						// The picked day is used as both bounds on the column's date part, so
						// exactly that day matches; with no day picked, TRUE = TRUE keeps the AND
						// chain valid while filtering nothing.
						if(((JXDatePicker) c.constant).getDate() != null)
						{
							String dateFormat = "yyyy-MM-dd";
							SimpleDateFormat df = new SimpleDateFormat(dateFormat);
							String start_date = df.format(((JXDatePicker) c.constant).getDate());
							String end_date = df.format(((JXDatePicker) c.constant).getDate());
							
							query.append(" (Date(" + c.name + ") >= '" + start_date + "' and Date(" +
								c.name + ") <= '" + end_date + "') "); 
						}
						else
						{
							query.append("TRUE = TRUE") ;
						}
						break;
					case Types.TIME:
						// TIME columns never filter.
						query.append("TRUE = TRUE");
						break;
					case Types.TIMESTAMP:
						if(((JXDatePicker) c.constant).getDate() != null)
						{
							String dateFormat = "yyyy-MM-dd";
							SimpleDateFormat df = new SimpleDateFormat(dateFormat);
							// The range spans the picked day from 00:00:00.0 to 23:59:59.99.
							String start_date = df.format(((JXDatePicker) c.constant).getDate()) + " 00:00:00.0";
							String end_date = df.format(((JXDatePicker) c.constant).getDate()) + " 23:59:59.99";
							
							query.append(" (" + c.name + " >= '" + start_date + "' and " +
								c.name + " <= '" + end_date + "') "); 
						}
						else
						{
							query.append("TRUE = TRUE") ;
						}
						break;
					default:
						throw new UnsupportedOperationException();
					}
				}
			}
		 }
		
		if(orderBy != null)
			query.append(" ORDER BY ").append(orderBy);
		
		try
		{
			// The new model runs the query at once; if it throws, the previous model stays and the
			// error is only printed.
			table.setModel(tableModel = new SQLTableEditorModel(query.toString()));
		}
		catch(SQLException e1)
		{
			e1.printStackTrace();
		}
		
		for(int i = 0; i < columns.length; i++)
		{
			Column c = columns[i];
			
			// A foreign-key column's SQLChoice is built once and refreshed on later rebuilds, then
			// attached again because setModel recreates the table's columns.
			if(c.foreignTable != null)
			{
				if(c.choice == null)
				{
					c.choice = new SQLChoice(conn, c.foreignTable, c.foreignColumn);
				}
				else
					c.choice.refresh();
				
				table.getColumnModel().getColumn(i).setCellEditor(c.choice.getTableCellEditor());
				table.getColumnModel().getColumn(i).setCellRenderer(c.choice.getTableCellRenderer());
			}
			
			// Object[] constants become a fixed combo-box editor for that column.
			if(c.constant instanceof Object[])
				table.getColumnModel().getColumn(i).setCellEditor(
						new DefaultCellEditor(new JComboBox((Object[]) c.constant)));
		}
	}
}
