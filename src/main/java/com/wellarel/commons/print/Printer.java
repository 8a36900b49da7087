/*
 * Lays out template pages and sends them to a system printer, to a folder of raster images, or to
 * a PDF file. Each output path clears `pages`, then lets the subclass's `layoutPages` fill that
 * list, and then draws each page through `print(Graphics, PageFormat, int)`. The printer job, the
 * image loop and the PDF loop all use that same method, which lays out pages on first use if none
 * exist. The `isPDF` flag is set only by the interactive PDF path, and `fontMap` is non-null only
 * while a PDF is being written. Subclasses supply the layout, the PDF text mode and the parent
 * frame for dialogs.
 */
package com.wellarel.commons.print;

import com.wellarel.commons.Commons;
import com.wellarel.commons.print.template.Fontfamily;
import com.wellarel.commons.print.template.LayoutTemplate;
import com.wellarel.commons.print.template.MissingDataException;
import com.wellarel.commons.print.template.Resolver;
import com.wellarel.commons.text.Renderer;
import com.wellarel.commons.ui.ProgressWindow;
import com.wellarel.commons.ui.Rendering;
import com.wellarel.commons.util.UnhandledExceptionHandler;
import com.install4j.api.Util;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.DefaultFontMapper;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Color;
import java.awt.FileDialog;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

public abstract class Printer implements Printable {
	protected String title;
	protected LayoutTemplate template;
	protected ArrayList<Page> pages = null;
	protected Lock lock = new ReentrantLock();
	protected Resolver resolver;
	protected boolean isPDF;
	protected DefaultFontMapper fontMap;

	public Printer(LayoutTemplate template, String title, Resolver resolver) {
		this.template = template;
		this.title = title;
		this.resolver = resolver;
	}

	public LayoutTemplate getTemplate() {
		return template;
	}

	public ArrayList<Page> getPages() {
		return pages;
	}

	public void printToPaper() {
		pages = null;
		PageFormat pageFormat = new PageFormat();
		Paper paper = new Paper();
		if ("Landscape".equalsIgnoreCase(template.orientation)) {
			pageFormat.setOrientation(PageFormat.LANDSCAPE);
			// In landscape the paper is given as height by width, so the rotated `PageFormat`
			// still reports the template's width across. For example, a template of 842×595 gets a
			// 595×842 paper, and the page format reports a width of 842.
			paper.setSize(template.pageheight.intValue(), template.pagewidth.intValue());
			paper.setImageableArea(0, 0, template.pageheight.intValue(), template.pagewidth.intValue());
		} else {
			pageFormat.setOrientation(PageFormat.PORTRAIT);
			paper.setSize(template.pagewidth.intValue(), template.pageheight.intValue());
			paper.setImageableArea(0, 0, template.pagewidth.intValue(), template.pageheight.intValue());
		}
		pageFormat.setPaper(paper);

		PrinterJob job = PrinterJob.getPrinterJob();
		try {
			// Failures from `setPrintable` and `setJobName` are ignored, and the job goes on with
			// its defaults.
			job.setPrintable(this, pageFormat);
		} catch (Exception e) {
		}
		try {
			job.setJobName(title);
		} catch (Exception e) {
		}
		// `printDialog` returns false when the user cancels, and then nothing is printed.
		// `job.print` calls back `print` with indexes 0, 1, … until it gets `NO_SUCH_PAGE`.
		// Because `pages` is null here, the first callback runs the layout.
		if (job.printDialog()) {
			try {
				job.print();
			} catch (PrinterException e) {
				(new UnhandledExceptionHandler()).uncaughtException(e);
				JOptionPane.showMessageDialog(getAppFrame(), "An error occured while printing. " + e.getMessage(), Commons.getAppName(), JOptionPane.INFORMATION_MESSAGE);
			}
		}
	}

