/*
 * Configures the FastScout rich text editor. getEditor supplies an FSHtmlEditor built on an
 * FSHtmlDocument. Its constructor hands the editor to RichTextToolbar.updateState on caret and
 * focus events, wraps new bold, italic and underline actions in RichTextToolbar.AttributeAction,
 * and adds the shared fixedStyles sheet to the document. Tooltips, double-clicks and the overlay
 * all go through DataButton, and FSRichTextList and FSRichTextTable add the same fixedStyles to
 * their documents.
 */
package com.wellarel.fastscout.ui.editor;

import com.wellarel.commons.ui.editor.BoldAction;
import com.wellarel.commons.ui.editor.HtmlEditor;
import com.wellarel.commons.ui.editor.ItalicAction;
import com.wellarel.commons.ui.editor.RichTextEditor;
import com.wellarel.commons.ui.editor.UnderlineAction;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.ActionMap;
import javax.swing.JComponent;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.text.StyledDocument;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.StyleSheet;

/**
 * Rich text editor for the FastScout application.
 */
public class FSRichTextEditor extends RichTextEditor
{
    /**
     * One sheet, built once when the class loads, that this editor, FSRichTextList and
     * FSRichTextTable each add to their own document's style sheet.
     */
    static StyleSheet fixedStyles;

    static
    {
        fixedStyles = new StyleSheet();
        // Text marked with class stat or extern gets the same light grey background, which sets it
        // apart from typed text.
        fixedStyles.addRule(".stat {background-color: #e8e8e8;}");
        fixedStyles.addRule(".extern {background-color: #e8e8e8;}");
    }

    @Override
    protected HtmlEditor getEditor()
    {
        return new FSHtmlEditor();
    }

    protected class FSHtmlEditor extends RichTextEditor.PlainHtmlEditor
    {

        public FSHtmlEditor()
        {
            // The document passed here has to be an HTMLDocument, because getDocument is cast to
            // one further down.
            super(new FSHtmlDocument());

            addCaretListener(new CaretListener()
            {
                @Override
                public void caretUpdate(CaretEvent e)
                {
                    // Called on every caret move, and below on each focus gain, so the toolbar is
                    // given this editor whenever it becomes current or its caret changes.
                    RichTextToolbar.updateState(FSHtmlEditor.this);
                }
            });

            addFocusListener(new FocusListener()
            {
                @Override
                public void focusGained(FocusEvent e)
                {
                    RichTextToolbar.updateState(FSHtmlEditor.this);
                }

                @Override
                public void focusLost(FocusEvent e)
                {
                    // nothing
                }
            });

            ActionMap map = getActionMap();

            // Fresh Bold, Italic and Underline actions, each wrapped in AttributeAction, replace
            // whatever the map held under these keys, so key bindings that name the keys reach the
            // wrappers.
            map.put("font-bold", new RichTextToolbar.AttributeAction(
                    new BoldAction()));
            map.put("font-italic",
                    new RichTextToolbar.AttributeAction(new ItalicAction()));
            map.put("font-underline",
                    new RichTextToolbar.AttributeAction(new UnderlineAction()));

            HTMLDocument h = (HTMLDocument) getDocument();
            h.getStyleSheet().addStyleSheet(fixedStyles);
        }

        @Override
        protected JComponent getOverlay()
        {
            // Unlike the list and table editors, this one returns a DataButton with no
            // product-level check.
            return new DataButton(this);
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
            // A true result from editStat means the double-click at that offset was handled, so
            // the superclass handling is skipped.
            if (DataButton.editStat(this, contextOffsetInDocument))
            {
                return true;
            }

            return super.handleDoubleClick(contextOffsetInDocument);
        }
    }
}
