/*
 * Modal dialog that edits the field definitions in a table. It works on copies of
 * Data.getFlexFields, so Cancel only hides the dialog and leaves the stored fields as they were.
 * OK stores the edited list through Data.setFlexFields, then rebuilds the document node's editors,
 * updates the document library structure and repaints the frame. The anonymous table model reads
 * and writes the FlexField objects in flexfields directly, and the add, up and down buttons change
 * that list and then fire a full table refresh.
 */
package com.wellarel.fastscout.flexfields;

import com.wellarel.commons.ui.layout.BorderPanel;
import com.wellarel.commons.ui.layout.FlowPanel;
import com.wellarel.commons.ui.layout.JTitledPanel;
import com.wellarel.commons.ui.layout.LeftSidePanel;
import com.wellarel.fastdraw.util.FlatComboBox;
import com.wellarel.fastscout.ApplicationFrame;
import com.wellarel.fastscout.Data;
import com.wellarel.fastscout.stats.StatsManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

public class FlexFieldsDialog extends JDialog {

    JButton okButton = new JButton( "Ok" );

    JButton cancelButton = new JButton( "Cancel" );

    JButton addButton = new JButton( "Add Field" );

    JButton upButton = new JButton( "Move Up" );

    JButton downButton = new JButton( "Move Down" );

    /**
     * Four columns (name, type name, list name and visible flag), each row backed by the FlexField
     * at the same index in flexfields.
     */
    AbstractTableModel flexFieldTableModel = new AbstractTableModel() {

        public int getColumnCount() {
            return 4;
        }

        public int getRowCount() {
            return flexfields.size();
        }

        public Class getColumnClass( int columnIndex ) {
            switch ( columnIndex ) {
                case 0:
                    return String.class;
                case 1:
                    return Integer.class;
                case 2:
                    return String.class;
                case 3:
                    return Boolean.class;
            }
            return null;
        }

        public String getColumnName( int columnIndex ) {
            switch ( columnIndex ) {
                case 0:
                    return "Field Name";
                case 1:
                    return "Type";
                case 2:
                    return "List";
                case 3:
                    return "Visible";
            }
            return null;
        }

        public Object getValueAt( int rowIndex, int columnIndex ) {
            FlexField f = flexfields.get( rowIndex );
            switch ( columnIndex ) {
                case 0:
                    return f.label;
                case 1:
                    // Shows the type's name, which is one of the values the type column's combo
                    // editor offers.
                    return FlexField.types[ f.type ];
                case 2:
                    // The list name is shown only for list and team types; other types show an
                    // empty cell even when list holds a value.
                    return f.type == FlexField.TYPE_LIST || f.type == FlexField.TYPE_TEAMLIST ? f.list : "";
                case 3:
                    return f.visible;
            }
            return null;
        }

        public void setValueAt( Object aValue, int rowIndex, int columnIndex ) {
            FlexField f = flexfields.get( rowIndex );
            switch ( columnIndex ) {
                case 0:
                    f.label = ( String ) aValue;
                    break;
                case 1:
                    // Maps the chosen name back to its index in FlexField.types; a name that is
                    // not found leaves the type unchanged.
                    for ( int i = 0; i < FlexField.types.length; i++ ) {
                        if ( FlexField.types[ i ].equals( aValue ) ) {
                            f.type = i;
                            break;
                        }
                    }
                    break;
                case 2:
                    f.list = ( String ) aValue;
                    break;
                case 3:
                    f.visible = ( Boolean ) aValue;
                    break;
            }
        }

        public boolean isCellEditable( int rowIndex, int columnIndex ) {
            FlexField f = flexfields.get( rowIndex );
            switch ( columnIndex ) {
                case 0:
                    // Name, type and list are locked for required fields. List is editable only
                    // for list and team types, and visibility can always be changed.
                    return !f.isRequired();
                case 1:
                    return !f.isRequired();
                case 2:
                    return !f.isRequired() && ( ( f.type == FlexField.TYPE_LIST ) || ( f.type == FlexField.TYPE_TEAMLIST ) );
                case 3:
                    return true;
                default:
                    return true;
            }
        }
    };

    JTable table = new JTable( flexFieldTableModel );

    JScrollPane scroll = new JScrollPane( table );

    /**
     * Working copies the table edits; they are handed to Data only when OK is pressed.
     */
    ArrayList<FlexField> flexfields = new ArrayList<FlexField>();

