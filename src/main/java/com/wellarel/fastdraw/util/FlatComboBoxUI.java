/*
 * Gives combo boxes a flat look: installUI swaps the border the basic UI installs for a light grey
 * line, and createArrowButton builds an arrow filled with the box's own background and with no
 * border of its own.
 */
package com.wellarel.fastdraw.util;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicArrowButton;
import javax.swing.plaf.basic.BasicComboBoxUI;

/**
 * Combo box look without bevels: a thin grey line round the box and a plain arrow.
 */
public class FlatComboBoxUI extends BasicComboBoxUI {

    @Override
    public void installUI(JComponent c) {
        super.installUI(c);
        // Must come after super.installUI, which assigns comboBox and installs the look-and-feel
        // border that this line then replaces.
        comboBox.setBorder(BorderFactory.createLineBorder(Color.lightGray));
    }

    @Override
    protected JButton createArrowButton() {
        // The null shadow and highlight colours, with the box's background as the fill, leave only
        // the dark grey triangle visible.
        JButton arrow = new BasicArrowButton(BasicArrowButton.SOUTH, comboBox.getBackground(), null, Color.darkGray, null);
        arrow.setBorder(BorderFactory.createEmptyBorder());
        return arrow;
    }
}
