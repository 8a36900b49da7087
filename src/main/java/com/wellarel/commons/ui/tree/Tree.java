package com.wellarel.commons.ui.tree;

import com.wellarel.commons.ui.Colors;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.Popup;
import javax.swing.PopupFactory;

/**
 * Paints a Node hierarchy one row per visible node. Clicking a node selects it, clicking the
 * icon of a node with children opens or closes it, dragging a draggable node onto another
 * drops it there when the dragged node allows, and the popup trigger goes to the node under
 * the mouse.
 */
public class Tree extends JComponent {
	private Node root;
	private Node selected;
	private int lineheight = 18;
	private int indent = 8;
	private int textGap = 4;
	private int textAscent = 13;
	private boolean drawLines;
	private boolean rootVisible = true;

	private Row dragRow;
	private Row dropRow;
	private boolean dropAllowed;
	private Node popupNode;
	private Popup popupIcon;

	/** A visible node with the parent it is shown under and its depth in rows. */
	private static class Row {
		final Node node;
		final Node parent;
		final int depth;

		Row(Node node, Node parent, int depth) {
			this.node = node;
			this.parent = parent;
			this.depth = depth;
		}
	}

	public Tree() {
		setFocusable(true);
		MouseAdapter mouse = new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				requestFocusInWindow();
				hidePopupIcon();
				Row row = getRowAt(e.getY());
				if (e.isPopupTrigger()) {
					popup(row, e);
				} else if (row != null && e.getButton() == MouseEvent.BUTTON1) {
					int x = getX(row.depth);
					if (!row.node.isLeaf() && e.getX() >= x && e.getX() < x + lineheight) {
						toggleOpen(row.node);
						return;
					}
					if (row.node != selected)
						setSelectedNode(row.node);
					dragRow = row.node.isDraggable() ? row : null;
				}
			}

			public void mouseReleased(MouseEvent e) {
				if (e.isPopupTrigger()) {
					popup(getRowAt(e.getY()), e);
				} else if (dragRow != null && dropRow != null && dropAllowed) {
					dragRow.node.drop(Tree.this, dragRow.parent, dropRow.parent, dropRow.node);
					revalidate();
				}
				dragRow = null;
				dropRow = null;
				setCursor(Cursor.getDefaultCursor());
				repaint();
			}

			public void mouseDragged(MouseEvent e) {
				if (dragRow == null)
					return;
				dropRow = getRowAt(e.getY());
				dropAllowed = dropRow != null && dropRow.node != dragRow.node
						&& dragRow.node.isDropable(Tree.this, dragRow.parent, dropRow.parent, dropRow.node);
				setCursor(dropAllowed ? Cursor.getPredefinedCursor(Cursor.HAND_CURSOR) : Cursor.getDefaultCursor());
				repaint();
			}

			public void mouseMoved(MouseEvent e) {
				Row row = getRowAt(e.getY());
				Node node = row == null ? null : row.node;
				if (node == popupNode)
					return;
				hidePopupIcon();
				popupNode = node;
				Image image = node == null ? null : node.getPopupIcon();
				if (image != null) {
					Point p = getLocationOnScreen();
					popupIcon = PopupFactory.getSharedInstance().getPopup(Tree.this, new JLabel(new ImageIcon(image)),
							p.x + e.getX() + lineheight, p.y + e.getY() / lineheight * lineheight);
					popupIcon.show();
				}
			}

