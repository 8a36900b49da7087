/*
 * Tests for template printing. Each test loads the shipped template styles through a
 * TemplateManager rooted in a temporary folder, builds a RootedTemplatePrinter subclass whose
 * getContents supplies topics or raw primitives, then lays out pages or prints a PDF and reads its
 * text back with PdfTextExtractor. Other tests check flow layout arithmetic, a plays topic fed
 * from a recorded FastDraw project, the starter report from Master Basic.dt, and a few report
 * editor and preview behaviours. JUnit makes a new instance and runs installTemplates before each
 * test, so the manager and the topics list start fresh every time.
 */
package com.wellarel.fastscout.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.wellarel.commons.datatree.DataTree;
import com.wellarel.commons.print.Location;
import com.wellarel.commons.print.RootedTemplatePrinter;
import com.wellarel.commons.print.TemplateManager;
import com.wellarel.commons.print.Page;
import com.wellarel.commons.print.template.Contents;
import com.wellarel.commons.print.template.HorizontalFlow;
import com.wellarel.commons.print.template.Marker;
import com.wellarel.commons.print.template.Primitive;
import com.wellarel.commons.print.template.Rectangle;
import com.wellarel.commons.print.template.Resolver;
import com.wellarel.commons.print.template.Table;
import com.wellarel.commons.print.template.Text;
import com.wellarel.commons.print.template.Topic;
import com.wellarel.commons.print.template.VerticalFlow;
import com.wellarel.commons.util.RecentFiles;
import com.wellarel.fastdraw.ProgramSettings;
import com.wellarel.fastscout.Data;
import com.wellarel.fastscout.documents.ScoutDocument;
import com.wellarel.fastscout.print.template.FastScoutTemplate;
import com.wellarel.fastscout.print.template.Personnel;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultComboBoxModel;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

/**
 * The shipped Seattle templates, and a report of a text, a list and a table topic laid out and
 * printed with them.
 */
public class ReportPrintTest {

	/**
	 * JUnit creates this folder before each test and deletes it after; the template root and every
	 * PDF written here live in it.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private TemplateManager manager;

	/**
	 * Runs before each test, so every test works with its own manager over its own temporary
	 * folder.
	 */
	@Before
	public void installTemplates() {
		// The template root is the temporary folder and templates are built as FastScoutTemplate;
		// the registered package is where the Personnel element checked below comes from.
		manager = new TemplateManager(folder.getRoot().getPath(), "Scout Templates", FastScoutTemplate.class);
		manager.addTemplateClassPackages("com.wellarel.fastscout.print.template");
	}

	/**
	 * Looks up the named style of the Seattle template and returns the layout template built from
	 * that style's directory.
	 */
	private FastScoutTemplate template(String style) {
		return (FastScoutTemplate) manager.getLayoutTemplate(manager.loadTemplateStyle("Seattle", style).getDir());
	}

	@Test
	public void shippedTemplatesLoadAndCustomizationOverridesTheStyle() {
		// One template, Seattle, is listed, and its styles come back in the order Custom, Green.
		assertEquals("[Seattle]", manager.loadTemplates().toString());
		assertEquals("[Custom, Green]", new ArrayList<Object>(manager.loadTemplates().get(0)).toString());

		FastScoutTemplate green = template("Green");
		assertEquals(612, green.pagewidth.intValue());
		// A null id still gives a list whose first entry has the expected element class.
		assertTrue(green.getTextElementById(null).get(0) instanceof Text);
		assertTrue(green.getPersonnelElementById(null).get(0) instanceof Personnel);

		File custom = manager.loadTemplateStyle("Seattle", "Custom").getDir();
		// The XML string is a customization laid over the Custom style. Its hex ff0000 must come
		// back as Color.red, while the page height 792 still comes from the style.
		FastScoutTemplate customized = (FastScoutTemplate) manager.getLayoutTemplate(custom,
			"<fastScoutTemplate><color id='primary' hex='ff0000'/></fastScoutTemplate>");
		assertEquals(java.awt.Color.red, customized.getColor("primary", null));
		assertEquals(792, customized.pageheight.intValue());
		assertNotNull(customized.getTableElementById(null));
	}

	/**
	 * topic() fills this in call order. For a printer from report(), indexes 0, 1 and 2 are
	 * Defense, Offense and Leaders, but only for the first getContents call, because each later
	 * call appends three more.
	 */
	private final List<Location> topics = new ArrayList<Location>();

