/*
 * Tests two scrapers against pages handed out by a throwaway HTTP server on loopback. roster turns
 * a tab-separated team list into one XML file per team, with one player element per table row.
 * espn reads a day's schedule page into the master database and adds any team it has no mapping
 * for. serve starts the server and the @After method stops it, so every test must call serve
 * exactly once. The attributes and row helpers flatten XML attributes and result rows into
 * strings, so each assertion compares a whole player or game at once.
 */
package com.wellarel.fastscout.stats.editor.scraper;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import com.wellarel.fastscout.stats.editor.JDBCBasketballEditorTest;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;

import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The scrapers read saved pages that a local web server hands out. */
public class ScraperTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private HttpServer server;

	private String serve(String path, String page) throws Exception {
		// Port 0 lets the system pick a free port, and the returned base URL carries the chosen
		// one.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// Only the exact request URI, query included, gets the page. Any other path gets an
			// empty body and therefore a 404.
			byte[] body = (exchange.getRequestURI().toString().equals(path) ? page : "").getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", "text/html");
			// A length of -1 tells HttpServer that no body follows, which the 404 case needs
			// because its body is empty.
			exchange.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stop() {
		server.stop(0);
	}

	@Test
	public void rosterWritesOnePlayerElementPerRow() throws Exception {
		String url = serve("/roster", "<html><body><table id=\"roster\">"
			+ "<thead><tr><th>No.</th><th>Name</th><th>Pos.</th><th>Cl.</th><th>Ht.</th><th>Wt.</th><th>Hometown</th></tr></thead><tbody>"
			+ "<tr><td>3</td><td>Lee, Ann</td><td>G</td><td>Fr.</td><td>6-2</td><td>190</td><td>Akron, Ohio (Central HS)</td></tr>"
			+ "<tr><td>21</td><td>Cy Fox Jr.</td><td>F</td><td>So.</td><td>6'8\"</td><td>230</td><td>Lyon, France</td></tr>"
			+ "</tbody></table></body></html>");
		File teams = tmp.newFile("teams.txt");
		// The line holds the team id, the team name and the roster URL. The XML file checked below
		// is named from the list file's name, the id and the team name.
		Files.write(teams.toPath(), Collections.singletonList("12\tHawks\t" + url + "/roster"));

		roster.main(new String[] { teams.getPath(), "-noimage" });

		Element root = new SAXReader().read(new File(tmp.getRoot(), "teams 12 (Hawks).xml")).getRootElement();
		assertEquals("Hawks", root.attributeValue("team"));
		assertEquals(2, root.elements("player").size());
		// Traced: a name written "last, first" is split at the comma. The height 6-2 becomes 6 ×
		// 12 + 2 = 74 inches. The hometown loses its parenthesised school and is split into city
		// and state. Because attributes keeps document order, the match also fixes the order in
		// which roster writes the attributes.
		assertEquals("[number=3, firstname=Ann, lastname=Lee, position=G, class=Fr., height=74, weight=190, city=Akron, state=Ohio]",
			attributes(root.elements("player").get(0)));
		// Without a comma, the first word is the first name and the rest, suffix included, is the
		// last name. 6'8" gives 6 × 12 + 8 = 80. A place after the comma that is not a state
		// becomes the country.
		assertEquals("[number=21, firstname=Cy, lastname=Fox Jr., position=F, class=So., height=80, weight=230, city=Lyon, country=France]",
			attributes(root.elements("player").get(1)));
	}

	@Test
	public void espnAddsTheDaysGamesAndUnknownTeamsToTheMaster() throws Exception {
		Date day = new SimpleDateFormat("yyyy/MM/dd").parse("2012/01/05");
		// espn is expected to request the prefix followed by the day as four-digit year, month and
		// day. Any other URL gets a 404 from serve.
		String prefix = serve("/schedule?date=20120105", "<html><body><table class=\"tablehead\">"
			+ "<tr class=\"stathead\"><td colspan=\"2\">Thursday, January 5, 2012</td></tr>"
			+ "<tr class=\"colhead\"><td>TIME (ET)</td><td>MATCHUP</td></tr>"
			+ "<tr class=\"oddrow\"><td>7:00 PM</td><td>(5) Owls at Hawks</td></tr>"
			+ "<tr class=\"evenrow\"><td>TBA</td><td>Cats at Owls</td></tr>"
			+ "</table></body></html>") + "/schedule?date=";
		Connection conn = JDBCBasketballEditorTest.master();
		try {
			conn.createStatement().execute("insert into League (Id,Name,Nick) values (1,'NCAA Men','NCAAB')");
			conn.createStatement().execute("insert into Season (Id,LeagueId,Name) values (1,1,'2011-12')");
			conn.createStatement().execute("insert into Team (Id,LeagueId,Name) values (5,1,'Hawks'),(6,1,'Owls')");
			// Hawks and Owls are mapped for this data source and Cats is not, so espn has to
			// create Cats.
			conn.createStatement().execute("insert into TeamMapping (SourceIdentifier,TeamId,DataSourceId) values ('Hawks',5,3),('Owls',6,3)");

			// The same day is passed as both first and last day, so only one page is read.
			new espn(day, day, prefix, conn);

			ResultSet rs = conn.createStatement().executeQuery("select Team.Id, LeagueId from Team, TeamMapping where Team.Id=TeamId and SourceIdentifier='Cats'");
			assertTrue(rs.next());
			// The created team is expected to get Id 4 and the season's league, 1.
			assertEquals(4, rs.getInt(1));
			assertEquals(1, rs.getInt(2));
			rs = conn.createStatement().executeQuery("select SeasonId, GameDate, GameTime, AwayTeamId, HomeTeamId, Status, Source from Schedule order by Id");
			// Traced: "(5) Owls at Hawks" loses its leading number and puts Owls (6) away and
			// Hawks (5) at home. 7:00 PM becomes 19:00:00.
			assertEquals("[1, 2012-01-05, 19:00:00, 6, 5, 0, ESPN]", row(rs));
			// "TBA" leaves GameTime null, which row prints as "null". The new team 4 is the away
			// side.
			assertEquals("[1, 2012-01-05, null, 4, 6, 0, ESPN]", row(rs));
			assertFalse(rs.next());
		}
		finally {
			conn.close();
		}
	}

	/**
	 * Lists the attributes in document order, so a string match also checks their order.
	 */
	private static String attributes(Element e) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < e.attributeCount(); i++)
			s.append(i > 0 ? ", " : "").append(e.attribute(i).getName()).append('=').append(e.attribute(i).getValue());
		return "[" + s + "]";
	}

	/**
	 * Advances to the next row and fails if there is none, so consecutive calls walk the rows in
	 * order. StringBuilder appends a null column as "null".
	 */
	private static String row(ResultSet rs) throws Exception {
		assertTrue(rs.next());
		StringBuilder s = new StringBuilder();
		for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
			s.append(i > 1 ? ", " : "").append(rs.getString(i));
		return "[" + s + "]";
	}
}
