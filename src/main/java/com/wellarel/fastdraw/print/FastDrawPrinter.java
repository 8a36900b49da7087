package com.wellarel.fastdraw.print;

import com.wellarel.commons.datatree.DataTree;
import com.wellarel.commons.print.ContinuationLocation;
import com.wellarel.commons.print.Location;
import com.wellarel.commons.print.Page;
import com.wellarel.commons.print.Printer;
import com.wellarel.commons.print.TemplateManager;
import com.wellarel.commons.print.template.LayoutTemplate;
import com.wellarel.commons.print.template.Primitive;
import com.wellarel.commons.print.template.PrimitiveSet;
import com.wellarel.commons.print.template.Resolver;
import com.wellarel.commons.ui.ProgressWindow;
import com.wellarel.commons.util.CancelledException;
import com.wellarel.fastdraw.FastDrawGUI;
import com.wellarel.fastdraw.ProgramSettings;
import com.wellarel.fastdraw.Project;
import com.wellarel.fastdraw.SeasonComboBox;
import com.wellarel.fastdraw.drawing.Frame;
import com.wellarel.fastdraw.drawing.Play;
import com.wellarel.fastdraw.playbook.Playbook;
import com.wellarel.fastdraw.playbook.PlaybookChapter;
import com.wellarel.fastdraw.playbook.PlaybookSection;
import com.wellarel.fastdraw.print.template.PlaybookTemplate;

import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.print.PageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.prefs.Preferences;

import javax.swing.JFrame;


/**
 * The Class FastDrawPrinter lays out a Playbook onto pages. It sits on top of
 * the commons printing library and uses its primitives and templates.
 * <p>
 * 
 * It also manages the various {@link FDLocation} objects, which hold the link
 * from pages and primitives back to the source playbook elements.
 * <p>
 * 
 * Layout iterates over the structure (Playbook, Chapter, Section, Play)
 * basically filling the space, and attaches location links back to the source
 * elements as it lays things out. The PlayBox primitive is used to layout a
 * Play, which may be laid out over multiple pages.
 * <p>
 * Once the Playbook is laid out into a set of pages, the table of contents
 * lines are updated with the real page numbers in an additional pass over the
 * pages.
 * <p>
 * See also TOCLocation and SectionLocation, which are used to track table of
 * contents and headers.
 */
public class FastDrawPrinter extends Printer {

	/** The playbook. */
	private Playbook playbook;

	/** The preferences. */
	private Preferences preferences;

	/** The page. */
	private Page page;

	/** The current play. */
	private Play currentPlay;

	/** The page number. */
	private int pageNumber;

	/** The n columns. */
	private int nColumns;

	/** The section location. */
	private Location sectionLocation;

	/** The col width. */
	private int colWidth;

	/** The col. */
	private int col;

	/** The row boxes. */
	private ArrayList<PlayBox> rowBoxes;

	/** The playbook location. */
	private PlaybookLocation playbookLocation;

	/** The is first row style. */
	private boolean isFirstRowStyle;

	/** The is preview. */
	private boolean isPreview;

	private boolean trialModePrint;
	private Page trialContent = null;

	private String watermark = null;

	private static final String TRIAL_WATERMARK_TEXT = "SAMPLE created using FastDraw&#174;<br><br>www.vendor.example<br><br>Full Playbook printing available with purchased license.";

	/**
	 * Instantiates a new FastDrawPrinter.
	 *
	 * @param playbook
	 *            the playbook
	 * @param pageNumber
	 *            the page number
	 */
	public FastDrawPrinter(Playbook playbook, int pageNumber) {
		this(playbook, ProgramSettings.getPreferences(), false, false);
		// Overrides the starting page number of 1 set by the private constructor.
		this.pageNumber = pageNumber;
	}

	/** The style stack. */
	private ArrayList<PrintStyle> styleStack = new ArrayList<PrintStyle>();

	/**
	 * Instantiates a new FastDrawPrinter.
	 *
	 * @param template
	 *            the template
	 * @param playbook
	 *            the playbook
	 */
	private FastDrawPrinter(LayoutTemplate template, Playbook playbook) {
		// With no open project an empty data tree is used.
		super(template, playbook.getTitle(), new Resolver((Project.getCurrent() == null) ? new DataTree() : Project
				.getCurrent().getDatatree()));
		this.playbook = playbook;
		pageNumber = 1;
	}

	/**
	 * Instantiates a new FastDrawPrinter.
	 *
	 * @param playbook
	 *            the playbook
	 * @param prefs
	 *            the prefs
	 * @param preview
	 *            the preview
	 * @param trialModePrint
	 *            whether only a watermarked sample is printed
	 */
	public FastDrawPrinter(Playbook playbook, Preferences prefs, boolean preview, boolean trialModePrint) {
		this(FDTemplateLibrary.getTemplate(playbook.getStyle().getTemplate()), playbook);
		preferences = prefs;
		isPreview = preview;
		this.trialModePrint = trialModePrint;
		if(trialModePrint) {
			this.setWatermark(TRIAL_WATERMARK_TEXT);
		}
	}

	/**
	 * Gets the app frame.
	 *
	 * @return the app frame
	 */
	@Override
	public JFrame getAppFrame() {
		return FastDrawGUI.getUI().getFrame();
	}

	/**
	 * Use text for pdf.
	 *
	 * @return true, if successful
	 */
	@Override
	protected boolean useTextForPDF() {
		// The preference is inverted: by default text stays text in PDF output.
		return !preferences.getBoolean("print.pdfTextAsGraphics", false);
	}