	/**
	 * Builds a printer whose contents are a list topic, a text topic holding the given string and
	 * a table topic. The resolver's report tree carries the name that the PDF test looks for on
	 * the page.
	 */
	private RootedTemplatePrinter report(final FastScoutTemplate template, final String text) {
		Resolver resolver = new Resolver(new DataTree());
		resolver.getDataTree("report").put("name", "Scouting Report");
		final Location root = new Location(null, null);
		return new RootedTemplatePrinter(template, "Scouting Report", resolver) {
			@Override
			protected Contents getContents() {
				DataTree textData = new DataTree();
				textData.put("text", text);
				DataTree listData = new DataTree();
				listData.put("list", new String[] {"Deny the wing", "Press after makes"});
				DataTree tableData = new DataTree();
				// The two leading 2s are followed by four cells, which matches two rows of two:
				// Player and Points, then Smith and 21.4. With includeColHeader, the first row is
				// the header.
				tableData.put("table", new String[] {"2", "2", "Player", "Points", "Smith", "21.4"});
				tableData.put("includeColHeader", true);

				Contents contents = new Contents();
				// Uses the template's own topic gap to space the topics, as a real report does.
				contents.gap = template.topicgap;
				contents.add(topic("Defense", "list", listData, root));
				contents.add(topic("Offense", "text", textData, root));
				contents.add(topic("Leaders", "table", tableData, root));
				return contents;
			}
		};
	}

	/**
	 * Each topic gets its own Location under the shared root and records it in topics, so a test
	 * can later ask which page it was laid out on.
	 */
	private Topic topic(String name, String type, DataTree data, Location root) {
		Location location = new Location(null, root);
		topics.add(location);
		Topic topic = new Topic(data, new DataTree(), type, "100%", location);
		topic.name = name;
		return topic;
	}

	@Test
	public void topicsLayOutIntoPages() throws Exception {
		StringBuilder text = new StringBuilder();
		// 300 copies of this 28-character sentence make 8400 characters, enough that the Leaders
		// table after the text cannot start on page 1.
		for (int i = 0; i < 300; i++)
			text.append("Push the ball up the floor. ");
		RootedTemplatePrinter printer = report(template("Green"), text.toString());
		// Lays out pages without printing, which fills in each Location's page.
		printer.layoutPages(null);

		assertTrue(printer.getPages().size() >= 2);
		assertEquals(1, topics.get(0).getPage().getPageNumber());
		// Offense runs past page 1, yet its Location reports page 1, where it starts.
		assertEquals(1, topics.get(1).getPage().getPageNumber());
		assertTrue(topics.get(2).getPage().getPageNumber() >= 2);
	}

	@Test
	public void pdfHoldsTheTopicText() throws Exception {
		File pdf = folder.newFile("report.pdf");
		// One PDF holds all three topic kinds and the report name, and each is checked on page 1.
		report(template("Green"), "Switch every screen").printToPdf(pdf, null);

		PdfReader reader = new PdfReader(pdf.getPath());
		String page = new PdfTextExtractor(reader).getTextFromPage(1);
		assertTrue(page, page.contains("Switch every screen"));
		assertTrue(page, page.contains("Press after makes"));
		assertTrue(page, page.contains("Smith"));
		assertTrue(page, page.contains("Scouting Report"));
	}

	/** A closing font tag without its opening tag is skipped and the text around it still prints. */
	@Test
	public void strayClosingFontTagStillPrintsTheText() throws Exception {
		File pdf = folder.newFile("stray.pdf");
		// The html prefix makes the text be read as markup, and the font end tag has no opening
		// tag before it.
		report(template("Green"), "<html>Zone <b>press</b></font> after makes").printToPdf(pdf, null);

		String page = new PdfTextExtractor(new PdfReader(pdf.getPath())).getTextFromPage(1);
		assertTrue(page, page.contains("Zone") && page.contains("after makes"));
	}

	/**
	 * Prints bare primitives with the Green template and no topics, so layout tests can inspect
	 * the primitives themselves.
	 */
	private RootedTemplatePrinter printer(final Primitive... primitives) {
		return new RootedTemplatePrinter(template("Green"), "Scouting Report", new Resolver(new DataTree())) {
			@Override
			protected Contents getContents() {
				Contents contents = new Contents();
				for (Primitive primitive : primitives)
					contents.add(primitive);
				return contents;
			}
		};
	}

