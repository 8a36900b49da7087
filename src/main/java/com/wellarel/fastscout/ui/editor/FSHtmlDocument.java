/*
 * An HTMLDocument that adds element search, color stripping and per-key merging of character
 * styles. findElement walks the element tree depth-first over a range, using an ElementPredicate
 * that the caller supplies. removeColorAttributes and setCharacterAttributes follow the same steps
 * under the write lock: they split leaves at the range ends, rewrite each character element while
 * recording undo edits, then fire one changed event and one undoable-edit event. Merging mode
 * sends attributes through mergeAttributes, which consults the mergers that the constructor
 * registers.
 */
package com.wellarel.fastscout.ui.editor;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.swing.event.DocumentEvent;
import javax.swing.event.UndoableEditEvent;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Element;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.html.CSS;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;

/**
 * Extends javax.swing.text.html.HTMLDocument with features needed by our
 * HtmlEditorKit's actions.
 * 
 * Basically provides functionality for finding elements, removing font colors
 * and backgrounds from spans of html text, and merging character attributes.
 */
public class FSHtmlDocument extends HTMLDocument {

	/**
	 * Each merger either sets the CSS property together with its HTML tag or removes both. For
	 * example, a value of "bold", or StyleConstants.Bold with true, adds font-weight bold and a B
	 * tag, while any other value clears both. The StyleConstants key shares the CSS key's merger.
	 */
	public FSHtmlDocument() {
		mergers.put(CSS.Attribute.FONT_WEIGHT, new AttributeMerger() {
			public void merge(MutableAttributeSet mas, Object key, Object value) {
				if (value.toString().equals("bold") || (key == StyleConstants.Bold && value.equals(true))) {
					getStyleSheet().addCSSAttribute(mas, CSS.Attribute.FONT_WEIGHT, "bold");
					mas.addAttribute(HTML.Tag.B, new SimpleAttributeSet());
				} else {
					StyleConstants.setBold(mas, false);
					mas.removeAttribute(CSS.Attribute.FONT_WEIGHT);
					mas.removeAttribute(HTML.Tag.B);
				}
			}});
		mergers.put(StyleConstants.Bold, mergers.get(CSS.Attribute.FONT_WEIGHT));
		
		mergers.put(CSS.Attribute.FONT_STYLE, new AttributeMerger() {
			public void merge(MutableAttributeSet mas, Object key, Object value) {
				if (value.toString().equals("italic") || (key == StyleConstants.Italic && value.equals(true))) {
					getStyleSheet().addCSSAttribute(mas, CSS.Attribute.FONT_STYLE, "italic");
					mas.addAttribute(HTML.Tag.I, new SimpleAttributeSet());
				} else {
					StyleConstants.setItalic(mas, false);
					mas.removeAttribute(CSS.Attribute.FONT_STYLE);
					mas.removeAttribute(HTML.Tag.I);
				}
			}});
		mergers.put(StyleConstants.Italic, mergers.get(CSS.Attribute.FONT_STYLE));

		mergers.put(CSS.Attribute.TEXT_DECORATION, new AttributeMerger() {
			public void merge(MutableAttributeSet mas, Object key, Object value) {
				if (value.toString().equals("underline") || (key == StyleConstants.Underline && value.equals(true))) {
					getStyleSheet().addCSSAttribute(mas, CSS.Attribute.TEXT_DECORATION, "underline");
					mas.addAttribute(HTML.Tag.U, new SimpleAttributeSet());
				} else {
					StyleConstants.setUnderline(mas, false);
					mas.removeAttribute(CSS.Attribute.TEXT_DECORATION);
					mas.removeAttribute(HTML.Tag.U);
				}
			}});
		mergers.put(StyleConstants.Underline, mergers.get(CSS.Attribute.TEXT_DECORATION));
	} 

	public static final HTML.Tag FSDATA = new HTML.Tag("fsdata", false, false) {};  
	
