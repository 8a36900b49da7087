/*
 * Main.main runs on its own daemon thread while the test thread finds windows by polling and works
 * them on the event thread. arguments builds Main's command line and is the hook that MainFFOTest
 * overrides. find, button and waitFor are package-level helpers that other tests use too.
 */
package com.wellarel.fastscout;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

import com.wellarel.commons.license.LicenseManager;
import com.wellarel.stubs.WebServer;

/**
 * Starts the program as its users do, against the licence-server stand-in: the activation dialog
 * shows, a trial is refused by the server and leaves no licence, and Exit ends the program.
 */
public class MainTest {

	protected String[] arguments(String server) {
		return new String[] { "server=" + server };
	}

	@Test
	public void startStopsAtTheLicenceCheck() throws Exception {
		WebServer server = new WebServer(0, Files.createTempDirectory("server").toFile());
		// A daemon thread, so a main thread still blocked in Swing doesn't keep the JVM alive
		// after the test.
		Thread main = new Thread(() -> Main.main(arguments(server.getUrl())));
		main.setDaemon(true);
		main.start();

		JDialog activation = (JDialog) waitFor(w -> w instanceof JDialog && ((JDialog) w).getTitle().endsWith("Activation"));
		List<JTextField> fields = find(activation, JTextField.class);
		// The fields are filled on the event thread and the test waits, so both are set before
		// Trial is clicked.
		SwingUtilities.invokeAndWait(() -> {
			fields.get(0).setText("coach@example.org");
			fields.get(1).setText("Lab PC");
		});
		// invokeLater, not invokeAndWait: if the click opens a dialog that waits to be closed, the
		// test thread must stay free to find and close it.
		SwingUtilities.invokeLater(() -> button(activation, "Trial").doClick());

		// Excluding the activation dialog leaves only the newly shown window that holds an option
		// pane.
		Window refusal = waitFor(w -> w != activation && !find(w, JOptionPane.class).isEmpty());
		assertEquals("This server does not issue licenses.", find(refusal, JOptionPane.class).get(0).getMessage());
		SwingUtilities.invokeAndWait(() -> refusal.dispose());
		assertTrue(activation.isVisible());
		assertFalse(LicenseManager.getInstance().hasLicense());

		// A one-element array, so the anonymous security manager can write the status.
		int[] exitStatus = { -1 };
		// checkExit records the status and throws, so System.exit does not stop the test JVM; the
		// empty checkPermission lets everything else through.
		System.setSecurityManager(new SecurityManager() {
			public void checkExit(int status) {
				exitStatus[0] = status;
				throw new SecurityException("exit");
			}

			public void checkPermission(Permission perm) {
			}
		});
		try {
			SwingUtilities.invokeAndWait(() -> {
				try {
					// The SecurityException from the blocked exit is caught right here on the
					// event thread.
					button(activation, "Exit").doClick();
				} catch (SecurityException expected) {
				}
			});
		} finally {
			// The security manager is removed and the server stopped even if the click fails.
			System.setSecurityManager(null);
			server.stop();
		}
		// Exit asked for status 1.
		assertEquals(1, exitStatus[0]);
	}

	static AbstractButton button(Container c, String text) {
		// findFirst().get() throws NoSuchElementException when no button has exactly this text.
		return find(c, AbstractButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().get();
	}

	/**
	 * Depth-first over all descendants: a matching child is added and, being a Container, is
	 * searched as well.
	 */
	static <T> List<T> find(Container c, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Component child : c.getComponents()) {
			if (type.isInstance(child))
				found.add(type.cast(child));
			if (child instanceof Container)
				found.addAll(find((Container) child, type));
		}
		return found;
	}

	static Window waitFor(Predicate<Window> wanted) throws InterruptedException {
		// 300 tries 100 ms apart, about 30 seconds in all; only windows that are showing are
		// tested.
		for (int i = 0; i < 300; i++) {
			for (Window w : Window.getWindows())
				if (w.isShowing() && wanted.test(w))
					return w;
			Thread.sleep(100);
		}
		throw new AssertionError("no such window");
	}
}
