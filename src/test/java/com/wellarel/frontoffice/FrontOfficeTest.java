/*
 * Wires the front-office module through Guice, makes it Commons' global injector and gives
 * Data.data an empty tree; both are global and must be set before any document is made. It then
 * creates a project, saves and re-reads its player set, and paints the mode tabs.
 */
package com.wellarel.frontoffice;

import static org.junit.Assert.*;

import com.wellarel.commons.Commons;
import com.wellarel.commons.datatree.DataTree;
import com.wellarel.fastscout.Data;
import com.wellarel.fastscout.ModeSelector;
import com.wellarel.fastscout.documents.Document;
import com.wellarel.fastscout.documents.DocumentManager;
import com.wellarel.frontoffice.documents.ProjectDocument;
import com.google.inject.Guice;
import com.google.inject.Injector;

import java.awt.image.BufferedImage;
import java.util.Arrays;

import org.junit.Test;

/** The front-office module's projects: players picked for a project are kept in its data tree. */
public class FrontOfficeTest {
	@Test
	public void projectKeepsItsPlayerSetAndItsTabsPaint() {
		Injector injector = Guice.createInjector(new FastFrontOfficeModule());
		Commons.setInjector(injector);
		Data.data = new DataTree();

		DocumentManager manager = Commons.getInstance(DocumentManager.class);
		Document project = manager.newDocument();
		project.setTeam("Hawks");
		// A project is expected to keep no team, so setTeam has no effect.
		assertNull(project.getTeam());

		PlayerSet players = ((ProjectDocument) project).getPlayerSet();
		players.add(10, "Ann Lee");
		players.add(12, "Cy Fox");
		players.add(13, "Di Ray");
		players.save(project);
		// Removal uses a new Player with the same id and name, so players are expected to match by
		// value.
		players.remove(new PlayerSet.Player(12, "Cy Fox"));
		// The second save is expected to replace the first, so re-reading gives only 10 and 13.
		players.save(project);

		ProjectDocument reread = (ProjectDocument) manager.getDocument(project.getUid());
		assertEquals(Arrays.asList(10, 13), reread.getPlayerSet().getPlayerPSIds());
		assertEquals(13, reread.getPlayerSet().find("Di Ray").getPSId());
		assertNull(manager.getDocument("no such project"));

		// the mode tabs are named after the module's document ("Project")
		ModeSelector tabs = injector.getInstance(ModeSelector.class);
		// The preferred size must be non-zero or BufferedImage throws. The paint passes if nothing
		// is thrown.
		tabs.setSize(tabs.getPreferredSize());
		tabs.paint(new BufferedImage(tabs.getWidth(), tabs.getHeight(), BufferedImage.TYPE_INT_RGB).getGraphics());
	}
}
