/*
 * Shows one FlexField as a label beside an input whose kind follows the field's type: a text box,
 * a date picker, or a combo box of list items or teams. setValueFrom binds a DataTree and loads
 * the stored value. After that, each user edit is put into that tree under the field's label, and
 * the document library is repainted. refreshField rebuilds the combo contents from StatsManager,
 * using the container's league and conference, just before a popup opens. getValue reads the input
 * back as a String or Date, giving an empty string when there is no value.
 */
package com.wellarel.fastscout.flexfields;

import com.wellarel.commons.datatree.DataTree;
import com.wellarel.commons.ui.layout.LeftSidePanel;
import com.wellarel.fastscout.ApplicationFrame;
import com.wellarel.fastscout.stats.StatsManager;
import com.wellarel.fastscout.stats.TeamInfo;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import org.jdesktop.swingx.JXDatePicker;
import org.jdesktop.swingx.plaf.basic.BasicDatePickerUI;

public class FlexEditor extends LeftSidePanel {

    /**
     * The pattern gives an unpadded day, a short month name and a four-digit year. setValue also
     * uses it as the fallback when a stored string does not parse with currentDateFormat.
     */
    public static final SimpleDateFormat oldDateFormat = new SimpleDateFormat( "d-MMM-yyyy" );
    /**
     * Every editor uses it to format, parse and set up the picker. It is public and not final, so
     * reassigning it changes all editors, while oldDateFormat stays available as the parse
     * fallback.
     */
    public static SimpleDateFormat currentDateFormat = oldDateFormat;
    /**
     * setField replaces it, and every listener reads it through FlexEditor.this, so the current
     * field's label is always the key written to.
     */
    volatile FlexField field;
    FlexContainer container;
    JLabel label = new JLabel();
    /**
     * Built by setField. Its class (JTextField, JXDatePicker or JComboBox) must match
     * field.getType(), because refreshField, setValue and getValue cast it by that type.
     */
    JComponent editor;
    /**
     * The tree the listeners write into. It is null until setValueFrom is called, and until then
     * the listeners' puts throw and their catch blocks drop the edit.
     */
    DataTree document;

    public FlexEditor( FlexField field, FlexContainer container ) {
        super( true );
        this.container = container;
        // container must be assigned before this call, because the list and team cases read
        // container.getLeague() while building the editor.
        setField( field );
    }

    public FlexField getField() {
        return field;
    }

    public JComponent getEditor() {
        return editor;
    }

    /**
     * Capitalises only the first character and leaves the rest unchanged: "preparedBy" becomes
     * "PreparedBy", "x" becomes "X", and null or empty input gives an empty string.
     */
    public static String upCase( String s ) {
        if ( s == null || s.length() == 0 ) {
            return "";
        }
        if ( s.length() == 1 ) {
            return s.toUpperCase();
        }
        return Character.toUpperCase( s.charAt( 0 ) ) + s.substring( 1 );
    }

