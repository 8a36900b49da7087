/*
 * Holds the report layout as a list of CellRows and serializes it as text: one line per row, with
 * each cell written by Cell.serialize and followed by a tab. The same rows are parsed back, turned
 * into print primitives for a template and document, and searched or pruned by topic uuid.
 */
package com.wellarel.fastscout.print;

import com.wellarel.commons.print.Location;
import com.wellarel.commons.print.template.HorizontalFlow;
import com.wellarel.commons.print.template.PrimitiveSet;
import com.wellarel.fastscout.documents.Document;
import com.wellarel.fastscout.print.template.FastScoutTemplate;
import com.wellarel.fastscout.topics.Topic;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of {@link CellRow}s.
 */
public class RowList extends ArrayList<CellRow>
{
	/**
	 * Every cell is followed by a tab, including the last, and an empty row yields a blank line,
	 * which deSerialize skips.
	 */
	protected StringBuilder serialize()
	{
		StringBuilder s = new StringBuilder();
		for (CellRow row : this)
		{
			for (Cell cell : row)
			{
				cell.serialize(s);
				s.append("\t");
			}
			s.append("\n");
		}
		return s;
	}

	/**
	 * Parsed rows are appended to the current contents. Blank lines and blank fields are skipped,
	 * cells that Cell.deSerialize returns as null are dropped, and rows left empty are not added.
	 */
	protected void deSerialize(String serialData)
	{
		for (String rowData : serialData.split("\n"))
		{
			if (rowData == null || rowData.trim().length() == 0)
				continue;
			CellRow row = new CellRow();
			for (String cellText : rowData.split("\t"))
			{
				if (cellText == null || cellText.trim().length() == 0)
					continue;
				Cell cell = Cell.deSerialize(cellText);
				if (cell != null)
					row.add(cell);
			}
			// legacy rows stored full width for every cell; split the width evenly
			if (row.size() > 1 && row.get(0).getWidth() == 100)
			{
				// For three cells: 100 / 3 gives 33 each, then the last gets 100 % 3 = 1 more,
				// making 33, 33 and 34.
				for (Cell cell : row)
					cell.setWidth(100 / row.size());
				Cell cell = row.get(row.size() - 1);
				cell.setWidth(cell.getWidth() + (100 % row.size()));
			}
			if (row.size() > 0)
				add(row);
		}
	}

	void addContentPrimitives(PrimitiveSet set, FastScoutTemplate template, Document doc, Location location)
	{
		// A single-cell row adds its primitive directly. A wider row is wrapped in a horizontal
		// flow that uses the template's column gap and fills vertically.
		for (CellRow row : this)
			if (row.size() == 1)
				set.add(row.get(0).getPrimitive(template, doc, location));
			else
			{
				HorizontalFlow flow = new HorizontalFlow();
				flow.gap = template.columngap;
				flow.valign = "fill";
				for (Cell cell : row)
					flow.add(cell.getPrimitive(template, doc, location));
				set.add(flow);
			}
	}

	public boolean containsTopic(String uuid)
	{
		for (CellRow row : this)
			if (row.containsTopic(uuid))
				return true;
		return false;
	}

	void accumulateTopics(List<Topic> list)
	{
		for (CellRow row : this)
			row.accumulateTopics(list);
	}

	public void removeTopic(String uuid)
	{
		// Rows left empty after removal are dropped, and i-- keeps the row that shifts into slot i
		// from being skipped.
		for (int i = 0; i < this.size(); i++)
		{
			CellRow row = get(i);
			row.removeTopic(uuid);
			if (row.size() == 0)
				remove(i--);
		}
	}
}