	protected Map<Object,AttributeMerger> mergers = new HashMap<Object,AttributeMerger>();
	
	/**
	 * Returns el if it matches; otherwise it recurses into the children, starting with the child
	 * that holds start and stopping at the first child that begins after end. For example, with
	 * children starting at 0, 8, 15 and 25 and a range of 10–20, it checks the children at 8 and
	 * 15 and stops at 25.
	 */
	private Element checkElement(ElementPredicate pred, Element el, int start, int end) {
		if (el == null)
			return null;
		if (pred.check(el))
			return el;
		for (int i = el.getElementIndex(start); i < el.getElementCount(); i++) {
			Element ci = el.getElement(i);
			if (ci == null)
				continue;
			if (ci.getStartOffset() > end)
				break;
			Element result;
			if ((result = checkElement(pred, ci, start, end)) != null)
				return result;
		}
		return null;
	}

	interface ElementPredicate {
		public boolean check(Element el);
	}

	/** Returns the first Element within start and end matching given criterion. */
	public Element findElement(ElementPredicate pred, int start, int end) {
		return checkElement(pred, getDefaultRootElement(), start, end);
	}

	/** Removes all colors from span of text */
	public void removeColorAttributes(int offset, int length) {
		// An empty range changes nothing and fires no events.
		if (length == 0)
			return;
		try {
			writeLock();
			DefaultDocumentEvent ev = new DefaultDocumentEvent(offset, length, DefaultDocumentEvent.EventType.CHANGE);
			// Try to style the paragraphs - this will create any necessary
			// elements
			buffer.change(offset, length, ev);
			int endOffset = 0x7FFFFFFF;
			// Walks leaf by leaf, jumping each time to the end offset of the current character
			// element.
			for (int ep = offset; ep < offset + length; ep = endOffset) {
				Element elem = getCharacterElement(ep);
				endOffset = elem.getEndOffset();
				// ensure that we always advance
				if (ep == endOffset) {
					break;
				}
				MutableAttributeSet elemAttr = (MutableAttributeSet) elem.getAttributes();
				MutableAttributeSet newAttr = new SimpleAttributeSet(elemAttr);
				// strip out any font colors or span backgrounds
				if(elemAttr.isDefined(HTML.Tag.FONT)) {
					// Works on a copy of the FONT set. For example, FONT {color, face} becomes
					// FONT {face}, while FONT {color} disappears together with the CSS color.
					MutableAttributeSet tempAttr = new SimpleAttributeSet((AttributeSet)elemAttr.getAttribute(HTML.Tag.FONT));
					if(tempAttr.isDefined(HTML.Attribute.COLOR)) {
						tempAttr.removeAttribute(HTML.Attribute.COLOR);
						newAttr.removeAttribute(CSS.Attribute.COLOR);
					}
					if(tempAttr.getAttributeCount()==0) {
						newAttr.removeAttribute(HTML.Tag.FONT);
						newAttr.removeAttribute(CSS.Attribute.COLOR);
					} else {
						newAttr.addAttribute(HTML.Tag.FONT, tempAttr);
					}
				}
				// SPAN gets the same treatment with its CSS background color.
				if(elemAttr.isDefined(HTML.Tag.SPAN)) {
					MutableAttributeSet tempAttr = new SimpleAttributeSet((AttributeSet)elemAttr.getAttribute(HTML.Tag.SPAN));
					if(tempAttr.isDefined(CSS.Attribute.BACKGROUND_COLOR)) {
						tempAttr.removeAttribute(CSS.Attribute.BACKGROUND_COLOR);
						newAttr.removeAttribute(CSS.Attribute.BACKGROUND_COLOR);
					}
					if(tempAttr.getAttributeCount()==0) {
						newAttr.removeAttribute(HTML.Tag.SPAN);
						newAttr.removeAttribute(CSS.Attribute.BACKGROUND_COLOR);
					} else {
						newAttr.addAttribute(HTML.Tag.SPAN, tempAttr);
					}
				}
				// Only elements whose attributes actually changed get an undo entry and an
				// in-place rewrite.
				if (!newAttr.containsAttributes(elemAttr)) {
					ev.addEdit(new AttributeUndoableEdit(elem, newAttr.copyAttributes(), true));
					elemAttr.removeAttributes(elemAttr);
					elemAttr.addAttributes(newAttr);
				}
			}

			// Events fire after every leaf has been rewritten, still under the write lock, and a
			// single undoable edit covers the whole range.
			ev.end();
			fireChangedUpdate(ev);
			fireUndoableEditUpdate(new UndoableEditEvent(this, ev));
		} finally {
			writeUnlock();
		}
	}
	
