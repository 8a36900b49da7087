/*
 * Holds one marker: the named role it stands for, whether it is shown, its label, its shape,
 * shading and three colors, and a sort key. Each enum gets a matching PropertyList built once in a
 * static block, and read uses those lists to turn stored numbers back into constants. write and
 * read must agree on field order and on the leading version byte, and read accepts older records
 * by skipping fields added later. copy duplicates a marker whole, while apply overwrites only its
 * appearance and state from another.
 */
package com.wellarel.fastdraw.position;

import java.awt.Color;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Position
{
    public static enum Unit
    {
        Zero, Offense, Defense, Special_Teams;

        /**
         * Replaces underscores with spaces for display, so Special_Teams prints as "Special
         * Teams"; name() still returns the underscore form.
         */
        public String toString()
        {
            return this.name().replace( '_', ' ' );
        }
    }

    public final static PropertyList<Unit> UnitList;

    static
    {
        UnitList = new PropertyList<Unit>( Unit.class );
    }

    public static enum Shape
    {
        Zero, Circle, Square, None
    }

    public final static PropertyList<Shape> ShapeList;

    static
    {
        ShapeList = new PropertyList<Shape>( Shape.class );
    }

    public static enum Shading
    {
        Zero, None, Split, Fill, Fill_Left, Fill_Right, Fill_With_X, Fill_With_Plus
    }

    public final static PropertyList<Shading> ShadingList;

    static
    {
        ShadingList = new PropertyList<Shading>( Shading.class );
    }

    /**
     * The ordinals of these constants are what write stores and getId returns, so inserting,
     * removing or reordering constants changes the meaning of data already written; appending at
     * the end leaves earlier ordinals intact.
     */
    public static enum Name
    {
        Zero,
        Center,
        Wide_Receiver_2,
        Wide_Receiver_3,
        Running_Back,
        Guard,
        Running_Back_3,
        Cornerback_2,
        Left_Guard,
        Offensive_Left_Tackle,
        Long_Snapper,
        Offensive_Guard,
        Offensive_Line,
        Offensive_Linesman,
        Wide_Receiver_5,
        Offensive_Tackle,
        Quarterback,
        Cornerback_3,
        Right_Guard,
        Offensive_Right_Tackle,
        Running_Back_2,
        Running_Back_4,
        Wide_Receiver_4,
        Tight_End_5,
        Running_Back_5,
        Tight_End,
        Wide_Receiver,
        Cornerback_4,
        Cornerback,
        Defensive_Back,
        Defensive_End,
        Defensive_Linesman,
        Tight_End_2,
        Defensive_Tackle,
        Cornerback_5,
        Free_Safety,
        Linebacker_2,
        Left_Cornerback,
        Left_End,
        Linebacker_3,
        Linebacker_4,
        Linebacker_5,
        Defensive_Left_Tackle,
        Linebacker,
        Tight_End_3,
        Middle_Linebacker,
        Special_Teams_1,
        Nose_Guard,
        Nose_Tackle,
        Special_Teams_2,
        Special_Teams_3,
        Right_Cornerback,
        Right_End,
        Defensive_Right_Tackle,
        Special_Teams_4,
        Special_Teams_5,
        Special_Teams_6,
        Wide_Receiver_6,
        Running_Back_6,
        Linebacker_6,
        Strong_Linebacker,
        Special_Teams_7,
        Strong_Safety,
        Cornerback_6,
        Weak_Linebacker,
        Special_Teams_8,
        Special_Teams_9,
        Special_Teams_10,
        Kick_Returner,
        Kicker,
        Special_Teams_11,
        Punt_Returner,
        Punter,
        Tight_End_4,

        Forward_, Winger, Forward_2, Forward_3, Striker, Attacker,
        Fullback_, Sweeper, Fullback_2, Fullback_3, Centerback, Stopper, Goalie,
        Left_Forward,
        Left_Fullback, Left_Midfielder, Midfielder_, Center_Midfielder, Midfielder_2, Midfielder_3, Defensive_Midfielder, Attacking_Midfielder,
        Right_Forward,
        Right_Fullback, Right_Midfielder,

        Generic,
        Coach,
        Defender, Offense_, Defense_,
        Passer, Shooter,

        Soccer_Spare_1,
        Soccer_Spare_2,
        Soccer_Spare_3, Soccer_Spare_4, Soccer_Spare_5,
        Soccer_Spare_6, Soccer_Spare_7,
        Soccer_Spare_8,
        Soccer_Spare_9,

        Player_1,
        Player_2,
        Player_3,
        Player_4,
        Player_5,
        Player_6,
        Player_7,
        Player_8,
        Player_9,
        Player_10,
        Player_11,
        Player_12,
        Player_13,
        Player_14,
        Player_15,
        Player_16,
        Player_17,
        Player_18,
        Player_19,
        Player_20,

        Player_21,
        Player_22,
        Player_23,
        Player_24,
        Player_25,
        Player_26,
        Player_27,
        Player_28,
        Player_29,
        Player_30,
    }

    public final static PropertyList<Name> NameList;

    static
    {
        NameList = new PropertyList<Name>( Name.class );
    }

    public static enum Type
    {
        Zero, Offensive_Linesman, Wide_Receivers, Tight_Ends, Running_Backs, Quarterbacks, Defensive_Linesman, Linebackers, Defensive_Backs, Special_Teams,
        Goalie, Backs, Midfielders, Forwards, Player
    }

    public final static PropertyList<Type> TypeList;

    static
    {
        TypeList = new PropertyList<Type>( Type.class );
    }

    /**
     * Set only by the constructor or by read; there is no setter and apply never changes it.
     */
    private Name name;
    /**
     * Ordering key, 0 for new markers; stored only by format version 3 and later.
     */
    private short sort;
    private boolean active;
    private Unit unit;
    private String text;
    private boolean showText;
    private Shape shape;
    private Shading shading;
    private Color fgColor;
    private Color bgColor;
    private Color shColor;
    private Type type;

    /**
     * Leaves every field at its default for copy and read, which then assign fields directly.
     */
    private Position()
    {
    }

    public Position( final boolean active, final Name name, final Unit unit, final String text, final boolean showText, final Shape shape, final Shading shading, final Color fgColor,
                     final Color bgColor, final Color shColor, final Type type )
    {
        this.active = active;
        this.bgColor = bgColor;
        this.fgColor = fgColor;
        this.shColor = shColor;
        this.name = name;
        this.shading = shading;
        this.shape = shape;
        this.showText = showText;
        this.text = text;
        this.unit = unit;
        this.type = type;
        this.sort = 0;
    }

    /**
     * Field-by-field copy of all twelve fields, including name, unit, type and showText, which
     * apply leaves alone; the Color and String objects are shared rather than duplicated.
     */
    public Position copy()
    {
        Position ret = new Position();

        ret.name = this.name;
        ret.sort = this.sort;
        ret.active = this.active;
        ret.unit = this.unit;
        ret.text = this.text;
        ret.showText = this.showText;
        ret.shape = this.shape;
        ret.shading = this.shading;
        ret.fgColor = this.fgColor;
        ret.bgColor = this.bgColor;
        ret.shColor = this.shColor;
        ret.type = this.type;

        return ret;
    }

    /**
     * Written as the first byte of every record; read rejects anything higher and adapts to lower
     * values.
     */
    public static final int VERSION = 3;

    /**
     * Record layout: version byte, name ordinal as a short, sort short, active boolean, text in
     * modified UTF-8, shape and shading ordinals as single bytes, then foreground, background and
     * shading colors as ARGB ints, then a reserved zero short. unit, showText and type are not
     * written. text, shape, shading and all three colors must be non-null, or write throws
     * NullPointerException partway through the record.
     */
    public void write( DataOutputStream out ) throws IOException
    {
        out.writeByte( VERSION );
        out.writeShort( name.ordinal() );
        out.writeShort( sort );
        out.writeBoolean( active );
        out.writeUTF( text );

        out.writeByte( shape.ordinal() );
        out.writeByte( shading.ordinal() );

        out.writeInt( fgColor.getRGB() );
        out.writeInt( bgColor.getRGB() );
        out.writeInt( shColor.getRGB() );

        // trailing reserved short
        out.writeShort( 0 );
    }

    /**
     * Reads fields in the order write produces them. Fields missing from older versions keep their
     * defaults, and unit, type and showText are never read, so they come back null, null and
     * false.
     */
    public static Position read( DataInputStream in ) throws IOException
    {
        Position ret = null;

        byte ver = in.readByte();
        // Records of version 3 or lower are accepted; only newer ones are refused.
        if( ver > VERSION )
            throw new UnsupportedOperationException( "Wrong Football Position version" );

        ret = new Position();
        ret.name = NameList.get( in.readShort() );
        // Sort exists only from version 3, so for a version 2 record the next field read is active
        // and sort stays 0.
        if( ver >= 3 )
            ret.sort = in.readShort();
        ret.active = in.readBoolean();
        ret.text = in.readUTF();

        ret.shape = ShapeList.get( in.readByte() );
        ret.shading = ShadingList.get( in.readByte() );

        // Color(int) ignores the top eight bits, so colors come back fully opaque even when write
        // stored an alpha value.
        ret.fgColor = new Color(in.readInt());
        ret.bgColor = new Color(in.readInt());

        // Version 1 records lack the shading color, leaving shColor null; after the text such a
        // record holds two bytes and two ints, then the reserved short.
        if( ver >= 2 )
            ret.shColor = new Color(in.readInt());

        // Consumes the reserved short so the stream sits at the start of the next record.
        in.readShort();
        return ret;
    }

    /**
     * Leaves name, unit, type and showText unchanged, so a marker keeps its identity while taking
     * on another's look, sort and active state.
     */
    public void apply( Position pos )
    {
        this.active = pos.active;
        this.text = pos.text;
        this.shape = pos.shape;
        this.shading = pos.shading;
        this.fgColor = pos.fgColor;
        this.bgColor = pos.bgColor;
        this.shColor = pos.shColor;
        this.sort = pos.sort;
    }

    public boolean isActive()
    {
        return active;
    }

    public void setActive( final boolean active )
    {
        this.active = active;
    }

    public Color getBgColor()
    {
        return bgColor;
    }

    public void setBgColor( final Color bgColor )
    {
        this.bgColor = bgColor;
    }

    public Color getFgColor()
    {
        return fgColor;
    }

    public void setFgColor( final Color fgColor )
    {
        this.fgColor = fgColor;
    }

    public Color getShColor()
    {
        return shColor;
    }

    /**
     * Records read from version 1 data have a null shading color until this is set, and write
     * needs it non-null.
     */
    public void setShColor( final Color shColor )
    {
        this.shColor = shColor;
    }

    public Name getName()
    {
        return name;
    }

    /**
     * Same value write stores for the name; the cast to short matches the writeShort encoding.
     */
    public short getId()
    {
        return (short)name.ordinal();
    }

    public Shading getShading()
    {
        return shading;
    }

    public void setShading( final Shading shading )
    {
        this.shading = shading;
    }

    public Shape getShape()
    {
        return shape;
    }

    public void setShape( final Shape shape )
    {
        this.shape = shape;
    }

    public boolean isShowText()
    {
        return showText;
    }

    public void setShowText( final boolean showText )
    {
        this.showText = showText;
    }

    public String getText()
    {
        return text;
    }

    /**
     * write passes this value to writeUTF, so a null text makes write throw, and text longer than
     * 65535 encoded bytes fails there with UTFDataFormatException.
     */
    public void setText( final String text )
    {
        this.text = text;
    }

    public Unit getUnit()
    {
        return unit;
    }

    public void setUnit( final Unit unit )
    {
        this.unit = unit;
    }

    public short getSort()
    {
        return sort;
    }

    public void setSort( final short sort )
    {
        this.sort = sort;
    }

    public Type getType()
    {
        return type;
    }

    /**
     * type lives only in memory; write does not store it, so a change made here is lost after a
     * write and read.
     */
    public void setType( final Type type )
    {
        this.type = type;
    }
}
