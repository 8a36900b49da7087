package com.wellarel.commons.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.swing.JProgressBar;

/**
 * Shows on a progress bar how many bytes have been read, and stops reading with a
 * CancelledException once the cancel flag is set. The bar and the flag may be null.
 */
public class ProgressBarInputStream extends FilterInputStream {
	private final int step;
	private final JProgressBar bar;
	private final MutableBoolean cancelled;
	private int count, shown;

	/** The bar is moved each time at least step more bytes have been read. */
	public ProgressBarInputStream(InputStream in, int step, JProgressBar bar, MutableBoolean cancelled) {
		super(in);
		this.step = step;
		this.bar = bar;
		this.cancelled = cancelled;
	}

	public int read() throws IOException {
		checkCancelled();
		int b = super.read();
		if (b >= 0) advance(1);
		return b;
	}

	public int read(byte[] b, int off, int len) throws IOException {
		checkCancelled();
		int n = super.read(b, off, len);
		if (n > 0) advance(n);
		return n;
	}

	private void checkCancelled() {
		if (cancelled != null && cancelled.isTrue()) throw new CancelledException();
	}

	private void advance(int n) {
		count += n;
		if (bar != null && count - shown >= step) {
			shown = count;
			bar.setValue(count);
		}
	}
}
