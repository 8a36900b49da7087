/*
 * Parses pasted HTML with jsoup, strips it to the KEPT safelist, folds strong and em into b and i,
 * and for context 1 flattens lists and tables into paragraphs. It then counts the body's top-level
 * children once, so the counts describe the structure after that flattening. getListItems and
 * getTableData read the same cleaned body on demand.
 */
package com.wellarel.commons.ui.editor;

import com.wellarel.commons.util.ArrayList2D;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.safety.Cleaner;
import org.jsoup.safety.Safelist;
import org.jsoup.select.Elements;

/**
 * Cleans HTML pasted from other programs down to what the editors keep: paragraphs, breaks,
 * bold, italic, underline, font colors, lists and tables. It counts the top-level lists, tables
 * and other paragraphs, so TransferHelper can tell list items and table data from text. In the
 * plain text context (1) lists and tables are turned into paragraphs first, so there everything
 * pastes as text.
 */
public class HtmlCleaner {
	/**
	 * Only the listed tags survive, and of attributes only font's color; other elements are
	 * dropped while their text is kept.
	 */
	private static final Safelist KEPT = Safelist.none()
			.addTags("p", "br", "b", "i", "u", "strong", "em", "font", "ul", "ol", "li", "table", "tr", "td", "th")
			.addAttributes("font", "color");

	private final Element body;
	private int countTable;
	private int countList;
	private int countP;

	public HtmlCleaner(String html, int context) {
		body = new Cleaner(KEPT).clean(Jsoup.parse(html)).body();
		body.select("strong").tagName("b");
		body.select("em").tagName("i");
		if (context == 1) {
			// The space goes in before the cells are unwrapped, so texts of neighboring cells stay
			// apart; for example cells a and b in one row become the paragraph "a b ".
			body.select("td, th").append(" ");
			body.select("li, tr").tagName("p");
			body.select("ul, ol, table, td, th").unwrap();
		}
		for (Node node : body.childNodes()) {
			String name = node.nodeName();
			if (name.equals("table"))
				countTable++;
			else if (name.equals("ul") || name.equals("ol"))
				countList++;
			else if (node instanceof TextNode ? !((TextNode) node).isBlank() : node instanceof Element && ((Element) node).hasText())
				countP++;
		}
	}

	/** The cleaned markup of the body. */
	public String getResult() {
		return body.html();
	}

	public int getCountTable() {
		return countTable;
	}

	public int getCountList() {
		return countList;
	}

	/** Top-level pieces of text that are neither lists nor tables. */
	public int getCountP() {
		return countP;
	}

	/** The markup of every list item in document order, nested items included but not nested in their parents. */
	public List<String> getListItems() {
		List<String> items = new ArrayList<String>();
		for (Element li : body.select("li")) {
			Element item = li.clone();
			// Nested lists are removed from a copy, so the body is left intact and each item holds
			// only its own text.
			item.select("ul, ol").remove();
			items.add(item.html());
		}
		return items;
	}

	/** The markup of every table cell, one row per table row; short rows are padded with "". */
	public ArrayList2D<String> getTableData() {
		Elements rows = body.select("tr");
		int columns = 0;
		for (Element row : rows)
			columns = Math.max(columns, row.children().size());
		ArrayList2D<String> data = new ArrayList2D<String>(rows.size(), columns, "");
		for (int r = 0; r < rows.size(); r++) {
			Elements cells = rows.get(r).children();
			for (int c = 0; c < cells.size(); c++)
				data.set(r, c, cells.get(c).html());
		}
		return data;
	}
}
