/*
 * Custom-painted stats grid, painted top to bottom at one fixed row height: optional group header,
 * column header, player rows, then team and opponent rows. The columns array holds unscaled
 * widths. paintComponent stores a scale that stretches their sum to the component width, and the
 * mouse handler reuses that scale to turn a click into a cell. Before the first paint the scale is
 * 0, so a click finds no column and clears the selection. Row carries colours and font; Cell
 * carries text, a column span and optional links back to its stat column and row.
 */
package com.wellarel.fastscout.stats;

import com.wellarel.commons.ui.Rendering;
import com.wellarel.fastscout.ApplicationFrame;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.Scrollable;

public class StatsTable extends JComponent implements Scrollable {
    /**
     * Painted width divided by the unscaled column sum, recomputed on each paint and read by hit
     * testing.
     */
    private float scale;

    public Row groupHeader;

    public Row columnHeader;

    public List<Row> players = new ArrayList<Row>();

    public Row teamRow;

    public Row opponentRow;

    /**
     * Unscaled width per column position; a cell covers span consecutive entries.
     */
    public Integer[] columns = new Integer[0];

    /**
     * Pixel height of every row, also read by StatsTab for its scroll increments.
     */
    public int rowHeight = 18;

    public static final Color GROUPCOLOR = new Color(0x4F81BD);

    public static final Color COLUMNCOLOR = new Color(0xB8CCE4);

    public static final Color ODDCOLOR = new Color(0xDBE5F1);

    public static final Color EVENCOLOR = new Color(0xFFFFFF);

    public static final Color OPONENTCOLOR = new Color(0xD99795);

    /**
     * Set once at class initialisation: the frame's font at 11 points when a frame with a font
     * exists then, otherwise Arial 11.
     */
    public static final Font plain = ApplicationFrame.getInstance() == null
        || ApplicationFrame.getInstance().getFont() == null ? new Font("Arial", Font.PLAIN, 11) : ApplicationFrame
        .getInstance().getFont().deriveFont(Font.PLAIN, 11f);

    public static final Font bold = ApplicationFrame.getInstance() == null
        || ApplicationFrame.getInstance().getFont() == null ? new Font("Arial", Font.BOLD, 11) : ApplicationFrame
        .getInstance().getFont().deriveFont(Font.BOLD, 11f);

    private Cell selectedCell;

