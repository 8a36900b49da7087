/*
 * Supplies a sport-neutral set of numbered player markers for the Positions base class.
 * getDefaultPositions builds an array whose slots are picked by each Name constant's ordinal, and
 * fills only the Player_1 to Player_20 slots. Every filled slot is a circle with black foreground,
 * white background and white shading color, labeled with its number, and only the first ten start
 * active. getFlip maps every name to itself, so flipping leaves the set unchanged. The byte-array
 * constructor hands stored data straight to the superclass.
 */
package com.wellarel.fastdraw.position;

import java.awt.Color;

/**
 * Adds no fields of its own; any state comes from the Positions superclass.
 */
public class GenericPositions extends Positions
{

    public GenericPositions()
    {
    }

    /**
     * Passes the bytes unchanged to the superclass constructor; this class does no parsing of its
     * own.
     */
    public GenericPositions( final byte[] data )
    {
        super( data );
    }

    /**
     * Builds a new array on each call, so callers can edit entries without changing later
     * defaults. Slots are chosen by ordinal, so the length from NameList.size() must exceed
     * Player_20's ordinal or the stores throw ArrayIndexOutOfBoundsException. Every slot not set
     * below, including Player_21 to Player_30, stays null, and code that walks the array has to
     * allow for that.
     */
    public Position[] getDefaultPositions()
    {
        final Position[] ret = new Position[ Position.NameList.size() ];

        // Players 1 to 10 start active (first argument true), and each label is the player's
        // number with showText on, so Player_7 shows "7". Unit is Zero, type is Player, and sort
        // starts at 0 through the constructor.
        ret[ Position.Name.Player_1.ordinal() ] = new Position( true, Position.Name.Player_1, Position.Unit.Zero, "1", true, Position.Shape.Circle, Position.Shading.None, Color.BLACK, Color.WHITE, Color.WHITE, Position.Type.Player );
        ret[ Position.Name.Player_2.ordinal() ] = new Position( true, Position.Name.Player_2, Position.Unit.Zero, "2", true, Position.Shape.Circle, Position.Shading.None, Color.BLACK, Color.WHITE, Color.WHITE, Position.Type.Player );
        ret[ Position.Name.Player_3.ordinal() ] = new Position( true, Position.Name.Player_3, Position.Unit.Zero, "3", true, Position.Shape.Circle, Position.Shading.None, Color.BLACK, Color.WHITE, Color.WHITE, Position.Type.Player );
        ret[ Position.Name.Player_4.ordinal() ] = new Position( true, Position.Name.Player_4, Position.Unit.Zero, "4", true, Position.Shape.Circle, Position.Shading.None, Color.BLACK, Color.WHITE, Color.WHITE, Position.Type.Player );
        ret[ Position.Name.Player_5.ordinal() ] = new Position( true, Position.Name.Player_5, Position.Unit.Zero, "5", true, Position.Shape.Circle, Position.Shading.None, Color.BLACK, Color.WHITE, Color.WHITE, Position.Type.Player );
        ret[ Position.Name.Player_6.ordinal() ] = new Position( true, Position.Name.Player_6, Position.Unit.Zero, "6", true, Position.Shape.Circle, Position.Shading.None, Color.BLACK, Color.WHITE, Color.WHITE, Position.Type.Player );
        ret[ Position.Name.Player_7.ordinal() ] = new Position( true, Position.Name.Player_7, Position.Unit.Zero, "7", true, Position.Shape.Circle, Position.Shading.None, Color.BLACK, Color.WHITE, Color.WHITE, Position.Type.Player );
        ret[ Position.Name.Player_8.ordinal() ] = new Position( true, Position.Name.Player_8, Position.Unit.Zero, "8", true, Position.Shape.Circle, Position.Shading.None, Color.BLACK, Color.WHITE, Color.WHITE, Position.Type.Player );
        ret[ Position.Name.Player_9.ordinal() ] = new Position( true, Position.Name.Player_9, Position.Unit.Zero, "9", true, Position.Shape.Circle, Position.Shading.None, Color.BLACK, Color.WHITE, Color.WHITE, Position.Type.Player );
        ret[ Position.Name.Player_10.ordinal() ] = new Position( true, Position.Name.Player_10, Position.Unit.Zero, "10", true, Position.Shape.Circle, Position.Shading.None, Color.BLACK, Color.WHITE, Color.WHITE, Position.Type.Player );
        // Players 11 to 20 match the first ten except that they start inactive, so they exist in
        // the set but stay hidden until setActive(true) is called on them.
        ret[ Position.Name.Player_11.ordinal() ] = new Position( false, Position.Name.Player_11, Position.Unit.Zero, "11", true, Position.Shape.Circle, Position.Shading.None, Color.BLACK, Color.WHITE, Color.WHITE, Position.Type.Player );
        ret[ Position.Name.Player_12.ordinal() ] = new Position( false, Position.Name.Player_12, Position.Unit.Zero, "12", true, Position.Shape.Circle, Position.Shading.None, Color.BLACK, Color.WHITE, Color.WHITE, Position.Type.Player );
        ret[ Position.Name.Player_13.ordinal() ] = new Position( false, Position.Name.Player_13, Position.Unit.Zero, "13", true, Position.Shape.Circle, Position.Shading.None, Color.BLACK, Color.WHITE, Color.WHITE, Position.Type.Player );
        ret[ Position.Name.Player_14.ordinal() ] = new Position( false, Position.Name.Player_14, Position.Unit.Zero, "14", true, Position.Shape.Circle, Position.Shading.None, Color.BLACK, Color.WHITE, Color.WHITE, Position.Type.Player );
        ret[ Position.Name.Player_15.ordinal() ] = new Position( false, Position.Name.Player_15, Position.Unit.Zero, "15", true, Position.Shape.Circle, Position.Shading.None, Color.BLACK, Color.WHITE, Color.WHITE, Position.Type.Player );
        ret[ Position.Name.Player_16.ordinal() ] = new Position( false, Position.Name.Player_16, Position.Unit.Zero, "16", true, Position.Shape.Circle, Position.Shading.None, Color.BLACK, Color.WHITE, Color.WHITE, Position.Type.Player );
        ret[ Position.Name.Player_17.ordinal() ] = new Position( false, Position.Name.Player_17, Position.Unit.Zero, "17", true, Position.Shape.Circle, Position.Shading.None, Color.BLACK, Color.WHITE, Color.WHITE, Position.Type.Player );
        ret[ Position.Name.Player_18.ordinal() ] = new Position( false, Position.Name.Player_18, Position.Unit.Zero, "18", true, Position.Shape.Circle, Position.Shading.None, Color.BLACK, Color.WHITE, Color.WHITE, Position.Type.Player );
        ret[ Position.Name.Player_19.ordinal() ] = new Position( false, Position.Name.Player_19, Position.Unit.Zero, "19", true, Position.Shape.Circle, Position.Shading.None, Color.BLACK, Color.WHITE, Color.WHITE, Position.Type.Player );
        ret[ Position.Name.Player_20.ordinal() ] = new Position( false, Position.Name.Player_20, Position.Unit.Zero, "20", true, Position.Shape.Circle, Position.Shading.None, Color.BLACK, Color.WHITE, Color.WHITE, Position.Type.Player );

        return ret;
    }

    /**
     * Identity mapping: no name has a mirrored counterpart here, so getFlip(Player_3) returns
     * Player_3 and applying it twice changes nothing.
     */
    public Position.Name getFlip( Position.Name name )
    {
        return name;
    }

}
