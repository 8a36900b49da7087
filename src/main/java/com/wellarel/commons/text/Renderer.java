/*
 * Parses the html once into words and line breaks, keeping them until different html is set.
 * setFont and scaleFonts derive four faces and the row metrics, layout fills rows greedily from
 * the start word, and draw paints those rows. A font and a width must be set before layout. split
 * and copy make renderers that share the word list and differ in start and rows, so text that
 * overflows one height continues in another.
 */
package com.wellarel.commons.text;

import com.wellarel.commons.print.template.Fontfamily;
import com.wellarel.commons.print.template.LayoutTemplate;
import com.wellarel.commons.print.template.Resolver;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Lays out a small piece of HTML (bold, italic, underline, colour, paragraphs and line breaks) in
 * one template font over a given width, row by row, and draws it. A layout may stop at a height;
 * split() hands the rows below a height, and the text not laid out, to a new renderer.
 */
public class Renderer implements Cloneable {
	private static final FontRenderContext FRC = new FontRenderContext(null, true, true);
	/**
	 * A comment matches with no group set and is skipped; a lone '<' not followed by a name or '/'
	 * matches nothing, so "a < b" gives the words a and b.
	 */
	private static final Pattern MARKUP = Pattern.compile("<!--.*?-->|<(/?)(\\w+)([^>]*)>|([^<]+)", Pattern.DOTALL);
	/**
	 * Only six-digit hex colours match, from color="#rrggbb" or color:#rrggbb in a style; other
	 * forms leave the enclosing colour.
	 */
	private static final Pattern COLOR = Pattern.compile("color\\s*[=:]\\s*[\"']?\\s*(#[0-9a-fA-F]{6})");
	/**
	 * BOLD | ITALIC also indexes the fonts: 0 regular, 1 bold, 2 italic, 3 bold italic, the order
	 * setFont fills them in.
	 */
	private static final int BOLD = 1, ITALIC = 2, UNDERLINE = 4;
	private static final Word BREAK = new Word(null, 0, null, false);

	private static boolean pdfRenderedAsText = false;

	/** A word of the text, or a line break when text is null. */
	private static class Word {
		final String text;
		final int style;
		final Color color;
		/**
		 * Whitespace came before the word in the source; it adds a space only when the word is not
		 * first in its row.
		 */
		final boolean spaceBefore;

		Word(String text, int style, Color color, boolean spaceBefore) {
			this.text = text;
			this.style = style;
			this.color = color;
			this.spaceBefore = spaceBefore;
		}
	}

	/** One line: the words from first up to end, its top and its width. */
	private static class Row {
		/**
		 * first is inclusive and end exclusive; a row ended by a break includes that break word.
		 */
		int first, end;
		float top, width;
	}

	private final float screenScale;
	private String html;
	private List<Word> words = new ArrayList<Word>();
	/** The first word laid out; a renderer split off another starts past the words that one shows. */
	private int start;
	private Font[] baseFonts;
	private Font[] fonts;
	private float size, lineSpacing, wordSpacing, characterSpacing, scale = 1f, ascent, rowHeight;
	private int fontStyle;
	private String alignment = "left";
	private int width;
	private Insets margins = new Insets(0, 0, 0, 0);
	private boolean allCaps, incomplete;
	private Color color;
	/** Replaced, never changed in place, so copies may share it. */
	private List<Row> rows = new ArrayList<Row>();

	public Renderer() {
		this(1f);
	}

	/** Font sizes are multiplied by scale, e.g. screen pixels per point. */
	public Renderer(float scale) {
		screenScale = scale;
	}

	/** When set, text goes to the graphics as text (selectable in a PDF); otherwise as glyph shapes. */
	public static void setPdfRenderedAsText(boolean asText) {
		pdfRenderedAsText = asText;
	}

	/** Setting the same html again keeps the place a split left this renderer at. */
	public void setHtml(String html) {
		// equals is called on html, so null throws a NullPointerException; rows stay as they are
		// until the next layout.
		if (html.equals(this.html)) return;
		this.html = html;
		words = parse(html);
		start = 0;
	}

