package com.wellarel.fastscout.print;

import com.wellarel.commons.print.Location;
import com.wellarel.commons.print.template.Primitive;
import com.wellarel.commons.print.template.Rectangle;
import com.wellarel.commons.print.template.VerticalFlow;
import com.wellarel.fastscout.documents.Document;
import com.wellarel.fastscout.print.template.FastScoutTemplate;
import com.wellarel.fastscout.topics.Topic;

import java.util.Iterator;
import java.util.List;

/**
 * A compound cell contains rows of cells. The rows are arranged
 * vertically in the cell, each occupying the full width of the cell.
 */
public class CompoundCell extends Cell
{
	private RowList rows = new RowList();
	private int width = 100;

	public final static String COMPOUND = "_COMPOUND_";
	public final static String COMPOUND_NAME = "Column";
	
	/**
	 * Constructs a compound cell consisting initially of the
	 * specified element.
	 */
	CompoundCell(Cell cell)
	{
		CellRow row = new CellRow();
		row.add(cell);
		rows.add(row);
		// The column takes over the cell's width and the cell then fills the column, e.g. a 40%
		// cell becomes a 40% column holding a 100% cell.
		width = cell.getWidth();
		cell.setWidth(100);
	}

	/**
	 * Constructs a compound cell consisting initially of the element
	 * represented by the specified serialized text.
	 */
	CompoundCell(String atext)
	{
		// Expects "<width>:<rows>", the form serialize writes after its "_COMPOUND_:" prefix.
		String[] tokens = atext.split(":", 2);
		width = Integer.parseInt(tokens[0]);
		// Undoes serialize in reverse order: escaped newlines and tabs are restored first, and
		// only then are literal "\[n]" forms unwrapped by one bracket level.
		tokens[1] = tokens[1].replaceAll("\\\\n", "\n");
		tokens[1] = tokens[1].replaceAll("\\\\t", "\t");
		// E.g. "\[n]" becomes "\n" and "\[[n]]" becomes "\[n]", matching the wrapping done in
		// serialize.
		tokens[1] = tokens[1].replaceAll("\\\\(\\[*)\\[([nt])\\](\\]*)", "\\\\$1$2$3");
		rows.deSerialize(tokens[1]);
	}

	/**
	 * Appends to the specified buffer a string that can be
	 * used to reconstitute this compound cell and its
	 * contents.
	 */
	void serialize(StringBuilder buf)
	{
		String text = rows.serialize().toString();
		// Literal backslash-n and backslash-t text is first wrapped in one more bracket level
		// ("\n" to "\[n]"), so the escapes added next can't be mistaken for it.
		text = text.replaceAll("\\\\(\\[*)([nt])(\\]*)", "\\\\$1[$2]$3");
		// Newlines and tabs become escapes, so the nested text stays on one line with no tabs.
		text = text.replaceAll("\\n", "\\\\n");
		text = text.replaceAll("\\t", "\\\\t");
		// Written as "_COMPOUND_:<width>:<text>".
		buf.append(COMPOUND).append(":").append(width).append(":").append(text);
	}

	public boolean equals(Object o)
	{
		if ( this == o )
			return true;
		if ( o == null )
			return false;
		if ( getClass() != o.getClass() )
			return false;
		final CompoundCell other = (CompoundCell)o;
		// Equal when the rows match cell by cell in order.
		if ( size() != other.size() )
			return false;
		for (int i = 0; i < size(); i++) {
			if ( get(i).size() != other.get(i).size() )
				return false;
			for (int j = 0; j < get(i).size(); j++) {
				if ( !get(i).get(j).equals(other.get(i).get(j)) )
					return false;
			}
		}
		return true;
	}

	@Override
	public int hashCode()
	{
		return rows.hashCode();
	}

	@Override
	public String getUuid()
	{
		return COMPOUND;
	}

	@Override
	public String getName()
	{
		return COMPOUND_NAME;
	}

	@Override
	public int getWidth()
	{
		return width;
	}

	@Override
	public void setWidth(int width)
	{
		this.width = width;
	}

	public RowList getRows()
	{
		return rows;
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
	public Primitive getPrimitive(FastScoutTemplate template, Document doc,
			Location l)
	{
		Rectangle r = new Rectangle();
		r.canSplit = true;
		r.opaque = false;
		// The column gap is scaled by the share of the row this cell leaves free.
		r.widthSpec = width+"%;"+ (int)(1+template.columngap.intValue()*(100f-width)/100f);
		r.valign = "top";
		// Rows are stacked vertically, spaced by the topic gap.
		VerticalFlow vf = new VerticalFlow();
		vf.gap = template.topicgap;
		r.add(vf);
		rows.addContentPrimitives(vf, template, doc, l);
		return r;
	}

	@Override
	CellEditor createEditor(ReportEditor owner)
	{
		return new CompoundCellEditor(this, owner);
	}

	@Override
	public boolean containsTopic(String uri)
	{
		return rows.containsTopic(uri);
	}

	public void removeTopic(String uri)
	{
		rows.removeTopic(uri);
	}

	public void add(int index, CellRow element)
	{
		rows.add(index, element);
	}

	public boolean add(CellRow o)
	{
		return rows.add(o);
	}

	public boolean contains(Object o)
	{
		return rows.contains(o);
	}

	public CellRow get(int index)
	{
		return rows.get(index);
	}

	public int indexOf(Object o)
	{
		return rows.indexOf(o);
	}

	public boolean isEmpty()
	{
		return rows.isEmpty();
	}

	public CellRow remove(int index)
	{
		return rows.remove(index);
	}

	public boolean remove(Object o)
	{
		return rows.remove(o);
	}

	public int size()
	{
		return rows.size();
	}

	public Iterator<CellRow> iterator()
	{
		return rows.iterator();
	}

	@Override
	void accumulateTopics(List<Topic> topics)
	{
		rows.accumulateTopics(topics);
	}
}
