/*
 * Drives the import wizard from a background thread that runs doImport. Meanwhile the test finds
 * the showing Wizard window and clicks through it on the Swing event thread, then waits for the
 * thread after Cancel. A second test reads a CSV file directly through CsvImporter, with no
 * window. find walks a component tree to the showing component of a type and, for buttons, a
 * caption.
 */
package com.wellarel.fastscout.stats.extern;

import static org.junit.Assert.*;

import com.wellarel.commons.ui.Wizard;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ImportDataWizardTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void aWorkbookWithOneSheetGoesStraightToItsData() throws Exception {
		File file = tmp.newFile("stats.xlsx");
		try (XSSFWorkbook workbook = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(file)) {
			// Only the second row (index 1) is filled, so the table below is expected to have two
			// rows, the first one empty.
			Row row = workbook.createSheet("Stats").createRow(1);
			row.createCell(0).setCellValue("Smith");
			row.createCell(1).setCellValue(12);
			workbook.write(out);
		}
		// Starting with a non-null value lets assertNull tell a doImport that returned null apart
		// from one that never returned.
		AtomicReference<Object> result = new AtomicReference<Object>("open");
		Thread wizardThread = new Thread(() -> result.set(new ImportDataWizard(null).doImport()));
		// The thread is a daemon, so a wizard that never closes cannot keep the JVM running.
		wizardThread.setDaemon(true);
		wizardThread.start();
		Wizard wizard = null;
		// Looks up to 100 times, sleeping 100 ms after each look, so the wizard has about 10
		// seconds to appear.
		for (int i = 0; i < 100 && wizard == null; i++, Thread.sleep(100))
			for (Window w : Window.getWindows())
				if (w instanceof Wizard && w.isShowing())
					wizard = (Wizard) w;
		// A final copy of wizard for use inside the lambdas below.
		Wizard shown = wizard;
		// the sheet page is left out when there is no choice; the data page shows the only sheet
		SwingUtilities.invokeAndWait(() -> {
			find(shown, JTextField.class, null).setText(file.getPath());
			find(shown, JButton.class, "Next >").doClick();
		});
		SwingUtilities.invokeAndWait(() -> {
			JTable table = find(shown, JTable.class, null);
			assertEquals(2, table.getRowCount());
			// The numeric cell 12 is expected as the text "12", not "12.0".
			assertEquals("12", table.getValueAt(1, 1));
			find(shown, JButton.class, "Cancel").doClick();
		});
		// Cancel should end doImport. The join waits up to 10 seconds before result is checked.
		wizardThread.join(10000);
		assertNull(result.get());
	}

	@Test
	public void anEmptyCsvFieldKeepsTheLaterFieldsInTheirColumns() throws Exception {
		File file = tmp.newFile("stats.csv");
		Files.write(file.toPath(), "Smith,,12\n".getBytes(StandardCharsets.UTF_8));
		CsvImporter importer = new CsvImporter(file);
		// Traced: "Smith,,12" splits into three fields with an empty middle one, so 12 stays in
		// column 2.
		assertEquals("", importer.getValueAt(0, 1));
		assertEquals("12", importer.getValueAt(0, 2));
	}

	/**
	 * Searches depth-first over showing components. text is compared only after a cast to JButton,
	 * so pass null for any other type.
	 */
	private static <T extends Component> T find(Container container, Class<T> type, String text) {
		for (Component c : container.getComponents()) {
			if (type.isInstance(c) && c.isShowing() && (text == null || text.equals(((JButton) c).getText())))
				return type.cast(c);
			if (c instanceof Container) {
				T found = find((Container) c, type, text);
				if (found != null)
					return found;
			}
		}
		return null;
	}
}
