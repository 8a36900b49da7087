/*
 * A printer builds the box: it adds frames row by row with addFrame and newFrameRow, lays them out
 * with finalizeFrameRow or finishPlay, pads the box with blank frames through fillPlay, and lines
 * up several boxes through getScale and setScale. Every layout goes through layoutFrames, which
 * rebuilds the content block's primitives from the rows and notes and recomputes the width and
 * height. validateImpl resolves the template part with the frames set aside. splitImpl cuts
 * between rows into copies that share the Row objects but each own a copy of the template part.
 */
package com.wellarel.fastdraw.print;

import com.wellarel.commons.datatree.DataTree;
import com.wellarel.commons.print.Location;
import com.wellarel.commons.print.Page;
import com.wellarel.commons.print.template.ContentBlock;
import com.wellarel.commons.print.template.LayoutTemplate;
import com.wellarel.commons.print.template.Primitive;
import com.wellarel.commons.print.template.PrimitiveSet;
import com.wellarel.commons.print.template.Resolver;
import com.wellarel.commons.print.template.Text;
import com.wellarel.commons.util.CancelledException;
import com.wellarel.fastdraw.court.RenderProperties;
import com.wellarel.fastdraw.drawing.Frame;
import com.wellarel.fastdraw.drawing.Play;
import com.wellarel.fastdraw.print.template.PlaybookTemplate;

import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.List;

/**
 * The frames of a play, or of part of it, laid out in rows of columns inside a copy of the
 * template's allTopics set (in its content block). A box without play data is a bare content
 * block, used for blank frames. Rows are a column width plus the column gap apart across, and
 * their height plus the topic gap apart down; a row may be given a fixed height to fit the page
 * grid. The play notes go below the rows, in the box that ends the play. The box splits between
 * rows.
 */
public class PlayBox extends Primitive {

	/** A row of frames and its fixed height, 0 for the height they take. */
	private static class Row {
		final List<FrameElement> items = new ArrayList<FrameElement>();
		/**
		 * Sets the least height of the row; a frame taller than this still sets the row's height.
		 */
		int fixedHeight;
	}

	/** The printer column the box starts in. */
	public int startCol;

	/**
	 * The bottom of the lowest top-level primitive, recomputed by every layout; setHeight
	 * overwrites it only until the next layout.
	 */
	public int height;

	/** The template's play box, with the frames in its content block. */
	public PrimitiveSet primitives = new PrimitiveSet();

	private final PlaybookTemplate template;
	private final Play play;
	private final DataTree playData;
	private final int nColumns;
	/**
	 * Used both as the width frames are validated at and, together with the column gap, as the
	 * step between columns.
	 */
	private final int colWidth;
	private final RenderProperties rp = new RenderProperties();
	private ContentBlock content;
	private List<Row> rows = new ArrayList<Row>();
	private Text notes;
	private int width;
	private Location location;

	/**
	 * @param playData
	 *            the play's data for the template, or null for a box of blank frames only
	 */
	public PlayBox(FastDrawPrinter printer, Play play, DataTree playData, int nColumns, int startCol, int colWidth) {
		this.template = printer.currentTemplate();
		this.play = play;
		this.playData = playData;
		this.nColumns = nColumns;
		this.startCol = startCol;
		this.colWidth = colWidth;
		if (playData != null) {
			// Only a box with play data carries the allTopics set, and as a copy, so each box
			// resolves its own texts.
			primitives.addAll(template.getAllTopicsById(null).copy());
		}
		content = LayoutTemplate.getContentBlock(primitives);
		// When the template part has no content block, or the box is blank, a bare block is made
		// to hold the frames.
		if (content == null) {
			content = new ContentBlock();
			primitives.add(content);
		}
		content.primitives = new PrimitiveSet();
		rows.add(new Row());
	}

