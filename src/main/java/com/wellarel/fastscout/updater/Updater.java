/*
 * Two update paths share newerInstaller, which compares the listing's version with this program's
 * and prepares a download into the temp directory. checkHardUpdate downloads on the calling thread
 * and opens the installer at once, while SilentUpdateHandler starts a background download and
 * records it as pending, and a shutdown hook opens that installer when the JVM exits if the
 * download finished. The static fields hold at most one silent download per run.
 */
package com.wellarel.fastscout.updater;

import com.wellarel.commons.util.HTTPUtils;
import com.wellarel.commons.util.UnhandledExceptionHandler;
import com.wellarel.fastscout.Constants;
import com.install4j.api.launcher.ApplicationLauncher;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URL;

/**
 * Looks for newer versions of the program under updates/ on the download server
 * (Constants.DOWNLOAD_SERVER). updates/version.txt names the newest version for every sport and
 * updates/&lt;sport&gt;.txt the newest for one sport, each as the version, a tab and the file name of
 * its installer in the same folder.
 */
public class Updater {
	/**
	 * Base URL of the update folder; listings and installers are both fetched relative to it.
	 */
	private static final String UPDATES = Constants.DOWNLOAD_SERVER + "updates/";
	/** the silent update downloading now, null when none is */
	private static HttpDownloader downloader;
	/** the silent update whose installer starts when the program exits */
	private static HttpDownloader pending;

	static {
		// Registered once when the class loads; it acts only if a silent download was started, and
		// an unfinished download is not launched.
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				if (pending != null && pending.isComplete())
					launch(pending.getFile());
			}
		});
	}

	/**
	 * Lets callers set or clear the running download; fetchSilentUpdate starts a new one only
	 * while this is null.
	 */
	public static void setDownloader(HttpDownloader downloader) {
		Updater.downloader = downloader;
	}

	/**
	 * A newer version for every sport is installed at once: its installer is downloaded and
	 * started, and the program is asked to shut down for it. An unreachable server changes nothing.
	 */
	public void checkHardUpdate(ApplicationLauncher.Callback callback) {
		HttpDownloader installer = newerInstaller("version.txt");
		if (installer == null)
			return;
		// run, not start: the download happens on this thread, so the call blocks until it ends.
		installer.run();
		// Shutdown is requested only when the file arrived and the installer opened; otherwise the
		// program keeps running.
		if (installer.isComplete() && launch(installer.getFile()))
			callback.prepareShutdown();
	}

	public SilentUpdateHandler createSilentUpdateHandler() {
		return new SilentUpdateHandler();
	}

	/**
	 * The download of the installer the listing names when its version is newer than this
	 * program's, not yet started; null otherwise or when the listing can't be read.
	 */
	private HttpDownloader newerInstaller(String listing) {
		try {
			// The listing reads as version, tab, file name, e.g. "4.3.0", a tab and "setup.exe".
			String[] latest = HTTPUtils.fetchContent(UPDATES + listing).trim().split("\t");
			// An equal or older version yields null, so a listing that names this very version
			// never triggers an update.
			if (!new Version(latest[0]).isGreaterThan(new Version(Constants.FASTSCOUT_VERSION)))
				return null;
			// Only the last path segment is kept, so the installer is always fetched from the
			// update folder and saved directly in the temp directory.
			String name = new File(latest[1]).getName();
			return new HttpDownloader(new URL(UPDATES + name), new File(System.getProperty("java.io.tmpdir"), name));
		} catch (IOException e) {
			// MalformedURLException is an IOException too, so a bad file name also gives null.
			return null;
		}
	}

	private static boolean launch(File installer) {
		try {
			// Opens the installer with the desktop's associated application and returns without
			// waiting for the installer.
			Desktop.getDesktop().open(installer);
			return true;
		} catch (IOException e) {
			new UnhandledExceptionHandler().uncaughtException(e);
			return false;
		}
	}

	public class SilentUpdateHandler {
		/**
		 * Starts downloading the newer version for the sport, whose installer then starts when the
		 * program exits, or returns the download already running; null when there is nothing newer.
		 */
		public HttpDownloader fetchSilentUpdate(String sport) {
			if (downloader == null) {
				// Spaces are encoded so that a sport name of two words still forms a valid URL.
				downloader = newerInstaller(sport.replace(" ", "%20") + ".txt");
				if (downloader == null)
					return null;
				// Recorded as pending before starting, so the shutdown hook can launch it once
				// complete; later calls return this same download whatever sport they pass.
				pending = downloader;
				downloader.start();
			}
			return downloader;
		}
	}
}