	/**
	 * Push style.
	 *
	 * @param style
	 *            the style
	 */
	private void pushStyle(PrintStyle style) {
		// Nulls are pushed too, so every push has a matching pop. A null leaves the active style
		// unchanged.
		styleStack.add(style);
		if (style != null) {
			updateActiveStyle(style);
			if (isPDF()) {
				registerFontsForPdf(template);
			}
		}
	}

	/**
	 * Update active style.
	 *
	 * @param style
	 *            the style
	 */
	private void updateActiveStyle(PrintStyle style) {
		resolver.put("printing", style.getStyleData());
		resolver.put("style", style);
		resolver.put("field", style.getPrintFieldValues(resolver));
		// The template follows the style, and currentTemplate() expects a PlaybookTemplate.
		template = FDTemplateLibrary.getTemplate(style.getTemplate());
	}

	/**
	 * Pop style.
	 */
	private void popStyle() {
		// Removing a null leaves the active style as it was. Otherwise the nearest non-null style
		// below becomes active.
		PrintStyle removed = styleStack.remove(styleStack.size() - 1);
		if (removed != null) {
			updateActiveStyle(currentStyle());
		}
	}

	/**
	 * Current style.
	 *
	 * @return the print style
	 */
	PrintStyle currentStyle() {
		for (int i = styleStack.size() - 1; i >= 0; i--) {
			if (styleStack.get(i) != null) {
				return styleStack.get(i);
			}
		}
		return PrintStyle.getDefaultStyle(Project.getCurrent());
	}

	/**
	 * Current row height.
	 *
	 * @return the int
	 */
	private int currentRowHeight() {
		int rows = currentStyle().getRows();
		if (rows == 0) {
			return 0;
		}
		// Splits the content height into rows less the gaps between them. For example, (700 -
		// 10*2)/3 = 226. A rows value of 0 means no fixed grid and gives 0, which makes quantizing
		// a no-op.
		return (page.getCb().getHeight() - template.topicgap.intValue() * (rows - 1)) / rows;
	}

	/**
	 * Current template.
	 *
	 * @return the playbook template
	 */
	public PlaybookTemplate currentTemplate() {
		return (PlaybookTemplate) template;
	}

	@Override
	public void layoutPages(PageFormat pf) {
		/*
		 * If layout has already occurred, then return immediately. The page
		 * format parameter is not used.
		 */
		synchronized (this) {
			if (pages != null) {
				return;
			}
			pages = new ArrayList<Page>();
		}

		/*
		 * Our layout occurs under a progress window. A LayoutTask object just
		 * implements the Task interface, which is run under the progress
		 * window.
		 */
		LayoutTask task = new LayoutTask();
		// Headless environment: lay out without the window
		if (GraphicsEnvironment.isHeadless()) {
			try {
				task.run(null);
			} catch (Exception e) {
				throw new RuntimeException("Exception occurred during page layout", e);
			}
		} else {
			new ProgressWindow("Formatting Playbook", true, task);
		}
	}

	/**
	 * The Class LayoutTask implements the layout operation under a progress
	 * window. When run headless the status is null, so we need to gracefully
	 * handle that case and not make any calls on the status object.
	 */
	private class LayoutTask implements ProgressWindow.Task {