	private static List<Word> parse(String html) {
		List<Word> words = new ArrayList<Word>();
		List<Color> colors = new ArrayList<Color>();
		// Counters, so nested tags of one kind close correctly; a style holds while its count is
		// above zero, so a stray closing tag cancels the next opening one.
		int bold = 0, italic = 0, underline = 0;
		boolean space = false;
		Matcher m = MARKUP.matcher(html.replaceAll("(?is)<head.*?</head>", ""));
		while (m.find()) {
			Color color = colors.isEmpty() ? null : colors.get(colors.size() - 1);
			if (m.group(4) != null) {
				int style = (bold > 0 ? BOLD : 0) | (italic > 0 ? ITALIC : 0) | (underline > 0 ? UNDERLINE : 0);
				// Decoding before the split keeps a no-break space inside its word. The -1 limit
				// keeps empty edge parts, so " text" after a closing b tag gives an empty part and
				// then text, which gets a space before it.
				String[] parts = StringEscapeUtils.unescapeHtml(m.group(4)).split("[ \t\n\r\f]+", -1);
				for (int i = 0; i < parts.length; i++) {
					space |= i > 0;
					if (parts[i].length() > 0) {
						words.add(new Word(parts[i], style, color, space));
						space = false;
					}
				}
			} else if (m.group(2) != null) {
				String tag = m.group(2).toLowerCase();
				boolean close = m.group(1).length() > 0;
				int step = close ? -1 : 1;
				if (tag.equals("b") || tag.equals("strong")) {
					bold += step;
				} else if (tag.equals("i") || tag.equals("em")) {
					italic += step;
				} else if (tag.equals("u")) {
					underline += step;
				} else if (tag.equals("font") || tag.equals("span")) {
					Matcher c = COLOR.matcher(m.group(3));
					// Opening tags push their colour or the enclosing one, so each closing tag
					// pops exactly one; a closing tag on an empty stack is ignored.
					if (close) {
						if (!colors.isEmpty()) colors.remove(colors.size() - 1);
					}
					else colors.add(c.find() ? Color.decode(c.group(1)) : color);
				} else if (tag.equals("br") || !close && tag.matches("p|div|li|tr|h\\d") && !words.isEmpty()) {
					// Each paragraph after the first starts a new line; an empty one leaves a blank line.
					words.add(BREAK);
					// br breaks even as a closing tag; the block tags break only when opening and
					// only after some word, so leading blocks add no blank line.
					space = false;
				}
			}
		}
		return words;
	}

	public void setFont(com.wellarel.commons.print.template.Font font, LayoutTemplate template) {
		Fontfamily family = template.getFontFamily(font.family);
		baseFonts = new Font[] { family.getRegularFont(template), family.getBoldFont(template),
				family.getItalicFont(template), family.getBoldItalicFont(template) };
		size = font.size;
		lineSpacing = font.linespacing;
		wordSpacing = font.wordspacing;
		characterSpacing = font.characterspacing;
		// ORed with each word's style in font() and draw, so markup can add these styles but not
		// remove them; scale is kept from earlier calls.
		fontStyle = (font.bold ? BOLD : 0) | (font.italic ? ITALIC : 0) | (font.underline ? UNDERLINE : 0);
		deriveFonts();
	}

	public void setFont(String font, LayoutTemplate template, Resolver resolver) {
		setFont(template.getFont(font, resolver), template);
	}

	/** Sets the font scale against the template font's size (it does not add up over calls). */
	public void scaleFonts(float scale) {
		this.scale = scale;
		deriveFonts();
	}

	/** Spacings of 0 mean the font's own; others are in points (character spacing is added per letter). */
	private void deriveFonts() {
		Map<TextAttribute, Object> attributes = new HashMap<TextAttribute, Object>();
		attributes.put(TextAttribute.SIZE, size * scale * screenScale);
		// TRACKING is in ems, so dividing by the unscaled size lets it grow with the font:
		// characterspacing 1 at size 10 is 0.1 em, 2.4 units per letter at size 24.
		if (characterSpacing != 0) attributes.put(TextAttribute.TRACKING, characterSpacing / size);
		fonts = new Font[4];
		// baseFonts is null until setFont runs, so scaleFonts needs setFont first.
		for (int i = 0; i < 4; i++) fonts[i] = baseFonts[i].deriveFont(attributes);
		LineMetrics metrics = fonts[0].getLineMetrics("Xg", FRC);
		ascent = metrics.getAscent();
		rowHeight = lineSpacing != 0 ? lineSpacing * scale * screenScale : metrics.getHeight();
	}

	public Font getRegular() {
		return fonts[0];
	}