	/** A box like source, with its own copy of the template part, holding the given rows and notes. */
	private PlayBox(PlayBox source, List<Row> rows, Text notes) {
		template = source.template;
		play = source.play;
		playData = source.playData;
		nColumns = source.nColumns;
		startCol = source.startCol;
		colWidth = source.colWidth;
		width = source.width;
		location = source.location;
		x = source.x;
		y = source.y;
		validated = source.validated;
		// The frames are taken off while the template part is copied, so the copy does not
		// duplicate them, and are then put back on the source.
		PrimitiveSet frames = source.content.primitives;
		source.content.primitives = null;
		primitives = source.primitives.copy();
		source.content.primitives = frames;
		content = LayoutTemplate.getContentBlock(primitives);
		content.primitives = new PrimitiveSet();
		// Only the list is new: the Row objects and their frames are shared with the source, so
		// fixed heights or scaling applied to one box show in the other.
		this.rows = new ArrayList<Row>(rows);
		this.notes = notes;
		layoutFrames();
	}

	@Override
	public PlayBox copy() {
		return new PlayBox(this, rows, notes);
	}

	/** Starts a new row of frames. */
	public void newFrameRow() {
		rows.add(new Row());
	}

	/**
	 * Adds the frame to the current row, resolving its texts with the frame's data as
	 * ${frame.number}, ${frame.description} and ${frame.label}.
	 *
	 * @param rowHeight
	 *            the height of a row of the page grid, which the frame is kept within; 0 for none
	 */
	public void addFrame(Frame frame, int index, PrintStyle style, Resolver resolver, int rowHeight) {
		DataTree data = new DataTree();
		data.put("number", Integer.toString(index));
		data.put("description", frame.getDescription());
		// For index 3, a label of Frame 3 is given as the default before the label is read.
		frame.setDefaultLabel("Frame " + index);
		data.put("label", frame.getLabel());
		// The resolver's frame entry is replaced for each frame, so validation in newFrame sees
		// this frame's values.
		resolver.put("frame", data);
		current().items.add(newFrame(frame, index, resolver, rowHeight));
	}

	private Row current() {
		return rows.get(rows.size() - 1);
	}

	private FrameElement newFrame(Frame frame, int index, Resolver resolver, int rowHeight) {
		FrameElement element = new FrameElement();
		element.setup(frame, index, rp);
		try {
			element.validate(template, resolver, colWidth);
		} catch (CancelledException e) {
			// frames carry no condition, so none is cancelled
		}
		if (rowHeight > 0) {
			element.constrainHeight(rowHeight);
		}
		return element;
	}

	/** Lays the rows out once all the current row's frames are added. */
	public void finalizeFrameRow() {
		layoutFrames();
	}

	/** Ends the play: its notes, if any, go below the frames, as wide as the first row. */
	public void finishPlay(Resolver resolver, PrintStyle style) {
		// Notes of only whitespace count as none, and no layout is done.
		if (play.getNotes().trim().isEmpty()) {
			return;
		}
		// Three frames of width 200 with a column gap of 10 give notes 620 wide.
		int frames = rows.get(0).items.size();
		Text text = new Text(play.getNotes(), 0, 0, "notes");
		try {
			text.validate(template, resolver, frames * colWidth + (frames - 1) * template.columngap);
		} catch (CancelledException e) {
			// A cancelled notes text is dropped, and the box stays without notes.
			return;
		}
		notes = text;
		layoutFrames();
	}

	/**
	 * Adds blank frames: first to the end of the last row of frames, up to the last column, then,
	 * while the box stays within the height, whole rows of them.
	 *
	 * @param height
	 *            the height the box may grow to; 0 to fill the last row only
	 * @param rowHeight
	 *            the height of a row of the page grid, which blank rows take; 0 for none
	 * @return the number of blank frames added
	 */
	public int fillPlay(Resolver resolver, int height, int rowHeight) {
		DataTree data = new DataTree();
		data.put("number", "");
		data.put("description", "");
		data.put("label", "");
		resolver.put("frame", data);
		int added = 0;
		Row last = current();
		// Only the first row starts at startCol: with 4 columns, startCol 1 and 2 frames in the
		// only row, one blank frame is added.
		int before = (rows.size() == 1) ? startCol : 0;
		while (before + last.items.size() < nColumns) {
			last.items.add(newFrame(null, 0, resolver, rowHeight));
			added++;
		}
		layoutFrames();
		// Each pass adds a full row of blanks at the grid row height and lays out again, keeping
		// the row only while the box's height stays within the limit.
		while (height > 0) {
			Row row = new Row();
			row.fixedHeight = rowHeight;
			for (int i = 0; i < nColumns; i++) {
				row.items.add(newFrame(null, 0, resolver, rowHeight));
			}
			rows.add(row);
			layoutFrames();
			if (this.height > height) {
				rows.remove(row);
				layoutFrames();
				break;
			}
			added += nColumns;
		}
		return added;
	}