		public void run(ProgressWindow.Status status) throws Exception {
			// One step for the cover, then one per chapter, section and play, matching the
			// advance() calls below.
			int totalSteps = 1;
			totalSteps += playbook.size();
			for (PlaybookChapter chapter : playbook.getChapters()) {
				totalSteps += chapter.size();
				for (PlaybookSection section : chapter.getSections()) {
					totalSteps += section.size();
				}
			}
			if (status != null)
				status.setMax(totalSteps);
			// Another thread holding the lock is already doing the layout, so this run returns
			// without touching pages.
			if (!lock.tryLock()) {
				// someone else beat us to layout before we got the lock
				return;
			}
			try {
				page = null;
				int y = 0;
				rowBoxes = new ArrayList<PlayBox>();
				resolver.getDataTree("playbook").put("name", playbook.getTitle());
				resolver.getDataTree("myteam").put("name", preferences.get("myteam.name", ""));
				resolver.getDataTree("myteam").put("logo", preferences.get("myteam.logo", ""));
				resolver.getDataTree("report").put("notice",
						preferences.get("report.notice", "All Contents Proprietary"));
				PrintStyle style = playbook.getStyle();
				pushStyle(style);
				playbookLocation = new PlaybookLocation(playbook);
				if (style.hasPlaybookCover()) {
					createNewPage(currentTemplate().playbookCoverFirst);
					sectionLocation = new TOCLocation(page, playbookLocation);
					for (int i = 0; i < playbook.size(); i++) {
						TOCLine locationLine = new TOCLine(currentTemplate(), resolver, page.getCb().width, playbook
								.get(i).getTitle(), Integer.toString(i + 1) + ".");

						// A line that would overflow starts a continuation cover page, and y
						// restarts at 0.
						if (y + locationLine.height > page.getCb().height) {
							createNewPage(currentTemplate().playbookCoverOther);
							sectionLocation = new ContinuationLocation(page, sectionLocation);
							y = 0;
						}
						locationLine.setY(y);

						page.add(locationLine);
						y += locationLine.height + currentTemplate().topicgap;
					}
				}
				if (status != null)
					status.advance();
				chapters:
				for (PlaybookChapter chapter : playbook.getChapters()) {
					// When page numbering starts at 1, an odd page count means the next page would
					// be even-numbered. A blank page is inserted so that the chapter starts on an
					// odd-numbered page.
					if (style.hasOddCover() && pages.size() % 2 == 1) {
						createNewPage(currentTemplate().blankPage);
						sectionLocation = new ContinuationLocation(page, sectionLocation);
					}
					resolver.getDataTree("chapter").put("name", chapter.getTitle());
					pushStyle(chapter.getStyle());
					ChapterLocation locationChapter = new ChapterLocation(playbookLocation, chapter);
					if (style.hasChapterCover()) {
						createNewPage(currentTemplate().chapterCoverFirst);
						locationChapter.setPage(page);
						sectionLocation = new ChapterTOCLocation(page, locationChapter);
						int chapterY = 0;
						if (style.hasChapterToc()) {
							for (PlaybookSection section : chapter.getSections()) {
								for (Play play : section.getPlays()) {
									TOCLine locationLine = new TOCLine(currentTemplate(), resolver,
											page.getCb().width, play.getName(), "");
									if (chapterY + locationLine.height > page.getCb().height) {
										createNewPage(currentTemplate().chapterCoverOther);
										sectionLocation = new ContinuationLocation(page, sectionLocation);
										chapterY = 0;
									}
									locationLine.setY(chapterY);
									page.add(locationLine);
									chapterY += locationLine.height + currentTemplate().topicgap;
								}
							}
						}
					}
					if (status != null)
						status.advance();
					for (PlaybookSection section : chapter.getSections()) {
						pushStyle(section.getStyle());
						if (currentStyle().getFirstRowStyle() != null) {
							pushStyle(currentStyle().getFirstRowStyle());
							isFirstRowStyle = true;
						}
						// The play is set before the page is created so the page resolves against
						// the section's first play. An empty section gives blank fields.
						setCurrentPlay((section.size() > 0) ? section.get(0) : null);
						y = createNewPage();
						// A chapter without a cover page takes the page of its first section.
						if (locationChapter.getPage() == null) {
							locationChapter.setPage(page);
						}
						sectionLocation = new SectionLocation(section, page, locationChapter);
						updateColumns();
						col = 0;
						if (status != null)
							status.advance();
						for (Play play : section.getPlays()) {
							y = layoutPlay(play, currentTemplate(), y, isPlayPerPage());
							if (status != null) {
								status.advance();
								if (status.isCanceled()) {
									// The partial row is flushed so the boxes laid out before
									// cancelling are kept.
									flushRow(rowBoxes, y, currentTemplate(), true);
									// cancelled: skip all remaining sections and chapters
									break chapters;
								}
							}
						}
						flushRow(rowBoxes, y, currentTemplate(), true);
						finishDiagramPage();
						if (isFirstRowStyle) {
							popStyle();
							isFirstRowStyle = false;
						}
						popStyle();
					}
					popStyle();
				}
				// There is always at least one page, even for an empty playbook.
				if (pages.size() == 0) {
					setCurrentPlay(null);
					createNewPage();
				}
			} catch (CancelledException ex) {
				if (pages.size() > 0) {
					playbookLocation.setPage(pages.get(0));
					finalizeTOCs();
				}
				lock.unlock();
				return;
			} catch (Throwable t) {
				if (pages.size() > 0) {
					playbookLocation.setPage(pages.get(0));
					finalizeTOCs();
				}
				lock.unlock();
				throw t;
			}
			// TOC page numbers can only be filled once every location has its page.
			if (pages.size() > 0) {
				playbookLocation.setPage(pages.get(0));
				finalizeTOCs();
			}
			lock.unlock();
		}
	}

	/**
	 * This method is used to put the real page references in the TOCLine
	 * primitives. This is done after layout is complete because the TOC may
	 * have a forward reference to a real page.
	 */
	private void finalizeTOCs() {
		// At normal completion only the playbook style remains on the stack, so these are the
		// playbook's flags.
		if (currentStyle().hasPlaybookCover()) {
			// PlaybookCover
			int position = 1;
			// Starts at 1, skipping the playbook location's first child. TOC lines are matched in
			// order to the remaining children.
			List<Location> locations = playbookLocation.getChildren();
			page = pages.get(0);
			while (position < locations.size()) {
				for (Primitive line : page.getCb().primitives.primitives) {
					if (line instanceof TOCLine) {
						Page locationPage = (locations.get(position)).getPage();
						if (locationPage != null)
							((TOCLine) line).setPageNumber(locationPage.getPageNumber());
						position++;
					}
					if (position == locations.size())
						break;
				}
				try {
					// Fetches the following page when page numbers equal list index plus one.
					// Running past the end stops the walk.
					page = pages.get(page.getPageNumber());
				} catch (IndexOutOfBoundsException ie) {
					break;
				}
			}
		}
		if (currentStyle().hasChapterCover() && currentStyle().hasChapterToc()) {
			// ChapterCover
			for (Location locationChapter : playbookLocation.getChildren()) {
				if (locationChapter instanceof ChapterLocation) {
					ChapterLocation locaChapter = (ChapterLocation) locationChapter;
					int position = 0;
					List<Location> locations = locaChapter.getPlayLocations();
					page = locaChapter.getPage();
					while (position < locations.size()) {
						for (Primitive line : page.getCb().primitives.primitives) {
							if (line instanceof TOCLine) {
								Page locationPage = locations.get(position++).getPage();
								if (locationPage != null)
									((TOCLine) line).setPageNumber(locationPage.getPageNumber());
							}
							if (position == locations.size())
								break;
						}
						try {
							page = pages.get(page.getPageNumber());
						} catch (IndexOutOfBoundsException ie) {
							break;
						}
					}
				}
			}
		}
		// TOCLine finalization
		for (Iterator<Page> ix = pages.iterator(); ix.hasNext();)
			for (Primitive line : ix.next().getCb().primitives.primitives)
				if (line instanceof TOCLine)
					((TOCLine) line).finalizePageNumber();
	}

