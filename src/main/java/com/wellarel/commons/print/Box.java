/*
 * A page block for one topic. Its primitives are copies of the template's common topic primitives
 * plus a half-width or full-width variant, picked by the column count. computeHeight must run
 * before render: it binds the topic data into the resolver, lays the primitives out to the block
 * width, and records the cancellation flag and gap colour that render then uses.
 */
package com.wellarel.commons.print;

import com.wellarel.commons.datatree.DataTree;
import com.wellarel.commons.print.template.LayoutTemplate;
import com.wellarel.commons.print.template.Primitive;
import com.wellarel.commons.print.template.PrimitiveSet;
import com.wellarel.commons.print.template.Resolver;
import com.wellarel.commons.util.CancelledException;

import java.awt.Color;
import java.awt.Graphics2D;

public class Box extends PageBlock {

	@Primitive.CopyValidated protected DataTree configuration;

	@Primitive.CopyValidated protected DataTree content;

	@Primitive.CopyValidated protected boolean cancelled = false;

	@Primitive.CopyValidated protected LayoutTemplate template;

	@Primitive.CopyValidated protected int ncolumns;

	@Primitive.CopyValidated protected String topicName;
	
	private Color columnGapColor;

	protected Box() {
		super();
	}

	/**
	 * Copies are added so that layout results stored on these primitives do not alter the
	 * template's own. Example: ncolumns 2 picks getHalfTopicById, and 1 or 0 picks
	 * getFullTopicById.
	 */
	protected PrimitiveSet createPrimitives() {
		PrimitiveSet ps = new PrimitiveSet();
		ps.addAll(template.getAllTopicsById(null).copy());
		if (ncolumns > 1) {
			ps.addAll(template.getHalfTopicById(null).copy());
		} else {
			ps.addAll(template.getFullTopicById(null).copy());
		}
		return ps;
	}

	public String toString() {
		return topicName + (page == null ? "" : " (pg. " + page.getPageNumber() + ")");
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public String getTopicName() {
		return topicName;
	}

	public DataTree getContent() {
		return content;
	}

	public int getNcolumns() {
		return ncolumns;
	}
	
	public LayoutTemplate getTemplate()
	{
		return template;
	}
	
	public DataTree getConfiguration()
	{
		return configuration;
	}

	public int computeHeight(LayoutTemplate t, Resolver r) {
		// Primitives look up topic values through the "topic" key, so the key is rebound to this
		// box's data on every call.
		r.put("topic", content, configuration);
		try {
			primitives.validate(t, r, width);
		} catch (CancelledException e) {
			// Cancellation is recorded, not rethrown: the height is still computed, and render
			// later draws nothing for this box.
			cancelled = true;
		}
		if (ncolumns > 1 && t.columngapcolor != null) {
			columnGapColor = t.getColor(t.columngapcolor, r);
		}
		validated = true;
		// The box height is the largest Y reached by the laid-out primitives.
		return height = primitives.getMaxY();
	}

	public void render(Graphics2D g, LayoutTemplate t, int pageWidth) {
		if (cancelled) {
			return;
		}
		// Passes the block's own width rather than pageWidth.
		super.render(g, t, width);
		// x > 0 skips a box at the left edge. Other boxes get a strip that starts one pixel left
		// of x, is columngap wide and is as tall as the box.
		if (columnGapColor != null && x > 0) {
			g.setColor(columnGapColor);
			g.fillRect(x - 1, y, t.columngap, height);
		}
	}
}
