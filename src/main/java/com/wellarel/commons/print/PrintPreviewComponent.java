/*
 * Lays out a printer's pages once when the printer is set, then paints the current page by letting
 * the printer draw it onto a scaled graphics copy. The page number is kept within 1 to the page
 * count, or at 0 when there are no pages, and every size and paint check depends on that. The zoom
 * is read from the editor on each paint and layout, so a change of zoom shows after revalidate and
 * repaint.
 */
package com.wellarel.commons.print;

import com.wellarel.commons.print.template.MissingDataException;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.PrinterException;

import javax.swing.JComponent;

/**
 * Shows one page of a printer's laid-out pages, at the zoom of its editor. Pages are numbered
 * from 1; 0 means there is no page.
 */
@SuppressWarnings("serial")
public class PrintPreviewComponent extends JComponent {

	private final PrintPreviewEditor editor;
	private Printer printer;
	private PageFormat pageFormat;
	private int pageNumber = 0;

	public PrintPreviewComponent(PrintPreviewEditor editor) {
		this.editor = editor;
	}

	public Printer getPrinter() {
		return printer;
	}

	/**
	 * Lays out the printer's pages at the template's page size.
	 */
	public void setPrinter(Printer printer) {
		this.printer = printer;
		// Cleared before layout so that a page of the previous printer is never painted.
		pageNumber = 0;
		if (printer != null) {
			pageFormat = PrintImageDialog.pageFormat(printer.getTemplate());
			try {
				// With missing data the error is only logged and the preview shows whatever pages
				// the printer has, possibly none.
				printer.layoutPages(pageFormat);
			} catch (MissingDataException e) {
				System.err.println("Preview: " + e.getMessage());
			}
		}
		// Moves to the first page, or to 0 when layout produced no pages.
		showPage(1);
	}

	public int getPageCount() {
		// Pages that have not been laid out count as zero.
		return printer == null || printer.getPages() == null ? 0 : printer.getPages().size();
	}

	public int getPageNumber() {
		return pageNumber;
	}

	/**
	 * Shows the given page, or the nearest one there is, at the current zoom.
	 */
	public void showPage(int number) {
		// With 5 pages, 9 becomes 5 and 0 or -2 becomes 1; with no pages, any number becomes 0.
		pageNumber = Math.max(Math.min(number, getPageCount()), getPageCount() > 0 ? 1 : 0);
		// Revalidate is needed because the preferred size depends on the page number and on the
		// zoom.
		revalidate();
		repaint();
	}

	private float getScale() {
		return editor.getZoom() / 100f;
	}

	@Override
	public Dimension getPreferredSize() {
		if (pageNumber == 0) {
			return new Dimension(0, 0);
		}
		// A 612-point-wide page at 150 % zoom is 918 pixels wide.
		return new Dimension(Math.round(printer.getTemplate().pagewidth * getScale()), Math.round(printer.getTemplate().pageheight * getScale()));
	}

	@Override
	protected void paintComponent(Graphics g) {
		if (pageNumber == 0) {
			return;
		}
		// Works on a copy so that the scaling does not leak into other painting; the copy is
		// disposed in finally.
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setColor(Color.white);
		g2.fillRect(0, 0, getWidth(), getHeight());
		g2.scale(getScale(), getScale());
		try {
			// The printer counts pages from 0 while this component counts from 1.
			printer.print(g2, pageFormat, pageNumber - 1);
		} catch (PrinterException e) {
			System.err.println("Preview: " + e.getMessage());
		} finally {
			g2.dispose();
		}
	}
}
