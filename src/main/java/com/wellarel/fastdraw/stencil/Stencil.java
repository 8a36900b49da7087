/*
 * Holds and draws one item on a frame: read and write move its points and extra data through a
 * data stream in matching order, render picks how to draw it from its code, and
 * getBoundingRectangle gives the area it covers. Players are drawn with markers looked up from the
 * current project's positions, lines from a path built over their points. Line width comes from a
 * static setting that every stencil shares, so setLineThickness changes every later drawing.
 */
package com.wellarel.fastdraw.stencil;

import com.wellarel.fastdraw.Project;
import com.wellarel.fastdraw.court.Court;
import com.wellarel.fastdraw.court.RenderProperties;
import com.wellarel.fastdraw.position.GenericPositions;
import com.wellarel.fastdraw.position.Position;
import com.wellarel.fastdraw.position.Positions;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One item drawn on a frame, in court coordinates (see Court): a player marker, a line (cut, pass,
 * dribble or screen), the ball or a text label. Its kind is its stencil code. Markers, ball and
 * text have one point, lines two or more.
 * <p>
 * Stored data (read/write): a short point count, the points as doubles (x, y), then for a player
 * the short Position.Name ordinal and for text the UTF string. The stencil code and colour are
 * stored ahead of it by whoever stores the stencil.
 */
public class Stencil {
	/** Stencil codes; any other code (a cut is 2) draws as a cut. */
	public static final short PLAYER = 1, PASS = 3, DRIBBLE = 4, SCREEN = 5, BALL = 6, TEXT = 7;

	/**
	 * Margins getBoundingRectangle adds round the points so markers, the ball, arrow heads and
	 * screen bars fall inside; END_SIZE is also the length of an arrow wing and half a screen bar.
	 */
	private static final double PLAYER_RADIUS = 15, BALL_RADIUS = 7, END_SIZE = 14;
	private static final Font FONT = new Font("Arial", Font.BOLD, 18);
	private static final FontRenderContext FRC = new FontRenderContext(null, true, true);
	private static final Color BALL_COLOR = new Color(0xE07020);
	/** Markers to draw players with when no project is current. */
	private static final Positions DEFAULT_POSITIONS = new GenericPositions();

	/**
	 * Shared by all stencils; palette icons draw at twice this.
	 */
	private static int lineThickness = 4;

	private short code;
	/** Null draws in black; players take their colours from their position. */
	private Color color;
	/**
	 * Flat list of coordinates: x at even indexes, y at odd ones, so three points take six
	 * doubles.
	 */
	private double[] points = new double[0];
	/**
	 * Index into Position.NameList that renderPlayer uses to find the marker.
	 */
	private short position;
	private String text = "";

	public static void setLineThickness(int thickness) {
		lineThickness = thickness;
	}

	/** A blank stencil of the kind, to be filled by read. */
	public static Stencil constructStencil(short code) {
		// Only the code is set; points stay empty until read fills them.
		Stencil stencil = new Stencil();
		stencil.code = code;
		return stencil;
	}

	public int getStencilCode() {
		return code;
	}

	public Color getColor() {
		return color;
	}

	public void setColor(Color color) {
		this.color = color;
	}

	public void read(DataInputStream in, short code) throws IOException {
		this.code = code;
		// The stored count is of points, so the array holds twice that many doubles.
		points = new double[2 * in.readShort()];
		for (int i = 0; i < points.length; i++)
			points[i] = in.readDouble();
		// Only players and texts carry extra data; the order here must match write, or the data
		// after this stencil would be read out of step.
		if (code == PLAYER)
			position = in.readShort();
		else if (code == TEXT)
			text = in.readUTF();
	}

	public void write(DataOutputStream out) throws IOException {
		// Writes the point count, half the array length, as read expects.
		out.writeShort(points.length / 2);
		for (double p : points)
			out.writeDouble(p);
		if (code == PLAYER)
			out.writeShort(position);
		else if (code == TEXT)
			out.writeUTF(text);
	}

	public Stencil copy() {
		Stencil copy = constructStencil(code);
		copy.color = color;
		// Points are cloned so moving the copy leaves the original in place; Color and String
		// objects cannot change, so sharing them is enough.
		copy.points = points.clone();
		copy.position = position;
		copy.text = text;
		return copy;
	}

