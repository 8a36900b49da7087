/*
 * Defines a printable table primitive. XML attribute fields hold raw expressions, which are
 * resolved into a grid of cell strings. The grid comes either from the `cells` expression or from
 * an `in` collection expanded through row or column specifiers. The grid becomes a list of
 * Rectangle blocks, each holding one Text cell per column: the group-header block first, then the
 * column-header row, then body rows. `resolve` builds the blocks, and `validate` then measures
 * column widths and row heights, splitting off a page-sized copy when rows overflow. `render`
 * draws the header blocks plus the body range [startRow, endRow) with separators, and `splitImpl`
 * cuts that range at a vertical offset.
 */
package com.wellarel.commons.print.template;

import com.wellarel.commons.text.HtmlUtils;
import com.wellarel.commons.text.Renderer;
import com.wellarel.commons.util.ArrayList2D;
import com.wellarel.commons.util.CancelledException;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;

public class Table extends Primitive {

    public Table() {
    }

    /**
     * The width set here is overwritten whenever validate or validateImpl recomputes it from
     * widthSpec through processWidth.
     */
    public Table(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /**
     * The width specification of the table
     */
    @Attribute(required = false, name = "width")
    public String widthSpec = null;
    /**
     * Pixel width derived from widthSpec and the available width; column widths are fitted to it
     * less the left and right table margins.
     */
    @CopyValidated
    private int width = 0;

    /**
     * The total height of the table
     */
    @Attribute(required = false)
    public int height = 0;

    @Attribute(required = false)
    public int rowspacing = 0;

    @Attribute(required = false)
    public int colspacing = 0;
    /**
     * Table margins are applied to each side of the table to inset the contents.
     */
    @Attribute(required = false)
    public String tablemargins = "0,0,0,0";
    /**
     * Parsed as four comma-separated integers in java.awt.Insets order (top, left, bottom, right).
     * Fewer than four parts throws ArrayIndexOutOfBoundsException, and non-numeric parts throw
     * NumberFormatException.
     */
    @Attribute(required = false)
    public String cellmargins = "0,0,0,0";

    /**
     * Resolved through report.getFont and also passed by name to each created cell; header cells
     * use it only when headerfont is null.
     */
    @Attribute(required = true)
    public String font;

    /**
     * Applies to the first row when colhead is set and to the first column when rowhead is set.
     */
    @Attribute(required = false)
    public String headerfont;
    @Attribute(required = false)
    public String textcolor;
    @Attribute(required = false)
    public String headertextcolor;
    /**
     * Color for the column headings
     */
    @Attribute(required = false)
    public String headercolor = "FFFFFF";

    /**
     * Color for odd rows
     */
    @Attribute(required = false)
    public String oddcolor = "FFFFFF";

    /**
     * Color for even rows
     */
    @Attribute(required = false)
    public String evencolor = "FFFFFF";

    /**
     * An expression that resolves to the cell contents of the table.
     */
    @Attribute(required = false)
    public String cells;

    /**
     * If the "cells" field is null, then the "item" field can be used in order to specify the
     * item in templating variables that will correspond to an item in the collection.  The rows
     * and columns can then be resolved against this item
     */
    @Attribute(required = false)
    public String item;

    /**
     * If the "cells" field is null, then the "in" field specifies a collection or array of values to place
     * in a table.  "item" can then be used to resolve against it.
     */
    @Attribute(required = false)
    public String in;

    /**
     * Row and column specifiers drive resolveCompoundTable, which expands them once per collection
     * item. They also supply per-column or per-row align and font overrides, and column widths.
     */
    @ElementList(required = false, inline = true, entry = "row")
    public List<Row> rowSpecifiers = new ArrayList<Row>();
    @ElementList(required = false, inline = true, entry = "column")
    public List<Column> columnSpecifiers = new ArrayList<Column>();

    /**
     * If "colheader" is true, then the first row of the table is used as the column headings.
     */
    @Attribute(required = false)
    public String colheader;
    /**
     * If "rowheader" is true, then the first column of the table is used as the row headings.
     */
    @Attribute(required = false)
    public String rowheader;

    /**
     * The column widths.  Unless "scalewidths" is false, they will be scaled proportionately so that
     * the sum of the column widths equals the width of the table less the margins.
     */
    @Attribute(required = false)
    public String colwidths;
    /**
     * Resolved to a boolean in resolve; when false, validateColumnWidths keeps the raw colwidths
     * instead of scaling them.
     */
    @Attribute(required = false)
    public String scalewidths;

    /**
     * Group headers are kept only when groupheaderspans resolves to a non-empty array; each span
     * counts how many columns one header covers.
     */
    @Attribute(required = false)
    public String groupheaders;
    @Attribute(required = false)
    public String groupheaderspans;
    @Attribute(required = false)
    public String groupheadercolor = "FFFFFF";

    /**
     * Thickness in pixels of the vertical lines that render centres on each inner column boundary;
     * zero draws none.
     */
    @Attribute(required = false)
    public int colseparation = 0;
    @Attribute(required = false)
    public String colseparationcolor;
    /**
     * Thickness of the horizontal lines that render centres on the bottom edge of each body row
     * except the last.
     */
    @Attribute(required = false)
    public int rowseparation = 0;
    @Attribute(required = false)
    public String rowseparationcolor;

    @Attribute(required = false)
    public String align = "left";
    @Attribute(required = false)
    public String rowheaderalign;
    @Attribute(required = false)
    public String colheaderalign;

    /**
     * When true, render also draws a row separator under every header block.
     */
    @Attribute(required = false)
    public boolean rowseparationinheader = false;
    @Attribute(required = false)
    public boolean allcaps = false;
    /**
     * Grid of unresolved cell strings, indexed (row, column), built in resolve or validateImpl.
     */
    @CopyValidated
    private ArrayList2D<String> table;
    @CopyValidated
    private boolean colhead;
    @CopyValidated
    private boolean rowhead;
    /**
     * Raw column widths before fitting. When validatedCols has fewer entries than there are
     * columns, every lookup clamps to its last entry, so a single width serves all columns.
     */
    @CopyValidated
    private Integer[] cols;
    @CopyValidated
    private Integer[] validatedCols;
    @CopyValidated
    private boolean scaleWidths = true;
    /**
     * Measured height of each table row, filled by validate or validateImpl.
     */
    @CopyValidated
    private Integer[] rows;
    @CopyValidated
    private String[] groupHeaders;
    @CopyValidated
    private Integer[] groupHeaderSpans;
    /**
     * One Rectangle per displayed row. Block 0 is the group header when groupHeaders is set,
     * followed by the column-header row when colhead is set, then one block per table row.
     */
    @CopyValidated
    private ArrayList<Rectangle> blocks = new ArrayList<Rectangle>();
    @CopyValidated
    public Color textColor;
    @CopyValidated
    public Color headertextColor;
    @CopyValidated
    public Color headerColor;
    @CopyValidated
    public Color oddColor;
    @CopyValidated
    public Color evenColor;
    @CopyValidated
    public Color colseparationColor;
    @CopyValidated
    public Color rowseparationColor;
    @CopyValidated
    public Color groupheaderColor;
    @CopyValidated
    private Insets tableinsets;
    @CopyValidated
    private Insets cellinsets;
    @CopyValidated
    public Font textFont;
    @CopyValidated
    public Font headerFont;
    /**
     * startRow and endRow form the half-open range of body block indices this instance draws.
     * Split pieces share the blocks but carry different ranges, and the first headerRows blocks
     * are drawn by every piece.
     */
    @CopyValidated
    public int startRow = 0;
    @CopyValidated
    public int endRow = 0;
    @CopyValidated
    public int headerRows = 0;
    /**
     * Margins for first-column cells. When rowhead is set, the table's left inset is folded into
     * the cell's left margin, matching validateRow, which starts row-header cells at x 0 and
     * widens them by that inset.
     */
    private String rowHeadMargins;

    /**
     * Builds the blocks with pre-measured Renderer-backed Text cells in one pass: it fits column
     * widths, lays out the group headers, then each row, accumulating height. It sets the same
     * startRow, endRow and headerRows fields as resolve.
     */
    @Override
    public void validateImpl(LayoutTemplate report, Resolver resolver, int availableWidth) throws CancelledException {
        width = processWidth(widthSpec, availableWidth);

        String[] cellArray = resolver.resolveStringArray(cells);
        // A single resolved string becomes a 1x1 grid holding it.
        if (cellArray.length == 1) {
            table = new ArrayList2D<String>(1, 1, cellArray[0]);
        } else {
            table = new ArrayList2D<String>(cellArray);
        }

        colhead = resolver.resolveBoolean(colheader);
        rowhead = resolver.resolveBoolean(rowheader);

        cols = resolver.resolveIntegerArray(colwidths);
        if (groupheaderspans != null) {
            groupHeaderSpans = resolver.resolveIntegerArray(groupheaderspans);
            // Without spans or headers, groupHeaderSpans is cleared, so later code sees no group
            // header block.
            if (groupHeaderSpans.length > 0 && groupheaders != null) {
                groupHeaders = resolver.resolveStringArray(groupheaders);
            } else {
                groupHeaderSpans = null;
            }
        }

        String[] inset = tablemargins.split(",");
        tableinsets = new Insets(Integer.parseInt(inset[0]), Integer.parseInt(inset[1]), Integer.parseInt(inset[2]), Integer.parseInt(inset[3]));
        inset = cellmargins.split(",");
        cellinsets = new Insets(Integer.parseInt(inset[0]), Integer.parseInt(inset[1]), Integer.parseInt(inset[2]), Integer.parseInt(inset[3]));

        // Column widths are scaled to fill the inner width. For example, width 500 with left and
        // right insets of 10 gives p 480; cols [1,2,3] sum to 6, so factor 80 gives widths
        // [80,160,240]. The cast truncates, so the total can fall a few pixels short.
        int p = width - tableinsets.left - tableinsets.right;
        if (cols.length > 0) {
            double factor = (double) p / sum(cols);
            Integer[] sw = new Integer[cols.length];
            for (int i = 0; i < sw.length; i++) {
                sw[i] = (int) (factor * cols[i]);
            }
            validatedCols = sw;
        } else {
            // Without colwidths, every column gets an equal share: p 480 over 4 columns gives 120
            // each.
            validatedCols = new Integer[]{p / table.getColumnCount()};
        }

        textColor = report.getColor(textcolor, resolver);
        headertextColor = report.getColor(headertextcolor, resolver);
        headerColor = report.getColor(headercolor, resolver);
        oddColor = report.getColor(oddcolor, resolver);
        evenColor = report.getColor(evencolor, resolver);
        colseparationColor = report.getColor(colseparationcolor, resolver);
        rowseparationColor = report.getColor(rowseparationcolor, resolver);
        groupheaderColor = report.getColor(groupheadercolor, resolver);
        textFont = report.getFont(font, resolver);
        headerFont = report.getFont(headerfont, resolver);
        
        // Each group header spans groupHeaderSpans[gh] fitted columns, stopping at the last
        // column. With spans [2,1] and widths [80,160,240], the headers are 240 and 240 wide at x
        // left and left+240. The block height is the tallest header plus the top inset.
        if (groupHeaders != null) {
            Rectangle group = new Rectangle();
            group.bgColor = groupheaderColor;
            int x = tableinsets.left;
            int g = 0;
            int mh = 0;
            for (int gh = 0; gh < groupHeaders.length; gh++) {
                int w = 0;
                for (int i = 0; i < groupHeaderSpans[gh] && (g + i) < validatedCols.length; i++) {
                    w += validatedCols[g + i];
                }
                String str = resolver.resolveText(groupHeaders[gh]);
                Renderer r = new Renderer();
                r.setFont(headerFont, report);
                r.setMargins(cellinsets);
                r.setAlignment(align);
                r.setWidth(w);
                r.setHtml(str);
                r.setAllCaps(allcaps);
                r.layout(Integer.MAX_VALUE);
                int h = 1 + r.getHeight();
                group.add(new Text(r, headertextColor, x, tableinsets.top, w, h));
                mh = Math.max(mh, h);
                x += w;
                g += groupHeaderSpans[gh];
            }
            group.height = mh + tableinsets.top;
            group.x = this.x;
            group.y = height;
            group.setWidth(width);
            group.validated = true;
            height += group.height;
            blocks.add(group);
        }

        rows = new Integer[table.getRowCount()];

        // Starts true, so the first row gets evenColor unless it is a header row; the flag flips
        // after every row, empty or not.
        boolean shaded = true;
        int lastRowWithContent = 0;
        for (int r = 0; r < rows.length; r++) {
            Rectangle row = new Rectangle();
            boolean nonEmpty = false;
            int rowheight = 0;
            for (int c = 0; c < table.getColumnCount(); c++) {
                boolean empty = false;
                String str = resolver.resolveText(table.get(r, c));
                if (HtmlUtils.hasContent(str)) {
                    nonEmpty = true;
                } else {
                    str = "<html>&nbsp;";
                    empty = true;
                }

                Renderer renderer = new Renderer();
                // Alignment precedence is the row-header align for column 0, then the
                // column-header align for row 0, then the table align.
                if ((r == 0 && colhead) || (c == 0 && rowhead)) {
                    renderer.setFont(headerFont, report);
                } else {
                    renderer.setFont(textFont, report);
                }
                if (c == 0 && rowhead && rowheaderalign != null) {
                    renderer.setAlignment(rowheaderalign);
                } else if (r == 0 && colhead && colheaderalign != null) {
                    renderer.setAlignment(colheaderalign);
                } else {
                    renderer.setAlignment(align);
                }


                // Width lookup clamped to the last fitted width.
                Integer w = validatedCols[Math.min(c, validatedCols.length - 1)];
                renderer.setWidth(w);
                renderer.setMargins(cellinsets);
                renderer.setHtml(str);
                renderer.setAllCaps(allcaps);
                renderer.layout(Integer.MAX_VALUE);

                int h = 1 + renderer.getHeight();
                // Clear the layout of empty cells to reduce the size.
                if (empty) {
                    renderer.clearLayout();
                }
                // Header-row cells sit below the top inset, and h includes that inset so the row's
                // height covers it.
                if (r == 0 && colhead) {
                    row.add(new Text(renderer, headertextColor, tableinsets.left + sum(validatedCols, c), tableinsets.top, w, h));
                    row.bgColor = headerColor;
                    h += tableinsets.top;
                } else if (c == 0 && rowhead) {
                    row.add(new Text(renderer, headertextColor, tableinsets.left + sum(validatedCols, c), 0, w, h));
                    row.bgColor = headerColor;
                } else {
                    row.add(new Text(renderer, textColor, tableinsets.left + sum(validatedCols, c), 0, w, h));
                    row.bgColor = shaded ? evenColor : oddColor;
                }

                rowheight = Math.max(rowheight, h);
            }
            row.x = x;
            row.y = height;
            row.setWidth(width);
            row.height = rowheight;
            row.validated = true;

            rows[r] = rowheight;
            height += rowheight;

            blocks.add(row);
            shaded = !shaded;
            if (nonEmpty) {
                lastRowWithContent = r;
            }
        }
        // headerRows counts the leading blocks, giving one for a column header plus one for a
        // group header. With both set, table row r is block r+1, so content ending at table row 5
        // gives endRow 7.
        startRow = headerRows = (colhead ? 1 : 0) + ((groupHeaders != null) ? 1 : 0);  // Header rows
        endRow = lastRowWithContent + 1 + ((groupHeaders != null) ? 1 : 0);  // The upper bounds of the validate row to finish.

        // Remove any empty row heights at end
        for (int i = rows.length - 1; i > lastRowWithContent; i--) {
            height -= rows[i];
        }
    }

    /**
     * Builds unmeasured Text cells from the specification; heights and x positions are assigned
     * later by validate and validateRow. Optional attributes are resolved only when set, so
     * colhead, rowhead, cols and scaleWidths otherwise keep their current values. The cells path
     * takes priority over the in/item path.
     */
    @Override
    public Table resolve(LayoutTemplate report, Resolver rs) throws CancelledException {
        super.resolve(report, rs);

        if (colheader != null) {
            colhead = rs.resolveBoolean(colheader);
        }
        if (rowheader != null) {
            rowhead = rs.resolveBoolean(rowheader);
        }
        if (colwidths != null) {
            cols = rs.resolveIntegerArray(colwidths);
        }
        if (scalewidths != null) {
            scaleWidths = rs.resolveBoolean(scalewidths);
        }
        for (Row r : rowSpecifiers) {
            r.resolve(report, rs);
        }
        for (Column c : columnSpecifiers) {
            c.resolve(report, rs);
        }

        if (cells != null) {
            String[] cellArray = rs.resolveStringArray(cells);
            if (cellArray.length == 1) {
                table = new ArrayList2D<String>(1, 1, cellArray[0]);
            } else {
                table = new ArrayList2D<String>(cellArray);
            }
            // The cells path with no colwidths leaves cols empty, which later selects equal widths
            // in validateColumnWidths and 75 per column below.
            if (cols == null) {
                cols = new Integer[0];
            }
        } else {
            // resolveCompoundTable also assigns cols from the specifiers, replacing any resolved
            // colwidths in column mode.
            table = resolveCompoundTable(rs);
        }

        if (groupheaderspans != null) {
            groupHeaderSpans = rs.resolveIntegerArray(groupheaderspans);
            if (groupHeaderSpans.length > 0 && groupheaders != null) {
                groupHeaders = rs.resolveStringArray(groupheaders);
            } else {
                groupHeaderSpans = null;
            }
        }

        if (tablemargins != null) {
            String[] inset = tablemargins.split(",");
            tableinsets = new Insets(Integer.parseInt(inset[0]), Integer.parseInt(inset[1]), Integer.parseInt(inset[2]), Integer.parseInt(inset[3]));
        } else {
            tableinsets = new Insets(0, 0, 0, 0);
        }
        if (cellmargins != null) {
            String[] inset = cellmargins.split(",");
            cellinsets = new Insets(Integer.parseInt(inset[0]), Integer.parseInt(inset[1]), Integer.parseInt(inset[2]), Integer.parseInt(inset[3]));
        } else {
            cellinsets = new Insets(0, 0, 0, 0);
        }

        if (rowhead) {
            // For example, a table left inset of 10 and cell margins "2,4,2,4" give "2,14,2,4".
            rowHeadMargins = cellinsets.top + "," + (tableinsets.left + cellinsets.left) + "," + cellinsets.bottom + "," + cellinsets.right;
        } else {
            rowHeadMargins = (cellmargins != null) ? cellmargins : "0,0,0,0";
        }

        textColor = report.getColor(textcolor, rs);
        headertextColor = report.getColor(headertextcolor, rs);
        headerColor = report.getColor(headercolor, rs);
        oddColor = report.getColor(oddcolor, rs);
        evenColor = report.getColor(evencolor, rs);
        colseparationColor = report.getColor(colseparationcolor, rs);
        rowseparationColor = report.getColor(rowseparationcolor, rs);
        groupheaderColor = report.getColor(groupheadercolor, rs);

        textFont = report.getFont(font, rs);
        headerFont = report.getFont(headerfont, rs);

        // Here x counts columns, not pixels, and widths come from raw cols; validate later
        // replaces them with fitted widths. The first group header uses rowHeadMargins so it lines
        // up with the row-header column.
        if (groupHeaders != null) {
            Rectangle group = new Rectangle();
            group.valign = "fill";
            group.bgColor = groupheaderColor;
            int x = 0;
            for (int gh = 0; gh < groupHeaders.length; gh++) {
                int w = 0;
                for (int i = 0; i < groupHeaderSpans[gh] && (x + i) < cols.length; i++) {
                    w += cols[x + i];
                }

                Text cell = createCell(groupHeaders[gh], w, headerfont, headertextcolor, gh == 0 ? rowHeadMargins : cellmargins, (colheaderalign != null) ? colheaderalign : align);
                cell.resolve(report, rs);
                group.add(cell);
                x += groupHeaderSpans[gh];
            }
            blocks.add(group);
        }

        int lastRowWithContext = 0;
        for (int r = 0; r < table.getRowCount(); r++) {
            Rectangle row = new Rectangle();
            row.valign = "fill";
            boolean nonEmpty = false;
            for (int c = 0; c < table.getColumnCount(); c++) {
                String font = resolveFontForCell(r, c);
                String color = resolveColorForCell(r, c);
                String align = resolveAlignForCell(r, c);
                // Raw width clamped to the last entry, or 75 when no widths exist.
                int colWidth = cols.length > 0 ? cols[Math.min(c, cols.length - 1)] : 75;

                // Column 0 always takes rowHeadMargins; without rowhead, that string equals
                // cellmargins or the zero default.
                Text cell = createCell(table.get(r, c), colWidth, font, color, c == 0 ? rowHeadMargins : cellmargins, align);
                cell.resolve(report, rs);
                // Emptiness is judged after resolving, so an expression that resolves to nothing
                // counts as empty and does not extend endRow.
                if (HtmlUtils.hasContent(cell.content)) {
                    nonEmpty = true;
                } else {
                    cell.content = "<html>&nbsp;";
                }

                row.add(cell);
                
                // Row-header cells get their own background, and the column-header row gets a row
                // background; body row backgrounds are assigned in render.
                if (c == 0 && rowhead) {
                    cell.bgColor = headerColor;
                } else if (r == 0 && colhead){
                    row.bgColor = headerColor;
                }
                
            }
            blocks.add(row);
            if (nonEmpty) {
                lastRowWithContext = r;
            }
        }
        startRow = headerRows = (colhead ? 1 : 0) + ((groupHeaders != null) ? 1 : 0);  // Header rows
        // Trailing rows without content fall outside the body range. For example, content through
        // row 3 of 6 rows gives endRow 4. With no content at all, endRow is 1. A group-header
        // block shifts these by one.
        endRow = lastRowWithContext + 1 + ((groupHeaders != null) ? 1 : 0);  // The upper bounds of the validate row to finish.
        return this;
    }

    /**
     * Precedence: the row-header align for column 0, then the column-header align for row 0, then
     * a column specifier's align, then a row specifier's align, else the table align. For example,
     * cell (0,0) in a table with both headers takes rowheaderalign when set.
     */
    private String resolveAlignForCell(int r, int c) {
        String align;
        align = this.align;

        if (c == 0 && rowhead && rowheaderalign != null) {
            align = rowheaderalign;
        } else if (r == 0 && colhead && colheaderalign != null) {
            align = colheaderalign;
        } else if (c < columnSpecifiers.size() && columnSpecifiers.get(c).align != null) {
            align = columnSpecifiers.get(c).align;
        } else if (r < rowSpecifiers.size() && rowSpecifiers.get(r).align != null) {
            align = rowSpecifiers.get(r).align;
        }

        return align;
    }

    /**
     * Header cells in row 0 or column 0 use headertextcolor when it is set; all other cells use
     * textcolor, and specifiers never affect colour.
     */
    private String resolveColorForCell(int r, int c) {
        String color;
        color = this.textcolor;
        if ((c == 0 && rowhead) || (r == 0 && colhead)) {
            if (headertextcolor != null) {
                color = headertextcolor;
            }
        }

        return color;
    }

    /**
     * Header cells take headerfont or fall back to font, and never reach specifier fonts. Body
     * cells prefer a column specifier's font over a row specifier's.
     */
    private String resolveFontForCell(int r, int c) {
        String font;
        font = this.font;

        if ((r == 0 && colhead) || (c == 0 && rowhead)) {
            if (headerfont != null) {
                font = headerfont;
            }
        } else if (c < columnSpecifiers.size() && columnSpecifiers.get(c).font != null) {
            font = columnSpecifiers.get(c).font;
        } else if (r < rowSpecifiers.size() && rowSpecifiers.get(r).font != null) {
            font = rowSpecifiers.get(r).font;
        }

        return font;
    }

    private ArrayList2D<String> resolveCompoundTable(Resolver rs) throws CancelledException {
        // Requires in and item, plus exactly one of the row or column specifier lists to be
        // non-empty. Any other combination, or an in value that is neither an array nor a
        // Collection, yields a 1x1 message cell with one 200-pixel column.
        if (in != null && item != null && (rowSpecifiers.size() != 0 || columnSpecifiers.size() != 0) && (rowSpecifiers.size() == 0 || columnSpecifiers.size() == 0)) {
            Object obj = rs.resolveObject(in);
            Collection content;
            if (obj instanceof Object[]) {
                content = Arrays.asList((Object[]) obj);
            } else if (!(obj instanceof Collection)) {
                cols = new Integer[]{200};
                return new ArrayList2D<String>(1, 1, new String[]{"Invalid table data"});
            } else {
                content = (Collection) obj;
            }

            ArrayList2D<String> v;
            // Column mode: each item becomes a row, with an optional title row first. The grid
            // starts with r+1 rows and grows one row at a time, so 3 items with colhead give 4
            // rows. An empty collection leaves one blank row.
            if (columnSpecifiers.size() > 0) {
                int r = colhead ? 1 : 0;
                v = new ArrayList2D<String>(r + 1, columnSpecifiers.size());

                cols = new Integer[columnSpecifiers.size()];
                for (int c = 0; c < columnSpecifiers.size(); c++) {
                    Column column = columnSpecifiers.get(c);
                    // Only the leading digits of the spec are used, so "120px" gives 120; a spec
                    // starting with a non-digit yields an empty first part and throws
                    // NumberFormatException.
                    cols[c] = column.widthSpec != null ? Integer.parseInt(column.widthSpec.split("[^0-9]")[0]) : 75;
                    if (colhead) {
                        v.set(0, c, column.title);
                    }
                }

                for (Object o : content) {
                    if (r == v.getRowCount()) {
                        v.insertRowAt(r);
                    }
                    // Binding item to the current element lets each specifier's value expression
                    // resolve against it.
                    rs.put(item, o);
                    for (int c = 0; c < columnSpecifiers.size(); c++) {
                        v.set(r, c, rs.resolveText(columnSpecifiers.get(c).value));
                    }
                    r++;
                }
            } else {
                // Row mode: each item becomes a column, with an optional title column first.
                // Columns are inserted as items arrive, and each column defaults to 75 wide when
                // no colwidths were resolved.
                int c = rowhead ? 1 : 0;
                v = new ArrayList2D<String>(rowSpecifiers.size(), c + 1);

                if (rowhead) {
                    for (int r = 0; r < rowSpecifiers.size(); r++) {
                        v.set(r, 0, rowSpecifiers.get(r).title);
                    }
                }

                for (Object o : content) {
                    if (c == v.getColumnCount()) {
                        v.insertColumnAt(c);
                    }
                    rs.put(item, o);
                    for (int r = 0; r < rowSpecifiers.size(); r++) {
                        v.set(r, c, rs.resolveText(rowSpecifiers.get(r).value));
                    }
                    c++;
                }
                if (cols == null) {
                    cols = new Integer[v.getColumnCount()];
                    Arrays.fill(cols, 75);
                }
            }

            return v;
        } else {
            cols = new Integer[]{200};
            return new ArrayList2D<String>(1, 1, new String[]{"Invalid table specification"});
        }
    }

    /**
     * Creates a text cell with the given content and layout settings.
     */
    private Text createCell(String str, int width, String font, String color, String margins, String align) {
        // Created at 0,0; validateRow assigns the real x and y.
        Text cell = new Text(str, 0, 0, font);
        cell.setWidth(width);
        cell.align = align;
        cell.allcaps = allcaps;
        cell.margins = margins;
        cell.color = color;
        return cell;
    }

    /**
     * Measures rows against availableHeight after fitting column widths. Height starts at the top
     * and bottom insets, then adds the group block and the column-header row (both pushed down by
     * the top inset), then each body row. A table that already validated returns itself unchanged.
     */
    @Override
    public Validation<? extends Table> validate(int availableWidth, int availableHeight, boolean forceSplit, boolean spaceToColumnBreak) {
        if (validated) {
            return new Validation<Table>(this);
        }

        width = processWidth(widthSpec, availableWidth);
        height = tableinsets.top + tableinsets.bottom;

        validateColumnWidths();

        int r = 0;
        // Group header widths are summed from fitted widths per span, so the group block always
        // follows column width changes.
        if (groupHeaders != null) {
            Rectangle group = blocks.get(r++);
            int x = 0;
            Integer[] w = new Integer[group.size()];
            for (int gh = 0; gh < groupHeaders.length; gh++) {
                int tot = 0;
                for (int i = 0; i < groupHeaderSpans[gh] && (x + i) < cols.length; i++) {
                    tot += validatedCols[x + i];
                }
                w[gh] = tot;
                x += groupHeaderSpans[gh];
            }
            int h = validateRow(group, w, y, tableinsets.top);
            height += h;
        }

        rows = new Integer[table.getRowCount()];

        if (colhead) {
            int h = validateRow(blocks.get(r++), validatedCols, y + height, tableinsets.top);
            rows[0] = h;
            height += h;
        }

        for (int i = startRow; i < endRow; i++) {
            int h = validateRow(blocks.get(i), validatedCols, y + height, 0);
            // Block i maps back to table row i-1 when a group block occupies index 0.
            rows[i - (groupHeaders != null ? 1 : 0)] = h;
            height += h;
            if (y + height > availableHeight) {
                Table splitTable;
                // Split out rows that don't fit on this page.
                if (i != startRow && spaceToColumnBreak || forceSplit) {
                    splitTable = (Table) autoCopyFields(true);
                    splitTable.endRow = i;
                    splitTable.height -= h;
                    startRow = i;
                    splitTable.validated = true;
                    return new Validation<Table>(splitTable, false);
                } else {
                    return new Validation<Table>(null);
                }
            }
        }

        validated = true;
        return new Validation<Table>(this);

    }

    /**
     * Specifier columns with a widthSpec are fixed through processWidth and excluded from scaling;
     * the rest share the remaining inner width in proportion to cols. For example, inner width
     * 500, cols [100,100,200], and column 0 fixed at 100 leave 400 for a remaining raw sum of 300.
     * The proportion is 1.333, giving [100,133,266].
     */
    private void validateColumnWidths() {
        int handledWidth = width - tableinsets.left - tableinsets.right;
        int w = handledWidth;
        if (cols.length > 0) {
            validatedCols = new Integer[Math.max(cols.length, columnSpecifiers.size())];
            int widthRemaining = sum(cols);

            // First go through and get a list of fixed columns.  These are not scaled
            if (columnSpecifiers.size() > 0) {
                for (int c = 0; c < columnSpecifiers.size(); c++) {
                    Column column = columnSpecifiers.get(c);
                    if (column.widthSpec != null) {
                        validatedCols[c] = processWidth(column.widthSpec, w);
                        widthRemaining -= cols[c];
                        handledWidth -= validatedCols[c];
                    }
                }
            }

            // The proportion falls back to 1 (raw widths) when scaling is off or no unfixed width
            // remains.
            double proportion = scaleWidths && widthRemaining > 0 ? (double) handledWidth / widthRemaining : 1;
            for (int c = 0; c < cols.length; c++) {
                if (!(c < columnSpecifiers.size() && columnSpecifiers.get(c).widthSpec != null)) {
                    validatedCols[c] = (int) (proportion * cols[c]);
                }
            }

            // Extra columns from specifiers that were left unset or at zero width fall back to 75.
            for (int i = cols.length; i < columnSpecifiers.size(); i++) {
                if (validatedCols[i] == null || validatedCols[i] == 0) {
                    validatedCols[i] = 75;
                }
            }

        } else {
            // Without raw widths, each column gets inner width divided by column count, e.g. 480
            // over 3 gives 160.
            validatedCols = new Integer[]{handledWidth / table.getColumnCount()};
        }
    }

    /**
     * Places cells left to right using widths cw, validates each at table width with unbounded
     * height, and sets the row height to the tallest cell plus toprowinset. It returns that height
     * for the caller's running total.
     */
    private int validateRow(Rectangle row, Integer[] cw, int yOffset, int toprowinset) {
        assert row.size() >= cw.length;

        // With rowhead, the first cell starts at 0 and is widened by the left inset, so its
        // background fills the inset while rowHeadMargins keeps its text aligned.
        int x = rowhead ? 0 : tableinsets.left;
        int rowheight = 0;
        for (int c = 0; c < row.size(); c++) {
            assert row.get(c) instanceof Text;

            Text cell = (Text) row.get(c);
            cell.setWidth(cw[Math.min(c, cw.length - 1)]);
            cell.setX(x);
            if (c == 0 && rowhead) {
                cell.setWidth(cell.getWidth() + tableinsets.left);
            }
            cell.setY(toprowinset); // push down if header row
            cell.validate(width, Integer.MAX_VALUE, false, false);
            rowheight = Math.max(rowheight, cell.getHeight());
            x += cell.getWidth();
        }
        row.x = this.x;
        row.y = yOffset;

        row.setWidth(width);
        row.validated = true;
        row.setHeight(rowheight + toprowinset);
        return row.height;
    }

    /**
     * Draws the header blocks at the table's top, then the body range stacked beneath them,
     * reassigning each block's y. A split piece therefore shows its own rows directly under
     * repeated headers.
     */
    @Override
    public void render(Graphics2D g2, LayoutTemplate report, int v) {
        if (blocks.size() == 0) {
            return;
        }

        int y = this.y;
        for (int h = 0; h < headerRows; h++) {  // Always render header rows
            Rectangle block = blocks.get(h);
            block.y = y;
            block.render(g2, report, width);
            y += block.height;
        }

        int row;
        int rect;
        for (row = startRow; row < endRow; row++) {
            Rectangle block = blocks.get(row);
            block.y = y;
            // Body shading restarts at startRow. With colhead, the first body row gets oddColor
            // and the next evenColor; without colhead, the first gets evenColor. This overrides
            // any background set earlier on these blocks.
            block.bgColor = ((row - startRow) % 2 == (colhead ? 1 : 0)) ? evenColor : oddColor;
            block.render(g2, report, width);
            y += block.height;
        }

        if (colseparation > 0) {
            int group = 0;
            int g = 0;

            g2.setColor(colseparationColor);
            for (int i = 1; i < validatedCols.length; i++) {
                int y2 = this.y + tableinsets.top;
                int height = this.height - tableinsets.top - tableinsets.bottom;
                if (groupHeaders != null) {
                    if (group < groupHeaderSpans.length && i - g == groupHeaderSpans[group]) {
                        group++;
                        g = i;
                    } else {
                        y2 += blocks.get(0).height;
                        height -= blocks.get(0).height;
                    }
                }
                g2.fillRect(x + tableinsets.left + sum(validatedCols, i) - colseparation / 2, y2, colseparation, height);
            }
        }

        if (rowseparation > 0) {
            g2.setColor(rowseparationColor);
            if (rowseparationinheader) {
                for (rect = 0; rect < headerRows; rect++) {
                    Rectangle block = blocks.get(rect);
                    g2.fillRect(x + tableinsets.left, block.y + block.height - rowseparation / 2, width - tableinsets.left - tableinsets.right, rowseparation);
                }
            }
            // Stops one short of endRow so no line is drawn under the last body row.
            for (row = startRow; row < endRow - 1; row++) {
                Rectangle block = blocks.get(row);
                g2.fillRect(x + tableinsets.left, block.y + block.height - rowseparation / 2, width - tableinsets.left - tableinsets.right, rowseparation);
            }
        }

    }

    @Override
    public int getMaxX() {
        return x + width;
    }

    @Override
    public int getMaxY() {
        return y + height;
    }

    /**
     * Null entries would throw NullPointerException on unboxing.
     */
    private int sum(Integer[] a) {
        int sum = 0;
        for (Integer i : a) {
            sum += i;
        }
        return sum;
    }

    /**
     * Sums the first l widths, capped at the array length, giving the x offset of column l:
     * sum([80,160,240], 2) is 240.
     */
    private int sum(Integer[] a, int l) {
        int sum = 0;
        for (int i = 0; i < l && i < a.length; i++) {
            sum += a[i];
        }
        return sum;
    }

    /**
     * Works on a copy whose body range is cut at the row containing height. A first piece with no
     * body rows either keeps one row as a placeholder, shifting the second piece's start by one,
     * or is dropped. An empty second piece is dropped; otherwise it is positioned directly below
     * the first.
     */
    @Override
    protected SplitResult<Table> splitImpl(int height, LayoutTemplate report, boolean usePlaceholder) {
        Table t1 = copy();
        t1.computeHeight();
        Table t2 = t1.doSplit(height);
        if (t1.startRow == t1.endRow) {
            if (usePlaceholder) {
                t1.endRow += 1;
                t2.startRow += 1;
            } else {
                t1 = null;
            }
        }

        if (t2.startRow == t2.endRow) {
            t2 = null;
        } else if (t1 != null) {
            t2.setY(t1.getMaxY());
        }

        return new SplitResult<Table>(t1, t2);
    }

    /**
     * This copy ends at the row containing yOffset; t2 starts at that row and runs to the end of
     * the blocks list, which includes any trailing empty-row blocks beyond the previous endRow.
     */
    private Table doSplit(int yOffset) {
        Table t2 = copy();
        endRow = rowIndexAt(yOffset);
        computeHeight();

        t2.startRow = endRow;
        t2.endRow = blocks.size();
        t2.computeHeight();

        return t2;
    }

    /**
     * Gives the copy its own lists of Row and Column copies; empty specifier lists are left as
     * super.copy produced them.
     */
    @Override
    public Table copy() {
        Table table = (Table) super.copy();
        if (rowSpecifiers.size() > 0) {
            table.rowSpecifiers = new ArrayList<Row>();
            for (Row r : rowSpecifiers) {
                table.rowSpecifiers.add(r.copy());
            }
        }
        if (columnSpecifiers.size() > 0) {
            table.columnSpecifiers = new ArrayList<Column>();
            for (Column c : columnSpecifiers) {
                table.columnSpecifiers.add(c.copy());
            }
        }
        return table;
    }

    /**
     * Sums the header blocks and the body range. Header blocks count only when colhead is set, and
     * table insets are not included.
     */
    private void computeHeight() {
        height = 0;
        if (colhead) {
            for (int i = 0; i < headerRows; i++) {
                Rectangle block = blocks.get(i);
                height += block.height;
            }
        }
        for (int i = startRow; i < endRow; i++) {
            Rectangle block = blocks.get(i);
            height += block.height;
        }
    }

    /**
     * Walks the same cumulative heights as computeHeight and returns the first body block whose
     * bottom passes yOffset. For example, with a 20-pixel header, 30-pixel rows and startRow 1,
     * offset 45 returns 1; an offset inside the header returns startRow, and one past all rows
     * returns endRow.
     */
    public int rowIndexAt(int yOffset) { // Index of the row containing the given vertical offset
        int targetHeight = 0;
        if (colhead) {
            for (int i = 0; i < headerRows; i++) {
                Rectangle block = blocks.get(i);
                targetHeight += block.height;
            }
        }
        for (int i = startRow; i < endRow; i++) {
            Rectangle block = blocks.get(i);
            targetHeight += block.height;
            if (yOffset < targetHeight) {
                return i;
            }
        }
        return endRow;
    }
}