	/**
	 * Update columns.
	 */
	private void updateColumns() {
		nColumns = currentStyle().getColumns();
		// For example, (600 - 20*2)/3 = 186. getColumns() must be at least 1.
		colWidth = (page.getCb().width - currentTemplate().columngap * (nColumns - 1)) / nColumns;
	}

	/**
	 * Layout play.
	 *
	 * @param play
	 *            the play
	 * @param template
	 *            the template
	 * @param y
	 *            the y
	 * @param newPage
	 *            the new page
	 * @return the int
	 * @throws CancelledException
	 *             the cancelled exception
	 */
	private int layoutPlay(Play play, PlaybookTemplate template, int y, boolean newPage) throws CancelledException {
		return layoutPlay(play, template, y, newPage, 1);
	}

	/**
	 * Layout play.
	 *
	 * @param play
	 *            the play
	 * @param template
	 *            the template
	 * @param y
	 *            the y
	 * @param newPage
	 *            the new page
	 * @param firstFrame
	 *            the first frame
	 * @return the int
	 * @throws CancelledException
	 *             the cancelled exception
	 */
	private int layoutPlay(Play play, PlaybookTemplate template, int y, boolean newPage, int firstFrame)
			throws CancelledException {
		DataTree p = setCurrentPlay(play);
		ArrayList<Frame> frames = play.getUsedFrames();
		boolean emittedBox = false;
		for (int i = firstFrame - 1; i < frames.size();) {
			// The pending row is flushed before starting a box when a new page is requested, when
			// all columns are used, when play-per-line has a partial row, or when orphan line
			// control finds the play's frames won't fit in the remaining columns.
			if ( (newPage || col >= nColumns)
					||
					(col > 0 && (isPlayPerLine() || (currentStyle().hasOrphanLineControl() && col + frames.size() > nColumns)))) {
				// Pads the last box with blank frames when the row is not full.
				if (currentStyle().hasPrintBlankFrames() && rowBoxes.size() > 0 && col < nColumns) {
					rowBoxes.get(rowBoxes.size() - 1).fillPlay(resolver, 0, currentRowHeight());
				}
				y = flushRow(rowBoxes, y, template, false);
				if (y < 0) {
					// A negative result from flushRow means the orphan-control path relaid the
					// play from a fresh page. It is turned back into a positive y here.
					y = -y;
					// don't retry if we had made any progress
					if (emittedBox) {
						// Once a box of this play has been emitted, the relayout already placed
						// the rest of it, so this call must stop here.
						return y;
					}
				}
				// flushRow may already have started a fresh page (y == 0). A page is only added
				// when the current one has content.
				if (newPage && y > 0)
					y = createNewPage();
				newPage = false;
			}
			PlayBox playbox = new PlayBox(this, play, p, nColumns, col, colWidth);
			playbox.setX((colWidth + template.columngap) * col);
			// Only the box that starts a play at frame 1 gets the PlayLocation. Later boxes link
			// back to the section's last child. The cast requires sectionLocation to be a
			// SectionLocation at this point.
			if (firstFrame == 1 && !emittedBox) {
				playbox.setLocation(new PlayLocation((SectionLocation) sectionLocation, play));
			} else {
				playbox.setLocation(new ContinuationLocation(null, sectionLocation.getLastChild()));
			}
			resolver.put("play", p);
			resolver.put("playObject", play);
			// Play-per-line (outside the first-row style) wraps frames into new frame rows within
			// one box. Otherwise the box stops at the last column.
			while ( (i < frames.size()) && (isPlayPerLine() && !isFirstRowStyle || col < nColumns)) {
				if (col == nColumns && isPlayPerLine()) {
					playbox.newFrameRow();
					col = 0;
				}
				playbox.addFrame(frames.get(i), i + 1, currentStyle(), resolver, currentRowHeight());
				col++;
				i++;
			}
			playbox.finalizeFrameRow();
			if (i == frames.size()) {
				playbox.finishPlay(resolver, currentStyle());
			}
			boolean oversized = false;
			try {
				// The width spans the used columns and the gaps between them. For example, 3
				// columns of 186 with a gap of 20 give 3*186 + 2*20 = 598.
				playbox.validate(template, resolver,
						isPlayPerLine() ? page.getCb().width : (col - playbox.startCol) * colWidth
								+ (col - playbox.startCol - 1) * template.columngap);
			} catch (CancelledException ce) {
				oversized = true;
			}
			if (!oversized && playbox.size() > 0) {
				if (isPlayPerLine() && currentStyle().hasPrintBlankFrames()) {
					playbox.fillPlay(resolver, isPlayPerPage() ? page.getCb().getHeight() : 0, currentRowHeight());
				}
				rowBoxes.add(playbox);
			}
			// The first-row style covers only a section's first row. After it, the section style
			// is restored and the columns are recomputed, since the column count may differ.
			if (isFirstRowStyle) {
				y = flushRow(rowBoxes, y, template, true);
				popStyle();
				template = currentTemplate();
				isFirstRowStyle = false;
				updateColumns();
			}
			emittedBox = true;
		}
		if (isPlayPerLine()) {
			y = flushRow(rowBoxes, y, template, true);
		}
		return y;
	}

	/**
	 * Finish diagram page.
	 */
	private void finishDiagramPage() {
		if (currentStyle().hasPrintBlankFrames()) {
			fillPageWithLastPlay();
		}
		applyUniformScalingToPage();
		/* the page scaling is deliberately applied a second time */
		applyUniformScalingToPage();
	}

