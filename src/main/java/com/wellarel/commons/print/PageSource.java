/*
 * Lets a document hand pagination over to contents that fill whole pages, taking their pages in
 * batches whose numbers carry on from the document's own count.
 */
package com.wellarel.commons.print;

import java.awt.print.PageFormat;
import java.util.List;

/**
 * Contents that lay themselves out as whole pages of their own (e.g. playbooks in a report).
 * Each call returns the next pages, numbered from the given page number; the source marks itself
 * validated once it has no more.
 */
public interface PageSource {

	List<Page> validatePages(int firstPageNumber, PageFormat pageFormat);
}
