/*
 * Combo box whose updateUI always installs FlatComboBoxUI, so the flat look stays when the look
 * and feel is updated.
 */
package com.wellarel.fastdraw.util;

import java.util.Vector;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;

/**
 * A combo box drawn with FlatComboBoxUI.
 */
public class FlatComboBox extends JComboBox {

    public FlatComboBox() {
    }

    public FlatComboBox(ComboBoxModel model) {
        super(model);
    }

    public FlatComboBox(Vector<?> items) {
        super(items);
    }

    public FlatComboBox(Object[] items) {
        super(items);
    }

    @Override
    public void updateUI() {
        // Runs again on look and feel changes, replacing any UI the look and feel would give.
        setUI(new FlatComboBoxUI());
    }
}
