/*
 * An editor action that strips text colors and background colors from the current selection of an
 * HtmlEditor backed by an FSHtmlDocument. isApplicable gates it: the selection must be non-empty
 * and must contain an element that hasColor matches. actionPerformed then hands the range to
 * FSHtmlDocument.removeColorAttributes, drops the color-related input attributes so newly typed
 * text is not colored, and refreshes the toolbar state.
 */
package com.wellarel.fastscout.ui.editor;

import com.wellarel.commons.ui.editor.HtmlEditor;

import java.awt.event.ActionEvent;

import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.JTextComponent;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.StyledEditorKit;
import javax.swing.text.html.CSS;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;

/**
 * Removes any colors from the selected text
 */
@SuppressWarnings("hiding")
class ClearColorAction extends HTMLEditorKit.HTMLTextAction {

	/**
	 * Matches an element whose FONT attribute set defines COLOR, or whose SPAN attribute set
	 * defines a CSS background color; the nested set is read by casting the tag's value to
	 * AttributeSet.
	 */
	FSHtmlDocument.ElementPredicate hasColor = new FSHtmlDocument.ElementPredicate() {
		public boolean check(Element el) {
			AttributeSet attr = el.getAttributes();
			return
				(attr.isDefined(HTML.Tag.FONT) && ((AttributeSet)attr.getAttribute(HTML.Tag.FONT)).isDefined(HTML.Attribute.COLOR))
				||
				(attr.isDefined(HTML.Tag.SPAN) && ((AttributeSet)attr.getAttribute(HTML.Tag.SPAN)).isDefined(CSS.Attribute.BACKGROUND_COLOR));
		}
	};

	public ClearColorAction() {
		super("clear-colors");
	}

	public void actionPerformed(ActionEvent ae) {
		JTextComponent comp = getTextComponent(ae);
		// The FSHtmlDocument cast further down depends on isApplicable having already checked the
		// document type.
		if (comp != null && (comp instanceof HtmlEditor) && isApplicable((HtmlEditor)comp)) {
			HtmlEditor ed = (HtmlEditor)comp;
			int start = ed.getSelectionStart();
			int end = ed.getSelectionEnd();
			((FSHtmlDocument)ed.getDocument()).removeColorAttributes(start, end - start);
			MutableAttributeSet input = ((StyledEditorKit)ed.getEditorKit()).getInputAttributes();
			input.removeAttribute(HTML.Tag.FONT);
			input.removeAttribute(HTML.Tag.SPAN);
			input.removeAttribute(CSS.Attribute.BACKGROUND_COLOR);
			input.removeAttribute(CSS.Attribute.COLOR);
			RichTextToolbar.updateState(ed);
		}
	}

	public boolean isApplicable(HtmlEditor ed) {
		// Commands to color text can be applied only when a selection exists
		int start = ed.getSelectionStart();
		int end = ed.getSelectionEnd();
		if(start == end)
			return false;
		// ...and when the selection contains colored elements of an FSHtmlDocument
		if (!(ed.getDocument() instanceof FSHtmlDocument))
			return false;
		FSHtmlDocument doc = (FSHtmlDocument)ed.getDocument();
		return doc.findElement(hasColor, start, end) != null;
	}
}