	@Override
	public void setCharacterAttributes(int offset, int length, AttributeSet s, boolean replace) {
		if (length == 0) {
			return;
		}
		try {
			writeLock();
			DefaultDocumentEvent ev = new DefaultDocumentEvent(offset, length, DefaultDocumentEvent.EventType.CHANGE);

			// We may need to break the content at the end points of the range
			// if a leaf does not exist at that transition point.
			buffer.change(offset, length, ev);
			int endOffset = Integer.MAX_VALUE;
			AttributeSet sCharacter = s;
			// Stop when there are no more elements to process or
			// the entire range has been processed
			for (int ep = offset; ep < offset + length; ep = endOffset) {
				Element elem = getCharacterElement(ep);
				endOffset = elem.getEndOffset();
				// ensure that we always advance
				if (ep == endOffset) {
					break;
				}
				MutableAttributeSet elemAttr = (MutableAttributeSet) elem.getAttributes();
				// Replace mode copies s outright. Merge mode sends a key such as Bold=true through
				// the bold merger, which stores font-weight bold and a B tag instead of the
				// StyleConstants key itself.
				AttributeSet newAttr = replace ? sCharacter.copyAttributes() : mergeAttributes(elemAttr, sCharacter);
				ev.addEdit(new AttributeUndoableEdit(elem, newAttr, replace));
				if (replace) {
					// Clearing first leaves the element holding exactly the new set; in merge mode
					// newAttr already includes the old attributes.
					elemAttr.removeAttributes(elemAttr);
				}
				elemAttr.addAttributes(newAttr);
			}

			ev.end();
			fireChangedUpdate(ev);
			fireUndoableEditUpdate(new UndoableEditEvent(this, ev));
		} finally {
			writeUnlock();
		}
	}

	/**
	 * Copies current, then handles each key of mergeIn. If both sides hold nested attribute sets,
	 * they are merged recursively; otherwise a registered merger handles the key, or the incoming
	 * value overwrites the old one. For example, FONT {face} merged with FONT {color} gives FONT
	 * {face, color}.
	 */
	protected AttributeSet mergeAttributes(final AttributeSet current, final AttributeSet mergeIn) {
		final MutableAttributeSet newAttrs = new SimpleAttributeSet(current);
		final Enumeration<?> aNames = mergeIn.getAttributeNames();

		Object name;
		while (aNames.hasMoreElements()) {
			name = aNames.nextElement();
			if (newAttrs.isDefined(name) && 
					newAttrs.getAttribute(name) instanceof AttributeSet && 
					mergeIn.getAttribute(name) instanceof AttributeSet) {
				newAttrs.addAttribute(name, mergeAttributes(
						(AttributeSet) newAttrs.getAttribute(name),
						(AttributeSet) mergeIn.getAttribute(name)));
			} else {
				final AttributeMerger merger = mergers.get(name);
				if(null != merger) {
					merger.merge(newAttrs, name, mergeIn.getAttribute(name));
				} else { 
					newAttrs.addAttribute(name, mergeIn.getAttribute(name));
				}
			}
		}

		return newAttrs;
	}

	public interface AttributeMerger {
		public void merge(MutableAttributeSet mas, Object name, Object valueIn);
	}
}
