/*
 * A placeholder Play built from a uuid alone; it uses the empty-tree constructor, so every detail
 * reads as its default and the frame count is 0.
 */
package com.wellarel.fastdraw.drawing;

import com.wellarel.fastdraw.Project;

/**
 * Stands in for a play a document names but the project no longer has. It has no frames and keeps
 * the uuid, so the document's reference is stored again unchanged.
 */
public class PlayRef extends Play {
	public PlayRef(Project project, String uuid) {
		super(project, uuid);
	}
}