	/**
	 * Applies one common scaling, accumulated over all the play boxes on the
	 * page, to every play box, and restacks their rows from the top of the
	 * page separated by the topic gap.
	 */
	private void applyUniformScalingToPage() {
		FrameElement.Scaling maxY = new FrameElement.Scaling();
		for (Primitive box : page.getCb().getPrimitives()) {
			if (box instanceof PlayBox) {
				maxY.accumulate(((PlayBox) box).getScale());
			}
		}
		int rowHeight = 0;
		int prevY = 0;
		int rowY = 0;
		for (Primitive primitive : page.getCb().getPrimitives()) {
			if (primitive instanceof PlayBox) {
				// Boxes are grouped into rows by their original y, in list order. Each new row
				// starts one topic gap below the tallest box of the previous row, and boxes at y 0
				// stay at the top.
				if (primitive.getY() != prevY) {
					rowY = rowY + template.topicgap + rowHeight;
					rowHeight = 0;
					prevY = primitive.getY();
				}
				primitive.setY(rowY);
				((PlayBox) primitive).setScale(maxY, currentStyle().getRows() > 0);
				rowHeight = Math.max(rowHeight, primitive.getHeight());
			}
		}
	}

	/**
	 * Sets the current play, returning the DataTree containing play variables
	 * for layout.
	 *
	 * @param play
	 *            the play
	 * @return the data tree
	 */
	DataTree setCurrentPlay(Play play) {
		currentPlay = play;
		DataTree p;
		if (play != null) {
			p = play.getPlayData();
			p.put("name", play.getName());
			p.put("notes", play.getNotes());
			p.put("series", play.getSeries().getText());
			p.put("season", SeasonComboBox.getLabel(play.getSeason()));
			p.put("team", play.getTeam().getText());
			// A null category resolves to an empty string.
			p.put("category", play.getCategory() == null ? "" : play.getCategory().getText());
		} else {
			// A null play gets an empty value for every field so templates still resolve.
			p = new DataTree();
			p.put("name", "");
			p.put("notes", "");
			p.put("series", "");
			p.put("season", "");
			p.put("team", "");
			p.put("category", "");
		}
		resolver.put("play", p);
		resolver.put("playObject", play);
		// Field values are recomputed because they depend on the play just put into the resolver.
		resolver.put("field", currentStyle().getPrintFieldValues(resolver));
		return p;
	}

	/**
	 * Gets the current play.
	 *
	 * @return the current play
	 */
	Play getCurrentPlay() {
		return currentPlay;
	}

	/**
	 * Flush row.
	 *
	 * @param rowBoxes
	 *            the row boxes
	 * @param y
	 *            the y
	 * @param template
	 *            the template
	 * @param lastRow
	 *            the last row
	 * @return the int
	 * @throws CancelledException
	 *             the cancelled exception
	 */
	private int flushRow(ArrayList<PlayBox> rowBoxes, int y, PlaybookTemplate template, boolean lastRow)
			throws CancelledException {
		int fixedHeight = 0;
		if (rowBoxes.size() > 0) {
			applyUniformScalingToRow(rowBoxes, false);
			applyUniformScalingToRow(rowBoxes, false);
			// A fixed rows-per-page style puts frame rows on the grid, then rescales including the
			// frame rows.
			if (currentStyle().getRows() > 0) {
				applyUniformFrameHeightToRow(rowBoxes);
				applyUniformScalingToRow(rowBoxes, true);
			}
			// Several boxes share one grid-snapped height, while a single box keeps its own
			// height.
			if (rowBoxes.size() > 1) {
				fixedHeight = applyUniformHeightToRow(rowBoxes);
			} else {
				fixedHeight = rowBoxes.get(0).getHeight();
			}
			while (y + fixedHeight > page.getCb().height) {
				if (y > 0 && currentStyle().hasOrphanControl()) {
					if (isPlayPerLine()) {
						finishDiagramPage();
						y = createNewPage();
						continue;
					}
					Play play = rowBoxes.get(0).getPlay();
					// The row's first box continues a play that began earlier on this page
					// alongside other plays. Its earlier boxes are pulled off this page, and every
					// play in the row is relaid from a new page, so the play is not split.
					if (rowBoxes.get(0).getFrame(0).getIndex() > 1 && pageContainsOtherPlays(play)) {
						removePlayFromPage(play);
						finishDiagramPage();
						ArrayList<Play> plays = new ArrayList<Play>();
						for (PlayBox pb : rowBoxes) {
							plays.add(pb.getPlay());
						}
						rowBoxes.clear();
						col = 0;
						boolean np = true;
						for (Play p2 : plays) {
							y = layoutPlay(p2, template, y, np);
							np = false;
						}
						if (lastRow) {
							y = flushRow(rowBoxes, y, template, false);
						}
						// The negative value tells layoutPlay that the row's plays were relaid
						// here and must not be retried.
						return -y;
					}
				}
				int remainingPageHeight = page.getCb().height - y;
				// With less than 2*36 of height left, or in column layout with content already
				// above, the row moves whole to a new page rather than being split. The current
				// play is switched to the row's first play so the new page resolves against it,
				// and is restored afterwards.
				if (remainingPageHeight < 2 * 36 || (!isPlayPerLine() && y > 0)) {
					Play playSaved = currentPlay;
					setCurrentPlay(rowBoxes.get(0).getPlay());
					finishDiagramPage();
					y = createNewPage();
					setCurrentPlay(playSaved);
					continue;
				}
				ArrayList<PlayBox> rowBoxes1 = new ArrayList<PlayBox>();
				ArrayList<PlayBox> rowBoxes2 = new ArrayList<PlayBox>();
				boolean didSplit = false;
				int desiredHeight = calcRowHeight(rowBoxes, true);
				for (PlayBox playbox : rowBoxes) {
					playbox.setY(y);
					PlayBox.SplitResult result = playbox.split(page.getCb().height, template, y == 0);
					// A null first part means nothing fit on this page, so the remainder keeps the
					// original location.
					if (result.getPart1() != null) {
						didSplit = true;
						rowBoxes1.add((PlayBox) result.getPart1());
						((PlayBox) result.getPart1()).setLocation(playbox.getLocation());
						if (result.getPart2() != null) {
							((PlayBox) result.getPart2()).setLocation(new ContinuationLocation(null, playbox
									.getLocation()));
						}
					} else {
						((PlayBox) result.getPart2()).setLocation(playbox.getLocation());
					}
					if (result.getPart2() != null) {
						rowBoxes2.add((PlayBox) result.getPart2());
					}
				}
				rowBoxes.clear();
				if (didSplit) {
					outputRow(rowBoxes1, y, remainingPageHeight);
				}
				for (PlayBox box : rowBoxes2) {
					if (box != null && LayoutTemplate.getContentBlock(box.primitives).primitives.size() > 0) {
						rowBoxes.add(box);
					}
				}
				// Every box fit. No topic gap is added on this path.
				if (rowBoxes.size() == 0) {
					col = 0;
					return y + calcRowHeight(rowBoxes1, true);
				}

				fixedHeight = calcRowHeight(rowBoxes, true);
				// At the top of a page, a remainder still as tall as the original row means
				// splitting made no progress. Stop and output it as is, so the loop ends.
				if (y == 0 && fixedHeight == desiredHeight) {
					break;
				}
				Play saved = currentPlay;
				setCurrentPlay(rowBoxes.get(0).getPlay());
				finishDiagramPage();
				y = createNewPage();
				// In play-per-page mode the carried-over remainder is padded with blank frames to
				// fill the new page.
				if (isPlayPerPage() && currentStyle().hasPrintBlankFrames()) {
					rowBoxes.get(0).fillPlay(resolver, page.getCb().getHeight(), currentRowHeight());
				}
				setCurrentPlay(saved);
			}
			outputRow(rowBoxes, y, fixedHeight);
			if (fixedHeight > 0) {
				y += fixedHeight + template.topicgap;
			}
		}
		rowBoxes.clear();
		col = 0;
		return y;
	}

