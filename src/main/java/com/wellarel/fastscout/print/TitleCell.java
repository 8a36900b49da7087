/*
 * Marks the report title as a cell that fills a whole row. It serializes as its tag, an escaped
 * name and an optional style id, and prints as a bare title topic spanning 100% of the width, with
 * the template's title element ids offered as its styles.
 */
package com.wellarel.fastscout.print;

import com.wellarel.commons.print.Location;
import com.wellarel.commons.print.template.Primitive;
import com.wellarel.commons.print.template.PrimitiveSet;
import com.wellarel.commons.print.template.Topic;
import com.wellarel.fastscout.documents.Document;
import com.wellarel.fastscout.print.template.FastScoutTemplate;

import java.util.ArrayList;
import java.util.List;

/**
 * A {@link Cell} marking the report title.
 */
public class TitleCell extends TopicCell
{
	public static final String TITLE_CELL = "titleCell";

	public TitleCell(String namedSection)
	{
		super(TITLE_CELL, namedSection);
	}

	public TitleCell(String elementId, String data)
	{
		super(TITLE_CELL);

		// Serialized form is name, then an optional style id, separated by colons; colons inside
		// the name are stored as "&#3A;".
		String[] parts = data.split(":");
		setName(parts[0].replaceAll("&#3A;", ":"));
		// data must begin with the name; any part after the style id is ignored.
		if (parts.length > 1)
			setPrimitiveSetId(parts[1]);
	}

	@Override
	void serialize(StringBuilder s)
	{
		// Colons in the name are escaped so that the constructor's split recovers it; the style id
		// is written as is.
		s.append(TITLE_CELL).append(":").append(getName().replaceAll(":", "&#3A;"));
		if (getPrimitiveSetId() != null)
			s.append(":").append(getPrimitiveSetId());
	}

	@Override
	public String getUuid()
	{
		// Every TitleCell reports the same uuid, the tag itself.
		return TITLE_CELL;
	}

	@Override
	void accumulateTopics(List<com.wellarel.fastscout.topics.Topic> list)
	{
	}

	@Override
	public boolean isFullRow()
	{
		// Full-row makes RowEditor.checkDrag refuse any drop into a row holding a title and any
		// drop of it beside other cells. Not being full width still lets it be stacked above or
		// below another cell.
		return true;
	}

	@Override
	public boolean isFullWidth()
	{
		return false;
	}

	@Override
	CellEditor createEditor(ReportEditor editor)
	{
		return new TitleCellEditor(this, editor);
	}

	@Override
	public Primitive getPrimitive(FastScoutTemplate template, Document doc, Location location)
	{
		// A null primitive-set id leaves the template's default title style in effect.
		Topic topic = new Topic(null, null, "title", "100%", null);
		topic.bare = true;
		topic.id = getPrimitiveSetId();
		topic.name = getName();
		return topic;
	}

	@Override
	public List<String> getNamedSections(Report report)
	{
		// One entry per title element in the template, with DEFAULT for elements without an id.
		List<String> result = new ArrayList<String>();
		for (PrimitiveSet set : report.getTemplate().titleElements)
			result.add(set.id == null ? DEFAULT : set.id);
		return result;
	}
}
