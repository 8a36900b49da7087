package com.wellarel.fastscout.ui.editor;

import com.wellarel.commons.ui.HoverButton;
import com.wellarel.commons.ui.editor.HtmlEditor;
import com.wellarel.fastscout.images.Images;
import com.wellarel.fastscout.stats.Query;
import com.wellarel.fastscout.stats.extern.Importer;

import java.awt.event.ActionEvent;
import java.lang.reflect.Field;

import javax.swing.AbstractAction;
import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyledDocument;

/**
 * Toolbar button that opens the stats window to insert a stat.
 */
class DataButton extends HoverButton {
	/**
	 * Attribute key that marks a stat query. Data imported from outside is marked with "extern"
	 * instead.
	 */
	private static final String STAT_ATTRIBUTE = "sql";

	DataButton(final HtmlEditor editor) {
		super("Insert Stat...", Images.getImageIcon("sign_percentage_09.png"), new AbstractAction() {
			public void actionPerformed(ActionEvent ae) {
				// When the editor lacks focus, the caret is moved to the end of the document
				// before the stats window opens.
				if(!editor.hasFocus()) {
					int lastPos = editor.getDocument().getLength();
					editor.setCaretPosition(lastPos);
					editor.requestFocus();
				}
				DataAction.openStatsWindow(editor, null);
			}
		}, false);
		setSize(12, 12);
	}

	private static class StatNode {
		
		final Element el;
		final String qname;
		final String type;

		private StatNode(Element el, String qname, String type) {
			this.el = el;
			this.qname = qname;
			this.type = type;
		}
	}

	/**
	 * Returns null when no stat is at the position. It also returns null for a type other than
	 * STAT_ATTRIBUTE or "extern".
	 */
	static String getStatTooltip(StyledDocument doc, int position) {
		String description = null;
		StatNode node = getStatNode(doc, position);
		if(node!=null) {
			if(node.type.equals(STAT_ATTRIBUTE))
				description = Query.getQueryDescription(node.qname);
			else if(node.type.equals("extern"))
				description = Importer.describeData(node.qname);
		}
		return description;
	}

	/** Opens the stats window for the query the user clicked on, if any; returns whether it did. */
	public static boolean editStat(HtmlEditor editor, int clickPos) {
		StyledDocument sdoc = (StyledDocument) editor.getDocument();
		StatNode node = getStatNode(sdoc, clickPos);
		if(node!=null && STAT_ATTRIBUTE.equals(node.type)) {
			// Only query names starting with "$" can be edited. Other stats and extern data return
			// false.
			if(node.qname.startsWith("$")) {
				// Selects the whole stat element before the window opens with its query.
				editor.getCaret().setDot(node.el.getStartOffset());
				editor.getCaret().moveDot(node.el.getEndOffset());
				DataAction.openStatsWindow(editor, node.qname);
				return true;
			}
		}
		return false;
	}

	/** Extracts the stat information of the character element at the given position via reflection. */
	private static StatNode getStatNode(StyledDocument doc, int position) {
		try {
			Element el = doc.getCharacterElement(position);
			// now reflect into the element's internals to extract the store of attributes
			AttributeSet attr = el.getAttributes();
			Field f = attr.getClass().getSuperclass().getSuperclass().getDeclaredField("attributes");
			f.setAccessible(true);
			Object obj = f.get(attr); // The attribute set with gory details
			f = obj.getClass().getSuperclass().getDeclaredField("attributes");
			f.setAccessible(true);
			Object[] attribArray = (Object[]) f.get(obj);
			for (Object att : attribArray) {
				if (att instanceof SimpleAttributeSet) {
					SimpleAttributeSet tmpAttr = (SimpleAttributeSet) att;
					String statement = (String)tmpAttr.getAttribute(STAT_ATTRIBUTE);
					if(statement!=null)
						return new StatNode(el, statement, STAT_ATTRIBUTE);
					String externSource;
					if((externSource=(String)tmpAttr.getAttribute("extern"))!=null)
						return new StatNode(el, externSource, "extern");
				}
			}
		} catch (Exception e) { /* oh well, couldn't find it */
		}
		return null;
	}
}
