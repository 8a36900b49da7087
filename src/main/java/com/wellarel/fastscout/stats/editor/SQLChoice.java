/*
 * Combo box whose entries are id and label pairs loaded from the database in one of two modes: a
 * table mode that selects id and a display column with a where clause and an order, and a SQL mode
 * that runs a given query whose first column is the id and second the label. In SQL mode other
 * SQLChoice boxes can be passed as arguments; their selected ids fill the query's parameters in
 * order, and a change in any of them reloads this box. Each reload reselects the previous id when
 * it still exists. Selection can be set by id, label or Value, and the class also supplies a table
 * renderer and editor that show stored ids as labels.
 */
package com.wellarel.fastscout.stats.editor;

import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

public class SQLChoice extends JComboBox implements Iterable<SQLChoice.Value>
{
    /**
     * Entries of the latest load; refresh clears and refills it, and iteration and the id and
     * label lookups read it.
     */
    Vector<Value> options = new Vector();
    Connection conn;
    String tableName;
    String displayColumn;
    String orderColumn;
    /**
     * Used only in table mode, that is, while sql is null.
     */
    String whereClause;
    String sql;
    /**
     * Boxes whose selected ids are bound, in order, to the parameters of sql.
     */
    SQLChoice[] args;

    public SQLChoice(Connection conn, String tableName, String displayColumn, String orderColumn)
    {
        this.conn = conn;
        this.tableName = tableName;
        this.displayColumn = displayColumn;
        this.orderColumn = orderColumn;
        // Must come after displayColumn is assigned, because the default clause is built from it.
        setWhereClause(null);
        refresh();
    }
    
    public SQLChoice(Connection conn, String tableName, String displayColumn)
    {
    	this(conn,tableName,displayColumn,displayColumn);
    }

    public SQLChoice(Connection conn, String tableName, String displayColumn, String whereClause, String orderColumn)
    {
        this.conn = conn;
        this.tableName = tableName;
        this.displayColumn = displayColumn;
        this.orderColumn = orderColumn;
        setWhereClause(whereClause);
        refresh();
    }

    public SQLChoice(Connection conn, String sql)
    {
        this.conn = conn;
        this.sql = sql;
        refresh();
    }
    
    /**
     * Each argument's selected id is bound as parameter 1, 2 and so on in argument order, so the
     * query's placeholders must match that count and order.
     */
    public SQLChoice(Connection conn, String sql, SQLChoice ... args)
    {
    	super();
		this.conn = conn;
		this.sql = sql;
		this.args = args;
		
		for ( SQLChoice arg : args )
		{
			arg.addItemListener(new ItemListener(){
			       public void itemStateChanged(ItemEvent e)
			       {
			    	   refresh();
			       }
			    });
		}
		
		refresh();
	}

    public Iterator<Value> iterator()
    {
        return options.iterator();
    }

    public void setWhereClause(String where)
    {
    	// With no clause given the filter is col=col, which in SQL holds for every row whose
    	// display column is not null, so rows with a null label are left out.
    	whereClause = (where != null)?where:String.format("%s=%s",displayColumn,displayColumn);
    }
    
    public void refresh()
    {
        // The id is read before the entries are cleared so it can be reselected after the reload;
        // if it is gone, the new model's default selection stays, which is the first entry when
        // there is one.
        int id = getSelectedId();
        options.clear();
        try
        {
        	if (sql == null)
        	{
        		Statement stat = conn.createStatement();
        		ResultSet rs = stat.executeQuery("SELECT id," + displayColumn + " FROM " + tableName + " WHERE " + whereClause + " ORDER BY " + orderColumn);
            
        		while (rs.next())
        		{
        			options.add(new Value(rs.getInt("id"),rs.getString(displayColumn)));
        		}

        		stat.close();
        	}
        	else
        	{
        		PreparedStatement stat = conn.prepareStatement(sql);
        	
        		if(args != null)
        		{
        			for ( int i = 0; i < args.length; i++ )
        			{
        				// A dependent box with nothing selected binds -1 here.
        				stat.setInt(i+1, args[i].getSelectedId() );
        			}
        		}
        		
        		ResultSet rs = stat.executeQuery();  
       		
        		while (rs.next())
        		{
        			options.add(new Value(rs.getInt(1),rs.getString(2)));
        		}

        		stat.close();
        	}
        }
        catch (SQLException ex)
        {
            // After a query error the entries read so far remain, and the model is still replaced
            // with them.
            ex.printStackTrace();
        }
        setModel(new DefaultComboBoxModel(options));
        setSelectedId(id);
    }