    /**
     * Each call builds a fresh editor and its listeners. The removeAll at the end then replaces
     * the panel's children with the label and the new editor.
     */
    public void setField( FlexField field ) {
        this.field = field;
        label.setText( upCase( this.field.getLabel() ) );

        switch ( this.field.getType() ) {

            case FlexField.TYPE_TEXT:

                editor = new JTextField( "", 25 );
                // The text is stored both when focus leaves the box and when Enter fires the
                // action listener below, so either way of finishing an edit reaches the document.
                editor.addFocusListener( new FocusAdapter() {

                    public void focusLost( FocusEvent focusEvent ) {
                        try {
                            document.put( FlexEditor.this.field.getLabel(), ( ( JTextField ) editor ).getText() );
                            ApplicationFrame.getDocumentLibrary().repaint();
                        }
                        catch ( Exception e ) {
                        }
                    }
                } );

                ( ( JTextField ) editor ).addActionListener( new ActionListener() {

                    public void actionPerformed( ActionEvent actionEvent ) {
                        try {
                            document.put( FlexEditor.this.field.getLabel(), ( ( JTextField ) editor ).getText() );
                            ApplicationFrame.getDocumentLibrary().repaint();
                        }
                        catch ( Exception e ) {
                        }
                    }
                } );

                break;

            case FlexField.TYPE_DATE:

                editor = new JXDatePicker();

                ( ( JXDatePicker ) editor ).setFormats( new DateFormat[]{ currentDateFormat } );

                // All JButton children of the picker are removed, and the remaining children are
                // re-added to the centre of a BorderLayout so they fill the picker's area.
                editor.setLayout( new BorderLayout( 0, 0 ) );
                for ( Component component : editor.getComponents() ) {
                    if ( component instanceof JButton ) {
                        editor.remove( component );
                    }
                }
                for ( Component component : editor.getComponents() ) {
                    editor.add( component, BorderLayout.CENTER );
                }

                ( ( JXDatePicker ) editor ).getEditor().addMouseListener( new MouseAdapter() {

                    // With the buttons gone, a mouse press in the text part toggles the calendar
                    // popup instead. The cast requires the picker's UI to be a BasicDatePickerUI.
                    public void mousePressed( MouseEvent mouseEvent ) {
                        // Show the popup
                        ( ( BasicDatePickerUI ) ( ( JXDatePicker ) editor ).getUI() ).toggleShowPopup();
                    }
                } );

                ( ( JXDatePicker ) editor ).addActionListener( new ActionListener() {

                    public void actionPerformed( ActionEvent actionEvent ) {
                        try {
                            // Stores the Date object itself, not formatted text; a cleared picker
                            // gives null.
                            document.put( FlexEditor.this.field.getLabel(), ( ( JXDatePicker ) editor ).getDate() );
                            ApplicationFrame.getDocumentLibrary().repaint();
                        }
                        catch ( Exception e ) {
                        }
                    }
                } );

                break;

            case FlexField.TYPE_LIST:

                // The initial items come from StatsManager.getList with false as the third
                // argument; refreshField rebuilds them with its own argument each time the popup
                // opens.
                editor = new JComboBox( new DefaultComboBoxModel( StatsManager.getList( this.field.getList(), container.getLeague(), false ) ) );
                ( ( JComboBox ) editor ).setMaximumRowCount( 10 );
                ( ( JComboBox ) editor ).addPopupMenuListener( new PopupMenuListener() {

                    // Reloads the items each time the popup is about to open, so the choices
                    // reflect the container's current league.
                    public void popupMenuWillBecomeVisible( PopupMenuEvent e ) {
                        refreshField();
                    }

                    public void popupMenuWillBecomeInvisible( PopupMenuEvent e ) {
                    }

                    public void popupMenuCanceled( PopupMenuEvent e ) {
                    }
                } );

                ( ( JComboBox ) editor ).addItemListener( new ItemListener() {

                    public void itemStateChanged( ItemEvent e ) {
                        // A selection change fires a DESELECTED event for the old item and a
                        // SELECTED event for the new one; only the new item is stored, as its
                        // toString().
                        if ( e.getStateChange() == ItemEvent.SELECTED ) {
                            try {
                                document.put( FlexEditor.this.field.getLabel(), ( ( JComboBox ) editor ).getSelectedItem().toString() );
                                ApplicationFrame.getDocumentLibrary().repaint();
                            }
                            catch ( Exception e1 ) {
                            }
                        }
                    }
                } );

                break;

            case FlexField.TYPE_TEAMLIST:

                // Built the same way as the list case, but the items come from
                // StatsManager.getTeams. Here too the listener stores toString(), while getValue
                // returns the team's internal name.
                editor = new JComboBox( new DefaultComboBoxModel( StatsManager.getTeams( this.field.getList(), container.getLeague(), false ) ) );

                ( ( JComboBox ) editor ).setMaximumRowCount( 10 );

                ( ( JComboBox ) editor ).addPopupMenuListener( new PopupMenuListener() {

                    public void popupMenuWillBecomeVisible( PopupMenuEvent e ) {
                        refreshField();
                    }

                    public void popupMenuWillBecomeInvisible( PopupMenuEvent e ) {
                    }

                    public void popupMenuCanceled( PopupMenuEvent e ) {
                    }
                } );

                ( ( JComboBox ) editor ).addItemListener( new ItemListener() {

                    public void itemStateChanged( ItemEvent e ) {
                        if ( e.getStateChange() == ItemEvent.SELECTED ) {
                            try {
                                document.put( FlexEditor.this.field.getLabel(), ( ( JComboBox ) editor ).getSelectedItem().toString() );
                                ApplicationFrame.getDocumentLibrary().repaint();
                            }
                            catch ( Exception e1 ) {
                            }
                        }
                    }
                } );

                break;
        }

        removeAll();
        add( label );
        add( editor );
    }

