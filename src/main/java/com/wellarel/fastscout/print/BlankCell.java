/*
 * Represents an empty spacer cell that holds only a width percentage. It serializes as the blank
 * marker, a colon and that width, and prints as a transparent rectangle.
 */
package com.wellarel.fastscout.print;

import com.wellarel.commons.print.Location;
import com.wellarel.commons.print.template.Primitive;
import com.wellarel.commons.print.template.Rectangle;
import com.wellarel.fastscout.documents.Document;
import com.wellarel.fastscout.print.template.FastScoutTemplate;
import com.wellarel.fastscout.topics.Topic;

import java.util.List;

/**
 * A cell that contains nothing but a specified width. Used to create space 
 * on the page.
 */
public class BlankCell extends TopicCell
{
	/**
	 * Used both as this cell's uuid and as its serialization tag.
	 */
	public static String BLANK_CELL = "_BLANK_"; 
	
	public BlankCell()
	{
		super(BLANK_CELL);
	}

	public BlankCell(String s)
	{
		super(BLANK_CELL);
		// The text must be an integer, or parseInt throws NumberFormatException.
		setWidth(Integer.parseInt(s));
	}

	@Override
	CellEditor createEditor(ReportEditor owner)
	{
		return new BlankCellEditor(this, owner);
	}

	@Override
	public String getUuid()
	{
		return BLANK_CELL;
	}

	@Override
	public String getName()
	{
		return "";
	}

	@Override
	public boolean isFullRow()
	{
		return false;
	}
	
	@Override
	public boolean isFullWidth()
	{
		return false;
	}

	@Override
	void serialize(StringBuilder buf)
	{
		buf.append(BLANK_CELL).append(":").append(getWidth());
	}

	@Override
	public Primitive getPrimitive(FastScoutTemplate template, Document document, Location l)
	{
		Rectangle r = new Rectangle();
		// Combines the percentage with the template's column gap, e.g. width 20 gives "20%;"
		// followed by the gap value.
		r.widthSpec = getWidth()+"%;"+template.columngap;
		r.opaque = false;
		return r;
	}
	
	@Override
	void accumulateTopics(List<Topic> topics)
	{
	}
}