	/** Moves every point by dx, dy; the third argument is unused (callers pass null). */
	public void move(double dx, double dy, Rectangle2D unused) {
		for (int i = 0; i < points.length; i += 2) {
			points[i] += dx;
			points[i + 1] += dy;
		}
	}

	/** The area the stencil draws on, in court coordinates (the court has one orientation). */
	public Rectangle2D getBoundingRectangle(Court.Orientation orientation) {
		// Starts from the first point as a rectangle of no size, which add then grows.
		Rectangle2D r = new Rectangle2D.Double(points[0], points[1], 0, 0);
		if (code == TEXT) {
			// Text bounds have a negative y, measured up from the baseline, so the rectangle
			// reaches above the anchor point, where render draws the baseline.
			Rectangle2D t = FONT.getStringBounds(text, FRC);
			r.add(new Rectangle2D.Double(points[0], points[1] + t.getY(), t.getWidth(), t.getHeight()));
			return r;
		}
		for (int i = 2; i < points.length; i += 2)
			r.add(points[i], points[i + 1]);
		// Example: a player at (100, 50) gives a 30 by 30 rectangle from (85, 35); a line gets
		// END_SIZE on every side so its end mark fits.
		double m = code == PLAYER ? PLAYER_RADIUS : code == BALL ? BALL_RADIUS : END_SIZE;
		r.setRect(r.getX() - m, r.getY() - m, r.getWidth() + 2 * m, r.getHeight() + 2 * m);
		return r;
	}

