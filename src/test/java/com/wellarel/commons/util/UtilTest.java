/*
 * Unit checks for the util classes: argument parsing, the recent file list kept in preferences,
 * natural ordering, Java version comparison, SHA-1 hashing, the two-dimensional list, and zip
 * unpacking with backup. Tests that touch shared state work in a uniquely named preferences node
 * or a temporary directory, so runs do not see each other's data.
 */
package com.wellarel.commons.util;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;
import java.util.prefs.Preferences;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

public class UtilTest {
	enum Sport { BASKETBALL, FOOTBALL }

	@Test
	public void argumentsReadFlagsValuesAndEnums() {
		// A bare word is a flag and name=value gives a value. getEnum maps the value football to
		// FOOTBALL despite the different case.
		Arguments a = new Arguments(new String[] { "FFO", "server=http://host/app/", "sport=football" });
		assertTrue(a.hasArg("FFO"));
		assertTrue(a.hasArg("server"));
		assertEquals("http://host/app/", a.getArg("server"));
		assertEquals(Sport.FOOTBALL, a.getEnum("sport", Sport.BASKETBALL));
		Arguments none = new Arguments(new String[0]);
		assertFalse(none.hasArg("FFO"));
		// A missing argument falls back to the default given.
		assertEquals(Sport.BASKETBALL, none.getEnum("sport", Sport.BASKETBALL));
	}

	@Test
	public void recentFilesKeepNewestFirstWithoutDuplicatesUpToLimit() throws Exception {
		Preferences prefs = Preferences.userRoot().node("com/wellarel/test/recent" + System.nanoTime());
		try {
			assertEquals(0, RecentFiles.getRecentFiles(prefs).length);
			// recent[1] being f11 means MAX is 10. Of f0 to f11, the two oldest drop out, and
			// recording f5 again moves it to the front instead of adding a copy, which leaves f2
			// last.
			for (int i = 0; i < RecentFiles.MAX + 2; i++)
				RecentFiles.recordRecentFile(new File("/f" + i), prefs);
			RecentFiles.recordRecentFile(new File("/f5"), prefs);
			String[] recent = RecentFiles.getRecentFiles(prefs);
			assertEquals(RecentFiles.MAX, recent.length);
			// Entries are stored as absolute paths.
			assertEquals(new File("/f5").getAbsolutePath(), recent[0]);
			assertEquals(new File("/f11").getAbsolutePath(), recent[1]);
			assertEquals(new File("/f2").getAbsolutePath(), recent[RecentFiles.MAX - 1]);
		}
		finally {
			prefs.removeNode();
		}
	}

	@Test
	public void naturalOrderComparesNumbersByValueAndIgnoresCase() {
		// Digit runs compare by value (2 < 10, 010 > 9) and leading zeros don't count (07 equals
		// 7). A string that is a prefix of another sorts first.
		assertTrue(NaturalOrderComparator.compareNaturalIgnoreCaseAscii("Play 2", "play 10") < 0);
		assertTrue(NaturalOrderComparator.compareNaturalIgnoreCaseAscii("x010", "X9") > 0);
		assertTrue(NaturalOrderComparator.compareNaturalIgnoreCaseAscii("Set", "set b") < 0);
		assertEquals(0, NaturalOrderComparator.compareNaturalIgnoreCaseAscii("PLAY 07", "play 7"));
	}

	@Test
	public void javaVersionComparesEveryPart() {
		// Parts are compared in order, with the underscore part as the fourth. 17-ea falls below
		// 17.0.1.0.
		assertTrue(new JavaVersion("1.5.0_13").isAtLeast(1, 5, 0, 13));
		assertFalse(new JavaVersion("1.5.0_12").isAtLeast(1, 5, 0, 13));
		assertTrue(new JavaVersion("1.6.0").isAtLeast(1, 5, 0, 13));
		assertTrue(new JavaVersion("17.0.2").isAtLeast(1, 5, 0, 13));
		assertFalse(new JavaVersion("17-ea").isAtLeast(17, 0, 1, 0));
		// The no-argument constructor uses the running JVM's version.
		assertTrue(new JavaVersion().isAtLeast(1, 5, 0, 13));
	}

	@Test
	public void sha1IsLowerCaseHex() throws Exception {
		// The digest of abc as 40 lowercase hex characters, two per byte of the 20-byte hash.
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", SHA1.hash("abc"));
	}

	@Test
	public void arrayList2DEditsRowsAndColumnsAndRoundTrips() {
		// The flat form starts with the row count and the column count, then lists the cells row
		// by row: here 3 rows by 2 columns, with h1, h2 on top.
		ArrayList2D<String> t = new ArrayList2D<String>(new String[] { "3", "2", "h1", "h2", "b", "2", "a", "1" });
		// The header row stays in place while the rows below are sorted by column 0, so a,1 comes
		// before b,2.
		t.sortRows(new Comparator<String>() {
			public int compare(String s1, String s2) {
				return s1.compareTo(s2);
			}
		}, 0, 1);
		assertEquals(Arrays.asList("h1", "h2"), t.getRow(0));
		assertEquals("a", t.get(1, 0));
		t.insertColumnAt(1);
		t.set(2, 1, "x");
		t.insertRowAt(1);
		t.deleteColumnAt(0);
		assertEquals(4, t.getRowCount());
		assertEquals(2, t.getColumnCount());
		// Trace: inserting column 1 gives h1,null,h2 / a,null,1 / b,null,2. Then x goes into row
		// 2, column 1, an empty row is inserted at 1, and column 0 is deleted, leaving null,h2 /
		// null,null / null,1 / x,2.
		assertArrayEquals(new String[] { "4", "2", null, "h2", null, null, null, "1", "x", "2" }, t.toStringArray());
		t.setRowCount(1);
		t.setColumnCount(3);
		// Cutting to one row and widening to three columns pads the new cell with null.
		assertArrayEquals(new String[] { "1", "3", null, "h2", null }, t.toStringArray());
		// This constructor takes the sizes separately, so the cell array holds no size header.
		assertEquals("m", new ArrayList2D<String>(1, 1, new String[] { "m" }).get(0, 0));
	}

	@Test
	public void unpackReplacesFilesAndBacksUpTheOldOnes() throws Exception {
		File dir = Files.createTempDirectory("unpack").toFile();
		File zip = new File(dir, "templates.zip");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		out.putNextEntry(new ZipEntry("Seattle/Green/template.xml"));
		out.write("new".getBytes(StandardCharsets.UTF_8));
		out.putNextEntry(new ZipEntry("Seattle/Blue/template.xml"));
		out.write("blue".getBytes(StandardCharsets.UTF_8));
		out.close();
		File old = new File(dir, "deploy/Seattle/Green/template.xml");
		old.getParentFile().mkdirs();
		Files.write(old.toPath(), "old".getBytes(StandardCharsets.UTF_8));

		// Every zip entry is written under deploy. Only files that already existed there get their
		// old content copied to the same relative path under Backup.
		FileUtil.unpack(zip.getPath(), new File(dir, "deploy").getPath(), new File(dir, "Backup").getPath());

		assertEquals("new", read(old));
		assertEquals("blue", read(new File(dir, "deploy/Seattle/Blue/template.xml")));
		assertEquals("old", read(new File(dir, "Backup/Seattle/Green/template.xml")));
		assertFalse(new File(dir, "Backup/Seattle/Blue").exists());
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}
}