    /**
     * Does nothing for text and date fields. For combos, swapping the model drops the selection,
     * so the selected item is saved first and selected again afterwards.
     */
    public void refreshField() {
        Object selectedItem = null;
        switch ( field.getType() ) {
            case FlexField.TYPE_LIST:
                selectedItem = ( ( JComboBox ) editor ).getSelectedItem();
                ( ( JComboBox ) editor ).setModel( new DefaultComboBoxModel( StatsManager.getList( field.getList(), container.getLeague(), "conferences".equals( field.getList() ) ) ) );
                ( ( JComboBox ) editor ).setSelectedItem( selectedItem );
                break;
            case FlexField.TYPE_TEAMLIST:
                selectedItem = ( ( JComboBox ) editor ).getSelectedItem();
                // When the container has a conference, teams are narrowed to that league and
                // conference; otherwise the field's own list is used, as at construction.
                if ( container.getConference() != null ) {
                    ( ( JComboBox ) editor ).setModel( new DefaultComboBoxModel( StatsManager.getTeams( container.getLeague(), container.getConference() ) ) );
                }
                else {
                    ( ( JComboBox ) editor ).setModel( new DefaultComboBoxModel( StatsManager.getTeams( field.getList(), container.getLeague(), "conferences".equals( field.getList() ) ) ) );
                }
                ( ( JComboBox ) editor ).setSelectedItem( selectedItem );
                break;
        }
    }

    /**
     * document is assigned before setValue, so item events fired by setSelectedItem write into the
     * new tree. A null document loads an empty string.
     */
    public void setValueFrom( DataTree document ) {
        this.document = document;
        setValue( document == null ? "" : document.get( field.getLabel() ) );
    }

    /**
     * Converts the value into what the editor shows. A type outside the four cases throws
     * UnsupportedOperationException.
     */
    public void setValue( Object value ) {
        switch ( field.getType() ) {

            case FlexField.TYPE_TEXT:
                // A Date is shown as text in currentDateFormat, and null becomes an empty box.
                if ( value instanceof Date ) {
                    value = currentDateFormat.format( ( Date ) value );
                }
                ( ( JTextField ) editor ).setText( value == null ? "" : String.valueOf( value ) );
                break;

            case FlexField.TYPE_DATE:
                // A Date is used as it is. A String is parsed with currentDateFormat and then with
                // oldDateFormat. Any other type, or a string neither format parses, leaves date
                // null, which clears the picker.
                Date date = null;
                if ( value instanceof Date ) {
                    date = ( Date ) value;
                }
                else {
                    if ( value instanceof String ) {
                        try {
                            date = currentDateFormat.parse( ( String ) value );
                        }
                        catch ( Exception e ) {
                            try {
                                date = oldDateFormat.parse( ( String ) value );
                            }
                            catch ( Exception e1 ) {
                                //ignore
                            }
                        }
                    }
                }
                ( ( JXDatePicker ) editor ).setDate( date );
                break;

            case FlexField.TYPE_LIST:
                if ( value instanceof Date ) {
                    value = currentDateFormat.format( ( Date ) value );
                }
                ( ( JComboBox ) editor ).setSelectedItem( value );
                break;

            case FlexField.TYPE_TEAMLIST:
                ( ( JComboBox ) editor ).setSelectedItem( value instanceof String ? new TeamInfo( ( String ) value ) : value );
                break;

            default:
                throw new UnsupportedOperationException();
        }
    }

    /**
     * Never returns null. A missing date, a null combo selection or a team item that is not a
     * TeamInfo all come back as an empty string, and so does an unknown type.
     */
    public Object getValue() {
        switch ( field.getType() ) {

            case FlexField.TYPE_TEXT:
                return ( ( JTextField ) editor ).getText();

            case FlexField.TYPE_DATE:
                Date date = ( ( JXDatePicker ) editor ).getDate();
                if ( date == null ) {
                    return "";
                }
                return date;

            case FlexField.TYPE_LIST:
                try {
                    return ( ( JComboBox ) editor ).getSelectedItem().toString();
                }
                catch ( Exception e ) {
                    return "";
                }

            case FlexField.TYPE_TEAMLIST:
                try {
                    TeamInfo team = ( ( TeamInfo ) ( ( JComboBox ) editor ).getSelectedItem() );
                    // Returns getInternalName(), whereas the item listener stores the item's
                    // toString().
                    return team != null ? team.getInternalName() : "";
                }
                catch ( Exception e ) {
                    return "";
                }
        }
        return "";
    }

    public void setLabel( String label ) {
        // Sets the text as given, without upCase; the next setField call overwrites it with the
        // capitalised field label.
        this.label.setText( label );
    }
}