	public void printToImages() {
		pages = null;

		if (template == null) {
			JOptionPane.showMessageDialog(getAppFrame(), "Please select a template first.", Commons.getAppName(), JOptionPane.INFORMATION_MESSAGE);
			return;
		}

		// Get Page Format and File Location from the user
		PrintImageDialog pid = new PrintImageDialog(getAppFrame(), template);
		if (!pid.pressedOK)
			return;
		PageFormat pageFormat = pid.getPageFormat();
		if (pageFormat == null)
			return;
		// Images go into a subfolder named after the sanitised title. For example, "Q3 report."
		// becomes "Q3 report_".
		File imageLoc = new File(pid.getImageLocation(), filenameSafe(title));

		imageLoc.mkdirs();
		try {
			layoutPages(pageFormat);
		} catch (MissingDataException e) {
			(new UnhandledExceptionHandler()).uncaughtException(e);
			return;
		}
		// One buffer is reused for every page, so each pass below repaints it white before
		// drawing.
		BufferedImage bufferedImage = new BufferedImage(pid.getImageWidth(), pid.getImageHeight(), BufferedImage.TYPE_3BYTE_BGR);
		try {
			for (int i = 0; i < pages.size(); i++) {
				Page page = pages.get(i);
				Graphics2D g2d = bufferedImage.createGraphics();
				g2d.setRenderingHints(Rendering.printingRenderingHints);
				g2d.setColor(Color.white);
				g2d.fillRect(0, 0, bufferedImage.getWidth(), bufferedImage.getHeight());
				g2d.setColor(Color.black);
				// Scales template units to pixels. For example, a `pagewidth` of 600 and an image
				// width of 1200 give an x scale of 2.
				g2d.scale(bufferedImage.getWidth() / (double) template.pagewidth.intValue(), bufferedImage.getHeight() / (double) template.pageheight.intValue());
				print(g2d, pageFormat, i);
				g2d.dispose();

				// Save the image
				ImageIO.write(bufferedImage, pid.getImageFormat(), new File(imageLoc, String.format("Page %03d.%s", (i + 1), pid.getImageFormat())));
			}
			JOptionPane.showMessageDialog(getAppFrame(), "Images Saved.", Commons.getAppName(), JOptionPane.INFORMATION_MESSAGE);
		} catch (OutOfMemoryError e) {
			// A large image size can exhaust the heap while rendering. This is caught so the user
			// can pick smaller dimensions instead of losing the application.
			System.gc();
			JOptionPane.showMessageDialog(getAppFrame(), "Image size is too large. Reduce the dimensions.", Commons.getAppName(), JOptionPane.INFORMATION_MESSAGE);
		} catch (Exception e) {
			(new UnhandledExceptionHandler()).uncaughtException(e);
			JOptionPane.showMessageDialog(getAppFrame(), "An error occured while creating images. " + e.getMessage(), Commons.getAppName(), JOptionPane.INFORMATION_MESSAGE);
		}
	}

