/*
 * Checks how the layout panels turn their varargs constructor arguments into settings and
 * children, and where their layouts place those children. Each test sizes the panel and calls
 * doLayout itself, so positions can be compared without showing a window.
 */
package com.wellarel.commons.ui.layout;

import static org.junit.Assert.*;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;

import org.junit.Test;

public class LayoutTest {
	@Test
	public void leftSidePanelReadsItsSettingsAndStacksPartsInOrder() {
		JTextField field = new JTextField(5);
		JButton button = new JButton("Go");
		// The string becomes a label and the 20 between components becomes a spacer, which makes
		// four children: label, field, spacer, button. With insets 10 and a gap of 2, the label
		// sits at y 10 and the field at 10 + label height + 2. Both the field and the button span
		// 300 - 2*10 = 280.
		LeftSidePanel panel = new LeftSidePanel(0, 2, true, "Name", field, 20, button);
		panel.setInsets(10);
		panel.setSize(300, 200);
		panel.doLayout();
		Component[] parts = panel.getComponents();
		assertEquals(4, parts.length);
		assertEquals("Name", ((JLabel) parts[0]).getText());
		assertSame(field, parts[1]);
		assertSame(button, parts[3]);
		assertEquals(10, parts[0].getY());
		assertEquals(parts[0].getHeight() + 12, field.getY());
		assertEquals(field.getY() + field.getHeight() + 2 + 20 + 2, button.getY());
		assertEquals(280, field.getWidth());
		assertEquals(280, button.getWidth());
	}

	@Test
	public void rowPanelsTakeLeadingIntegersAsSettingsAndLaterOnesAsGaps() {
		JButton a = new JButton("A"), b = new JButton("B");
		// The leading integers configure the layout, with 10 as the horizontal gap. The 20 that
		// follows is placed among the components as a 20-wide spacer ahead of a.
		FlowPanel flow = new FlowPanel(FlowLayout.CENTER, 10, 0, 20, a, b);
		assertEquals(FlowLayout.CENTER, ((FlowLayout) flow.getLayout()).getAlignment());
		assertEquals(10, ((FlowLayout) flow.getLayout()).getHgap());
		assertEquals(20, flow.getComponent(0).getPreferredSize().width);
		assertSame(a, flow.getComponent(1));

		// Components are pushed to the right and bottom edges, with 5 between them.
		BottomPanel bar = new BottomPanel(2, 5, a, b);
		bar.setSize(200, 100);
		bar.doLayout();
		assertEquals(200, b.getX() + b.getWidth());
		assertEquals(a.getX() + a.getWidth() + 5, b.getX());
		assertEquals(100, a.getY() + a.getHeight());
	}

	@Test
	public void borderPanelPlacesPartsCenterNorthWestSouthEast() {
		// Array order is center, north, west, south, east; a null entry leaves that side empty.
		JLabel[] parts = { new JLabel("c"), new JLabel("n"), null, new JLabel("s"), new JLabel("e") };
		BorderLayout layout = (BorderLayout) new BorderPanel(5, parts).getLayout();
		assertSame(parts[0], layout.getLayoutComponent(BorderLayout.CENTER));
		assertSame(parts[1], layout.getLayoutComponent(BorderLayout.NORTH));
		assertNull(layout.getLayoutComponent(BorderLayout.WEST));
		assertSame(parts[3], layout.getLayoutComponent(BorderLayout.SOUTH));
		assertSame(parts[4], layout.getLayoutComponent(BorderLayout.EAST));
	}

	@Test
	public void matrixColumnsTakeTheirWidestPartAndShareSpareRoomWhenScaled() {
		JLabel shortLabel = new JLabel("x"), longLabel = new JLabel("a much longer label");
		JTextField field = new JTextField(10);
		// Two columns with a gap of 4. Each column is as wide as its widest part: the long label
		// in the first, the ten-column field in the second.
		MatrixPanel matrix = new MatrixPanel(2, 2, 4, 0, shortLabel, new JTextField(3), longLabel, field);
		int labelWidth = longLabel.getPreferredSize().width;
		int prefWidth = matrix.getPreferredSize().width;
		assertEquals(labelWidth + 4 + field.getPreferredSize().width, prefWidth);
		// Width 2*(L + 4 + F) - 4 = 2L + 2F + 4 leaves room for both columns at double width plus
		// one gap. Scaled, the field therefore starts at 2L + 4.
		matrix.setSize(prefWidth * 2 - 4, matrix.getPreferredSize().height);
		matrix.doLayout();
		assertEquals(labelWidth * 2 + 4, field.getX());
		((MatrixLayout) matrix.getLayout()).setScaled(false);
		matrix.doLayout();
		// Unscaled, the columns keep their preferred widths and the spare room stays unused.
		assertEquals(labelWidth + 4, field.getX());
		assertEquals(field.getPreferredSize().width, field.getWidth());
	}
}