	/** Places the rows in the content block and works out the box's size. */
	private void layoutFrames() {
		// Clearing first lets any caller lay out from scratch after a change to the rows, notes or
		// heights.
		content.primitives.primitives.clear();
		int rowY = 0;
		int maxX = 0;
		for (Row row : rows) {
			int itemX = 0;
			for (Primitive item : row.items) {
				item.setX(itemX);
				item.setY(rowY);
				content.primitives.add(item);
				maxX = Math.max(maxX, item.getMaxX());
				// Columns step by the column width plus the gap, whatever width a frame has
				// itself.
				itemX += colWidth + template.columngap;
			}
			// Rows 100 and 120 high with a topic gap of 10 put the second row at y 110 and leave
			// rowY at 240.
			rowY += rowHeight(row) + template.topicgap;
		}
		if (notes != null) {
			notes.setX(0);
			notes.setY(rowY);
			content.primitives.add(notes);
			maxX = Math.max(maxX, notes.getMaxX());
			rowY += notes.getHeight() + template.topicgap;
		}
		// The gap after the last row or the notes is taken off again, so 240 becomes 230, and an
		// empty box stays at 0.
		content.height = Math.max(0, rowY - template.topicgap);
		width = Math.max(width, content.getX() + maxX);
		height = 0;
		// The height is the lowest bottom among the box's top-level primitives, the content block
		// included.
		for (Primitive p : primitives.primitives) {
			height = Math.max(height, p.getMaxY());
		}
	}

	private static int rowHeight(Row row) {
		// Starting at the fixed height gives a row of short frames the full grid row anyway.
		int h = row.fixedHeight;
		for (Primitive item : row.items) {
			h = Math.max(h, item.getHeight());
		}
		return h;
	}

	/** @return the number of frames, blank ones included */
	public int size() {
		return frames().size();
	}

	/**
	 * Built anew on each call in row order, so getFrame indexes run across the rows.
	 */
	private List<FrameElement> frames() {
		List<FrameElement> frames = new ArrayList<FrameElement>();
		for (Row row : rows) {
			frames.addAll(row.items);
		}
		return frames;
	}

	public FrameElement getFrame(int index) {
		return frames().get(index);
	}

	/** @return what the box's frames share: see {@link FrameElement.Scaling} */
	public FrameElement.Scaling getScale() {
		FrameElement.Scaling scaling = new FrameElement.Scaling();
		for (FrameElement frame : frames()) {
			scaling.accumulate(frame.getScale());
		}
		for (Row row : rows) {
			scaling.rowHeight = Math.max(scaling.rowHeight, rowHeight(row));
		}
		return scaling;
	}

	/**
	 * Lines the frames up with, and scales them down to, the shared scaling.
	 *
	 * @param includingRows
	 *            whether every row also takes the shared row height
	 */
	public void setScale(FrameElement.Scaling scaling, boolean includingRows) {
		for (FrameElement frame : frames()) {
			frame.setScale(scaling);
		}
		if (includingRows) {
			for (Row row : rows) {
				row.fixedHeight = Math.max(row.fixedHeight, scaling.rowHeight);
			}
		}
		layoutFrames();
	}

	public Play getPlay() {
		return play;
	}

	public Location getLocation() {
		return location;
	}

