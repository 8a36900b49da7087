/*
 * Stands in for an element whose type could not be used, and shows the given error text in its
 * editor panel. It has no configuration panel, stores nothing and has no print template mapping.
 */
package com.wellarel.fastscout.elements;

import com.wellarel.commons.datatree.DataTree;
import com.wellarel.commons.print.template.Primitive;
import com.wellarel.commons.print.template.PrimitiveSet;
import com.wellarel.commons.ui.layout.JInsetPanel;
import com.wellarel.commons.ui.layout.LeftSidePanel;
import com.wellarel.fastscout.print.template.FastScoutTemplate;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JEditorPane;
import javax.swing.JPanel;

public class UnknownElement extends Element {

    JInsetPanel editorPanel = new LeftSidePanel(0, 0, false);

    public UnknownElement(DataTree defaults, String error) {
        super(defaults);
        // The error text is the only content of the panel.
        editorPanel.add(error);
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

    @Override
    protected void preprocessDefaults(DataTree defaults) {
    }

    @Override
    public void storeEditor(DataTree t) {
    }

    public PrimitiveSet getPrimitiveSet(FastScoutTemplate template, String t) {
        // Returns null, like the primitive class and print topic type below, because this element
        // has no print counterpart.
        return null;
    }

    public Class<? extends Primitive> getPrimitiveClass() {
        return null;
    }

    public String getPrintTopicType() {
        return null;
    }

  @Override
    public List<JEditorPane> getEditorPanes() {
        return new ArrayList<JEditorPane>();
    }
}
