/*
 * Lays out and draws one printed frame: resolve turns the template texts into Text primitives,
 * layout fits them to the frame's width and sets the diagram scale, arrange places the texts round
 * the diagram and works out the height, and render draws the court and texts at the frame's
 * position. resolve must run before layout, validate or render, since they all read the texts
 * array it fills. setNeg, setFrameScale and constrainHeight re-run arrange only, keeping the
 * texts' widths, so a row of frames can be lined up after each has been validated.
 */
package com.wellarel.fastdraw.print.template;

import com.wellarel.commons.print.template.LayoutTemplate;
import com.wellarel.commons.print.template.Primitive;
import com.wellarel.commons.print.template.Resolver;
import com.wellarel.commons.print.template.Text;
import com.wellarel.commons.util.CancelledException;
import com.wellarel.fastdraw.court.Court;
import com.wellarel.fastdraw.court.RenderProperties;
import com.wellarel.fastdraw.drawing.Frame;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

import org.simpleframework.xml.Attribute;

/**
 * One frame of a play as printed: the diagram, with texts around it. From the top: the outer top
 * texts (left and right), the title and the subtitle, the diagram with the inner texts in its four
 * corners, and the outer bottom texts. The texts are template text resolved when the frame is set
 * up; an empty one takes no room, and a font left out is {@link #font}.
 * <p>
 * The diagram is as wide as the frame until it is scaled down. The room above the diagram (the
 * neg) and the diagram scale can be set, so that the frames of a row line up and draw at one size.
 */
public class PlayFrame extends Primitive {

	/**
	 * The width as written in the template; processWidth turns it into the width in points against
	 * the room given.
	 */
	@Attribute(required = false, name = "width")
	public String widthSpec = null;
	/**
	 * The width in points that layout, arrange, render and getMaxX use.
	 */
	@CopyValidated
	public int width = 0;
	/** The most height the frame may take; 0 for no limit. */
	@Attribute(required = false)
	public int heightLimit = 0;
	@Attribute(required = false)
	public String font = "text";
	@Attribute(required = false)
	public String textColor;
	/** The colour of the inner texts; the text colour when left out. */
	@Attribute(required = false)
	public String innerColor;
	@Attribute(required = false)
	public String title = "";
	@Attribute(required = false)
	public String titleFont;
	@Attribute(required = false)
	public String subtitle = "";
	@Attribute(required = false)
	public String subtitleFont;
	@Attribute(required = false)
	public String innerTopLeft = "";
	@Attribute(required = false)
	public String itlFont;
	@Attribute(required = false)
	public String innerTopRight = "";
	@Attribute(required = false)
	public String itrFont;
	@Attribute(required = false)
	public String outerTopLeft = "";
	@Attribute(required = false)
	public String otlFont;
	@Attribute(required = false)
	public String outerTopRight = "";
	@Attribute(required = false)
	public String otrFont;
	@Attribute(required = false)
	public String innerBottomLeft = "";
	@Attribute(required = false)
	public String iblFont;
	@Attribute(required = false)
	public String innerBottomRight = "";
	@Attribute(required = false)
	public String ibrFont;
	@Attribute(required = false)
	public String outerBottomLeft = "";
	@Attribute(required = false)
	public String oblFont;
	@Attribute(required = false)
	public String outerBottomRight = "";
	@Attribute(required = false)
	public String obrFont;

	/**
	 * Indexes of the texts: outer top, title, subtitle, inner top, inner bottom, outer bottom; the
	 * left and right of a pair differ in the last bit.
	 */
	private static final int OTL = 0, OTR = 1, TITLE = 2, SUBTITLE = 3, ITL = 4, ITR = 5, IBL = 6, IBR = 7, OBL = 8,
			OBR = 9;

	/** The frame drawn, null for a blank court. */
	@CopyValidated
	protected Frame frame;
	/** The frame's number in its play. */
	@CopyValidated
	protected int index;
	@CopyValidated
	private RenderProperties rp = new RenderProperties();
	@CopyValidated
	private Text[] texts;
	/**
	 * The room asked for by setNeg; neg is this or the text height above the diagram, whichever is
	 * larger.
	 */
	@CopyValidated
	private float assignedNeg;
	@CopyValidated
	private float neg;
	@CopyValidated
	private double frameScale;
	/**
	 * Full laid out height, from the top of the outer top texts to the bottom of the outer bottom
	 * texts; getMaxY adds it to y.
	 */
	@CopyValidated
	private int height;