	/** Links the box and the location, which is then found from a point in the box. */
	public void setLocation(Location location) {
		this.location = location;
		location.setPrimitive(this);
	}

	public int getRowCount() {
		return rows.size();
	}

	public int getRowHeight(int row) {
		return rowHeight(rows.get(row));
	}

	/** Gives the row a fixed height; it takes effect with {@link #recomputeBounds()}. */
	public void setRowHeight(int row, int height) {
		// Unlike scaleRow, this does not lay out, so several rows can be set before one
		// recomputeBounds.
		rows.get(row).fixedHeight = height;
	}

	/** Scales the row's frames down to the height, which the row then takes as it needs. */
	public void scaleRow(int row, int height) {
		Row r = rows.get(row);
		// The fixed height is cleared first; otherwise it would hold the row at its old height
		// after the frames shrink.
		r.fixedHeight = 0;
		for (FrameElement item : r.items) {
			item.constrainHeight(height);
		}
		layoutFrames();
	}

	public void recomputeBounds() {
		layoutFrames();
	}

	/** Puts the box in the page's content block. */
	public void putOnPage(Page page) {
		page.getCb().add(this);
	}

	/** @return the height the box takes, without any height it was stretched to */
	public int computeHeight(LayoutTemplate template, Resolver resolver) {
		layoutFrames();
		return height;
	}

	/** Resolves the template part with the play data in the resolver and takes the width. */
	@Override
	protected void validateImpl(LayoutTemplate template, Resolver resolver, int width) throws CancelledException {
		this.width = width;
		if (playData != null) {
			// The frames are set aside so that resolving and validating the template part leaves
			// alone the frame elements, which newFrame has already validated at column width.
			PrimitiveSet frames = content.primitives;
			content.primitives = null;
			primitives.resolve(template, resolver);
			primitives.validate(template, resolver, width);
			content.primitives = frames;
		}
		layoutFrames();
	}

	/**
	 * Splits between rows: the rows that end above the height stay, the others go on; the notes
	 * stay with the last row. When none fits and the split is forced, the first row is scaled down
	 * to fit and stays.
	 */
	@Override
	protected SplitResult<PlayBox> splitImpl(int maxHeight, LayoutTemplate template, boolean forceSplit) {
		int top = y + content.getY();
		int fit = 0;
		int bottom = 0;
		for (Row row : rows) {
			bottom += rowHeight(row);
			// For the last row, the notes and the gap before them must fit as well, since the
			// notes stay with that row.
			int end = (fit == rows.size() - 1 && notes != null) ? bottom + this.template.topicgap + notes.getHeight() : bottom;
			// With the block's top at 50, rows 100 and 120 high, a gap of 10 and maxHeight 250,
			// the first row ends at 150 and fits and the second ends at 280 and does not, so one
			// row stays.
			if (top + end > maxHeight) {
				break;
			}
			fit++;
			bottom += this.template.topicgap;
		}
		if (fit == 0) {
			if (!forceSplit) {
				return new SplitResult<PlayBox>(this);
			}
			// The first row is shrunk to the room left below the top of the block.
			scaleRow(0, maxHeight - top);
			fit = 1;
		}
		if (fit == rows.size()) {
			return new SplitResult<PlayBox>(new PlayBox(this, rows, notes), null);
		}
		// The first part gets no notes; they go with the rest, which holds the last row.
		return new SplitResult<PlayBox>(new PlayBox(this, rows.subList(0, fit), null),
				new PlayBox(this, rows.subList(fit, rows.size()), notes));
	}

	@Override
	public void setHeight(int height) {
		this.height = height;
	}

	@Override
	public void render(Graphics2D g, LayoutTemplate template, int pageWidth) {
		// The primitives are placed relative to the box, so drawing is shifted to the box's
		// position and back.
		g.translate(x, y);
		primitives.render(g, template, width);
		g.translate(-x, -y);
	}

	@Override
	public int getMaxX() {
		return x + width;
	}

	@Override
	public int getMaxY() {
		return y + height;
	}
}