    public void setSQL(String sql, SQLChoice ... args)
    {
    	this.sql = sql;
    	this.args = args;
    	
    	for ( SQLChoice arg : args )
		{
			arg.addItemListener(new ItemListener(){
			       public void itemStateChanged(ItemEvent e)
			       {
			    	   refresh();
			       }
			    });
		}
    	
    	refresh();
    }
    
    public void setSQL(String sql)
    {
        this.sql = sql;
        refresh();
    }

    public void setSQLTable(String tableName, String displayColumn, String orderColumn)
    {
        this.tableName = tableName;
        this.displayColumn = displayColumn;
        this.orderColumn = orderColumn;
        this.sql = null;
        refresh();
    }

    public String getSQL()
    {
        return (sql);
    }

    /**
     * Returns -1 when nothing is selected or the selection is not a Value.
     */
    public int getSelectedId()
    {
        try
        {
        	return(((Value) getSelectedItem()).id);
        }
        catch(Exception e)
        {
        	return(-1);
        }
    }
    
    public String getSelectedString()
    {
        try
        {
        	return(((Value) getSelectedItem()).label);
        }
        catch(Exception e)
        {
        	return("");
        }
    }

    public Value getSelectedValue()
    {
        return ((Value) getSelectedItem());
    }

    /**
     * Selects the first entry with this id; an id that no entry has leaves the selection
     * unchanged.
     */
    public void setSelectedId(int id)
    {
        for (Value val : options)
        {
            if (val.id == id)
            {
                super.setSelectedItem(val);
                break;
            }
        }
    }

    public Value getValue(int id)
    {
   		for (Value val : options)
        {
            if (val.id == id)
            {
                return(val);
            }
        }
   		return(null);
    }

    /**
     * An Integer selects by id and a String by the first entry with that label, so callers and the
     * table editor can pass either; any other object goes to JComboBox as it is.
     */
    public void setSelectedItem(Object object)
    {
        if (object instanceof Integer)
        {
            setSelectedId(((Integer) object));
        }
        else if ( object instanceof String )
        {
        	for(Value val : options)
        	{
        		if(val.getLabel().equals(object))
        		{
        			super.setSelectedItem(val);
        			break;
        		}
        	}
        }
        else
        {
            super.setSelectedItem(object);
        }
    }

    public static class Value
    {
        int id;
        String label;

        Value(int id, String label)
        {
            this.id = id;
            this.label = label;
        }

        public int getId()
        {
            return (id);
        }

        public String getLabel()
        {
            return (label);
        }

        public String toString()
        {
            return (label);
        }
    }

    /**
     * Table cells are expected to hold Integer ids, and the label shown comes from getValue; a
     * null value, a value that is not an Integer or an id with no entry renders as an empty cell.
     */
    public TableCellRenderer getTableCellRenderer()
    {
        return (new DefaultTableCellRenderer()
        {
            public Component
               getTableCellRendererComponent(JTable table,
               Object value, boolean isSelected, boolean hasFocus,  
               int row, int column) {
                try
                {
                    return (super.getTableCellRendererComponent(table,
                               (value == null)
                               ? null
                               : getValue(((Integer) value).intValue()).label,
                               isSelected, hasFocus, row, column));
                }
                catch (Exception ex)
                {
                    return( super.getTableCellRendererComponent(table,
                               null, isSelected, hasFocus, row, column));
                }
            }
        });
    }

    /**
     * The editor wraps this same combo box, so opening a cell that holds an Integer id preselects
     * its entry through the overridden setSelectedItem.
     */
    public TableCellEditor getTableCellEditor()
    {
        return (new DefaultCellEditor(this));
    }
}