	/**
	 * @param frame
	 *            the frame to draw, or null for a blank court
	 */
	public void setup(Frame frame, int index, RenderProperties rp) {
		this.frame = frame;
		this.index = index;
		this.rp = rp;
	}

	/** Resolves the texts against the resolver as it is now. */
	@Override
	public Primitive resolve(LayoutTemplate template, Resolver resolver) throws CancelledException {
		super.resolve(template, resolver);
		// The order of these arrays must match the index constants, since left and right of a pair
		// are told apart by the last bit and inner texts by the ITL to IBR range.
		String[] contents = { outerTopLeft, outerTopRight, title, subtitle, innerTopLeft, innerTopRight,
				innerBottomLeft, innerBottomRight, outerBottomLeft, outerBottomRight };
		String[] fonts = { otlFont, otrFont, titleFont, subtitleFont, itlFont, itrFont, iblFont, ibrFont, oblFont,
				obrFont };
		texts = new Text[contents.length];
		for (int i = 0; i < contents.length; i++) {
			String content = resolver.resolveText(contents[i]);
			// A text that resolves to blanks only stays null, so height() and width() count it as
			// 0 and its partner gets the full width.
			if (content.trim().isEmpty()) {
				continue;
			}
			Text text = new Text(content, 0, 0, fonts[i] != null ? fonts[i] : font);
			// Even indexes are left sides and odd ones right sides, so OTL aligns left and OTR
			// right; the title and subtitle centre.
			text.align = (i == TITLE || i == SUBTITLE) ? "center" : (i % 2 == 0) ? "left" : "right";
			// Indexes 4 to 7 are the inner corner texts; only they switch to innerColor.
			text.color = (i >= ITL && i <= IBR && innerColor != null) ? innerColor : textColor;
			texts[i] = text.resolve(template, resolver);
		}
		return this;
	}

	@Override
	protected void validateImpl(LayoutTemplate template, Resolver resolver, int maxWidth) throws CancelledException {
		// A width set earlier is kept unless the frame has a width spec to work it out from, or
		// has no width yet.
		if (widthSpec != null || width <= 0) {
			width = processWidth(widthSpec, maxWidth);
		}
		// Resolving first fills texts, which layout reads.
		resolve(template, resolver);
		layout();
	}

	/**
	 * Lays the resolved frame out in the width given by its width spec; a frame taller than the
	 * room left is not placed, unless it is at the top of the page, where it stays to be scaled
	 * down.
	 */
	@Override
	public Validation<? extends Primitive> validate(int maxWidth, int maxHeight, boolean atPageTop, boolean canSplit) {
		// Unlike validateImpl, this always recomputes the width from the spec and lays the frame
		// out again, without resolving the texts.
		width = processWidth(widthSpec, maxWidth);
		layout();
		validated = true;
		// getMaxY includes y, so the test is against the frame's bottom on the page.
		return new Validation<PlayFrame>(atPageTop || getMaxY() <= maxHeight ? this : null);
	}

	/** Lays the texts out in the frame's width and the diagram as wide as the frame. */
	private void layout() {
		for (int i = 0; i < texts.length; i++) {
			if (texts[i] != null) {
				// a text shares the width with its partner on the other side, if that has one
				int w = (i == TITLE || i == SUBTITLE || texts[i ^ 1] == null) ? width : width / 2;
				texts[i].widthSpec = Integer.toString(w);
				texts[i].validate(w, Integer.MAX_VALUE, false, false);
			}
		}
		// The diagram fills the width: a frame half of Court.WIDTH wide gets scale 0.5. This
		// replaces any scale set earlier by setFrameScale.
		frameScale = (double) width / Court.WIDTH;
		arrange();
		// Only the diagram shrinks to meet the limit; the text sizes stay.
		if (heightLimit > 0 && height > heightLimit) {
			constrainHeight(heightLimit);
		}
	}

	private int height(int i) {
		return texts[i] == null ? 0 : texts[i].getHeight();
	}

