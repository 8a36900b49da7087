package com.wellarel.fastscout.stats.editor.scraper;

import java.util.Iterator;

import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

	/**
	 * Wraps a table element; the header row is found once here, and data rows are built on first
	 * request and then cached.
	 */
	class domTable {
		Element table;                //link to the table element
		Element headerRow = null;
		private Elements datarows = null;

		domTable(){}

		domTable(Element e) {

			table = e;

			//get rid of colgroup if it exists
			table.select("colgroup").remove();

			//now find real row element that contains data, including headers
			if (table.children().size() < 1)
				return;

			for (Element tbody : table.child(0).children()) {

				//the header is the first row with cells whose first cell does not span columns
				if (tbody.children().size() > 0 && !tbody.child(0).hasAttr("colspan")) {

					headerRow = tbody;
					break;
				}
			}
		}

		Elements dataRows() {

			if (datarows == null)
				datarows = getdatarows();

			return datarows;
		}

		/**
		 * Needs a non-null headerRow. If nothing follows the header in its section, the rows come
		 * from the table's second child section.
		 */
		protected Elements getdatarows() {

			//header row alone in its section: data rows are in the next section
			return headerRow.nextElementSibling() == null ?
					table.child(1).children() :
					new Elements(table.child(0).children().subList(headerRow.elementSiblingIndex() + 1, table.child(0).children().size()));
	}
}
