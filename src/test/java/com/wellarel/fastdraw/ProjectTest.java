/*
 * Writes a project file from a DataTree with dotted keys and checks that Project.load rebuilds
 * plays, teams and playbooks from it. Plays and playbooks are keyed by their UUID segment (a1, b2,
 * pb). Sections refer to plays by UUID, and a UUID with no play behind it is left out of the
 * section's list.
 */
package com.wellarel.fastdraw;

import static org.junit.Assert.*;

import com.wellarel.commons.datatree.DataTree;
import com.wellarel.fastdraw.drawing.Play;
import com.wellarel.fastdraw.playbook.FastChapter;
import com.wellarel.fastdraw.playbook.Playbook;
import com.wellarel.fastdraw.stencil.Stencil;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ProjectTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** A project file with plays a1 (two frames, the ball in the first) and b2, and playbook pb. */
	private Project load() throws Exception {
		// Binary stencil record for frame 0: the BALL type, then an int, a short and two doubles,
		// written in the order the loader reads them. The 250 shows up below as the stencil's
		// center x.
		ByteArrayOutputStream ball = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(ball);
		out.writeShort(Stencil.BALL);
		out.writeInt(0);
		out.writeShort(1);
		out.writeDouble(250);
		out.writeDouble(100);
		DataTree data = new DataTree();
		data.put("plays.a1.name", "Flex");
		data.put("plays.a1.team", "Tigers");
		data.put("plays.a1.season", 2008);
		data.put("plays.a1.fields", new String[] { "zone" });
		data.put("plays.a1.frames.0.stencils", ball.toByteArray());
		// An empty frame 1, so the play has two frames but only one in use.
		data.putDataTree("plays.a1.frames.1");
		data.put("plays.b2.name", "Motion");
		data.put("plays.b2.team", "Bears");
		data.put("playbooks.pb.title", "Offense");
		data.put("playbooks.pb.chapters.0.sections.0.plays", new String[] { "b2", "gone", "a1" });
		// Chapter 1 is marked fast with team Tigers, and it ends up holding that team's play Flex
		// without listing it.
		data.put("playbooks.pb.chapters.1.fast", true);
		data.put("playbooks.pb.chapters.1.team", "Tigers");
		File file = folder.newFile("project.fdp");
		data.write(file);
		return Project.load(file);
	}

	@Test
	public void loadsPlaysAndPlaybooksByUUID() throws Exception {
		Project project = load();
		Play flex = project.getPlayByUUID("a1"), motion = project.getPlayByUUID("b2");
		assertEquals("Flex", flex.getName());
		assertEquals("Motion", motion.getName());
		assertNull(project.getPlayByUUID("gone"));
		// Season 2008 is shown as the 2008-09 span.
		assertEquals("2008-09", SeasonComboBox.getLabel(flex.getSeason()));
		// The stored fields array starts at index 0, while getField reads it from 1.
		assertEquals("zone", flex.getField(1));
		// Teams are gathered from the plays and sorted, which puts Tigers after Bears at order 1.
		assertEquals(Arrays.asList("Bears", "Tigers"), project.getTeamSet().getList());
		assertEquals(1, flex.getTeam().getOrder());
		assertEquals(2, flex.size());
		assertEquals(1, flex.getUsedFrameCount());
		assertEquals(250, flex.get(0).getStencils().get(0).getBoundingRectangle(null).getCenterX(), 0.001);

		Playbook book = project.getPlaybookByUUID("pb");
		assertEquals("Offense", book.getTitle());
		assertNull(project.getPlaybookByUUID("none"));
		// Sections keep their listed order: b2 before a1, with gone dropped.
		assertEquals(Arrays.asList(motion, flex), book.get(0).getSections().get(0).getPlays());
		assertTrue(book.get(1) instanceof FastChapter);
		assertEquals(Arrays.asList(flex), book.get(1).getSections().get(0).getPlays());
		// Three plays: two in chapter 0 and Flex again in the fast chapter, so a play is counted
		// once per chapter it appears in.
		assertEquals(3, book.playCount());
	}
}
