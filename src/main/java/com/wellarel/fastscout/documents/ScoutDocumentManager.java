/*
 * Creates ScoutDocument instances from a path or a DataTree for the document framework, returning
 * null when the document at a path is missing, and builds new documents from freshly created
 * document data.
 */
package com.wellarel.fastscout.documents;

import com.wellarel.commons.datatree.DataTree;
import com.wellarel.fastscout.exceptions.MissingDocumentException;
import com.google.inject.Singleton;

@Singleton
public class ScoutDocumentManager extends DocumentManager{
	@Override
	public Document getDocument(String path) {
		try {
			return new ScoutDocument(path);
		}
		catch (MissingDocumentException e) {
			return null;
		}
	}

	@Override
	public Document getDocument(DataTree data) {
		return new ScoutDocument(data);
	}

	@Override
	public Document newDocument() {
		return getDocument(createDocumentData());
	}

}
