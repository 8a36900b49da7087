/*
 * Edits a single rich-text block stored under the "text" key of a DataTree. Change events from the
 * FSRichTextEditor mark the element dirty. initEditor loads the text and clears dirty, and
 * storeEditor writes it back only while the element is dirty.
 */
package com.wellarel.fastscout.elements;

import com.wellarel.commons.datatree.DataTree;
import com.wellarel.commons.print.template.Primitive;
import com.wellarel.commons.print.template.PrimitiveSet;
import com.wellarel.commons.print.template.Text;
import com.wellarel.commons.ui.editor.HtmlEditor;
import com.wellarel.commons.ui.layout.BorderPanel;
import com.wellarel.fastscout.documents.Document;
import com.wellarel.fastscout.print.template.FastScoutTemplate;
import com.wellarel.fastscout.ui.editor.FSRichTextEditor;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class TextElement extends Element {

    FSRichTextEditor text = new FSRichTextEditor();
    JPanel editorPanel = new BorderPanel(10, 10, text);

    public TextElement(DataTree defaults) {
        super(defaults);

        text.addChangeListener(new ChangeListener() {

            public void stateChanged(ChangeEvent e) {
                setDirty(true);
            }
        });
    }

    @Override
    public JPanel getConfigurationPanel() {
        return null;
    }

    @Override
    public JPanel getEditorPanel() {
        return editorPanel;
    }
    
    @Override
    public void initConfiguration(DataTree t) {}
        
    @Override
    public void storeConfiguration(DataTree t) {}

    ///////////////////////////
    // DEFAULTS MANIPULATION //
    ///////////////////////////
    @Override
    protected void preprocessDefaults(DataTree defaults) {
        //
        // If the defaults are empty then we need to set them.
        //
        if (defaults.isEmpty()) {
            // New defaults start with an empty text entry.
            defaults.put("text", "");
        }
    }

    @Override
    public void initEditor(Document doc, DataTree t) {
        super.initEditor(doc, t);
        // A missing key passes null to the editor.
        text.setText(t.getString("text", null));

        // Cleared after loading so that setting the text does not count as a user edit.
        setDirty(false);
    }

    @Override
    public void storeEditor(DataTree t) {
        if (isDirty()) {
            t.put("text", text.getText());
        }
    }

    @Override
    public boolean isEmpty(DataTree defaults, DataTree current) {
        // Looks only at the defaults: an element is empty when the base check says so or when the
        // default text, reduced to plain text and trimmed, is "".
        return super.isEmpty(defaults , current) || "".equals(HtmlEditor.makePlainText(defaults.getString("text", "")).trim());
    }

    public PrimitiveSet getPrimitiveSet(FastScoutTemplate template, String t) {
        // Looks up this element's print primitive in the template by id.
        return template.getTextElementById(t);
    }

    public Class<? extends Primitive> getPrimitiveClass() {
        return Text.class;
    }

    public String getPrintTopicType() {
        return "text";
    }

    @Override
    public boolean hasText() {
        return true;
    }

    @Override
    public void notifySelected() {
        // Gives the editor keyboard focus when the element is selected.
        text.requestFocusInWindow();
    }

    @Override
    public List<JEditorPane> getEditorPanes() {
        ArrayList<JEditorPane> panes = new ArrayList<JEditorPane>();
        text.listEditorPanes(panes);

        return panes;
    }
}