    public StatsTable() {
        this.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {

                // Counts the header rows present (0 to 2) so y can be measured from the first
                // player row.
                int groupHeaderRowSize = 0;
                if (groupHeader != null) {
                    groupHeaderRowSize++;
                }
                if (columnHeader != null) {
                    groupHeaderRowSize++;
                }

                // With both headers and rowHeight 18, a click at y=50 gives yRow=14, which falls
                // in the first player row.
                int yRow = e.getY() - groupHeaderRowSize * rowHeight;
                int xColumn = e.getX();

                int xWidth = 0;
                float xScaledPos = 0;
                // Walks the scaled right edges until x falls before one; xWidth is left at
                // columns.length when x lies past the last edge. Example: columns {100,50} at
                // scale 2 give edges 200 and 300, so x=250 gives index 1.
                for (xWidth = 0; xWidth < columns.length; xWidth++) {
                    xScaledPos += columns[xWidth] * scale;
                    if (xColumn < xScaledPos) {
                        break;
                    }
                }

                if (yRow >= 0 && xWidth < columns.length) {
                    // Rows are tested in painting order: players, then one row that is the team
                    // row if present and otherwise the opponent row, then the opponent row when
                    // both exist. A click below all rows with a valid column leaves the previous
                    // selection unchanged.
                    if (yRow < players.size() * rowHeight) {
                        Row row = players.get(yRow / rowHeight);
                        selectedCell = (xWidth < row.size()) ? row.get(xWidth) : null;
                    }
                    else if (yRow < (players.size() + 1) * rowHeight) {
                        if (teamRow != null) {
                            selectedCell = (xWidth < teamRow.size()) ? teamRow.get(xWidth) : null;
                        }
                        else if (opponentRow != null) {
                            selectedCell = (xWidth < opponentRow.size()) ? opponentRow.get(xWidth) : null;
                        }
                    }
                    else if (yRow < (players.size() + 2) * rowHeight && opponentRow != null) {
                        selectedCell = (xWidth < opponentRow.size()) ? opponentRow.get(xWidth) : null;
                    }
                }
                else {
                    // Clicks on a header, or right of the last column, clear the selection.
                    selectedCell = null;
                }
                repaint();
            }
        });
    }

    public Cell getSelectedCell() {
        return selectedCell;
    }

    /**
     * Does not repaint, unlike clearSelectedCell, so the highlight only changes on the next paint.
     */
    public void setSelectedCell(Cell newSelectedCell) {
        selectedCell = newSelectedCell;
    }

    public void clearSelectedCell() {
        selectedCell = null;
        repaint();
    }

    /**
     * Compares rowName with the first cell's text, checking the team row, then the opponent row,
     * then players in order; the first match wins, and null means no match. Each row checked must
     * hold at least one cell.
     */
    public Row findRow(String rowName) {
        if (teamRow != null && rowName.equals(teamRow.get(0).getText())) {
            return teamRow;
        }
        else if (opponentRow != null && rowName.equals(opponentRow.get(0).getText())) {
            return opponentRow;
        }
        else if (players != null) {
            for (Row r : players) {
                if (rowName.equals(r.get(0).getText())) {
                    return r;
                }
            }
        }
        return null;
    }

    public Dimension getPreferredSize() {
        // Adds 2 for the 1 px border on each side. Example: 10 players, both headers and a team
        // row at rowHeight 18 give 18*13+2 = 236.
        return new Dimension(sum(columns) + 2, rowHeight * (players.size() +
            (groupHeader == null ? 0 : 1) + (columnHeader == null ? 0 : 1) + (teamRow == null ? 0 : 1) +
            (opponentRow == null ? 0 : 1)) + 2
        );
    }

    protected void paintComponent(Graphics g) {
        Rendering.push(g, Rendering.normalRenderingHints);
        // Example: width 600 over a column sum of 300 gives scale 2.
        scale = 1f * getWidth() / (float) sum(columns);
        // Starts at 1 to sit inside the border. Each paintRow returns rowHeight, or 0 for an
        // absent row, so missing rows leave no gap.
        int row = 1;
        row += paintRow(g, groupHeader, row);
        row += paintRow(g, columnHeader, row);
        for (Row player : players) {
            row += paintRow(g, player, row);
        }
        row += paintRow(g, teamRow, row);
        row += paintRow(g, opponentRow, row);
        // The border is drawn last so row fills can't cover it.
        g.setColor(Color.gray);
        g.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
        Rendering.pop(g);
    }

    protected int paintRow(Graphics g, Row row, int y) {
        if (row == null) {
            return 0;
        }
        // x is the scaled start of the current cell, lastx the unscaled end of the columns so far
        int x = 1;
        int lastx = x;
        int column = 0;
        // The whole row is filled first, so cells that draw nothing still show the row colour.
        g.setColor(row.bgcolor);
        g.fillRect(x, y, getWidth(), rowHeight);
        for (Cell cell : row) {
            int dx = sum(columns, column, column + cell.span);
            lastx += dx;
            // Width is the scaled running end minus the current x, so rounding never drifts across
            // cells. Example: scale 1.5 and columns {33,33} give a first cell of 50 from x=1 and a
            // second of 49 from x=51, ending at 100.
            int width = (int) (lastx * scale) - x;
            // A cell covering zero width draws nothing but still advances the column index.
            if (dx > 0) {
                if (selectedCell == cell) {
                    g.setColor(GROUPCOLOR);
                    g.fillRect(x, y, width, rowHeight);
                }
                if (row.boxcolor != null) {
                    g.setColor(row.boxcolor);
                    g.drawRect(x, y, width, rowHeight);
                }
                g.setColor(selectedCell == cell ? Color.white : row.textcolor);
                g.setFont(row.font);
                if (cell.text != null) {
                    // First-column text is left-aligned at x=2; other text is centred in its cell,
                    // with the baseline 4 px above the row bottom.
                    if (column == 0) {
                        g.drawString(cell.text, 2, y + rowHeight - 4);
                    }
                    else {
                        g.drawString(cell.text, x + width / 2 - g.getFontMetrics().stringWidth(cell.text) / 2, y + rowHeight - 4);
                    }
                }
            }
            column += cell.span;
            x += width;
        }
        return rowHeight;
    }

    private int sum(Integer[] a) {
        return sum(a, 0, a.length);
    }

    private int sum(Integer[] a, int i) {
        return sum(a, 0, i);
    }

    /**
     * Sums the half-open range from i1 up to but not including i2.
     */
    private int sum(Integer[] a, int i1, int i2) {
        int result = 0;
        for (int i = i1; i < i2; i++) {
            result += a[i];
        }
        return result;
    }

    /**
     * A row is its list of cells plus drawing style; a null boxcolor means cell outlines are not
     * drawn.
     */
    public static class Row extends ArrayList<Cell> {
        Color bgcolor;

        Color textcolor;

        Color boxcolor;

        Font font;

        public Row(Font font, Color bgcolor, Color textcolor) {
            this.font = font;
            this.bgcolor = bgcolor;
            this.textcolor = textcolor;
        }

        public Row(Font font, Color bgcolor, Color textcolor, Cell... c) {
            this.font = font;
            this.bgcolor = bgcolor;
            this.textcolor = textcolor;
            for (Cell t : c) {
                add(t);
            }
        }

        public Row(Font font, Color bgcolor, Color textcolor, Color boxcolor, Cell... c) {
            this.font = font;
            this.bgcolor = bgcolor;
            this.textcolor = textcolor;
            this.boxcolor = boxcolor;
            for (Cell t : c) {
                add(t);
            }
        }
    }

    /**
     * Only the three-argument constructor sets column and row; other cells leave them null.
     */
    public static class Cell {
        String text;

        int span;

        StatColumns.Column column;

        Row row;

        public Cell(String text) {
            this(text, 1);
        }

        public Cell(String text, StatColumns.Column column, Row row) {
            this(text, 1);
            this.column = column;
            this.row = row;
        }

        public Cell(String text, int span) {
            this.text = text;
            this.span = span;
        }

        public StatColumns.Column getColumn() {
            return column;
        }

        public Row getRow() {
            return row;
        }

        public int getSpan() {
            return span;
        }

        public String getText() {
            return text;
        }
    }

    /**
     * Scrolling steps are one row in both directions, and the table never stretches to the
     * viewport, so the scroll pane scrolls whenever the preferred size exceeds it.
     */
    public Dimension getPreferredScrollableViewportSize() {
        return new Dimension(1200, 400);
    }

    public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
        return rowHeight;
    }

    public boolean getScrollableTracksViewportHeight() {
        return false;
    }

    public boolean getScrollableTracksViewportWidth() {
        return false;
    }

    public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
        return rowHeight;
    }
}
