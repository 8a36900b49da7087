/*
 * Checks the program's downloads against a web server stub that serves a temporary data folder,
 * while the program's working folder is a second temporary folder. start runs once before all
 * tests. It creates both folders, points user.dir at the app folder, starts the stub, and passes
 * its URL to the download-server property and the licence manager. stop shuts the stub down after
 * the last test. Each test first writes under data the files the server should offer, then drives
 * the download code and checks what lands under app.
 */
package com.wellarel.fastscout.stats;

import static org.junit.Assert.*;

import com.wellarel.commons.accountfile.AccountFile;
import com.wellarel.commons.accountfile.AccountFile.AccountFileType;
import com.wellarel.commons.accountfile.AccountFileManager;
import com.wellarel.commons.accountfile.AccountFileUpdateDialog;
import com.wellarel.commons.dictionary.Sport;
import com.wellarel.commons.license.LicenseManager;
import com.wellarel.commons.util.FileUtil;
import com.wellarel.fastscout.Constants;
import com.wellarel.fastscout.stats.StatsManager.StatsConnection;
import com.wellarel.fastscout.stats.editor.BasketballEditor;
import com.wellarel.fastscout.stats.util.ExecSQL;
import com.wellarel.stubs.WebServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * What the program shares and downloads, against the web server stand-in serving a data folder; the
 * program's working folder is a temporary one. (FastShare's own methods read the licence, which none
 * is issued here, so they are not reached.)
 */
public class ServerDownloadsTest {
	/**
	 * data is the folder the stub serves. app is where user.dir points, so relative folders such
	 * as "Scout Templates" that the download code writes to end up under it.
	 */
	static File data, app;
	static WebServer server;
	static String url;

	@BeforeClass
	public static void start() throws Exception {
		data = Files.createTempDirectory("server").toFile();
		app = Files.createTempDirectory("app").toFile();
		System.setProperty("user.dir", app.getPath());
		// Port 0 is passed and the actual address is read back from getUrl, which every later
		// request then uses.
		server = new WebServer(0, data);
		url = server.getUrl();
		// Both the property and the licence manager get the stub's URL, so requests made by the
		// code under test reach the stub.
		System.setProperty("wellarel.download.server", url);
		LicenseManager.getInstance().setServerName(url);
	}

	@AfterClass
	public static void stop() {
		server.stop();
	}

	@Test
	public void templateAccountFilesAreUnpackedIntoScoutTemplates() throws Exception {
		// The server layout accountfiles/<sport>/<type>/<name>.zip is where getAccountFilesInfo
		// finds the single basketball template file it reports.
		File zip = new File(data, "accountfiles/BASKETBALL/FASTSCOUT_TEMPLATE/Club Templates.zip");
		zip.getParentFile().mkdirs();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("Club/Report.xml"));
			out.write("<template/>".getBytes(StandardCharsets.UTF_8));
		}
		List<AccountFile> files = AccountFile.getAccountFilesInfo("0015000000Club", Sport.BASKETBALL, AccountFileType.FASTSCOUT_TEMPLATE);
		assertEquals(1, files.size());
		// unchanged on the server, so the next check finds nothing to update
		assertTrue(files.get(0).equalsExactly(AccountFile.getAccountFilesInfo("0015000000Club", Sport.BASKETBALL, AccountFileType.FASTSCOUT_TEMPLATE).get(0)));
		// doUpdates fetches each listed file for the manager and unpacks it; the zip's
		// Club/Report.xml entry must come out under app/Scout Templates.
		AccountFileUpdateDialog.doUpdates(files, new AccountFileManager(AccountFileType.FASTSCOUT_TEMPLATE, Sport.BASKETBALL, "Custom Templates", "Scout Templates", true));
		assertEquals("<template/>", new String(Files.readAllBytes(new File(app, "Scout Templates/Club/Report.xml").toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void anAccountFileThatCannotBeUnpackedIsNotRecordedAsUpdated() throws Exception {
		// Plain text under a .zip name: the download succeeds but unpacking fails.
		File broken = new File(data, "accountfiles/FOOTBALL/FASTSCOUT_TEMPLATE/Football Templates.zip");
		broken.getParentFile().mkdirs();
		Files.write(broken.toPath(), "not a zip".getBytes(StandardCharsets.UTF_8));
		List<AccountFile> files = AccountFile.getAccountFilesInfo("0015000000Club", Sport.FOOTBALL, AccountFileType.FASTSCOUT_TEMPLATE);
		assertEquals(1, files.size());
		List<AccountFile> recorded = new ArrayList<AccountFile>();
		// The anonymous manager overrides fileUpdated to do nothing but add the file to the list,
		// so the calls can be counted.
		AccountFileUpdateDialog.doUpdates(files, new AccountFileManager(AccountFileType.FASTSCOUT_TEMPLATE, Sport.FOOTBALL, "Custom Templates", "Scout Templates", true) {
			@Override
			public void fileUpdated(AccountFile accountFile) {
				recorded.add(accountFile);
			}
		});
		// downloaded but not deployed, so the next check fetches it again
		assertTrue(new File(app, "Custom Templates/Football Templates.zip").isFile());
		assertEquals(0, recorded.size());
	}

	@Test
	public void statsDatabaseIsDownloadedAndOpened() throws Exception {
		// The league database is created with H2 under the served FSstats folder, from the shipped
		// basketball.sql schema, before any download is tried.
		new File(data, "FSstats").mkdirs();
		try (Connection c = DriverManager.getConnection("jdbc:h2:" + new File(data, "FSstats/stats-T").getAbsolutePath(), "sa", "");
				Statement st = c.createStatement()) {
			ExecSQL.exec(c, BasketballEditor.class.getResourceAsStream("basketball.sql"));
			// WellaRel is 0, which isWellaRelLeague must still report as false after the round
			// trip.
			st.execute("insert into League (Id,Name,Nick,Sport,MinutesPerGame,WellaRel) values(0,'Test League','T','Basketball',40,0)");
			st.execute("insert into Team (Id,LeagueId,Name,DisplayName) values(1,0,'Hawks','Hawks'),(2,0,'Owls','Owls')");
			// One published game and one unpublished game; the count of 2 below shows that both
			// reach the client.
			st.execute("insert into Competition (Id,HomeTeamId,AwayTeamId,Published) values(7,1,2,1),(8,2,1,0)");
		}
		// the download and unpacking StatsManager.downloadStats does (it reports progress in the program's frame)
		File folder = new File(app, "stats");
		folder.mkdirs();
		// A StatsConnection for league T in app/stats; its statsZIP gives both the name requested
		// from the server and the place it is saved.
		StatsConnection con = new StatsConnection("T", folder);
		try (InputStream in = new URL(Constants.DOWNLOAD_SERVER + "FSstats/" + con.statsZIP.getName()).openStream()) {
			Files.copy(in, con.statsZIP.toPath());
		}
		// Unpacks the saved zip into the stats folder, with a Backup folder passed as well, before
		// the connection is opened.
		FileUtil.unpack(con.statsZIP.getPath(), folder.getPath(), new File(folder, "Backup").getPath());
		assertFalse(con.isWellaRelLeague());
		ResultSet rs = con.getConnection().createStatement().executeQuery("select count(*) from Competition");
		rs.next();
		assertEquals(2, rs.getInt(1));
		con.close();
	}
}
