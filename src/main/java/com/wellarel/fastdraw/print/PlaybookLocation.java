/*
 * Root of the location tree: it has no page and no parent, takes its name from the playbook title
 * and its style from the playbook.
 */
package com.wellarel.fastdraw.print;

import com.wellarel.fastdraw.playbook.Playbook;

/**
 * The root location of a laid out playbook.
 */
public class PlaybookLocation extends FDLocation {

	private final Playbook playbook;

	public PlaybookLocation(Playbook playbook) {
		super(null, null);
		this.playbook = playbook;
	}

	@Override
	public Stylable getStylable() {
		return playbook::getStyle;
	}

	@Override
	public String getName() {
		return playbook.getTitle();
	}
}