			public void mouseExited(MouseEvent e) {
				hidePopupIcon();
			}
		};
		addMouseListener(mouse);
		addMouseMotionListener(mouse);
	}

	private void hidePopupIcon() {
		if (popupIcon != null)
			popupIcon.hide();
		popupIcon = null;
		popupNode = null;
	}

	/** Selects the node under the popup trigger first, so the node's actions work on it. */
	private void popup(Row row, MouseEvent e) {
		if (row == null)
			return;
		if (row.node != selected)
			setSelectedNode(row.node);
		row.node.notifyPopupTrigger(this, e.getX(), e.getY());
	}

	public void setRoot(Node root) {
		this.root = root;
		revalidate();
		repaint();
	}

	public Node getSelectedNode() {
		return selected;
	}

	/**
	 * Always notifies, even when the node is already selected: selecting a node again makes it
	 * refresh whatever it shows.
	 */
	public void setSelectedNode(Node node) {
		if (selected != null)
			selected.notifyDeselected();
		selected = node;
		if (node != null)
			node.notifySelected();
		repaint();
	}

	public void toggleOpen(Node node) {
		node.setOpen(!node.isOpen());
		revalidate();
		repaint();
	}

	/** The parent of node under the current root, or null for the root or a node not in it. */
	public Node getParent(Node node) {
		return root == null ? null : findParent(root, node);
	}

	private Node findParent(Node parent, Node node) {
		for (Node child : parent) {
			if (child == node)
				return parent;
			Node found = findParent(child, node);
			if (found != null)
				return found;
		}
		return null;
	}

	public void setLineheight(int lineheight) {
		this.lineheight = lineheight;
	}

	public void setIndent(int indent) {
		this.indent = indent;
	}

	public void setTextGap(int textGap) {
		this.textGap = textGap;
	}

	public void setTextAscent(int textAscent) {
		this.textAscent = textAscent;
	}

	public void setDrawLines(boolean drawLines) {
		this.drawLines = drawLines;
	}

	public void setRootVisible(boolean rootVisible) {
		this.rootVisible = rootVisible;
	}

	/** The visible rows, top to bottom. A hidden root still shows its children. */
	private List<Row> getRows() {
		List<Row> rows = new ArrayList<Row>();
		if (root != null) {
			if (rootVisible) {
				addRows(rows, root, null, 0);
			} else {
				for (Node child : root)
					addRows(rows, child, root, 0);
			}
		}
		return rows;
	}

	private void addRows(List<Row> rows, Node node, Node parent, int depth) {
		rows.add(new Row(node, parent, depth));
		if (node.isOpen() && !node.isLeaf()) {
			for (Node child : node)
				addRows(rows, child, node, depth + 1);
		}
	}

	private Row getRowAt(int y) {
		List<Row> rows = getRows();
		int index = y / lineheight;
		return y >= 0 && index < rows.size() ? rows.get(index) : null;
	}

	/**
	 * Left edge of the icon at a depth. A child's icon starts indent pixels right of the centre
	 * of its parent's icon, where the connecting line runs down.
	 */
	private int getX(int depth) {
		return 2 + depth * (lineheight / 2 + indent);
	}

	private int getTextX(int depth) {
		return getX(depth) + lineheight + textGap;
	}

	public Dimension getPreferredSize() {
		List<Row> rows = getRows();
		int width = 0;
		for (Row row : rows)
			width = Math.max(width, getTextX(row.depth) + getFontMetrics(row.node.getFont(this)).stringWidth(row.node.getLabel()) + 4);
		return new Dimension(width, rows.size() * lineheight);
	}

	protected void paintComponent(Graphics g) {
		g.setColor(getBackground());
		g.fillRect(0, 0, getWidth(), getHeight());
		List<Row> rows = getRows();
		// Row index of the latest row at each depth, so a row finds its parent's row.
		List<Integer> lastAtDepth = new ArrayList<Integer>();
		int half = lineheight / 2;
		for (int i = 0; i < rows.size(); i++) {
			Row row = rows.get(i);
			int y = i * lineheight;
			int x = getX(row.depth);
			while (lastAtDepth.size() > row.depth)
				lastAtDepth.remove(lastAtDepth.size() - 1);
			if (drawLines && row.depth > 0) {
				int px = getX(row.depth - 1) + half;
				g.setColor(Color.gray);
				g.drawLine(px, (lastAtDepth.get(row.depth - 1) + 1) * lineheight, px, y + half);
				g.drawLine(px, y + half, x, y + half);
			}
			lastAtDepth.add(i);
			Image icon = row.node.getIcon();
			if (icon != null)
				g.drawImage(icon, x, y, this);
			g.setFont(row.node.getFont(this));
			String label = row.node.getLabel();
			int tx = getTextX(row.depth);
			int tw = g.getFontMetrics().stringWidth(label);
			if (row.node == selected) {
				g.setColor(Colors.selection);
				g.fillRect(tx - 2, y, tw + 4, lineheight);
			}
			if (dropRow != null && dropAllowed && row.node == dropRow.node) {
				g.setColor(Color.red);
				g.drawRect(tx - 2, y, tw + 3, lineheight - 1);
			}
			g.setColor(getForeground());
			g.drawString(label, tx, y + textAscent);
		}
	}
}
