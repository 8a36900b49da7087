/*
 * A FlatComboBox whose UI is rebuilt on every updateUI with a popup that widens its bounds to
 * popupWidth. The width is read each time the popup is laid out, so a later setPopupWidth applies
 * the next time the list opens.
 */
package com.wellarel.fastdraw.util;

import java.awt.Rectangle;

import javax.swing.plaf.basic.BasicComboPopup;
import javax.swing.plaf.basic.ComboPopup;

/**
 * A flat combo box whose list can open wider than the box, so long items show in full beside a
 * narrow box.
 */
public class SteppedComboBox extends FlatComboBox {

    /**
     * The start value of zero never widens the list, since the popup takes the larger of this and
     * the box width.
     */
    private int popupWidth = 0;

    /** The width the list opens at when the box is narrower. */
    public void setPopupWidth(int width) {
        popupWidth = width;
    }

    @Override
    public void updateUI() {
        // Installing the UI here rather than once keeps the wide popup after a look-and-feel
        // change, which calls updateUI again.
        setUI(new FlatComboBoxUI() {
            @Override
            protected ComboPopup createPopup() {
                return new BasicComboPopup(comboBox) {
                    @Override
                    protected Rectangle computePopupBounds(int px, int py, int pw, int ph) {
                        // E.g. a box 80 wide with popupWidth 200 opens a list 200 wide, while a
                        // box 250 wide keeps its own 250.
                        return super.computePopupBounds(px, py, Math.max(pw, popupWidth), ph);
                    }
                };
            }
        });
    }
}
