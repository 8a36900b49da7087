/*
 * Starts from the subclass's defaults and, when stored data is given, reads Position records until
 * the bytes run out, merging each one into the slot at its id. A marker already in that slot is
 * updated through apply, and an empty slot takes the stored marker itself. A read error is
 * rethrown as an IllegalArgumentException.
 */
package com.wellarel.fastdraw.position;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * The player markers of a project, indexed by Position.Name ordinal. A subclass gives the defaults;
 * stored data (Position records one after another, as Position.write makes them) changes their
 * appearance.
 */
public abstract class Positions
{
    private final Position[] positions;

    public Positions()
    {
        positions = getDefaultPositions();
    }

    public Positions(byte[] data)
    {
        this();
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        try
        {
            // For a byte array, available counts exactly the bytes not yet read, so the loop ends
            // at the end of the data.
            while (in.available() > 0)
            {
                Position stored = Position.read(in);
                Position position = positions[stored.getId()];
                if (position == null)
                    positions[stored.getId()] = stored;
                else
                    position.apply(stored);
            }
        }
        catch (IOException e)
        {
            throw new IllegalArgumentException("Unreadable positions", e);
        }
    }

    /** One slot per Position.Name, by ordinal; names the set does not use are null. */
    public abstract Position[] getDefaultPositions();

    /** The marker for the name, or null when the set has none. */
    public Position get(Position.Name name)
    {
        return positions[name.ordinal()];
    }
}
