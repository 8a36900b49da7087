/*
 * Edits a rich-text list of items for a topic and tracks edits with the element's dirty flag.
 * initEditor loads the items, per-item levels, bullet style and number format from a configuration
 * tree and then clears the flag. Change events from the list set the flag again, and storeEditor
 * writes the values back only while it is set. For printing, the element supplies the list
 * primitive set that the template holds under the given id.
 */
package com.wellarel.fastscout.elements;

import com.wellarel.commons.datatree.DataTree;
import com.wellarel.commons.print.template.List;
import com.wellarel.commons.print.template.Primitive;
import com.wellarel.commons.print.template.PrimitiveSet;
import com.wellarel.commons.ui.editor.HtmlEditor;
import com.wellarel.commons.ui.layout.BorderPanel;
import com.wellarel.fastscout.documents.Document;
import com.wellarel.fastscout.print.template.FastScoutTemplate;
import com.wellarel.fastscout.ui.editor.FSRichTextList;

import java.util.ArrayList;

import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ListElement extends Element {

	FSRichTextList list = new FSRichTextList();
	JPanel editorPanel = new BorderPanel(10, 10, list);


	public ListElement(DataTree topicTree) {
		super(topicTree);
		editorPanel.setOpaque(false);
		// Any change reported by the list marks the element dirty, which is what lets storeEditor
		// save it.
		list.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				setDirty(true);
			}
		});
	}

	public FSRichTextList getRichTextList() {
		return list;
	}

	public JPanel getConfigurationPanel() {
		return null;
	}

	public JPanel getEditorPanel() {
		return editorPanel;
	}

	public void initConfiguration(DataTree config) {

	}

	public void storeConfiguration(DataTree config) {

	}

	public void initEditor(Document doc, DataTree config) {
		super.initEditor(doc, config);
		// A missing "list" key yields an empty array, and a missing "bulleted" key means bulleted.
		list.setList(config.getStringArray("list", new String[0]));
		list.setItemLevels(config.getIntegerArray("itemLevels"));
		list.setBulleted(config.getBoolean("bulleted", true));
		list.setNumberFormat(config.getString("numberFormat"));
		// Cleared last so that the values just loaded are not counted as an edit by the change
		// listener.
		setDirty(false);
	}

	public void storeEditor(DataTree config) {
		if(isDirty()) {
			config.put("list", list.getList());
			config.put("itemLevels", list.getItemLevels());
			config.put("bulleted", list.isBulleted());
			// "numbered" is always written as the opposite of "bulleted", so the two keys never
			// disagree.
			config.put("numbered", !list.isBulleted());
			config.put("numberFormat", list.getNumberFormat());
		}
	}

	protected void preprocessDefaults(DataTree config) {
		// A configuration with no keys gets an empty item array, so later reads find a list.
		if(config.isEmpty()) {
			config.put("list", new String[0]);
		}
	}

	/**
	 * The bullet setting is read from the stored trees, but the items are read from the live
	 * editor.
	 */
	public boolean isEmpty(DataTree topicTree, DataTree defaultsTree) {
		if(super.isEmpty(topicTree, defaultsTree)) {
			return true;
		}
		// compare bulleted.  If bulleted has changed then we CANNOT
		// simply override the defaults -- they must be treated like
		// explicit overrides
		if(!topicTree.getBoolean("bulleted", true).equals(
			defaultsTree.getBoolean("bulleted", true))) {
			return false;
		}
		String[] list = this.list.getList();
		for(String item : list) {
			// An item counts as blank when its makePlainText result is empty after trim. Items ""
			// and "  " both pass, and one item with visible text makes the list non-empty.
			if(!"".equals(HtmlEditor.makePlainText(item).trim())) {
				return false;
			}
		}
		return true;
	}

	public PrimitiveSet getPrimitiveSet(FastScoutTemplate template, String id) {
		return template.getListElementById(id);
	}

	public Class<? extends Primitive> getPrimitiveClass() {
		return List.class;
	}

	public String getPrintTopicType() {
		return "list";
	}

	public boolean hasList() {
		return true;
	}

	public void notifySelected() {
		list.requestFocusInWindow();
	}

	public java.util.List<JEditorPane> getEditorPanes() {
		ArrayList<JEditorPane> result = new ArrayList<JEditorPane>();
		list.listEditorPanes(result);
		return result;
	}
}