    public FlexFieldsDialog( JFrame parent ) {
        super( parent, "FlexFields", true );

        for ( FlexField field : Data.getFlexFields() ) {
            // The copy constructor keeps edits away from the FlexField objects Data returned until
            // OK is pressed.
            flexfields.add( new FlexField( field ) );
        }

        okButton.addActionListener( new ActionListener() {

            public void actionPerformed( ActionEvent actionEvent ) {
                Data.setFlexFields( flexfields );
                setVisible( false );
                ApplicationFrame.getTopicTree().getDocumentNode().rebuildFlexEditors();
                ApplicationFrame.getDocumentLibrary().updateStructure();
                ApplicationFrame.getInstance().repaint();
            }
        } );

        cancelButton.addActionListener( new ActionListener() {

            public void actionPerformed( ActionEvent actionEvent ) {
                // Discards the edits, since only the working copies were changed.
                setVisible( false );
            }
        } );

        addButton.addActionListener( new ActionListener() {

            public void actionPerformed( ActionEvent actionEvent ) {
                // Each new field starts as a visible text field labelled Field Name. Labels are
                // not checked for duplicates.
                flexfields.add( new FlexField( "Field Name", FlexField.TYPE_TEXT, "", true ) );
                flexFieldTableModel.fireTableDataChanged();
            }
        } );

        upButton.addActionListener( new ActionListener() {

            public void actionPerformed( ActionEvent actionEvent ) {
                int row = table.getSelectedRow();
                // getSelectedRow returns -1 when nothing is selected, so this test skips both that
                // case and the first row. Example: row 2 is removed and reinserted at index 1. The
                // row is then selected again at 1, because fireTableDataChanged clears the
                // selection.
                if ( row > 0 ) {
                    flexfields.add( row - 1, flexfields.remove( row ) );
                    flexFieldTableModel.fireTableDataChanged();
                    table.setRowSelectionInterval( row - 1, row - 1 );
                }
            }
        } );

        downButton.addActionListener( new ActionListener() {

            public void actionPerformed( ActionEvent actionEvent ) {
                int row = table.getSelectedRow();
                // Skips the case with no selection and the last row. With 5 rows, row 3 moves to
                // 4, but row 4 stays where it is.
                if ( row >= 0 && row < flexfields.size() - 1 ) {
                    flexfields.add( row + 1, flexfields.remove( row ) );
                    flexFieldTableModel.fireTableDataChanged();
                    table.setRowSelectionInterval( row + 1, row + 1 );
                }
            }
        } );

        table.setGridColor( Color.lightGray );
        // Columns keep the preferred widths set below instead of stretching to fill the viewport.
        table.setAutoResizeMode( JTable.AUTO_RESIZE_OFF );
        // The type column is edited by choosing one of FlexField.types, and the list column by
        // choosing one of StatsManager.getListNames.
        table.getColumnModel().getColumn( 1 ).setCellEditor( new DefaultCellEditor( new FlatComboBox( FlexField.types ) ) );
        table.getColumnModel().getColumn( 2 ).setCellEditor( new DefaultCellEditor( new FlatComboBox( StatsManager.getListNames() ) ) );
        // Stops a cell edit in progress when focus leaves the table, so pressing OK or a move
        // button keeps the typed value.
        table.putClientProperty( "terminateEditOnFocusLost", Boolean.TRUE );

        table.getColumnModel().getColumn( 0 ).setPreferredWidth( 240 );
        table.getColumnModel().getColumn( 1 ).setPreferredWidth( 60 );
        table.getColumnModel().getColumn( 2 ).setPreferredWidth( 60 );
        table.getColumnModel().getColumn( 3 ).setPreferredWidth( 60 );

        scroll.setPreferredSize( new Dimension( 423, 423 ) );

        JTitledPanel panel = new JTitledPanel( getTitle(), new BorderLayout( 10, 10 ) );
        panel.add( scroll, BorderLayout.CENTER );
        panel.add( new LeftSidePanel( true, addButton, 40, upButton, 5, downButton ), BorderLayout.EAST );
        panel.add( new FlowPanel( 1, 10, 10, okButton, cancelButton ), BorderLayout.SOUTH );

        BorderPanel content = new BorderPanel( panel );
        content.setBackground( Color.white );
        content.setBorder( BorderFactory.createEmptyBorder( 10, 10, 10, 10 ) );

        getContentPane().add( content );
        pack();

        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // Centres the dialog on the screen: for a screen 1920 wide and a dialog 500 wide, x is
        // (1920 - 500) / 2 = 710.
        setLocation( ( screenSize.width - getWidth() ) / 2, ( screenSize.height - getHeight() ) / 2 );

        // The dialog is modal, so this call blocks until OK or Cancel hides it.
        setVisible( true );
    }
}
