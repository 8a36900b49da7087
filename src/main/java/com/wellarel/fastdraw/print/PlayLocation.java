/*
 * Ties a Play into the tree of print locations under a SectionLocation, naming the location after
 * the play.
 */
package com.wellarel.fastdraw.print;

import com.wellarel.fastdraw.drawing.Play;

/**
 * A play of a section; its page is the one its first frames are put on.
 */
public class PlayLocation extends FDLocation {

	private final Play play;

	public PlayLocation(SectionLocation section, Play play) {
		// No page is passed here, so the location starts without one.
		super(null, section);
		this.play = play;
	}

	public Play getPlay() {
		return play;
	}

	@Override
	public String getName() {
		return play.getName();
	}
}
