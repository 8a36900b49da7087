/*
 * Each test builds managers over subtrees of root, which @Before also installs as Data.data, and
 * checks what the managers read back from those trees. copyFrom into a manager over a separate
 * fresh tree shows what a copy carries. JUnit makes a new instance for each test, so root starts
 * empty every time.
 */
package com.wellarel.fastscout.datamanagers;

import static org.junit.Assert.*;

import com.wellarel.commons.datatree.DataTree;
import com.wellarel.commons.dictionary.Sport;
import com.wellarel.fastscout.Data;
import com.wellarel.fastscout.print.BlankCell;
import com.wellarel.fastscout.print.CellRow;
import com.wellarel.fastscout.print.Report;
import com.wellarel.fastscout.stats.StoredStatParams;
import com.wellarel.fastscout.topics.Topic;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/**
 * The managers over the subtrees of the program's data, Data.data, as the rest of the program
 * reads them.
 */
public class DataManagersTest {
	private DataTree root = new DataTree();

	@Before
	public void openData() {
		Data.data = root;
	}

	@Test
	public void reportsAreAddedCopiedAndListedWithoutHidden() {
		TopicsManager topics = new TopicsManager(root.putDataTree("topics"));
		ReportsManager reports = new ReportsManager(root.putDataTree("reports"), topics);
		Report zone = reports.newReport("Zone");
		CellRow row = new CellRow();
		// A blank cell of width 40, read back later as the width of the copy's first cell in its
		// first row.
		row.add(new BlankCell("40"));
		zone.add(row);
		zone.setTemplateName("Seattle");
		zone.store();
		Report hidden = reports.newReport("Hidden");
		hidden.store();
		// Stored before it is hidden, so it exists in the tree but should not be listed.
		hidden.hide();

		// The copy gets a new uuid but keeps the rows and the template name.
		Report copy = reports.copyReport(zone.getUuid(), "Man");
		assertNotEquals(zone.getUuid(), copy.getUuid());
		copy.store();
		assertEquals(40, reports.getReport(copy.getUuid()).get(0).get(0).getWidth());
		assertEquals("Seattle", reports.getReport(copy.getUuid()).getTemplateName());
		// Copying an unknown uuid gives null rather than throwing.
		assertNull(reports.copyReport("missing", "None"));
		// Only the names of visible reports are listed, so Hidden is left out.
		assertEquals("[Man, Zone]", reports.getReports().toString());

		// A copy into another file's manager keeps the uuid and lands in that manager's tree.
		ReportsManager other = new ReportsManager(new DataTree().putDataTree("reports"), topics);
		other.addCopyOfReport(reports.getReport(zone.getUuid()));
		// getRootTree is the other manager's tree, keyed by the kept uuid.
		assertEquals("Zone", other.getRootTree().getDataTree(zone.getUuid()).getString("name"));
	}

	@Test
	public void deleteDeletedCategoryRemovesOnlyDeletedTopics() {
		// setTopicsTree returns the manager, so the call chains.
		TopicsManager topics = new TopicsManager(root.putDataTree("topics")).setTopicsTree("Default");
		topic(topics, "old", "X) Delete me", true, "Notes");
		topic(topics, "legacy", "Offense sql=\"q1\"", true, "Stats");
		topic(topics, "hiddenPersonnel", "Personnel", false, "Personnel");
		topic(topics, "personnel", "Personnel", true, "Personnel");
		topic(topics, "roster", "Personnel", false, "Roster");
		// Of the five topics, old, legacy and hiddenPersonnel go; roster stays although it is
		// hidden, and personnel stays visible.
		topics.deleteDeletedCategory();

		List<String> left = new ArrayList<String>();
		for (Topic topic : topics)
			left.add(topic.getUuid());
		assertEquals("[personnel, roster]", left.toString());
		assertEquals("Default", topics.getTopicsTree());
		// The element class given to addTopic survives the delete.
		assertEquals("com.x.TextElement", topics.getTopic("personnel").getElementClass());
		// An unknown id gives a topic outside the tree.
		topics.newTopic("new").setCategory("Defense");
		assertNull(topics.getTopic("new"));

		TopicsManager copy = new TopicsManager(new DataTree().putDataTree("topics"));
		// copyFrom carries each topic's name into the other tree.
		copy.copyFrom(topics);
		assertEquals("Roster", copy.getTopic("roster").getName());
	}

	private static void topic(TopicsManager topics, String uuid, String category, boolean visible, String name) {
		// addTopic stores the uuid and the element class; the helper then sets category,
		// visibility and name.
		Topic topic = topics.addTopic(uuid, "com.x.TextElement");
		topic.setCategory(category);
		topic.setVisible(visible);
		topic.setName(name);
	}

	@Test
	public void queriesAndParametersLiveInTheManagersTree() {
		QueryManager queries = new QueryManager(root.putDataTree("query"), null);
		queries.addQuery("q1");
		assertNotNull(queries.getQuery("q1"));
		assertNull(queries.getQuery("q2"));
		// An unknown guid gives null.
		assertNull(queries.getExternGuid("g"));

		StoredStatParams params = queries.getParameters("g1");
		params.setDescription("Tigers 2011");
		// The same StoredStatParams object comes back for the same guid.
		assertSame(params, queries.getParameters("g1"));
		// Parameters live in the query tree under the guid prefixed with $.
		assertEquals("Tigers 2011", root.getString("query.$g1.description"));

		QueryManager copy = new QueryManager(new DataTree().putDataTree("query"), null);
		copy.copyFrom(queries);
		assertEquals("Tigers 2011", copy.getQueryDataTree().getString("$g1.description"));
	}

	@Test
	public void myTeamReadsItsSportLeniently() {
		// setSport and setTeamName return the manager, so the calls chain.
		MyTeamManager team = new MyTeamManager(root.putDataTree("myteam")).setSport("football").setTeamName("Tigers");
		assertEquals(Sport.FOOTBALL, team.getSport());
		// An unknown sport name reads as BASKETBALL, while lower-case football reads as FOOTBALL.
		assertEquals(Sport.BASKETBALL, team.setSport("cricket").getSport());
		assertEquals("Tigers", new MyTeamManager(new DataTree().putDataTree("myteam")).copyFrom(team).getTeamName());
	}
}
