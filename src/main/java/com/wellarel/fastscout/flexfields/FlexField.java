/*
 * Describes one user-defined field. A field holds a label, which is also the key its value is
 * stored under, a type from the TYPE_ constants, a list name used by the list and team types, and
 * a visibility flag. encodeFlexFields and decodeFlexFields turn a list of fields into
 * tab-separated lines and back.
 */
package com.wellarel.fastscout.flexfields;

import com.wellarel.commons.util.UnhandledExceptionHandler;

import java.util.ArrayList;

public class FlexField {

    public static final int TYPE_TEXT = 0;
    public static final int TYPE_LIST = 1;
    public static final int TYPE_DATE = 2;
    public static final int TYPE_TEAMLIST = 3;

    /**
     * Display names indexed by the TYPE_ values, so types[TYPE_DATE] is "Date". FlexFieldsDialog
     * maps a chosen name back to its type by its position in this array.
     */
    public static String[] types = { "Text", "List", "Date", "Team" };

    String label = "Field Name";

    int type = TYPE_TEXT;

    String list = "";

    boolean visible = true;

    /**
     * Cache for isRequired: -1 means not yet computed, 1 required, 0 not required.
     */
    private int required = -1;

    public FlexField( String label, int type, String list, boolean visible ) {
        if ( label == null ) {
            throw new NullPointerException( "null label" );
        }
        this.label = label;
        this.type = type;
        this.list = list;
        this.visible = visible;
    }

    /**
     * Copies the label, type, list and visibility; required is not copied and is computed again on
     * first use.
     */
    public FlexField( FlexField f ) {
        this.label = f.label;
        this.type = f.type;
        this.list = f.list;
        this.visible = f.visible;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel( String label ) {
        if ( label == null ) {
            throw new NullPointerException( "null label" );
        }
        this.label = label;
    }

    public int getType() {
        return type;
    }

    public void setType( int type ) {
        this.type = type;
    }

    public String getList() {
        return list;
    }

    public void setList( String list ) {
        this.list = list;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible( boolean visible ) {
        this.visible = visible;
    }

    public boolean isRequired() {
        // A field is required when its label is one of six fixed names. The result is computed
        // from the label on the first call and cached.
        if ( required == -1 ) {
            required = label.equals( "league" ) || label.equals( "date" ) || label.equals( "preparedBy" ) || label.equals( "scout" ) || label.equals( "team" ) || label.equals( "season" ) ? 1 : 0;
        }
        return required == 1;
    }

    public static String encodeFlexFields( ArrayList<FlexField> flexFields ) {
        StringBuilder builder = new StringBuilder();
        for ( FlexField flexField : flexFields ) {
            // Writes one line per field, tab-separated: type letter, Y or N, list, label.
            // TYPE_DATE (2) gives 'A' + 2 = 'C', so a visible field labelled date with an empty
            // list encodes as C, Y, an empty part and date.
            builder.append( ( char ) ( 'A' + flexField.getType() ) ).append( '\t' );
            builder.append( flexField.visible ? 'Y' : 'N' ).append( '\t' );
            builder.append( flexField.list ).append( '\t' );
            builder.append( flexField.label );
            builder.append( '\n' );
        }
        return builder.toString();
    }

    public static ArrayList<FlexField> decodeFlexFields( String encodedFields ) {
        // Reverses encodeFlexFields: the type letter minus 'A' gives the type, and only 'Y' means
        // visible. split drops the empty string after the final newline. A line with fewer than
        // four parts, such as one whose empty label was dropped by split, is reported to
        // UnhandledExceptionHandler and skipped.
        String[] lines = encodedFields.split( "\n" );
        ArrayList<FlexField> fields = new ArrayList<FlexField>();
        for ( String line : lines ) {
            String[] parts = line.split( "\t" );
            try {
                fields.add( new FlexField( parts[ 3 ], parts[ 0 ].charAt( 0 ) - 'A', parts[ 2 ], parts[ 1 ].charAt( 0 ) == 'Y' ) );
            }
            catch ( Exception e ) {
                new UnhandledExceptionHandler().uncaughtException( e );
            }
        }
        return fields;
    }

    /**
     * Compares label, type and visibility; list is not compared, which matches hashCode.
     */
    public boolean equals( Object o ) {
        if ( this == o ) {
            return true;
        }
        if ( o == null || getClass() != o.getClass() ) {
            return false;
        }

        FlexField flexField = ( FlexField ) o;

        if ( type != flexField.type ) {
            return false;
        }
        if ( visible != flexField.visible ) {
            return false;
        }
        if ( !label.equals( flexField.label ) ) {
            return false;
        }

        return true;
    }

    public int hashCode() {
        int result = label.hashCode();
        result = 31 * result + type;
        result = 31 * result + ( visible ? 1 : 0 );
        return result;
    }
}
