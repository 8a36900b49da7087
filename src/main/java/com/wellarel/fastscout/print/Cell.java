package com.wellarel.fastscout.print;

import com.wellarel.commons.print.Location;
import com.wellarel.commons.print.template.Primitive;
import com.wellarel.fastscout.documents.Document;
import com.wellarel.fastscout.print.template.FastScoutTemplate;
import com.wellarel.fastscout.topics.Topic;

import java.util.List;

/**
 * A cell is a rectangular element of a report row. It may contain a single
 * topic, a compound cell, or nothing.
 */
public abstract class Cell
{
	protected Cell()
	{
	}

	/**
	 * Returns the width of this cell as a percentage of the containing row
	 * width.
	 */
	public int getWidth()
	{
		// By default a cell spans the whole row.
		return 100;
	}

	/**
	 * Sets the width of this cell as a percentage of the containing row width.
	 */
	public void setWidth(int width)
	{
		// Cells with a fixed width reject resizing.
		throw new UnsupportedOperationException("Cell.setWidth");
	}

	/**
	 * Returns a unique identifier for this cell.
	 */
	public abstract String getUuid();

	/**
	 * Returns the name of the element in this cell.
	 */
	public abstract String getName();

	/**
	 * Indicates if this cell will take up the entire width of the row, regardless
	 * of its specified width.
	 */
	public abstract boolean isFullRow();

	public abstract boolean isFullWidth();
	
	/**
	 * Appends a serialized version of this cell and its contents to the
	 * specified buffer.
	 */
	abstract void serialize(StringBuilder buf);

	/**
	 * Creates a new cell containing the element represented by the specified
	 * serialized text.
	 */
	static Cell deSerialize(String text)
	{
		// Splits at the first colon only, so the rest may hold further colons, as compound
		// contents do.
		String[] tokens = text.split(":", 2);
		if ( tokens[0].equals("PAGEBREAK") ) {
			return new PageBreakCell();
		}
		if ( tokens[0].equals("_COMPOUND_") ) {
			return new CompoundCell(tokens[1]);
		}
		if (tokens[0].equals("titleCell") ) {
			// Title cells get the keyword itself as their first argument.
			return new TitleCell(tokens[0], tokens[1]);
		}
		if (tokens[0].equals(BlankCell.BLANK_CELL) ) {
			// Blank and compound tokens need text after a colon, or tokens[1] is out of bounds.
			return new BlankCell(tokens[1]);
		}
		// Any other first token is a topic id; the text after the colon is its uri, or null when
		// there is no colon.
		Topic e = new Topic(tokens[0]);
		String uri = (tokens.length > 1) ? tokens[1] : null;
		try {
			if ( e.getElementClass().endsWith("PlaybookElement") ) {
				return new PlaybookCell(e, uri);
			}
			else {
				return new TopicCell(e, uri);
			}
		}
		catch (Exception e1) {
			// Callers must handle null when the topic cell can't be built.
			return null;
		}
	}

	/**
	 * Generates and returns the primitive that represents this cell.
	 */
	public abstract Primitive getPrimitive(FastScoutTemplate template, Document doc,
			Location l);

	/**
	 * Creates a new editor for this cell.
	 */
	abstract CellEditor createEditor(ReportEditor owner);

	/**
	 * Returns true if this cell contains a topic with the specified URI.
	 */
	public boolean containsTopic(String uri)
	{
		// The uri must be non-null; by default a cell contains only the topic whose uri equals its
		// uuid.
		return uri.equals(getUuid());
	}

	/**
	 * Appends to the specified list references to all of the topics contained
	 * in this cell. 
	 */
	abstract void accumulateTopics(List<Topic> topics);
}
