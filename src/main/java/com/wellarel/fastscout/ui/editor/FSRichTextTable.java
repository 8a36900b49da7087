/*
 * Extends the rich text table so that each cell is edited by an FSCellEditor, set up like
 * FastScout's main and list editors. It also adds an external stats import to the table's shared
 * popup menu. The import asks for confirmation and runs ImportDataWizard. On a result, it rebuilds
 * the whole table from the returned data with equal column widths, then fires a table change. Cell
 * editors route tooltips and double-clicks through DataButton and show the DataButton overlay only
 * from the BASIC product level up.
 */
package com.wellarel.fastscout.ui.editor;

import com.wellarel.commons.Commons;
import com.wellarel.commons.dictionary.ProductLevel;
import com.wellarel.commons.license.License;
import com.wellarel.commons.ui.editor.RichTextTable;
import com.wellarel.commons.util.ArrayList2D;
import com.wellarel.fastscout.stats.extern.ImportDataWizard;

import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.Arrays;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.text.StyledDocument;
import javax.swing.text.html.HTMLDocument;

public class FSRichTextTable extends RichTextTable
{
    @Override
    protected CellEditor createCellEditor(String cellID, int baseWidth)
    {
        // configureCellEditor receives every new cell editor before it is returned.
        return configureCellEditor(new FSCellEditor(cellID, baseWidth));
    }

    @Override
    protected void buildSharedPopup(JPopupMenu popupMenu)
    {
        // The superclass items are added first, so the import entry lands after them, behind a
        // separator.
        super.buildSharedPopup(popupMenu);

        // The import entry needs the ADVANCED product level and a fixedRowCount of -1. If either
        // fails, the menu stays as the superclass built it.
        if (License.getInstance().isAtLeastProductLevel(
                ProductLevel.ADVANCED))
        {
            if (fixedRowCount == -1)
            {
                popupMenu.addSeparator();

                popupMenu.add(new AbstractAction("Import External Stats...")
                {
                    @Override
                    public void actionPerformed(ActionEvent e)
                    {
                        // Any answer but Yes, including closing the dialog, returns before the
                        // wizard opens and leaves the table untouched.
                        if (JOptionPane.showConfirmDialog(
                                Commons.getAppFrame(),
                                "<html>Imported stats will replace the entire table."
                                        + "<br><br>Would you like to continue?",
                                Commons.getAppFrame().getName(),
                                JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
                        {
                            return;
                        }

                        ArrayList2D data = new ImportDataWizard(
                                Commons.getAppFrame()).doImport();
                        // A null result from doImport leaves the table as it was.
                        if (data != null)
                        {
                            // One width per imported column, each 100; a 4-column import gives
                            // {100, 100, 100, 100}.
                            Integer[] widths = new Integer[data.getColumnCount()];
                            Arrays.fill(widths, Integer.valueOf(100));

                            // The table is replaced first and the change fired afterward, so
                            // listeners see the new data.
                            setTable(data, widths);
                            fireTableChanged();
                        }
                    }
                });
            }
        }
    }

    class FSCellEditor extends RichTextTable.CellEditor
    {
        FSCellEditor(String cellID, int baseWidth)
        {
            super(cellID, baseWidth, new FSHtmlDocument());

            addCaretListener(new CaretListener()
            {
                @Override
                public void caretUpdate(CaretEvent e)
                {
                    RichTextToolbar.updateState(FSCellEditor.this);
                }
            });

            addFocusListener(new FocusListener()
            {
                @Override
                public void focusGained(FocusEvent e)
                {
                    RichTextToolbar.updateState(FSCellEditor.this);
                }

                @Override
                public void focusLost(FocusEvent e)
                {
                    // nothing
                }
            });

            ActionMap map = getActionMap();

            // Each key's current action is read with map.get before put replaces it with a wrapper
            // around that same action.
            map.put("font-bold", new RichTextToolbar.AttributeAction(
                    map.get("font-bold")));
            map.put("font-italic",
                    new RichTextToolbar.AttributeAction(
                            map.get("font-italic")));
            map.put("font-underline",
                    new RichTextToolbar.AttributeAction(
                            map.get("font-underline")));

            HTMLDocument h = (HTMLDocument) getDocument();
            h.getStyleSheet().addStyleSheet(FSRichTextEditor.fixedStyles);
        }

        @Override
        protected JComponent getOverlay()
        {
            // Below the BASIC level, null is returned, so the cell gets no DataButton overlay.
            if (License.getInstance().isAtLeastProductLevel(
                    ProductLevel.BASIC))
            {
                return new DataButton(this);
            }
            else
            {
                return null;
            }
        }

        @Override
        protected String getToolTip(int contextOffsetInDocument)
        {
            return DataButton.getStatTooltip(
                    (StyledDocument) getDocument(), contextOffsetInDocument);
        }

        @Override
        protected boolean handleDoubleClick(int contextOffsetInDocument)
        {
            // A true result from editStat consumes the double-click; otherwise the cell's default
            // handling runs.
            if (DataButton.editStat(this, contextOffsetInDocument))
            {
                return true;
            }

            return super.handleDoubleClick(contextOffsetInDocument);
        }
    }
}
