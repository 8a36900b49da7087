/*
 * Builds a small FastDraw project in a data tree, writes it to a temporary file, loads it as the
 * current project and lays out playbook pb with FastDrawPrinter, then checks the resulting pages.
 * Both tests share layOut, and the optional style tree is copied under printStyle before the file
 * is written, so it is read back with the project. content returns a page's top-level primitives,
 * which the tests cast to TOCLine or PlayBox depending on the page.
 */
package com.wellarel.fastdraw.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.wellarel.commons.datatree.DataTree;
import com.wellarel.commons.print.Page;
import com.wellarel.commons.print.template.Primitive;
import com.wellarel.commons.print.template.Text;
import com.wellarel.fastdraw.Project;
import com.wellarel.fastdraw.playbook.Playbook;
import com.wellarel.fastdraw.stencil.Stencil;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A playbook of two chapters (plays a1 with two frames and b2; play c3) laid out into pages with
 * the shipped template.
 */
public class FastDrawPrinterTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private FastDrawPrinter layOut(DataTree style) throws Exception {
		// A binary stencil record is written by hand: the stencil type Stencil.BALL, then an int,
		// a short and two doubles, and it is stored as a frame's stencils.
		ByteArrayOutputStream ball = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(ball);
		out.writeShort(Stencil.BALL);
		out.writeInt(0);
		out.writeShort(1);
		out.writeDouble(250);
		out.writeDouble(100);
		DataTree data = new DataTree();
		// Every play gets a name and an empty frame 0; only a1 later gets a frame 1, so a1 has two
		// frames and b2 and c3 have one each.
		for (String play : new String[] { "a1", "b2", "c3" }) {
			data.put("plays." + play + ".name", "Play " + play);
			data.putDataTree("plays." + play + ".frames.0");
		}
		data.put("plays.a1.frames.1.stencils", ball.toByteArray());
		data.put("playbooks.pb.title", "Offense");
		data.put("playbooks.pb.chapters.0.title", "Sets");
		data.put("playbooks.pb.chapters.0.sections.0.plays", new String[] { "a1", "b2" });
		data.put("playbooks.pb.chapters.1.title", "Zone");
		data.put("playbooks.pb.chapters.1.sections.0.plays", new String[] { "c3" });
		if (style != null) {
			data.putDataTree("printStyle").copyFrom(style);
		}
		// The tree goes through a file and Project.load, so the printer sees the project as loaded
		// from disk, and it is made current before the printer is built.
		File file = folder.newFile("project.fdp");
		data.write(file);
		Project project = Project.load(file);
		Project.forceCurrent(project);
		FastDrawPrinter printer = new FastDrawPrinter(project.getPlaybookByUUID("pb"), 1);
		printer.layoutPages(null);
		return printer;
	}

	private static List<Primitive> content(Page page) {
		return page.getCb().getPrimitives();
	}

	@Test
	public void coverListsChaptersWithTheirPagesAndPlaysShareARow() throws Exception {
		FastDrawPrinter printer = layOut(null);
		List<Page> pages = printer.getPages();
		// Three pages: the cover, chapter Sets holding a1 and b2, and chapter Zone holding c3.
		assertEquals(3, pages.size());
		List<String> toc = new ArrayList<String>();
		for (Primitive line : content(pages.get(0))) {
			// Each table-of-contents line holds three texts (number, title and page), which are
			// joined here as "1. Sets 2".
			List<Primitive> texts = ((TOCLine) line).getPrimitives();
			toc.add(((Text) texts.get(0)).content + " " + ((Text) texts.get(1)).content + " "
					+ ((Text) texts.get(2)).content);
		}
		assertEquals("[1. Sets 2, 2. Zone 3]", toc.toString());

		Playbook playbook = printer.getPlaybook();
		// Chapter index 1 is Zone; both it and its first play report page 3.
		assertEquals(3, printer.getPageNumber(playbook.get(1)));
		assertEquals(3, printer.getPageNumber(playbook.get(1).getSections().get(0).get(0)));
		List<Primitive> boxes = content(pages.get(1));
		assertEquals(2, boxes.size());
		PlayBox a1 = (PlayBox) boxes.get(0), b2 = (PlayBox) boxes.get(1);
		assertEquals(2, a1.size());
		// An equal Y and an equal frame scale put a1 and b2 on one row at one scale; b2 must start
		// to the right of where a1's second frame begins.
		assertEquals(a1.getY(), b2.getY());
		assertEquals(a1.getFrame(0).getFrameScale(), b2.getFrame(0).getFrameScale(), 0);
		assertTrue(b2.getX() > a1.getX() + a1.getFrame(1).getX());
	}

	@Test
	public void playPerPageStyleStartsEachPlayOnItsOwnPage() throws Exception {
		DataTree style = new DataTree();
		// With the cover off and one play per page, three plays give exactly three pages of one
		// box each.
		style.put("playbookCover", false);
		style.put("playPerPage", true);
		List<Page> pages = layOut(style).getPages();
		assertEquals(3, pages.size());
		for (Page page : pages) {
			assertEquals(1, content(page).size());
		}
	}
}
