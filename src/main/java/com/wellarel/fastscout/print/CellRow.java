package com.wellarel.fastscout.print;

import com.wellarel.fastscout.topics.Topic;

import java.util.ArrayList;
import java.util.List;

/**
 * A report row containing an ordered list of cells. 
 */
public class CellRow extends ArrayList<Cell>
{

	/**
	 * Identity equality, so indexOf and remove on lists of rows find this exact row even when
	 * another row holds equal cells.
	 */
	public boolean equals(Object o)
	{
		return this == o;
	}

	/**
	 * Returns the cell that contains the specified x coordinate. This method
	 * assumes that x is within the horizontal boundaries of the row.
	 */
	public Cell getCellAt(int x, int rowWidth)
	{
		int ax = 0;
		for (Cell cell : this) {
			// The compound assignment truncates the running sum to int, e.g. 33% of 100 px adds
			// 33.
			ax += cell.getWidth()*rowWidth/100f;
			if ( x < ax )
				return cell;
		}
		// Reached only when x lies past the summed cell widths.
		return null;
	}

	/**
	 * Returns the x coordinate at the right bound of the specified cell or the
	 * entire row width if the cell isn't in this row.
	 */
	public int getCellMaxX(Cell targetCell, int rowWidth)
	{
		int ax = 0;
		for (Cell cell : this) {
			ax += cell.getWidth()*rowWidth/100f;
			if ( cell == targetCell )
				return ax;
		}
		return rowWidth;
	}

	/**
	 * Returns true if the specified topic is referenced in any cell
	 * in this row.
	 */
	public boolean containsTopic(String uri)
	{
		for (Cell cell : this) {
			if ( cell.containsTopic(uri) )
				return true;
		}
		return false;
	}

	/**
	 * Removes all references to the specified topic in the cells contained
	 * in this row.
	 */
	public void removeTopic(String uri)
	{
		for (int i = 0; i < size(); ++i) {
			Cell cell = get(i);
			// Decrementing i after a removal keeps the index on the element that moved into slot
			// i.
			if ( uri.equals(cell.getUuid()) )
				remove(i--);
			else if ( cell instanceof CompoundCell ) {
				((CompoundCell)cell).removeTopic(uri);
				// A compound cell left with no rows is dropped from the row.
				if ( ((CompoundCell)cell).size() == 0 )
					remove(i--);
			}
		}
	}

	/**
	 * Appends to the specified list references to all topics
	 * referenced in this row.
	 */
	void accumulateTopics(List<Topic> topics)
	{
		for (Cell c : this) {
			c.accumulateTopics(topics);
		}
	}
}