	/** A table under a group header prints its last row too. */
	@Test
	public void tableWithGroupHeaderPrintsItsLastRow() throws Exception {
		Table table = new Table();
		table.font = "text";
		table.cells = "2,2,Player,Points,Smith,21.4";
		table.colwidths = "1,1";
		table.colheader = "true";
		// The one group header is set to span both table columns.
		table.groupheaders = "Leaders";
		table.groupheaderspans = "2";
		File pdf = folder.newFile("grouped.pdf");
		printer(table).printToPdf(pdf, null);

		String page = new PdfTextExtractor(new PdfReader(pdf.getPath())).getTextFromPage(1);
		assertTrue(page, page.contains("Leaders") && page.contains("Smith"));
	}

	/** A box that may not split and does not fit below other content moves whole to the next page. */
	@Test(timeout = 20000)
	public void boxThatMayNotSplitMovesWholeToTheNextPage() throws Exception {
		// The test expects the 500-high box alone on page 1 and the 300-high box on page 2, so
		// together their 800 points do not fit on one Green page.
		RootedTemplatePrinter printer = printer(new Rectangle(0, 0, 100, 500), new Rectangle(0, 0, 100, 300));
		printer.layoutPages(null);

		List<Page> pages = printer.getPages();
		assertEquals(2, pages.size());
		// A page's content sits under the first primitive of getCb; on page 1 that holds exactly
		// one child.
		assertEquals(1, pages.get(0).getCb().getPrimitives().get(0).getPrimitives().size());
		List<Primitive> second = pages.get(1).getCb().getPrimitives().get(0).getPrimitives();
		// The moved box is read as the last primitive of page 2, whatever comes before it there.
		Primitive moved = second.get(second.size() - 1);
		assertEquals(300, moved.getHeight());
	}

	/** Flows leave their gap after each visible child, and fill resizes every child that can be resized. */
	@Test
	public void flowsSpaceTheirChildrenAndFillEachOneThatResizes() throws Exception {
		FastScoutTemplate green = template("Green");
		Resolver resolver = new Resolver(new DataTree());
		HorizontalFlow row = new HorizontalFlow();
		row.gap = 8;
		row.add(new Rectangle(0, 0, 100, 50));
		row.add(new Rectangle(0, 0, 100, 50));
		row.validate(green, resolver, 500);
		// With gap 8, the second rectangle starts 8 past the first one's right edge.
		assertEquals(row.getPrimitives().get(0).getMaxX() + 8, row.getPrimitives().get(1).getX());
		HorizontalFlow filled = new HorizontalFlow();
		// With fill, the box whose width spec is 100 is widened to the full 500 passed to
		// validate.
		filled.halign = "fill";
		filled.add(marker("start"));
		Rectangle box = new Rectangle(0, 0, 100, 50);
		box.widthSpec = "100";
		filled.add(box);
		filled.validate(green, resolver, 500);
		assertEquals(500, box.getWidth());

		VerticalFlow column = new VerticalFlow();
		column.gap = 4;
		column.valign = "fill";
		column.add(marker("start"));
		column.add(new Rectangle(0, 0, 100, 50));
		column.add(new Rectangle(0, 0, 100, 50));
		column.validate(green, resolver, 500);
		// The marker adds no gap, so the first rectangle spans 0 to 50 and the second starts at 50
		// + 4 = 54.
		assertEquals(54, column.getPrimitives().get(2).getY());
		// Each of the two rectangles is followed by a 4 gap, so 208 − 2 × 4 = 200 is shared as 100
		// each.
		column.setHeight(208);
		assertEquals(100, column.getPrimitives().get(1).getHeight());
	}

	private static Marker marker(String name) {
		Marker marker = new Marker();
		marker.name = name;
		return marker;
	}