	/**
	 * Apply uniform frame row heights to a row when the style has a fixed
	 * number of rows per page.
	 *
	 * @param boxes
	 *            the boxes
	 */
	private void applyUniformFrameHeightToRow(ArrayList<PlayBox> boxes) {
		int rowHeight = currentRowHeight();
		int fixedHeight = calcRowHeight(boxes, false);
		for (PlayBox box : boxes) {
			for (int irow = 0; irow < box.getRowCount(); irow++) {
				int rh;
				// A lone box keeps its own row heights, while several boxes all use the row's
				// shared height.
				if (boxes.size() == 1) {
					rh = box.getRowHeight(irow);
				} else {
					rh = fixedHeight;
				}
				// First tries shrinking the row to 55% of its height, snapped to the grid and
				// capped at the page height. It only ever shrinks. For example, rowHeight 226, gap
				// 10 and rh 500 give 275, which snaps to 462, so the row is scaled to 462. The
				// actual height is then snapped again.
				int newHeight = quantizeRowHeight((rh * 55) / 100, rowHeight, currentTemplate().topicgap);
				if (newHeight > page.getCb().getHeight()) {
					newHeight = page.getCb().getHeight();
				}
				if (newHeight < rh) {
					box.scaleRow(irow, newHeight);
					rh = box.getRowHeight(irow);
				}
				newHeight = quantizeRowHeight(rh, rowHeight, currentTemplate().topicgap);
				if (newHeight != rh) {
					box.setRowHeight(irow, newHeight);
				}
			}
			box.recomputeBounds();
		}
	}

	/**
	 * Apply uniform height to row.
	 *
	 * @param rowBoxes
	 *            the row boxes
	 * @return the int
	 */
	private int applyUniformHeightToRow(ArrayList<PlayBox> rowBoxes) {
		int h = calcRowHeight(rowBoxes, true);
		for (PlayBox pb : rowBoxes) {
			pb.setHeight(h);
		}
		return h;
	}

	/**
	 * Apply uniform scaling, accumulated over all the boxes, to a row.
	 *
	 * @param boxes
	 *            the boxes
	 * @param includingRows
	 *            whether the scaling also applies to the frame rows
	 */
	private void applyUniformScalingToRow(ArrayList<PlayBox> boxes, boolean includingRows) {
		FrameElement.Scaling maxY = new FrameElement.Scaling();
		for (PlayBox box : boxes) {
			maxY.accumulate(box.getScale());
		}
		for(PlayBox box : boxes) {
			box.setScale(maxY, includingRows);
		}
	}

	/**
	 * Output row.
	 *
	 * @param rowBoxes
	 *            the row boxes
	 * @param y
	 *            the y
	 * @param rowHeight
	 *            the row height
	 * @throws CancelledException
	 *             when a trial print would need a second content page
	 */
	private void outputRow(ArrayList<PlayBox> rowBoxes, int y, int rowHeight) throws CancelledException {
		// In trial mode the first page that receives a row becomes the only content page. A row
		// headed for any other page removes that page and aborts layout.
		if (trialModePrint) {
			if (trialContent == null) {
				trialContent = page;
			} else if (trialContent != page) {
				pages.remove(page);
				throw new CancelledException();
			}
		}
		for (PlayBox box : rowBoxes) {
			box.setY(y);
			box.height = rowHeight;
			box.putOnPage(page);
			// Only boxes with content move their location to this page.
			if (box.size() > 0) {
				box.getLocation().setPage(page);
			}
		}
	}