	public void printToPdf() {
		pages = null;
		isPDF = true;
		FileDialog saveDialog = new FileDialog(getAppFrame(), "Save As PDF...", FileDialog.SAVE);
		try {
			saveDialog.setDirectory(Util.getUserHome());
		} catch (Throwable t) {
		}
		// The suggested name is the sanitised title plus ".pdf". A name typed without that
		// extension gets it appended below.
		saveDialog.setFile(filenameSafe(title) + ".pdf");
		saveDialog.setFilenameFilter(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.toLowerCase().endsWith(".pdf");
			}
		});
		saveDialog.setVisible(true);
		try {
			if (saveDialog.getFile() != null) {
				String filename = saveDialog.getFile();
				if (!filename.toLowerCase().endsWith(".pdf"))
					filename += ".pdf";
				final File pdfFile = new File(saveDialog.getDirectory(), filename);
				new ProgressWindow("Generating PDF...", true, new ProgressWindow.Task() {
					public void run(ProgressWindow.Status status) throws Exception {
						printToPdf(pdfFile, status);
					}
				});
				JOptionPane.showMessageDialog(getAppFrame(), "PDF Created.", Commons.getAppName(), JOptionPane.INFORMATION_MESSAGE);
			}
		} catch (Exception e) {
			(new UnhandledExceptionHandler()).uncaughtException(e);
			JOptionPane.showMessageDialog(getAppFrame(), "An error occured while creating PDF. " + e.getMessage(), Commons.getAppName(), JOptionPane.INFORMATION_MESSAGE);
		} finally {
			saveDialog.dispose();
		}
	}

	public void printToPdf(final File pdfFile, ProgressWindow.Status status) throws DocumentException, FileNotFoundException, PrinterException, MissingDataException {
		Document document;
		// Reports the whole template page as imageable with zero margins, so PDF layout uses the
		// full page and is not limited by a printer's paper.
		PageFormat pageFormat = new PageFormat() {
			@Override
			public double getWidth() {
				return template.pagewidth.intValue();
			}

			@Override
			public double getHeight() {
				return template.pageheight.intValue();
			}

			@Override
			public double getImageableWidth() {
				return template.pagewidth.intValue();
			}

			@Override
			public double getImageableHeight() {
				return template.pageheight.intValue();
			}

			@Override
			public double getImageableX() {
				return 0;
			}

			@Override
			public double getImageableY() {
				return 0;
			}
		};
		// The text-rendering switch on `Renderer` is global. The `finally` block resets it so
		// later screen or printer rendering is unaffected, even when generation fails.
		Renderer.setPdfRenderedAsText(useTextForPDF());
		try {
			FontFactory.registerDirectories();
			// The mapper must exist before `registerFontsForPdf`, because `registerFont` adds
			// directories to it.
			fontMap = new DefaultFontMapper();
			registerFontsForPdf(template);

			layoutPages(pageFormat);
			if (status != null)
				status.setMax(pages.size());
			// The PDF page size equals the template size and has no margins, which matches the
			// `PageFormat` above.
			document = new Document(new Rectangle(template.pagewidth.intValue(), template.pageheight.intValue()), 0, 0, 0, 0);
			PdfWriter writer = PdfWriter.getInstance(document, new FileOutputStream(pdfFile));
			document.open();
			PdfContentByte canvas = writer.getDirectContent();
			for (int i = 0; i < pages.size(); i++) {
				document.newPage();
				Graphics2D g2 = canvas.createGraphics(template.pagewidth.intValue(), template.pageheight.intValue(), fontMap);
				g2.setRenderingHints(Rendering.printingRenderingHints);
				print(g2, pageFormat, i);
				g2.dispose();
				if (status != null) {
					// Cancelling stops after the current page has been drawn. The document is
					// still closed, so the file holds the pages produced so far.
					if (status.isCanceled())
						break;
					status.advance();
				}
			}
			document.close();
		} finally {
			Renderer.setPdfRenderedAsText(false);
			fontMap = null;
		}
	}

	protected abstract boolean useTextForPDF();

	/**
	 * Font files are registered only when `isPDF` was set by the interactive `printToPdf()`. A
	 * direct call to the file variant without that flag skips this step.
	 */
	protected void registerFontsForPdf(LayoutTemplate template) {
		if (!isPDF)
			return;
		// Each family contributes up to four files: regular, bold, italic and bold italic.
		for (Fontfamily fontfamily : template.fontfamilies) {
			registerFont(template, fontfamily.regular);
			registerFont(template, fontfamily.bold);
			registerFont(template, fontfamily.italic);
			registerFont(template, fontfamily.bolditalic);
		}
	}

	private void registerFont(LayoutTemplate template, String filename) {
		// Missing variants (null names) and templates whose manager is not a `TemplateManager` are
		// skipped.
		if (filename == null || (!(template.getTemplateManager() instanceof TemplateManager)))
			return;
		File file = ((TemplateManager) template.getTemplateManager()).getFile(filename, template.getTemplateFolder());
		if (file != null) {
			FontFactory.register(file.getAbsolutePath());
			// Adding the font's folder lets the `DefaultFontMapper` map AWT fonts drawn on the PDF
			// graphics to these files.
			fontMap.insertDirectory(file.getParent());
		}
	}

	public boolean isPDF() {
		return isPDF;
	}

	public abstract void layoutPages(PageFormat pageFormat) throws MissingDataException;

	/**
	 * Guards against re-entry. A nested call while a page is being laid out or rendered gets
	 * `NO_SUCH_PAGE` instead of recursing.
	 */
	private boolean printing = false;

	public int print(Graphics g, PageFormat pageFormat, int pageIndex) throws PrinterException {
		if (printing)
			return NO_SUCH_PAGE;
		try {
			printing = true;

			// Lazy layout for the paper path. The first callback lays out with the job's
			// `PageFormat`, and later callbacks reuse the resulting list.
			if (pages == null) {
				layoutPages(pageFormat);
			}
			// If another thread holds the lock, the call returns at once with `NO_SUCH_PAGE`
			// rather than waiting.
			if (!lock.tryLock()) {
				return NO_SUCH_PAGE;
			}
			try {
				if (pages == null) {
					// should never happen!
					return Printable.PAGE_EXISTS;
				}
				// An index outside the list ends the job. For example, with 3 pages, index 3
				// returns `NO_SUCH_PAGE`.
				if (pageIndex >= pages.size() || pageIndex < 0) {
					return NO_SUCH_PAGE;
				}

				Page page = pages.get(pageIndex);
				((Graphics2D) g).setRenderingHints(Rendering.printingRenderingHints);
				page.render((Graphics2D) g, template, template.pagewidth);
				return Printable.PAGE_EXISTS;
			} finally {
				lock.unlock();
			}
		} catch (MissingDataException e) {
			(new UnhandledExceptionHandler()).uncaughtException(e);
		} finally {
			printing = false;
		}
		// Reached only after a `MissingDataException` was reported.
		return Printable.NO_SUCH_PAGE;
	}

	/**
	 * Trims the name and replaces path separators, wildcards, quotes, colons, pipes, angle
	 * brackets, percent signs and dots with underscores.
	 */
	public static String filenameSafe(String filename) {
		filename = filename.trim();
		return filename.replace('/', '_').replace('\\', '_').replace('?', '_').replace('%', '_').replace('*', '_').replace(':', '_').replace('|', '_').replace('"', '_').replace('\'', '_').replace('<', '_').replace('>', '_').replace('.', '_');
	}

	public abstract JFrame getAppFrame();
}