	/** A plays topic shows the plays of FastDraw's last project when it is for the scout's sport. */
	@Test(timeout = 20000)
	public void playsTopicPrintsThePlaysOfTheLastFastDrawProject() throws Exception {
		// Data.data is static, so the test swaps in a fresh tree before building topics that read
		// it.
		Data.data = new DataTree();
		DataTree project = new DataTree();
		project.put("sport", "BASKETBALL");
		project.put("plays.a1.name", "Flex");
		// The sport and one play, a1 named Flex with an empty frame 0, are written to a file and
		// recorded as FastDraw's most recent file. The fdPlays topic reads that file.
		project.putDataTree("plays.a1.frames.0");
		File file = folder.newFile("project.fdp");
		project.write(file);
		RecentFiles.recordRecentFile(file, ProgramSettings.getPreferences());

		final FastScoutTemplate template = template("Green");
		final DataTree plays = new DataTree();
		// Selects play a1 by id.
		plays.put("playids", new String[] {"a1"});
		Resolver resolver = new Resolver(new DataTree());
		RootedTemplatePrinter printer = new RootedTemplatePrinter(template, "Plays", resolver) {
			@Override
			protected Contents getContents() {
				Contents contents = new Contents();
				contents.add(topic("Their Sets", "fdPlays", plays, new Location(null, null)));
				return contents;
			}
		};
		File pdf = folder.newFile("plays.pdf");
		printer.printToPdf(pdf, null);
		String page = new PdfTextExtractor(new PdfReader(pdf.getPath())).getTextFromPage(1);
		assertTrue(page, page.contains("Flex"));
	}

	/** The report a new file gets from Master Basic.dt (the repository root) prints its topics. */
	@Test
	public void starterReportPrintsItsTopics() throws Exception {
		// The relative path is resolved against the working directory.
		DataTree starter = DataTree.read(new File("Master Basic.dt"));
		Data.data = new DataTree();
		// Only the starter's topics are copied into the global data, while the report comes from
		// the first entry under its reports.
		Data.data.putDataTree("topics").copyFrom(starter.getDataTree("topics"));
		final Report report = new Report((DataTree) starter.getDataTree("reports").iterator().next(), null, null);
		final FastScoutTemplate layout = template(report.getStyleName());
		// A ScoutDocument over a new documents.1 tree supplies the scout document whose data the
		// report prints.
		final ScoutDocument doc = new ScoutDocument(Data.data.putDataTree("documents.1"));
		RootedTemplatePrinter printer = new RootedTemplatePrinter(layout, report.getName(), new Resolver(new DataTree())) {
			@Override
			protected Contents getContents() {
				Contents contents = new Contents();
				// The report fills contents from its own cells instead of a hand-built topic list.
				report.addContentPrimitives(contents, layout, doc, new Location(null, null));
				return contents;
			}
		};
		File pdf = folder.newFile("starter.pdf");
		printer.printToPdf(pdf, null);
		String page = new PdfTextExtractor(new PdfReader(pdf.getPath())).getTextFromPage(1);
		assertTrue(page, page.contains("Offense") && page.contains("Defense") && page.contains("Key Players"));
	}

	/**
	 * Switching reports in the Reports dialog leaves no topic selected, so Remove Topic and Page Break
	 * ask for one.
	 */
	@Test
	public void switchingReportsClearsTheSelectedTopic() throws Exception {
		// Resets the static data tree before building reports and the editor.
		Data.data = new DataTree();
		Report scouting = new Report("s", "Scouting Report"), quick = new Report("q", "Quick Report");
		TopicCell offense = new TopicCell("t1", "Offense");
		CellRow row = new CellRow();
		row.add(offense);
		scouting.add(row);
		ReportEditor editor = new ReportEditor();
		editor.setReport(scouting);
		// Selecting the Offense cell's editor sets a selected cell, which the next setReport must
		// clear.
		editor.setSelectedEditor(editor.getCellEditor(offense));
		editor.setReport(quick);
		assertNull(editor.selectedCell);
	}

	/** Copying another report's customization for this scout reports it in plain words. */
	@Test
	public void customizationCopiedMessageKeepsItsApostrophe() {
		// MessageFormat treats a single quote as a quoting mark, so the apostrophe has to survive
		// formatting. The expected text also shows that neither report name appears in the
		// message.
		assertEquals("The scout's customization was copied.", MessageFormat.format(
			PrintStrings.getString("per.scout.customization.copied"), "Quick Report", "Scouting Report"));
	}

	/** The Preview's Report box names the report shown, also when the combo holds another copy of it. */
	@Test
	public void previewReportBoxNamesTheReportShown() {
		Report quick = new Report("q", "Quick Report");
		quick.add(new CellRow());
		FSPreviewEditor preview = new FSPreviewEditor();
		preview.reportCombo.setModel(new DefaultComboBoxModel(new Report[] { quick, new Report("s", "Scouting Report") }));
		preview.reportCombo.setSelectedIndex(1);
		// The report passed is a separate object with the same id and name as the combo's first
		// entry. The box must move off the selected Scouting Report and show Quick Report.
		preview.setReport(new Report("q", "Quick Report"));
		assertEquals("Quick Report", preview.reportCombo.getSelectedItem().toString());
	}
}