	private int width(int i) {
		return texts[i] == null ? 0 : texts[i].getWidth();
	}

	private void place(int i, double x, double y) {
		if (texts[i] != null) {
			texts[i].setX((int) Math.round(x));
			texts[i].setY((int) Math.round(y));
		}
	}

	private int diagramHeight() {
		// Rounded up so the height always covers the whole scaled court.
		return (int) Math.ceil(Court.LENGTH * frameScale);
	}

	/** Places the texts round the diagram and works out the height. */
	private void arrange() {
		// The outer top pair share one line, as tall as the taller of them; the title starts below
		// it.
		int top = Math.max(height(OTL), height(OTR));
		place(OTL, 0, 0);
		place(OTR, width - width(OTR), 0);
		place(TITLE, 0, top);
		place(SUBTITLE, 0, top + height(TITLE));
		// setNeg can only push the diagram down: with 12 points of outer top text, a 16 point
		// title and no subtitle, neg is at least 28, and an assigned 40 gives 40.
		neg = Math.max(assignedNeg, top + height(TITLE) + height(SUBTITLE));
		// dx centres the diagram when a scale from setFrameScale or constrainHeight makes it
		// narrower than the frame; with the scale from layout it is 0.
		double dw = Court.WIDTH * frameScale, dx = (width - dw) / 2, bottom = neg + diagramHeight();
		place(ITL, dx, neg);
		place(ITR, dx + dw - width(ITR), neg);
		// Bottom inner texts sit with their bottom on the diagram's lower edge.
		place(IBL, dx, bottom - height(IBL));
		place(IBR, dx + dw - width(IBR), bottom - height(IBR));
		place(OBL, 0, bottom);
		place(OBR, width - width(OBR), bottom);
		// The taller outer bottom text is added below the diagram.
		height = (int) Math.ceil(bottom) + Math.max(height(OBL), height(OBR));
	}

	/** @return the room above the diagram */
	public float getNeg() {
		return neg;
	}

	/** Sets the room above the diagram; it is never less than the texts there take. */
	public void setNeg(float neg) {
		assignedNeg = neg;
		arrange();
	}

	/** @return the scale the diagram is drawn at, court units to points */
	public double getFrameScale() {
		return frameScale;
	}

	public void setFrameScale(double frameScale) {
		this.frameScale = frameScale;
		arrange();
	}

	/** Scales the diagram down so that the frame is no taller than the limit. */
	@Override
	public boolean constrainHeight(int limit) {
		// room is the height left for the diagram once the texts and neg are taken from the limit.
		// Example: height 350 with a 250 diagram leaves 100 for the rest; a limit of 300 gives
		// room 200 and a scale of 200 / Court.LENGTH. Math.min keeps this from ever enlarging the
		// diagram.
		double room = limit - (height - diagramHeight());
		if (height <= limit || room <= 0) {
			return false;
		}
		setFrameScale(Math.min(frameScale, Math.floor(room) / Court.LENGTH));
		return true;
	}

	@Override
	public void render(Graphics2D g, LayoutTemplate template, int pageWidth) {
		// Everything below is drawn relative to the frame's top left corner.
		g.translate(x, y);
		// State saved after the first translate, so restoring it leaves the frame origin in place
		// for the texts.
		AffineTransform transform = g.getTransform();
		Shape clip = g.getClip();
		Stroke stroke = g.getStroke();
		// Moves to the diagram's top left: centred across the frame, neg below the top.
		g.translate((width - Court.WIDTH * frameScale) / 2, neg);
		// a point of room round the court for the lines on its edges
		g.clip(new Rectangle2D.Double(-1, -1, Court.WIDTH * frameScale + 2, Court.LENGTH * frameScale + 2));
		g.scale(frameScale, frameScale);
		if (frame != null) {
			frame.render(g, rp);
		} else {
			Court.render(g, rp);
		}
		// Restoring transform, clip and stroke keeps the scale and clip off the texts and off what
		// is drawn after this frame.
		g.setTransform(transform);
		g.setClip(clip);
		g.setStroke(stroke);
		for (Text text : texts) {
			if (text != null) {
				text.render(g, template, width);
			}
		}
		// Undoes the first translate, leaving the caller's Graphics2D at its old origin.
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
