/*
 * A Thread that copies the response of one URL into a file in 8 KB chunks, updating a percentage
 * as bytes arrive. Other threads poll getPercentComplete and isComplete, and both fields are
 * volatile so those reads see the download thread's writes. Calling run directly downloads on the
 * caller's thread instead.
 */
package com.wellarel.fastscout.updater;

import com.wellarel.commons.util.UnhandledExceptionHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Downloads one URL into a file, on its own thread when started, reporting its progress.
 */
public class HttpDownloader extends Thread {
	private final URL url;
	private final File file;
	private volatile int percentComplete;
	private volatile boolean complete;

	public HttpDownloader(URL url, File file) {
		super("HttpDownloader " + url);
		this.url = url;
		this.file = file;
	}

	public void run() {
		try {
			URLConnection connection = url.openConnection();
			// The content length is -1 when the server sends none; long arithmetic keeps done *
			// 100 from overflowing on large files.
			long total = connection.getContentLengthLong(), done = 0;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1;) {
					out.write(buffer, 0, n);
					// E.g. 4096 bytes of 10000 give 40 percent.
					done += n;
					// Without a length from the server the progress stays at 0 until the end.
					if (total > 0)
						percentComplete = (int) (done * 100 / total);
				}
			}
			// Set only after both streams have closed without error, so complete means the whole
			// file is on disk; a failure leaves it false and the percentage where it stopped.
			percentComplete = 100;
			complete = true;
		} catch (IOException e) {
			// The error goes to the program's handler rather than out of run; the partly written
			// file is not deleted.
			new UnhandledExceptionHandler().uncaughtException(e);
		}
	}

	public int getPercentComplete() {
		return percentComplete;
	}

	/**
	 * True once the whole file has arrived.
	 */
	boolean isComplete() {
		return complete;
	}

	File getFile() {
		return file;
	}
}
