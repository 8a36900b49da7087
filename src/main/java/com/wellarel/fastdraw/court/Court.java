/*
 * Paints the basketball half court in court units: an optional wood fill, a 5 ft grid and the
 * court markings, each switched on or off by RenderProperties. Callers scale the Graphics2D
 * beforehand, as FrameEditor does, so the same unit coordinates serve every zoom.
 */
package com.wellarel.fastdraw.court;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;

/**
 * The basketball half court frames are drawn on. Court coordinates are tenths of a foot: the court
 * is WIDTH (50 ft) wide and LENGTH (47 ft) long, with the baseline at y = 0 and the half court line
 * at y = LENGTH.
 */
public class Court {
	/** Frames are drawn vertically: basket at the top. */
	public enum Orientation {
		Vertical
	}

	public static final int WIDTH = 500, LENGTH = 470;

	private static final Color WOOD = new Color(0xF2DDB0), GRID = new Color(0, 0, 0, 40), LINES = new Color(0x505050);

	public static void render(Graphics2D g, RenderProperties rp) {
		if (rp.fillColorBackground) {
			g.setColor(WOOD);
			g.fillRect(0, 0, WIDTH, LENGTH);
		}
		if (rp.drawGrid) {
			g.setColor(GRID);
			// Grid lines every 50 units, that is 5 ft; the loops start one step in from the edge
			// and stop before the far edge, so the border is not drawn twice.
			g.setStroke(new BasicStroke(1));
			for (int x = 50; x < WIDTH; x += 50)
				g.drawLine(x, 0, x, LENGTH);
			for (int y = 50; y < LENGTH; y += 50)
				g.drawLine(0, y, WIDTH, y);
		}
		if (rp.drawCourtLines) {
			g.setColor(LINES);
			// Stroke widths are in court units, so lines thicken with the zoom.
			g.setStroke(new BasicStroke(3));
			g.drawRect(0, 0, WIDTH, LENGTH);
			// lane 16 ft wide up to the free throw line 19 ft out, and the 6 ft free throw circle
			g.drawRect(170, 0, 160, 190);
			g.draw(new Ellipse2D.Double(190, 130, 120, 120));
			// backboard 4 ft out, rim round the basket centre 5.25 ft out
			g.drawLine(220, 40, 280, 40);
			g.draw(new Ellipse2D.Double(242.5, 45, 15, 15));
			// three point line: straight 3 ft in from the sidelines, then an arc of 23.75 ft round
			// the basket; the two meet 8.95 ft below the basket
			double r = 237.5, side = 220, meet = Math.sqrt(r * r - side * side), a = Math.toDegrees(Math.atan2(meet, side));
			// The straight parts run from the baseline down to the basket centre's y (52.5) plus
			// meet, about 141.
			g.drawLine(30, 0, 30, (int) (52.5 + meet));
			g.drawLine(470, 0, 470, (int) (52.5 + meet));
			// Arc2D angles grow counter-clockwise as seen on screen, so -a lies just below the
			// right side of the basket; the negative extent sweeps clockwise through the point
			// straight below it and ends at the left join, -(180 - a).
			g.draw(new Arc2D.Double(250 - r, 52.5 - r, 2 * r, 2 * r, -a, -(180 - 2 * a), Arc2D.OPEN));
			// centre circle, half of it on this half of the court
			g.draw(new Arc2D.Double(190, LENGTH - 60, 120, 120, 0, 180, Arc2D.OPEN));
		}
	}
}
