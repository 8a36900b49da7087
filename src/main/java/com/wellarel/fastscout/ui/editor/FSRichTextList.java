/*
 * Supplies an FSItemEditor for each list item, set up like the FastScout rich text editor. Each
 * one gets an FSHtmlDocument, calls to RichTextToolbar.updateState on caret moves and focus gain,
 * and FSRichTextEditor.fixedStyles in its style sheet. Its own bold, italic and underline actions
 * are wrapped in RichTextToolbar.AttributeAction. Tooltips and double-clicks go through
 * DataButton, while the DataButton overlay appears only from the BASIC product level up.
 */
package com.wellarel.fastscout.ui.editor;

import com.wellarel.commons.dictionary.ProductLevel;
import com.wellarel.commons.license.License;
import com.wellarel.commons.ui.editor.RichTextList;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.ActionMap;
import javax.swing.JComponent;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.text.StyledDocument;
import javax.swing.text.html.HTMLDocument;

public class FSRichTextList extends RichTextList
{
    @Override
    protected ItemEditor createItemEditor(String text)
    {
        // Every new item editor passes through configureItemEditor before it is returned.
        return configureItemEditor(new FSItemEditor(text));
    }

    class FSItemEditor extends RichTextList.ItemEditor
    {
        FSItemEditor(String text)
        {
            super(text, new FSHtmlDocument());

            // Both listeners hand this item editor to RichTextToolbar.updateState: the caret
            // listener on every move, the focus listener only on gain.
            addCaretListener(new CaretListener()
            {
                @Override
                public void caretUpdate(CaretEvent e)
                {
                    RichTextToolbar.updateState(FSItemEditor.this);
                }
            });

            addFocusListener(new FocusListener()
            {
                @Override
                public void focusGained(FocusEvent e)
                {
                    RichTextToolbar.updateState(FSItemEditor.this);
                }

                @Override
                public void focusLost(FocusEvent e)
                {
                    // nothing
                }
            });

            ActionMap map = getActionMap();

            // map.get runs before map.put, so each wrapper takes the action already bound to the
            // key and then takes its place.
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
        protected String getToolTip(int contextOffsetInDocument)
        {

            return DataButton.getStatTooltip(
                    (StyledDocument) getDocument(), contextOffsetInDocument);
        }

        @Override
        protected JComponent getOverlay()
        {
            // Below the BASIC level, null is returned instead of a DataButton, so the item gets no
            // overlay.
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
        protected boolean handleDoubleClick(int contextOffsetInDocument)
        {
            // A true result from editStat ends the handling; otherwise the list's own double-click
            // behavior runs.
            if (DataButton.editStat(this, contextOffsetInDocument))
            {
                return true;
            }

            return super.handleDoubleClick(contextOffsetInDocument);
        }
    }
}
