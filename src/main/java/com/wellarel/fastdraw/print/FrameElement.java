/*
 * Sets placeholder texts for the frame number and description, and shares sizing with its PlayBox
 * through Scaling: getScale reports the frame's own values, and setScale applies the shared ones.
 */
package com.wellarel.fastdraw.print;

import com.wellarel.fastdraw.print.template.PlayFrame;

/**
 * A frame in a play box: its number in the top left corner of the diagram and its description
 * below it.
 */
public class FrameElement extends PlayFrame {

	/**
	 * What the frames of a row or a page share: the room above their diagrams, the scale of their
	 * diagrams and the height of their rows.
	 */
	public static class Scaling {
		float neg = 0;
		/**
		 * Starts at the largest double so that the first accumulate takes the other's scale;
		 * frames at 0.8 and 0.6 give 0.6.
		 */
		double frameScale = Double.MAX_VALUE;
		int rowHeight = 0;

		/** Takes in another's: the most room above, the smallest scale and the tallest row. */
		public void accumulate(Scaling other) {
			neg = Math.max(neg, other.neg);
			frameScale = Math.min(frameScale, other.frameScale);
			rowHeight = Math.max(rowHeight, other.rowHeight);
		}
	}

	public FrameElement() {
		innerTopLeft = "${frame.number}";
		outerBottomLeft = "${frame.description}";
	}

	/** @return the frame's number in its play, 0 for a blank frame */
	public int getIndex() {
		return index;
	}

	Scaling getScale() {
		Scaling scaling = new Scaling();
		scaling.neg = getNeg();
		scaling.frameScale = getFrameScale();
		return scaling;
	}

	/** Lines the diagram up with the others' and draws it no bigger than theirs. */
	void setScale(Scaling scaling) {
		setNeg(scaling.neg);
		// Taking the smaller of the two means a shared scale never enlarges a frame.
		setFrameScale(Math.min(getFrameScale(), scaling.frameScale));
	}
}