	/**
	 * Calculate the height of a row. When quantized, the height is snapped to
	 * the regular row height grid.
	 *
	 * @param rowBoxes
	 *            the row boxes
	 * @param quantize
	 *            whether to quantize the height
	 * @return the int
	 */
	private int calcRowHeight(ArrayList<PlayBox> rowBoxes, boolean quantize) {
		int h = 0;
		for (PlayBox playbox : rowBoxes) {
			h = Math.max(h, playbox.computeHeight(template, resolver));
		}
		if (quantize) {
			h = quantizeRowHeight(h, currentRowHeight(), template.topicgap);
		}
		return h;
	}

	/**
	 * Creates the new page.
	 *
	 * @return the int
	 */
	protected int createNewPage() {
		// The watermark is added to the template before each page. The page number advances by
		// one, and the returned 0 is the new y.
		if (watermark != null) {
			((PlaybookTemplate) template).addWatermarkToTemplate(watermark);
		}
		pages.add(page = new Page(pageNumber++, template, resolver));
		return 0;
	}

	/**
	 * Creates the new page.
	 *
	 * @param pageTemplate
	 *            the page template
	 * @return the int
	 */
	protected int createNewPage(PrimitiveSet pageTemplate) {
		if (watermark != null) {
			((PlaybookTemplate) template).addWatermarkToTemplate(watermark);
		}
		pages.add(page = new Page(pageNumber++, template, resolver, null, pageTemplate));
		return 0;
	}

