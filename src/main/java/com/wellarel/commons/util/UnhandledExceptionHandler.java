/*
 * Prints the thread name and stack trace of a failure to standard error, whether the failure
 * arrives uncaught or is passed in by hand.
 */
package com.wellarel.commons.util;

/**
 * Logs failures that nothing else handles to the error stream. Installed as the default handler
 * for uncaught exceptions, and called directly where a caught failure is only to be logged.
 */
public class UnhandledExceptionHandler implements Thread.UncaughtExceptionHandler {
	public void uncaughtException(Thread thread, Throwable t) {
		System.err.println("Unhandled exception in thread \"" + thread.getName() + "\":");
		t.printStackTrace();
	}

	/**
	 * For failures caught on the current thread: they are reported under that thread's name.
	 */
	public void uncaughtException(Throwable t) {
		uncaughtException(Thread.currentThread(), t);
	}
}
