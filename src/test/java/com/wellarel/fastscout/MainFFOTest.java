/*
 * Runs every MainTest test again, with FFO as the first argument ahead of the server setting.
 */
package com.wellarel.fastscout;

/** The same start through the front-office module (Main's FFO argument). */
public class MainFFOTest extends MainTest {

	@Override
	protected String[] arguments(String server) {
		return new String[] { "FFO", "server=" + server };
	}
}