	/** Palette icons draw lines twice as thick, so they still show when shrunk to icon size. */
	public void render(Graphics2D g, RenderProperties rp) {
		float width = rp.isPaletteIcon ? 2 * lineThickness : lineThickness;
		g.setColor(color == null ? Color.black : color);
		g.setStroke(new BasicStroke(width, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		switch (code) {
			case PLAYER:
				renderPlayer(g);
				break;
			case BALL:
				// The ball is drawn only when the render properties ask for it: filled, then
				// outlined in black with a thin stroke.
				if (rp.drawBallLocation) {
					Shape ball = circle(points[0], points[1], BALL_RADIUS);
					g.setColor(BALL_COLOR);
					g.fill(ball);
					g.setColor(Color.black);
					g.setStroke(new BasicStroke(1));
					g.draw(ball);
				}
				break;
			case TEXT:
				g.setFont(FONT);
				// The point is the start of the text's baseline.
				g.drawString(text, (float) points[0], (float) points[1]);
				break;
			default:
				// Lines need at least two points, since the end mark's angle comes from the last
				// two.
				if (points.length >= 4)
					renderLine(g, width);
		}
	}

	private static Shape circle(double x, double y, double r) {
		return new Ellipse2D.Double(x - r, y - r, 2 * r, 2 * r);
	}

	private void renderPlayer(Graphics2D g) {
		Project project = Project.getCurrent();
		// Without a current project the generic markers are used.
		Position p = (project == null ? DEFAULT_POSITIONS : project.positions).get(Position.NameList.get(position));
		double x = points[0], y = points[1], r = PLAYER_RADIUS;
		// Square markers are a square of side 2r; every other shape draws as a circle.
		Shape shape = p.getShape() == Position.Shape.Square ? new Rectangle2D.Double(x - r, y - r, 2 * r, 2 * r) : circle(x, y, r);
		g.setColor(p.getBgColor());
		g.fill(shape);
		Rectangle2D shaded = null;
		// shaded is the part of the marker's bounds to shade: all of it, the left or right half,
		// or for Split the lower half, as y grows downwards.
		switch (p.getShading()) {
			case Fill:
			case Fill_With_X:
			case Fill_With_Plus:
				shaded = shape.getBounds2D();
				break;
			case Fill_Left:
				shaded = new Rectangle2D.Double(x - r, y - r, r, 2 * r);
				break;
			case Fill_Right:
				shaded = new Rectangle2D.Double(x, y - r, r, 2 * r);
				break;
			case Split:
				shaded = new Rectangle2D.Double(x - r, y, 2 * r, r);
				break;
			default:
		}
		if (shaded != null && p.getShColor() != null) {
			// Intersecting with the marker shape keeps half fills inside a round marker.
			Area area = new Area(shape);
			area.intersect(new Area(shaded));
			g.setColor(p.getShColor());
			g.fill(area);
		}
		g.setColor(p.getFgColor());
		// The outline is 2 points wide whatever the line thickness.
		g.setStroke(new BasicStroke(2));
		g.draw(shape);
		if (p.getShading() == Position.Shading.Fill_With_X) {
			// The X arms reach 0.7 r along each axis, so their ends stay just inside a circle of
			// radius r.
			g.draw(new Line2D.Double(x - r * 0.7, y - r * 0.7, x + r * 0.7, y + r * 0.7));
			g.draw(new Line2D.Double(x - r * 0.7, y + r * 0.7, x + r * 0.7, y - r * 0.7));
		} else if (p.getShading() == Position.Shading.Fill_With_Plus) {
			g.draw(new Line2D.Double(x - r, y, x + r, y));
			g.draw(new Line2D.Double(x, y - r, x, y + r));
		}
		if (p.isShowText()) {
			g.setFont(FONT);
			FontMetrics fm = g.getFontMetrics();
			// Centres the text: half its width to the left, and down by half the ascent less 2
			// points.
			g.drawString(p.getText(), (float) (x - fm.stringWidth(p.getText()) / 2.0), (float) (y + fm.getAscent() / 2.0 - 2));
		}
	}

	/**
	 * A cut is solid, a pass dashed and a dribble a zigzag, each ending in an arrow head; a screen
	 * is solid and ends in a bar across the line.
	 */
	private void renderLine(Graphics2D g, float width) {
		Path2D path = new Path2D.Double();
		path.moveTo(points[0], points[1]);
		for (int i = 2; i < points.length; i += 2) {
			double x0 = points[i - 2], y0 = points[i - 1], x1 = points[i], y1 = points[i + 1];
			if (code == DRIBBLE) {
				// nx, ny is the unit normal of the segment, used to push zigzag points to either
				// side.
				double len = Math.hypot(x1 - x0, y1 - y0), nx = -(y1 - y0) / len, ny = (x1 - x0) / len;
				// Example: a 45 long segment gives 4 steps, so points at a quarter, half and three
				// quarters, 6 off to alternate sides, then the end point; short segments still get
				// one zigzag point.
				int steps = Math.max(2, (int) (len / 10));
				for (int k = 1; k < steps; k++) {
					double t = (double) k / steps, side = (k % 2 == 0 ? -6 : 6);
					path.lineTo(x0 + t * (x1 - x0) + side * nx, y0 + t * (y1 - y0) + side * ny);
				}
			}
			path.lineTo(x1, y1);
		}
		// Pass dashes are 3 widths on and 2 off, so 12 and 8 with thickness 4.
		if (code == PASS)
			g.setStroke(new BasicStroke(width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 10, new float[] { 3 * width, 2 * width }, 0));
		g.draw(path);
		// Solid stroke again, so the arrow head or bar is never dashed.
		g.setStroke(new BasicStroke(width, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		int n = points.length;
		// a is the direction of the last segment, from its second last point to its last.
		double x = points[n - 2], y = points[n - 1], a = Math.atan2(y - points[n - 3], x - points[n - 4]);
		if (code == SCREEN) {
			// (sin a, -cos a) is at right angles to the line, so the bar is 2 END_SIZE long and
			// centred on the end point.
			g.draw(new Line2D.Double(x + END_SIZE * Math.sin(a), y - END_SIZE * Math.cos(a), x - END_SIZE * Math.sin(a), y + END_SIZE * Math.cos(a)));
		} else {
			Path2D head = new Path2D.Double();
			// Two wings END_SIZE long, 0.45 radians either side of the line, meeting at the end
			// point.
			head.moveTo(x - END_SIZE * Math.cos(a - 0.45), y - END_SIZE * Math.sin(a - 0.45));
			head.lineTo(x, y);
			head.lineTo(x - END_SIZE * Math.cos(a + 0.45), y - END_SIZE * Math.sin(a + 0.45));
			g.draw(head);
		}
	}
}
