package com.wellarel.fastscout.print;

import com.wellarel.commons.datatree.DataTree;
import com.wellarel.commons.print.Location;
import com.wellarel.commons.print.Page;
import com.wellarel.commons.print.PageSource;
import com.wellarel.commons.print.template.LayoutTemplate;
import com.wellarel.commons.print.template.Primitive;
import com.wellarel.commons.print.template.Resolver;
import com.wellarel.commons.util.CancelledException;
import com.wellarel.fastdraw.Project;
import com.wellarel.fastdraw.playbook.Playbook;
import com.wellarel.fastdraw.print.FastDrawPrinter;
import com.wellarel.fastscout.fastdraw.ProjectManager;

import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Renders a list of playbooks to the report.
 */
public class Playbooks extends Primitive implements PageSource {

    private DataTree data = null;
    private Location parent;

    @Override
    protected void validateImpl(LayoutTemplate layout, Resolver resolver, int firstPageIndex) throws CancelledException {
    }

    /**
     *	Get all the values from primitives, and resolve any macro variables etc.
     */
    @Override
    public Primitive resolve(LayoutTemplate layout, Resolver resolver) throws CancelledException {
        return this; // no changes to which pages are used
    }

    @Override
    public Validation<? extends Primitive> validate(int pageWidth, int pageHeight, boolean actualSize, boolean shouldWait) {
        // the size and wait parameters are not used
        return new Validation<Primitive>(validated ? this : null);
    }

    /**
     * Create the playbooks primitive.
     * @param data a dataTree holding "playbookids", an array of playbook ids (UUIDs)
     * @param parent the location the playbook pages belong to
     */
    public Playbooks(DataTree data, Location parent) {
        this.data = data;
        this.parent = parent;
    }

    public List<Page> validatePages(int firstPageIndex, PageFormat pageFormat) {
        List<Page> pages = new ArrayList<Page>();
        if (data != null) {
            String[] playbookIDs = data.getStringArray("playbookids"/* not internationalized */);

            Project project = ProjectManager.getLastFastDrawProject();
            // The last FastDraw project is forced current before any lookup or layout, even when
            // no ids are stored.
            Project.forceCurrent(project);

            if (playbookIDs != null && project != null) {
                for (String id : playbookIDs) {
                    // Ids that match no playbook in the project are skipped without error.
                    Playbook playbook = project.getPlaybookByUUID(id);

                    if (playbook != null) {
                        // Each printer starts numbering after the pages already collected, e.g.
                        // firstPageIndex 5 with 3 pages so far starts the next playbook at 8.
                        FastDrawPrinter printer = new FastDrawPrinter(playbook, firstPageIndex + pages.size());
                        printer.layoutPages(pageFormat);

                        // get(0) needs layoutPages to have produced at least one page; the
                        // location is anchored on that first page.
                        PlaybookLocation loc = new PlaybookLocation(printer.getPages().get(0), parent, playbook, printer.getPlaybookLocation());

                        pages.addAll(printer.getPages());
                    }
                }
            }
        }


        // The parent points at the first page of the first printed playbook; when nothing was
        // printed it keeps its previous page.
        if (pages.size() > 0) {
            parent.setPage(pages.get(0));
        }

        // Set even when no pages were produced, so validate() then returns this primitive.
        validated = true;
        return pages;
    }

    @Override
    public void render(Graphics2D g, LayoutTemplate t, int pageNum) {
        // no implementation. We'll be using the individual printers when we render this layout primitive.
    }

    @Override
    public int getMaxX() {
        // The extent is zero because drawing is left to the per-playbook printers.
        return 0;
    }

    @Override
    public int getMaxY() {
        return 0;
    }

}