	public void setAlignment(String alignment) {
		this.alignment = alignment;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public void setColor(Color color) {
		this.color = color;
	}

	public void setMargins(Insets margins) {
		this.margins = margins;
	}

	public Insets getMargins() {
		return margins;
	}

	public void setAllCaps(boolean allCaps) {
		this.allCaps = allCaps;
	}

	private Font font(Word word) {
		return fonts[(word.style | fontStyle) & (BOLD | ITALIC)];
	}

	private String shown(Word word) {
		return allCaps ? word.text.toUpperCase() : word.text;
	}

	private float width(Word word) {
		return (float) font(word).getStringBounds(shown(word), FRC).getWidth();
	}

	private float space(Word word) {
		return wordSpacing != 0 ? wordSpacing * scale * screenScale : (float) font(word).getStringBounds(" ", FRC).getWidth();
	}

	/** Breaks the text into rows that fit the width, stopping (incomplete) at the first row below maxHeight. */
	public void layout(int maxHeight) {
		List<Row> laid = new ArrayList<Row>();
		float available = width - margins.left - margins.right;
		float top = margins.top;
		incomplete = false;
		for (int i = start; i < words.size(); ) {
			Row row = new Row();
			row.first = i;
			row.top = top;
			while (i < words.size()) {
				Word word = words.get(i);
				if (word.text == null) {
					i++;
					break;
				}
				float w = width(word) + (i > row.first && word.spaceBefore ? space(word) : 0);
				// The row's first word is always taken, even when wider than available, so an
				// overlong word overflows instead of stalling the loop.
				if (i > row.first && row.width + w > available) break;
				row.width += w;
				i++;
			}
			row.end = i;
			// The row is checked only once built; if its bottom plus the bottom margin passes
			// maxHeight, it is dropped and its words stay for a split.
			if (top + rowHeight + margins.bottom > maxHeight) {
				incomplete = true;
				break;
			}
			laid.add(row);
			top += rowHeight;
		}
		rows = laid;
	}

	public void clearLayout() {
		rows = new ArrayList<Row>();
	}

	public boolean isIncomplete() {
		return incomplete;
	}

	public boolean isEmptyRender() {
		return rows.isEmpty();
	}

	public float getAdjustedHeight() {
		// e.g. margins 5 and 5 with three rows of 14.4 give 53.2, which getHeight rounds up to 54.
		return margins.top + rows.size() * rowHeight + margins.bottom;
	}

	public int getHeight() {
		return (int) Math.ceil(getAdjustedHeight());
	}

	/** The width the laid out text needs, margins included. */
	public double getMaxX() {
		float max = 0;
		for (Row row : rows) max = Math.max(max, row.width);
		return margins.left + max + margins.right;
	}

	/** The row at height y, which is also the number of rows above it; -1 below the last row. */
	public int getRowAt(int y) {
		for (int r = 0; r < rows.size(); r++) {
			// y counts like row.top, top margin included; with top margin 5 and row height 10, y =
			// 12 is row 0 and y = 20 row 1.
			if (y < rows.get(r).top + rowHeight) return r;
		}
		return -1;
	}

	/** Keeps only the first rows. */
	public void truncate(int rowCount) {
		if (rowCount < rows.size()) rows = new ArrayList<Row>(rows.subList(0, rowCount));
	}

	/**
	 * Keeps the rows that end within height and returns a renderer, laid out in full, for the rest
	 * of the text; null when nothing is left over.
	 */
	public Renderer split(int height) {
		// With row height 10, tops 0, 10 and 20, and height 25, two rows are kept; the third would
		// end at 30.
		int kept = 0;
		while (kept < rows.size() && rows.get(kept).top + rowHeight <= height) kept++;
		if (kept == rows.size() && !incomplete) return null;
		Renderer rest = copy();
		// The rest starts at the first dropped row; if all rows were kept but layout stopped
		// short, right after the last one; with no rows, where this renderer started.
		rest.start = kept < rows.size() ? rows.get(kept).first : rows.isEmpty() ? start : rows.get(kept - 1).end;
		rest.layout(Integer.MAX_VALUE);
		rows = new ArrayList<Row>(rows.subList(0, kept));
		incomplete = false;
		return rest;
	}

	public Renderer copy() {
		try {
			// Shallow: words, font arrays and rows are shared, which holds because this class only
			// replaces them, never changes them.
			return (Renderer) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}

	/** Draws the rows with their top left corner at x, y, in the graphics' colour unless one was set. */
	public void draw(Graphics2D g, float x, float y) {
		if (color != null) g.setColor(color);
		Color textColor = g.getColor();
		float available = width - margins.left - margins.right;
		// Any alignment but center or right, ignoring case, is left; centring a 100-wide row in
		// 180 starts it 40 in.
		float shift = "center".equalsIgnoreCase(alignment) ? 0.5f : "right".equalsIgnoreCase(alignment) ? 1f : 0f;
		for (Row row : rows) {
			float px = x + margins.left + (available - row.width) * shift;
			float baseline = y + row.top + ascent;
			for (int i = row.first; i < row.end; i++) {
				Word word = words.get(i);
				if (word.text == null) continue;
				if (i > row.first && word.spaceBefore) px += space(word);
				Font font = font(word);
				g.setColor(word.color != null ? word.color : textColor);
				if (pdfRenderedAsText) {
					g.setFont(font);
					g.drawString(shown(word), px, baseline);
				} else {
					new TextLayout(shown(word), font, g.getFontRenderContext()).draw(g, px, baseline);
				}
				float w = width(word);
				if (((word.style | fontStyle) & UNDERLINE) != 0) {
					LineMetrics metrics = font.getLineMetrics(shown(word), FRC);
					// Only the word is underlined, not the space before it.
					g.fill(new Rectangle2D.Float(px, baseline + metrics.getUnderlineOffset(), w, metrics.getUnderlineThickness()));
				}
				px += w;
			}
		}
		g.setColor(textColor);
	}
}