	/**
	 * Page contains other plays.
	 *
	 * @param play
	 *            the play
	 * @return true, if successful
	 */
	private boolean pageContainsOtherPlays(Play play) {
		for (Primitive primitive : page.getCb().primitives.primitives) {
			if (primitive instanceof PlayBox && ((PlayBox) primitive).getPlay() != play) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Removes the play from page.
	 *
	 * @param play
	 *            the play
	 */
	private void removePlayFromPage(Play play) {
		List<Primitive> primitives = page.getCb().primitives.primitives;
		// Walks backwards, removing the trailing boxes of this play and skipping non-box
		// primitives. It stops at another play's box or after removing the box that starts at
		// frame 1.
		for (ListIterator<Primitive> prim = primitives.listIterator(primitives.size()); prim.hasPrevious();) {
			Primitive primitive = prim.previous();
			if (!(primitive instanceof PlayBox)) {
				continue;
			}
			if (((PlayBox) primitive).getPlay() != play) {
				break;
			}
			prim.remove();
			if (((PlayBox) primitive).getFrame(0).getIndex() == 1) {
				break;
			}
		}
		// Drops the play's location, which is the section's last child.
		sectionLocation.removeChild(sectionLocation.getLastChild());
	}

	/**
	 * Fills the rest of the current page with blank frames of the last play
	 * on it. If we are not doing playPerLine style, the blank frames go into
	 * a new play box below the last one.
	 */
	private void fillPageWithLastPlay() {
		if (!currentStyle().hasPrintBlankFrames()) {
			return;
		}
		if (page.getCb().primitives.size() == 0) {
			return;
		}
		Primitive fbox = page.getCb().primitives.get(page.getCb().primitives.size() - 1);
		if (!(fbox instanceof PlayBox)) {
			return;
		}
		PlayBox playbox = (PlayBox) fbox;
		// In column layout, the last box's row is filled first. Blank frames for the rest of the
		// page then go into a new box below it at column 0, which is added only if it received
		// frames.
		if (!isPlayPerLine()) {
			playbox.fillPlay(resolver, 0, currentRowHeight());
			int y = playbox.getMaxY() + template.topicgap;
			playbox = new PlayBox(this, playbox.getPlay(), null, nColumns, 0, colWidth);
			playbox.setY(y);
		}
		int frames = playbox.fillPlay(resolver, page.getCb().getHeight() - playbox.getY(), currentRowHeight());
		if (playbox != fbox && frames > 0) {
			playbox.putOnPage(page);
		}
	}

	/**
	 * Checks if is play per line.
	 *
	 * @return true, if is play per line
	 */
	boolean isPlayPerLine() {
		return currentStyle().isPlayPerLine() || currentStyle().isPlayPerPage();
	}

	/**
	 * Checks if is play per page.
	 *
	 * @return true, if is play per page
	 */
	boolean isPlayPerPage() {
		return currentStyle().isPlayPerPage();
	}

	/**
	 * Gets the playbook.
	 * 
	 * @return the playbook
	 */
	public Playbook getPlaybook() {
		return playbook;
	}

	/**
	 * Gets the page number.
	 *
	 * @param play
	 *            the play
	 * @return the page number
	 */
	public int getPageNumber(Play play) {
		// Searches chapter, section and play levels. Returns 1 when the play is not found.
		for (Iterator<Location> i = playbookLocation.getChildren().iterator(); i.hasNext();) {
			Iterator<Location> j = (i.next()).getChildren().iterator();
			while (j.hasNext()) {
				for (Location location2 : (j.next()).getChildren()) {
					if (location2 instanceof PlayLocation && ((PlayLocation) location2).getPlay() == play) {
						return location2.getPage().getPageNumber();
					}
				}
			}
		}
		return 1;
	}

	/**
	 * Gets the page number.
	 *
	 * @param chapter
	 *            the chapter
	 * @return the page number
	 */
	public int getPageNumber(PlaybookChapter chapter) {
		for (Iterator<Location> i = playbookLocation.getChildren().iterator(); i.hasNext();) {
			Location location = i.next();
			if (location instanceof ChapterLocation && ((ChapterLocation) location).getChapter() == chapter) {
				return location.getPage().getPageNumber();
			}
		}
		// Returns 1 when the chapter is not found.
		return 1;
	}

	/**
	 * Get the page number for a Location.
	 *
	 * @param location
	 *            the location
	 * @return the page number
	 */
	public int getPageNumber(Location location) {
		return getLocation(location).getPage().getPageNumber();
	}

	/**
	 * Get the deepest Location that matches the Location passed in. We find a
	 * location on the hierarchy from our hierarchy.
	 *
	 * @param location
	 *            the location
	 * @return the location
	 */
	public Location getLocation(Location location) {
		if (location == null || location instanceof PlaybookLocation) {
			return playbookLocation;
		}
		// Maps a location from another hierarchy onto this one by matching its parents first. When
		// there is no exact match it returns the nearest matched ancestor.
		Location parentLocation = getLocation(location.getParent());
		if (parentLocation == null) {
			return playbookLocation;
		}
		Location childLocation = parentLocation.findChild(location);
		if (childLocation != null) {
			return childLocation;
		}
		return parentLocation;
	}

	/**
	 * Get a Location from a place on a page
	 *
	 * @param pageNumber
	 *            the page number
	 * @param point
	 *            the point
	 * @return the location
	 */
	public Location getLocation(int pageNumber, Point point) {
		// Here pageNumber is a zero-based index. Out of range gives null.
		if (pageNumber < 0 || pageNumber >= pages.size()) {
			return null;
		}
		Page page = pages.get(pageNumber);
		return getLocation(playbookLocation, page, point);
	}

	/**
	 * Get a Location from a point on the page and a start location.
	 *
	 * @param location
	 *            the location
	 * @param page
	 *            the page
	 * @param point
	 *            the point
	 * @return the location
	 */
	public Location getLocation(Location location, Page page, Point point) {
		// A parent whose primitive contains the point wins over its children.
		if (location.getPage() == page && location.getPrimitive() != null) {
			Rectangle rectangle = page.getBoundsOf(location.getPrimitive());
			if (rectangle != null && rectangle.contains(point)) {
				return location;
			}
		}
		for (Location location1 : location.getChildren()) {
			Location childLocation = getLocation(location1, page, point);
			if(childLocation != null) {
				return childLocation;
			}
		}
		return null;
	}


	/**
	 * Gets the toc.
	 *
	 * @return the toc
	 */
	public Location getToc() {
		return playbookLocation;
	}

	/**
	 * Gets a Location for the Table of Contents page.
	 *
	 * @param page
	 *            the page
	 * @return the tOC location
	 */
	public Location getTocLocation(int page) {
		if (pages == null) {
			return null;
		}
		// page is one-based. Out-of-range values give the playbook location.
		if (page > pages.size() || page < 1) {
			return playbookLocation;
		}
		Page p = pages.get(page - 1);
		Location l = p.getLocation();
		if (l != null) {
			return l;
		}
		// A page without its own location continues the previous page's location, recursively down
		// to page 0.
		return new ContinuationLocation(p, getTocLocation(page - 1));
	}

	/**
	 * Gets the playbook location.
	 *
	 * @return the playbook location
	 */
	public PlaybookLocation getPlaybookLocation() {
		return playbookLocation;
	}

	/**
	 * Search up chain of locations to find a PrintStyle object.
	 *
	 * @param location
	 *            the location
	 * @return the style for location
	 */
	public static PrintStyle getStyleForLocation(Location location) {
		while (location != null) {
			if (location instanceof FDLocation) {
				// Returns the nearest ancestor's non-null style, otherwise the default style.
				PrintStyle style = ((FDLocation) location).getStylable().getStyle();
				if (style != null) {
					return style;
				}
			}
			location = location.getParent();
		}
		return PrintStyle.getDefaultStyle(Project.getCurrent());
	}

	/**
	 * Quantize a row height.
	 *
	 * @param height
	 *            the height
	 * @param rowHeight
	 *            the row height
	 * @param topicgap
	 *            the topicgap
	 * @return the int
	 */
	static int quantizeRowHeight(int height, int rowHeight, int topicgap) {
		if (rowHeight > 0) {
			// Snaps a height up onto the row grid: rowHeight plus a whole number of (rowHeight +
			// topicgap) steps. For example, rowHeight 100 and topicgap 10 turn height 250 into 100
			// + 2*110 = 320. Any height from 0 to 110 gives 100. A rowHeight of 0 or less means
			// there is no grid, so the height is returned unchanged.
			return rowHeight + (height - 1) / (rowHeight + topicgap) * (rowHeight + topicgap);
		} else {
			return height;
		}
	}

	@Override
	protected void registerFontsForPdf(LayoutTemplate template) {
		super.registerFontsForPdf(template);
		for (String dir : new String[] {System.getenv("WINDIR") + "/Fonts", "/usr/share/fonts", "/Library/Fonts", "/System/Library/Fonts"})
			try (java.util.stream.Stream<java.nio.file.Path> dirs = java.nio.file.Files.walk(java.nio.file.Paths.get(dir))) {
				dirs.filter(java.nio.file.Files::isDirectory).forEach(path -> fontMap.insertDirectory(path.toString()));
			} catch (java.io.IOException e) { /* no such platform font folder */ }
		fontMap.insertDirectory(((TemplateManager) template.getTemplateManager()).getGlobalFolder().getAbsolutePath());
	}

	public void setWatermark(String watermarkText) {
		this.watermark = watermarkText;
	}

}
