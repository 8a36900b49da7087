/*
 * Draws a grey italic "Search" hint in an empty text field that lacks focus. paintComponent
 * decides on every paint from the text and the focus state, and a focus listener repaints on each
 * focus change, so the hint appears or disappears at once.
 */
package com.wellarel.fastdraw.util;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JTextField;

/**
 * A text field for search terms: while it is empty and not being typed in, it shows "Search" in
 * grey.
 */
public class SearchTextField extends JTextField {

    public SearchTextField(int columns) {
        super(columns);
        addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                repaint();
            }

            @Override
            public void focusLost(FocusEvent e) {
                repaint();
            }
        });
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        // Painted after super.paintComponent so the hint lies on top of the field's background;
        // any typed text suppresses it.
        if (getText().isEmpty() && !isFocusOwner()) {
            Insets insets = getInsets();
            g.setColor(Color.gray);
            g.setFont(getFont().deriveFont(Font.ITALIC));
            // The baseline sits one ascent below the top inset so the hint's top lines up with the
            // inset, e.g. a top inset of 3 and an ascent of 12 put the baseline at 15; the italic
            // font is set only on this Graphics, not on the field.
            g.drawString("Search", insets.left + 2, insets.top + g.getFontMetrics().getAscent());
        }
    }
}
