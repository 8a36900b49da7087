/*
 * Drives backup and recovery through Data and the private members of DataRecovery. The first test
 * writes a working file, checks Data.backup's copy and its discard rule, then builds the recovery
 * window by reflection and asks the topics page whether it is offered for a document still in the
 * working data or one removed from it. The preference keys it sets are removed in finally. The
 * second test runs Data.upgradeDataVersion on an old tree. field reaches private fields declared
 * on the object's own class.
 */
package com.wellarel.fastscout;

import static org.junit.Assert.*;

import com.wellarel.commons.Commons;
import com.wellarel.commons.datatree.DataTree;
import com.wellarel.commons.ui.Wizard;
import com.google.inject.Guice;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;

import javax.swing.JFrame;

import org.junit.Test;

/**
 * A save's backup copy, and Import from Backup's choice between restoring single topics and the
 * whole document (its pages are driven directly: their Done saves through the main window, which
 * stops at the licence check).
 */
public class DataRecoveryTest {

	@Test
	public void backupIsWrittenAndTopicsAreOfferedOnlyForADocumentStillInTheWorkingFile() throws Exception {
		File dir = Files.createTempDirectory("recovery").toFile(), backups = new File(dir, "backups");
		// The backup folder is a fresh temporary directory, so listFiles sees only what this test
		// writes.
		Preferences.put("backup.location", backups.getPath());
		try {
			Data.data = new DataTree();
			Data.data.put("documents.d1.scout", "Hawks Scout");
			Data.data.put("documents.d1.t1.text", "sets");
			Data.data.put("documents.d2.scout", "Owls Scout");
			File master = new File(dir, "Master.fsb");
			Data.data.write(master);
			Data.backup(master);
			File[] copies = backups.listFiles();
			assertEquals(1, copies.length);
			// The copy is named after the working file, with a middle part and a .bak ending.
			assertTrue(copies[0].getName().startsWith("Master.fsb.") && copies[0].getName().endsWith(".bak"));
			DataTree backup = DataTree.read(copies[0]);
			assertEquals(Data.data, backup);

			// Keep the 5 newest and any from the last day: 40 backups, 8 of them from today.
			Preferences.putInt("backup.discardQty", 5);
			Preferences.putInt("backup.discardDays", 1);
			// The first copy is dated to time 0 so that it counts as old.
			copies[0].setLastModified(0);
			for (int i = 0; i < 38; i++) {
				File copy = new File(backups, "Master.fsb." + i + ".bak");
				copy.createNewFile();
				copy.setLastModified(i < 7 ? System.currentTimeMillis() : 0);
			}
			// 1 first copy + 38 made here + this new backup = 40 files; the 7 made here dated now
			// plus the new one make 8 from today, so the day rule keeps 8, more than the 5 newest,
			// and the 32 old ones are discarded.
			Data.backup(master);
			assertEquals(8, backups.listFiles().length);

			// d2 is removed from the working data only; the backup still holds it.
			Data.data.removePermanently("documents.d2");
			Commons.setInjector(Guice.createInjector(new FastScoutModule(), new StaticInjectionsModule()));
			Constructor<DataRecovery> constructor = DataRecovery.class.getDeclaredConstructor(JFrame.class);
			constructor.setAccessible(true);
			// The constructor takes a JFrame; null is passed because no main window exists.
			DataRecovery recovery = constructor.newInstance((JFrame) null);
			Wizard.Page topicsPage = (Wizard.Page) field(recovery, "selectTopicsStep").get(recovery);
			Method isIncluded = Wizard.Page.class.getDeclaredMethod("isIncluded");
			isIncluded.setAccessible(true);
			field(recovery, "backupData").set(recovery, backup);

			// d1 is still in Data.data, so its topics page is included; d2 is not, so its page is
			// skipped.
			field(recovery, "document").set(recovery, backup.getDataTree("documents.d1"));
			assertTrue((Boolean) isIncluded.invoke(topicsPage));
			field(recovery, "document").set(recovery, backup.getDataTree("documents.d2"));
			assertFalse((Boolean) isIncluded.invoke(topicsPage));
		} finally {
			// Removed even on failure, so the settings don't carry over into later runs.
			Preferences.getNode().remove("backup.location");
			Preferences.getNode().remove("backup.discardQty");
			Preferences.getNode().remove("backup.discardDays");
		}
	}

	@Test
	public void upgradingAnOldFileTurnsEachStatFontTagIntoItsOwnSpan() throws Exception {
		DataTree old = new DataTree();
		old.put("topics.x.text", "<font color=\"red\" sql=\"q1\">12</font> and <font sql=\"q2\">7</font>");
		Data.data = old;
		// there is no main window to refresh at the end; that failure is only logged
		Data.upgradeDataVersion(old, false, true);
		// The color attribute is dropped, sql is kept, and each font tag becomes its own span of
		// class stat.
		assertEquals("<span class=\"stat\" sql=\"q1\">12</span> and <span class=\"stat\" sql=\"q2\">7</span>", old.getString("topics.x.text"));
	}

	private static Field field(Object o, String name) throws Exception {
		// getDeclaredField looks at this class only, not at superclasses.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}
}
