/*
 * Checks how Version orders version strings, and the update download against the WebServer stub.
 * The stub serves a temporary folder whose updates/ holds, per product, a listing of version and
 * installer name, plus one installer. The download.server system property points Updater at the
 * stub.
 */
package com.wellarel.fastscout.updater;

import static org.junit.Assert.*;

import com.wellarel.stubs.WebServer;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Update checks against the web server stand-in, whose updates/ folder lists the newest version.
 */
public class UpdaterTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void versionsCompareNumberByNumber() {
		assertTrue(new Version("4.2.10").isGreaterThan(new Version("4.2.9")));
		// Traced: 4.3b against 4.2.1 is decided at the second number, 3 > 2, despite the letter.
		assertTrue(new Version("4.3b").isGreaterThan(new Version("4.2.1")));
		// A missing third number compares equal to 0, so neither version is greater. The empty
		// version is not greater than 4.2.1.
		assertFalse(new Version("4.2").isGreaterThan(new Version("4.2.0")));
		assertFalse(new Version("").isGreaterThan(new Version("4.2.1")));
	}

	@Test
	public void downloadsTheListedInstallerOnlyWhenNewer() throws Exception {
		File updates = folder.newFolder("server", "updates");
		byte[] installer = new byte[100000];
		Files.write(new File(updates, "setup.bin").toPath(), installer);
		Files.write(new File(updates, "Basketball.txt").toPath(), "4.2.1\tsetup.bin\n".getBytes(StandardCharsets.UTF_8));
		// Basketball lists 4.2.1 with setup.bin. Football lists 9.0 with an installer that is not
		// in the folder.
		Files.write(new File(updates, "Football.txt").toPath(), "9.0\tnone.bin\n".getBytes(StandardCharsets.UTF_8));
		WebServer server = new WebServer(0, updates.getParentFile());
		try {
			System.setProperty("wellarel.download.server", server.getUrl());
			// 4.2.1 is expected not to count as newer, so no download starts and null comes back.
			assertNull(new Updater().createSilentUpdateHandler().fetchSilentUpdate("Basketball"));
			// newer, but its installer is missing: the download ends without a file
			HttpDownloader missing = new Updater().createSilentUpdateHandler().fetchSilentUpdate("Football");
			missing.join();
			assertFalse(missing.isComplete());
			assertFalse(missing.getFile().exists());

			HttpDownloader download = new HttpDownloader(new URL(server.getUrl() + "updates/setup.bin"), folder.newFile());
			// run executes on this thread, so the download has finished when it returns.
			download.run();
			assertTrue(download.isComplete());
			assertEquals(100, download.getPercentComplete());
			assertArrayEquals(installer, Files.readAllBytes(download.getFile().toPath()));
		} finally {
			server.stop();
		}
	}
}
