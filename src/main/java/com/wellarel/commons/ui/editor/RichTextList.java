/*
 * Edits a vertical list of rich-text items, each an HTML editor laid out on a custom scrollable
 * panel. A left gutter on that panel shows painted bullets or computed numbers. Item order is the
 * panel's child order, and nesting levels live in a parallel integer list indexed the same way.
 * Insert, remove and level-setting methods keep the two aligned, then refresh layout and notify
 * change listeners. Keys in each item split, merge, navigate and indent items, while gutter mouse
 * gestures select whole items that a transfer handler copies, moves, drags or pastes. During a
 * drag a red separator becomes an extra child, so index lookups step past it while dragging is
 * flagged.
 */
package com.wellarel.commons.ui.editor;

import com.wellarel.commons.Commons;
import com.wellarel.commons.text.HtmlUtils;
import com.wellarel.commons.ui.Colors;
import com.wellarel.commons.ui.MouseMultiAdapter;
import com.wellarel.commons.util.UnhandledExceptionHandler;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.FocusManager;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextPane;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.TransferHandler;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;
import javax.swing.text.DefaultCaret;
import javax.swing.text.StyledEditorKit;
import javax.swing.text.View;
import javax.swing.text.html.HTMLDocument;

/**
 * Root component with the scroll pane centered; its public methods work in item indices and hide
 * the drop indicator through getItemAt and getItemCount.
 */
public class RichTextList extends JPanel {
    /**
     * Loaded once in the static initializer and used only for the label of the advanced numbering
     * menu entry.
     */
    private static ResourceBundle resourceBundle;
    /**
     * Gutter width: mouse handlers treat points with x up to 25 as gutter hits, and item preferred
     * widths subtract it from the viewport width.
     */
    private static final int LABEL_WIDTH = 25;
    private static final int INDENT = 25;
    /**
     * The left inset equals one indent, so a level 0 item starts at x=25 and its label is painted
     * in the 25 pixels before it.
     */
    private static final Insets INSETS = new Insets(1, INDENT, 1, 1);
    /**
     * Highest level Tab can reach, so levels run from 0 to 6.
     */
    private static final int LEVEL_LIMIT = 6;
    /**
     * Comma-separated per-level label patterns; ItemCounter.getCurrent shows how each character of
     * a pattern is rendered.
     */
    private static final String DEFAULT_FORMAT = "1.,A,1),a,.,";
    private boolean bulleted;
    private BulletPanel panel;
    private JScrollPane scroll;
    /**
     * Entry i is the level of item i; the list may be shorter than the item count, and missing
     * entries read as level 0.
     */
    private ArrayList<Integer> itemLevels;
    /**
     * Reset and advanced once per item on every gutter paint, so labels always follow the current
     * order and levels.
     */
    private ListItemNumerator numerator;
    private boolean numberFormatSupported;
    /**
     * True while the drop monitor runs, which is when dropIndicator may be a child of the panel
     * and index math must skip it.
     */
    private boolean isDragging;
    private boolean isDragOrigin;
    /**
     * Marks a paste in progress so canImport does not start the drag drop monitor.
     */
    private boolean isPasting;
    /**
     * Child index where the drop indicator sits, or -1 when it is not placed.
     */
    private int dropRow;
    private JSeparator dropIndicator;
    private EventListenerList listeners;

    public RichTextList() {
        super(new BorderLayout());
        bulleted = false;
        panel = new BulletPanel();
        scroll = new JScrollPane(panel);
        itemLevels = new ArrayList<Integer>();
        // Lists start with a default numbering pattern; setNumberFormat("") removes it and falls
        // back to plain numbers.
        numerator = new ListItemNumerator("1.,A,1),a,.,");
        numberFormatSupported = true;
        dropRow = -1;
        dropIndicator = new JSeparator();
        dropIndicator.setForeground(Color.red);
        listeners = new EventListenerList();
        panel.setOpaque(true);
        panel.setBackground(Color.white);
        add(scroll, "Center");
        // One empty item from the start, so the list is never shown with zero items.
        panel.add(createItemEditor(""));
        // Focus given to the list itself is handed to the bullet panel, which owns the clipboard
        // and select-all key bindings.
        addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                if (!isAncestorOf(e.getComponent()))
                    panel.requestFocusInWindow();
            }
        });
    }

    protected ItemEditor createItemEditor(String html) {
        return configureItemEditor(new ItemEditor(html));
    }

    /**
     * Every item built through createItemEditor passes here, so edits inside an item reach this
     * list's change listeners with the item's own event; overrides of createItemEditor need to
     * keep calling this.
     */
    protected ItemEditor configureItemEditor(final ItemEditor ie) {
        ie.addChangeListener(new ChangeListener() {
            public void stateChanged(final ChangeEvent e) {
                forwardChaneEvent(e);
            }
        });
        return ie;
    }

    /**
     * Two kinds of selection exist: a whole-item flag set from the gutter, and text selection
     * inside an editor. Flags are always cleared, but text selection is collapsed only in editors
     * without focus, so the item being typed in keeps its selection.
     */
    public void clearSelection() {
        Component[] componentArr = panel.getComponents();
        int arrLength = componentArr.length;
        for (int idx = 0; idx < arrLength; idx++) {
            Component c = componentArr[idx];
            ItemEditor ie = c instanceof ItemEditor ? (ItemEditor) c : null;
            if (ie != null) {
                if (ie.isSelected()) {
                    ie.setSelected(false);
                } else if (ie.getSelectionEnd() != ie.getSelectionStart() && !ie.hasFocus()) {
                    ie.setSelectionEnd(ie.getSelectionStart());
                }
            }
        }
    }

    /**
     * Counts whole-item selections only; the drop indicator is skipped by the instanceof test.
     */
    public int getSelectionCount() {
        int cnt = 0;
        for (Component c : panel.getComponents()) {
            if (c instanceof ItemEditor && ((ItemEditor) c).isSelected()) {
                cnt++;
            }
        }
        return cnt;
    }

    /**
     * Scans by item index through getItemAt, so the drop indicator is never counted; returns null
     * when nothing is selected.
     */
    public ItemEditor getFirstSelectedItem() {
        for (int i = 0; i < getItemCount(); i++) {
            if (getItemAt(i).isSelected()) {
                return getItemAt(i);
            }
        }
        return null;
    }

    public ItemEditor getLastSelectedItem() {
        for (int i = getItemCount() - 1; i >= 0; i--) {
            if (getItemAt(i).isSelected()) {
                return getItemAt(i);
            }
        }
        return null;
    }

    public boolean isNumberFormatSupported() {
        return numberFormatSupported;
    }

    public void setNumberFormatSupported(boolean numberFormatSupported) {
        this.numberFormatSupported = numberFormatSupported;
    }

    /**
     * Adds three check entries for list style. Choosing Bulleted or Numbered also clears any
     * custom format, and every entry fires a change event after acting.
     */
    public void buildPopup(JPopupMenu menu) {
        menu.add(new JCheckBoxMenuItem("Bulleted", isBulleted()) {
            {
                addItemListener(new ItemListener() {
                    public void itemStateChanged(final ItemEvent e) {
                        setBulleted(isSelected());
                        setNumberFormat("");
                        fireChangeEvent();
                    }
                });
            }
        });
        // True when a custom number format is set; Numbered shows checked only when the list is
        // neither bulleted nor custom-formatted.
        boolean fmt = getNumberFormat() != null && getNumberFormat().length() > 0;
        menu.add(new JCheckBoxMenuItem("Numbered", !isBulleted() && !fmt) {
            {
                addItemListener(new ItemListener() {
                    public void itemStateChanged(final ItemEvent e) {
                        setBulleted(!isSelected());
                        setNumberFormat("");
                        fireChangeEvent();
                    }
                });
            }
        });
        menu.add(new JCheckBoxMenuItem(resourceBundle.getString("advanced.numbering"), fmt) {
            {
                addItemListener(new ItemListener() {
                    public void itemStateChanged(final ItemEvent e) {
                        // Hands this list to ListNumberFormatSelection and then notifies
                        // listeners.
                        new ListNumberFormatSelection(RichTextList.this);
                        fireChangeEvent();
                    }
                });
            }
        });
    }

    public void addChangeListener(final ChangeListener listener) {
        listeners.add(ChangeListener.class, listener);
    }

    public void removeChangeListener(final ChangeListener listener) {
        listeners.remove(ChangeListener.class, listener);
    }

    /**
     * EventListenerList keeps class and listener pairs in one flat array, hence the step of 2 and
     * the listener read at idx + 1.
     */
    protected void forwardChaneEvent(final ChangeEvent e) {
        Object[] ll = listeners.getListenerList();
        for (int idx = 0; idx < ll.length; idx += 2) {
            if (ll[idx].equals(ChangeListener.class)) {
                ((ChangeListener) ll[idx + 1]).stateChanged(e);
            }
        }
    }

    protected void fireChangeEvent() {
        forwardChaneEvent(new ChangeEvent(this));
    }

    /**
     * Picks who builds the popup. An item invoker shows its own menu; otherwise the first selected
     * item shows it, then the focused item. A panel-level menu is built here only when none of
     * those applies.
     */
    public void showPopup(Component invoker, Point point) {
        if (invoker instanceof ItemEditor) {
            ((ItemEditor) invoker).showPopup(invoker, point);
        } else if (getSelectionCount() > 0) {
            getFirstSelectedItem().showPopup(invoker, point);
        } else {
            Component keyboardFocus = FocusManager.getCurrentKeyboardFocusManager().getPermanentFocusOwner();
            if (keyboardFocus instanceof ItemEditor) {
                ((ItemEditor) keyboardFocus).showPopup(invoker, point);
            } else {
                JPopupMenu menu = new JPopupMenu();
                // The paste entry is offered only when TransferHelper reports list content on the
                // clipboard.
                if (TransferHelper.checkClipboard(2) && TransferHelper.isList()) {
                    menu.add(new AbstractAction("Paste List Items") {
                        public void actionPerformed(final ActionEvent e) {
                            // The source is reset to the panel so the shared paste action
                            // dispatches to the panel's ListTransferHandler.
                            e.setSource(panel);
                            TransferHandler.getPasteAction().actionPerformed(e);
                        }
                    });
                }
                menu.add(new AbstractAction("Add New Item") {
                    public void actionPerformed(final ActionEvent e) {
                        insertItemAt(getItemCount(), "").requestFocusInWindow();
                    }
                });
                menu.addSeparator();
                buildPopup(menu);
                menu.show(invoker, point.x, point.y);
            }
        }
    }

    public String[] getList() {
        // The drop indicator is subtracted when it is a child, so the array holds one text per
        // item editor in child order.
        String[] items = new String[panel.getComponentCount() - (dropIndicator.getParent() == panel ? 1 : 0)];
        int i = 0;
        for (Component c : panel.getComponents()) {
            if (c instanceof ItemEditor) {
                items[i++] = ((ItemEditor) c).getText();
            }
        }
        return items;
    }

    /**
     * Null entries are skipped; when nothing is added (empty array or all nulls), a single empty
     * item is added so the panel keeps one item. Levels are cleared, so callers wanting nesting
     * use the two-argument overload.
     */
    public void setList(String[] items) {
        panel.removeAll();
        ItemEditor ie = createItemEditor("");
        for (String item : items) {
            if (item != null) {
                ie = (ItemEditor) panel.add(createItemEditor(item));
            }
        }
        if (panel.getComponentCount() == 0) {
            panel.add(ie);
        }
        itemLevels.clear();
        refresh();
    }

    public void setList(String[] items, Integer[] levels) {
        setList(items);
        setItemLevels(levels);
    }

    public Integer[] getItemLevels() {
        return itemLevels.toArray(new Integer[itemLevels.size()]);
    }

    public void setItemLevels(Integer[] levels) {
        itemLevels.clear();
        // Null levels leave every item at level 0; otherwise index i of the array becomes item i's
        // level.
        if (levels != null) {
            itemLevels.addAll(Arrays.asList(levels));
        }
        refresh();
    }

    public String getNumberFormat() {
        String fmt = numerator.getFormat();
        return fmt == null ? "" : fmt;
    }

    /**
     * Null and "" both clear the custom format, after which getNumberFormat returns "" and
     * painting uses bare numbers.
     */
    public void setNumberFormat(String format) {
        numerator.setFormat(format == null || format.equals("") ? null : format);
    }

    /**
     * Pads itemLevels with zeros up to index only when needed; a level of 0 past the stored list
     * is skipped because missing entries already read as 0. With two stored levels [a,b],
     * setItemLevel(4,1) gives [a,b,0,0,1], while setItemLevel(5,0) changes nothing and fires no
     * event.
     */
    public void setItemLevel(int index, int level) {
        if (index < itemLevels.size() || level > 0) {
            itemLevels.ensureCapacity(index);
            while (index >= itemLevels.size()) {
                itemLevels.add(0);
            }
            itemLevels.set(index, level);
            getItemAt(index).invalidate();
            fireChangeEvent();
            refresh();
        }
    }

    public int getItemLevel(int index) {
        if (index < itemLevels.size()) {
            return itemLevels.get(index);
        }
        return 0;
    }

    /**
     * True when no item has content as judged by HtmlUtils.hasContent; a paste uses this to decide
     * whether to adopt the source list's style.
     */
    private boolean isEmpty() {
        boolean empty = true;
        for (int i = 0; i < getItemCount(); i++) {
            if (HtmlUtils.hasContent(getItemAt(i).getText())) {
                empty = false;
                break;
            }
        }
        return empty;
    }

    public int getItemCount() {
        // While dragging, the drop indicator is an extra child and is left out of the count.
        return panel.getComponentCount() - (isDragging ? 1 : 0);
    }

    /**
     * Compares against raw panel children, so while the drop indicator sits before comp the
     * returned index counts it.
     */
    public int getIndexOf(final JComponent comp) {
        for (int i = 0; i < panel.getComponentCount(); i++) {
            if (panel.getComponent(i) == comp) {
                return i;
            }
        }
        return -1;
    }

    public JTextPane insertItemAt(int index, String item) {
        ItemEditor ie = createItemEditor(item);
        panel.add(ie, index);
        // The level list grows only when index falls inside it, or when appending directly after a
        // nested item; the new entry copies the level of the item before it, or 0 at the top.
        // Levels [0,1] with an insert at 2 become [0,1,1]; levels [0,0] with an insert at 2 stay
        // unchanged.
        if (itemLevels.size() > index || index > 0 && itemLevels.size() == index && itemLevels.get(index - 1) > 0) {
            itemLevels.add(index, index > 0 ? itemLevels.get(index - 1) : 0);
        }
        fireChangeEvent();
        refresh();
        return ie;
    }

    public void removeItemAt(int index) {
        panel.remove(index);
        if (itemLevels.size() > index) {
            itemLevels.remove(index);
        }
        // Removing the last item puts a fresh empty one in its place, so the list never ends up
        // empty.
        if (panel.getComponentCount() == 0) {
            panel.add(createItemEditor(""));
        }
        fireChangeEvent();
        refresh();
    }

    public void refresh() {
        // Invalidating the panel and validating the scroll pane makes BulletPanel.doLayout run
        // again with the current levels.
        panel.invalidate();
        scroll.validate();
        panel.repaint();
    }

    public ItemEditor getItemAt(int index) {
        // skip over the drop indicator while dragging
        if (isDragging && dropRow > -1 && dropRow <= index) {
            index++;
        }
        // With dropRow 2 while dragging, item index 2 maps to child 3, just past the indicator.
        return (ItemEditor) panel.getComponent(index);
    }

    public boolean isBulleted() {
        return bulleted;
    }

    public void setBulleted(final boolean bulleted) {
        this.bulleted = bulleted;
        // Repaints so gutter labels switch between bullets and numbers.
        repaint();
    }

    /**
     * Appends every item editor to the caller's list in display order.
     */
    public void listEditorPanes(List<JEditorPane> textFields) {
        for (Component component : panel.getComponents()) {
            if (component instanceof JEditorPane) {
                textFields.add((JEditorPane) component);
            }
        }
    }

    /**
     * Demo frame: starts with three bulleted items and has buttons to add an item or delete the
     * current one.
     */
    public static void main(String[] args) {
        final JFrame jfrm = new JFrame("RichTextList Test");
        JPanel panel = new JPanel(new FlowLayout());
        final RichTextList list = new RichTextList();
        list.setBulleted(true);
        list.insertItemAt(0, "");
        list.insertItemAt(0, "");
        list.insertItemAt(0, "");
        panel.add(new JButton(new AbstractAction("Add") {
            public void actionPerformed(final ActionEvent e) {
                list.insertItemAt(list.getItemCount(), "");
            }
        }));
        panel.add(new JButton(new StyledEditorKit.StyledTextAction("Delete Selected") {
            public void actionPerformed(final ActionEvent e) {
                // Removes the item whose editor StyledTextAction resolves for this event, if that
                // editor belongs to the list.
                JEditorPane editor = getEditor(e);
                int index = list.getIndexOf(editor);
                if (index != -1) {
                    list.removeItemAt(index);
                }
            }
        }));
        jfrm.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        jfrm.getContentPane().setLayout(new BorderLayout());
        jfrm.getContentPane().add(list, BorderLayout.CENTER);
        jfrm.getContentPane().add(panel, BorderLayout.NORTH);
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                jfrm.validate();
                jfrm.pack();
                jfrm.setVisible(true);
            }
        });
    }

    static {
        // ResourceBundle.getBundle throws MissingResourceException when the bundle is absent,
        // which would fail class initialization.
        resourceBundle = ResourceBundle.getBundle("com.wellarel.commons.ui.Ui");
    }

    /**
     * One list entry: adds whole-item selection and activation states on top of HtmlEditor, and
     * overrides key handling to split, merge, navigate and indent items.
     */
    public class ItemEditor extends HtmlEditor {
        private boolean selected;
        private boolean activated;

        public ItemEditor(String html) {
            this(html, new HTMLDocument());
        }

        public ItemEditor(String html, HTMLDocument doc) {
            super(doc);
            ((DefaultCaret) getCaret()).setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);
            setText(html);
            // A height change moves the gutter rows below, so the panel repaints its labels.
            addComponentListener(new ComponentAdapter() {
                @Override
                public void componentResized(final ComponentEvent e) {
                    panel.repaint();
                }
            });
            addFocusListener(new FocusListener() {
                public void focusGained(final FocusEvent e) {
                    forwardFocusEvent(e);
                }

                public void focusLost(final FocusEvent e) {
                    // On a permanent focus loss to another component the text selection collapses,
                    // so only the focused item shows highlighted text.
                    if (e.getOppositeComponent() != null && !e.isTemporary() && getSelectionEnd() != getSelectionStart()) {
                        setSelectionEnd(getSelectionStart());
                    }
                    forwardFocusEvent(e);
                }

                private void forwardFocusEvent(FocusEvent e) {
                    // Focus moving between items or other children of the list is not re-sent;
                    // only transitions to or from components outside the list reach the list's own
                    // focus listeners.
                    if (e.getOppositeComponent() != null && !RichTextList.this.isAncestorOf(e.getOppositeComponent())) {
                        RichTextList.this.processFocusEvent(e);
                    }
                }
            });
        }

        @Override
        public int getEditorContext() {
            return 2;
        }

        @Override
        public boolean isSelected() {
            return selected;
        }

        public void setSelected(final boolean selected) {
            this.selected = selected;
            // The background also colors this item's gutter strip, because paintBorder fills it
            // with the item's background.
            setBackground(selected ? Colors.selection : Colors.background);
            panel.repaint();
        }

        public boolean isActivated() {
            return activated;
        }

        public void setActivated(final boolean activated) {
            this.activated = activated;
            // Activation marks the item under a gutter press; its color overrides selection, and
            // clearing it falls back to the selection or normal background.
            setBackground(activated ? Colors.activated : selected ? Colors.selection : Colors.background);
            panel.repaint();
        }

        @Override
        public Dimension getPreferredSize() {
            // A viewport extent 400 wide gives a width of 374; the root view laid out at that
            // width reports the wrapped text height, and 10 pixels are added.
            Dimension dim = scroll.getViewport().getExtentSize();
            dim.width = dim.width - LABEL_WIDTH - 1;
            View rootView = getUI().getRootView(this);
            rootView.setSize(dim.width, Integer.MAX_VALUE);
            dim.height = (int) rootView.getPreferredSpan(View.Y_AXIS) + 10;
            return dim;
        }

        @Override
        protected void processKeyEvent(final KeyEvent event) {
            // "${@@@}" marks the caret position so the HTML can be split there
            if (event.getID() == KeyEvent.KEY_PRESSED && event.getKeyCode() == KeyEvent.VK_ENTER) {
                // Plain Enter splits the item at the caret. The HTML before the marker is closed
                // as this item's document, and the HTML after it opens a new paragraph in a new
                // item inserted directly below.
                if ((event.getModifiersEx() & KeyEvent.SHIFT_DOWN_MASK) == 0) {
                    replaceSelection("${@@@}");
                    String html = getText();
                    String htmlLeft = html.substring(0, html.indexOf("${@@@}")) + "</p></body></html>";
                    final String newHtml = "<html><head></head><body><p style=\"margin:0in\">" + html.substring(html.indexOf("${@@@}") + "${@@@}".length());
                    setText(htmlLeft);
                    JTextPane pane = insertItemAt(getIndexOf(this) + 1, newHtml);
                    // Offset 1 is treated as the start of item text, matching the backspace check
                    // below.
                    pane.setCaretPosition(1);
                    pane.requestFocus();
                } else {
                    // Shift+Enter is re-sent with its modifiers cleared, so the superclass handles
                    // it as plain Enter inside the same item.
                    super.processKeyEvent(new KeyEvent(this, event.getID(), event.getWhen(), 0, event.getKeyCode(), event.getKeyChar(), event.getKeyLocation()));
                }
            } else if (event.getID() == KeyEvent.KEY_PRESSED && event.getKeyCode() == KeyEvent.VK_BACK_SPACE) {
                // Ordinary backspace applies unless the caret is at the item's start with no
                // selection.
                if (getCaretPosition() > 1 || getCaret().getMark() != getCaret().getDot()) {
                    super.processKeyEvent(event);
                } else {
                    int index = getIndexOf(this);
                    if (index == 0) {
                        return;
                    }
                    // Merging with the previous item: the marker here yields the HTML after the
                    // caret, and a marker placed at the previous item's end yields its HTML up to
                    // its last text. The item is removed before the joined text is set, then the
                    // caret returns to the old join point.
                    replaceSelection("${@@@}");
                    String html = getText();
                    final String htmlRight = html.substring(html.indexOf("${@@@}") + "${@@@}".length());
                    JTextPane prevPane = getItemAt(index - 1);
                    int len = prevPane.getDocument().getLength();
                    prevPane.setCaretPosition(len);
                    prevPane.replaceSelection("${@@@}");
                    html = prevPane.getText();
                    html = html.substring(0, html.indexOf("${@@@}"));
                    removeItemAt(index);
                    prevPane.setText(html + htmlRight);
                    try {
                        prevPane.setCaretPosition(len);
                    } catch (Exception e) {
                        // When the joined document is shorter than the saved length,
                        // setCaretPosition throws and the caret goes to the end instead.
                        prevPane.setCaretPosition(prevPane.getDocument().getLength());
                    }
                    prevPane.requestFocus();
                }
            } else if (event.getID() == KeyEvent.KEY_PRESSED && (event.getKeyCode() == KeyEvent.VK_UP || event.getKeyCode() == KeyEvent.VK_LEFT)) {
                int pos = getCaretPosition();
                super.processKeyEvent(event);
                // An unchanged caret after default handling means it was already at the item's
                // start, so focus moves to the end of the previous item.
                if (pos == getCaretPosition()) {
                    int index = getIndexOf(this);
                    if (index == 0) {
                        return;
                    }
                    JTextPane prevPane = getItemAt(index - 1);
                    prevPane.setCaretPosition(prevPane.getDocument().getLength());
                    prevPane.requestFocus();
                }
            } else if (event.getID() == KeyEvent.KEY_PRESSED && (event.getKeyCode() == KeyEvent.VK_DOWN || event.getKeyCode() == KeyEvent.VK_RIGHT)) {
                int pos = getCaretPosition();
                super.processKeyEvent(event);
                if (pos == getCaretPosition()) {
                    // At the last item getItemAt throws, and the caret stays where it was.
                    try {
                        JTextPane nextPane = getItemAt(getIndexOf(this) + 1);
                        nextPane.setCaretPosition(1);
                        nextPane.requestFocus();
                    } catch (Exception e) {
                    }
                }
            } else if (event.getID() == KeyEvent.KEY_PRESSED && event.getKeyCode() == KeyEvent.VK_TAB) {
                // Ctrl+Tab and Alt+Tab are left unhandled here.
                if ((event.getModifiersEx() & (InputEvent.CTRL_DOWN_MASK | InputEvent.ALT_DOWN_MASK)) != 0) {
                    return;
                }
                int index = getIndexOf(this);
                int level = getItemLevel(index);
                // Shift+Tab outdents down to 0, and Tab indents up to LEVEL_LIMIT.
                if (event.isShiftDown()) {
                    if (level > 0) {
                        level--;
                    }
                } else {
                    if (level < LEVEL_LIMIT) {
                        level++;
                    }
                }
                setItemLevel(index, level);
                invalidate();
                getParent().validate();
            } else {
                super.processKeyEvent(event);
            }
        }

        public RichTextList getList() {
            return RichTextList.this;
        }

        @Override
        public void buildPopup(final JPopupMenu menu, final Component invoker) {
            super.buildPopup(menu, invoker);
            menu.addSeparator();
            if (getSelectionCount() > 0) {
                menu.add(new AbstractAction("Insert " + getSelectionCount() + " Item" + (getSelectionCount() > 1 ? "s" : "") + " Before Selection") {
                    public void actionPerformed(final ActionEvent e) {
                        // New items take the level of the first selected item. Each pass inserts
                        // at the same index, pushing earlier inserts down, and getSelectionCount
                        // stays fixed because the new items are unselected.
                        int selIdx = getIndexOf(getFirstSelectedItem());
                        int level = getItemLevel(selIdx);
                        for (int idx = 0; idx < getSelectionCount(); idx++) {
                            insertItemAt(selIdx, "");
                            setItemLevel(selIdx, level);
                        }
                        getItemAt(selIdx).requestFocusInWindow();
                    }
                });
                menu.add(new AbstractAction("Insert " + getSelectionCount() + " Item" + (getSelectionCount() > 1 ? "s" : "") + " After Selection") {
                    public void actionPerformed(final ActionEvent e) {
                        // Items inserted after the selection get their level from insertItemAt's
                        // copy-the-previous rule.
                        int selIdx = getIndexOf(getLastSelectedItem()) + 1;
                        for (int idx = 0; idx < getSelectionCount(); idx++) {
                            insertItemAt(selIdx, "");
                        }
                        getItemAt(selIdx).requestFocusInWindow();
                    }
                });
                menu.add(new AbstractAction("Delete Selected Item(s)") {
                    public void actionPerformed(final ActionEvent e) {
                        if (JOptionPane.YES_OPTION == JOptionPane.showConfirmDialog(Commons.getAppFrame(), "Are you sure you want to delete the selected list item(s)?", Commons.getAppName(), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE)) {
                            // The first selected item is removed again and again, since each
                            // removal shifts the indices of the rest.
                            while (getSelectionCount() > 0) {
                                removeItemAt(getIndexOf(getFirstSelectedItem()));
                            }
                        }
                    }
                });
            } else {
                menu.add(new AbstractAction("Insert Item Before") {
                    public void actionPerformed(final ActionEvent e) {
                        int index = getIndexOf(ItemEditor.this);
                        insertItemAt(index, "").requestFocusInWindow();
                        // The new item copies the level of the item it displaced, which now sits
                        // at index + 1.
                        setItemLevel(index, getItemLevel(index + 1));
                    }
                });
                menu.add(new AbstractAction("Insert Item After") {
                    public void actionPerformed(final ActionEvent e) {
                        insertItemAt(getIndexOf(ItemEditor.this) + 1, "").requestFocusInWindow();
                    }
                });
                menu.add(new AbstractAction("Delete Item") {
                    public void actionPerformed(final ActionEvent e) {
                        if (JOptionPane.YES_OPTION == JOptionPane.showConfirmDialog(Commons.getAppFrame(), "Are you sure you want to delete the current list item?", Commons.getAppName(), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE)) {
                            removeItemAt(getIndexOf(ItemEditor.this));
                        }
                    }
                });
            }
            menu.addSeparator();
            RichTextList.this.buildPopup(menu);
        }

        @Override
        public void clearItemSelection() {
            RichTextList.this.clearSelection();
        }
    }

    /**
     * Lays out items top to bottom, each indented by its level, and paints bullets or numbers in
     * the gutter to their left. It also holds the clipboard key bindings and the gutter mouse
     * handling.
     */
    private class BulletPanel extends JPanel implements Scrollable {
        BulletPanel() {
            // Focusable so the panel can hold focus after a gutter click, letting ctrl-X, C, V and
            // A reach its bindings.
            setFocusable(true);
            addMouseListener(mouseHandler);
            addMouseMotionListener(mouseHandler);
            addFocusListener(new FocusAdapter() {
                @Override
                public void focusGained(final FocusEvent e) {
                    repaint();
                }

                @Override
                public void focusLost(final FocusEvent e) {
                    repaint();
                }
            });
            // The shared TransferHandler actions are stored under their own names, which the input
            // map below refers to.
            ActionMap amap = getActionMap();
            amap.put(TransferHandler.getCutAction().getValue(Action.NAME), TransferHandler.getCutAction());
            amap.put(TransferHandler.getCopyAction().getValue(Action.NAME), TransferHandler.getCopyAction());
            amap.put(TransferHandler.getPasteAction().getValue(Action.NAME), TransferHandler.getPasteAction());
            amap.put("SelectAll", new AbstractAction("Select All") {
                public void actionPerformed(final ActionEvent e) {
                    for (int idx = 0; idx < getItemCount(); idx++) {
                        getItemAt(idx).setSelected(true);
                    }
                    refresh();
                }
            });
            // These bindings fire when the panel or one of its items has focus and the focused
            // item's own bindings do not claim the key.
            InputMap imap = getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
            imap.put(KeyStroke.getKeyStroke("ctrl X"), TransferHandler.getCutAction().getValue(Action.NAME));
            imap.put(KeyStroke.getKeyStroke("ctrl C"), TransferHandler.getCopyAction().getValue(Action.NAME));
            imap.put(KeyStroke.getKeyStroke("ctrl V"), TransferHandler.getPasteAction().getValue(Action.NAME));
            imap.put(KeyStroke.getKeyStroke("ctrl A"), "SelectAll");
            setTransferHandler(new ListTransferHandler());
        }

        /**
         * A field initializer runs before the constructor body, so mouseHandler already exists
         * when the constructor registers it.
         */
        MouseMultiAdapter mouseHandler = new MouseMultiAdapter() {
            // lastPressWasPopup keeps a click or release after a popup press from changing
            // selection; releaseIsSelect is the selection state applied on release.
            private boolean lastPressWasPopup;
            private boolean releaseIsSelect;

            @Override
            public void mouseReleased(final MouseEvent event) {
                // Only gutter hits count, and the point is translated into item coordinates so the
                // item's popup opens at the pointer.
                final ItemEditor ie = getItemBulletedAt(event.getPoint());
                if (ie != null) {
                    if (event.isPopupTrigger()) {
                        event.translatePoint(-ie.getX(), -ie.getY());
                        showPopup(ie, event.getPoint());
                    } else if (!lastPressWasPopup && event.getButton() == MouseEvent.BUTTON1) {
                        ie.setSelected(releaseIsSelect);
                        ie.setActivated(false);
                    }
                } else if (event.isPopupTrigger()) {
                    showPopup(BulletPanel.this, event.getPoint());
                }
            }

            @Override
            public void mousePressed(final MouseEvent event) {
                final ItemEditor ie = getItemBulletedAt(event.getPoint());
                if (ie != null) {
                    if (event.isPopupTrigger()) {
                        event.translatePoint(-ie.getX(), -ie.getY());
                        showPopup(ie, event.getPoint());
                        lastPressWasPopup = true;
                    } else if (event.getButton() == MouseEvent.BUTTON1) {
                        lastPressWasPopup = false;
                        // Shift-click replaces the selection with the inclusive range from the
                        // anchor (the first selected item, else the focused item) to the clicked
                        // item.
                        if ((event.getModifiersEx() & InputEvent.SHIFT_DOWN_MASK) == InputEvent.SHIFT_DOWN_MASK) {
                            ItemEditor lastSel = getFirstSelectedItem();
                            if (lastSel == null) {
                                for (Component item : panel.getComponents()) {
                                    if (item.hasFocus()) {
                                        lastSel = (ItemEditor) item;
                                        break;
                                    }
                                }
                            }
                            if (lastSel != null) {
                                clearSelection();
                                int sIdx = getIndexOf(lastSel);
                                int eIdx = getIndexOf(ie);
                                if (eIdx < sIdx) {
                                    sIdx = eIdx;
                                    eIdx = getIndexOf(lastSel);
                                }
                                for (int idx = sIdx; idx <= eIdx; idx++) {
                                    getItemAt(idx).setSelected(true);
                                }
                            } else {
                                ie.setSelected(true);
                            }
                            releaseIsSelect = true;
                        } else {
                            // A click on an unselected item selects it at press. A selected item
                            // stays selected at press so it can be dragged, and is deselected on
                            // release.
                            releaseIsSelect = !ie.isSelected();
                            if (releaseIsSelect) {
                                ie.setSelected(true);
                            }
                        }
                        ie.setActivated(true);
                    }
                    // The panel takes focus so clipboard keys act on whole-item selection.
                    panel.requestFocusInWindow();
                } else if (event.isPopupTrigger()) {
                    showPopup(BulletPanel.this, event.getPoint());
                }
            }

            @Override
            public void mouseDragged(final MouseEvent event) {
                // A drag starts only from the gutter, over a selected item, when no drag is
                // running.
                if (event.getX() > LABEL_WIDTH) {
                    return;
                }
                // Adding LABEL_WIDTH to x probes past the gutter into the item on the same row.
                Component c = getComponentAt(event.getX() + LABEL_WIDTH, event.getY());
                if (c != null && c instanceof ItemEditor && ((ItemEditor) c).isSelected() && !isDragging) {
                    // Ctrl chooses copy, and anything else a move.
                    int action = (event.getModifiers() & InputEvent.CTRL_DOWN_MASK) == 0 ? TransferHandler.MOVE : TransferHandler.COPY;
                    getTransferHandler().exportAsDrag(panel, event, action);
                }
            }

            @Override
            public void mouseMoved(final MouseEvent event) {
                // Within the gutter, the hand cursor shows beside selected items and is reset
                // elsewhere.
                if (event.getX() > LABEL_WIDTH) {
                    return;
                }
                Component c;
                if (event.getX() <= LABEL_WIDTH && (c = getComponentAt(event.getX() + LABEL_WIDTH, event.getY())) != null && c instanceof ItemEditor && ((ItemEditor) c).isSelected()) {
                    panel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                } else if (panel.getCursor().equals(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR))) {
                    panel.setCursor(Cursor.getDefaultCursor());
                }
            }

            @Override
            public void mouseClicked(MouseEvent event) {
                // A click in the empty area below the last child clears the selection.
                Component lc = getComponent(getComponentCount() - 1);
                if (!lastPressWasPopup && event.getY() > lc.getY() + lc.getHeight()) {
                    clearSelection();
                    panel.requestFocusInWindow();
                }
            }
        };

        /**
         * dropRow becomes the first child whose vertical midpoint lies below the point, or the end
         * of the list. The indicator is itself a child, so the row drops by one when moving down
         * past its old slot. With [A, indicator, B, C] and a point in B's lower half, the loop
         * gives 3, adjusted to 2, producing [A, B, indicator, C].
         */
        void findDropTarget(final Point point) {
            int oldSel = dropRow;
            dropRow = -1;
            if (point != null) {
                for (int i = 0; i < getComponentCount(); i++) {
                    Component c = getComponent(i);
                    if (point.getY() < c.getY() + c.getHeight() / 2) {
                        dropRow = i;
                        break;
                    }
                }
                if (dropRow == -1) {
                    dropRow = getComponentCount();
                }
                if (dropRow > oldSel && oldSel != -1) {
                    dropRow--;
                }
                if (dropRow != oldSel) {
                    remove(dropIndicator);
                    add(dropIndicator, dropRow);
                    refresh();
                }
            } else {
                remove(dropIndicator);
                refresh();
            }
        }

        /**
         * Returns the item on the row containing the point only when the point lies left of the
         * item's x, in the gutter or indent area; otherwise, or when the row holds the indicator,
         * returns null.
         */
        ItemEditor getItemBulletedAt(final Point point) {
            for (Component c : getComponents()) {
                if (c.getY() + c.getHeight() > point.getY()) {
                    return c instanceof ItemEditor && point.getX() < c.getX() ? (ItemEditor) c : null;
                }
            }
            return null;
        }

        @Override
        public void doLayout() {
            int y = INSETS.top;
            Dimension size = getSize();
            for (int idx = 0; idx < getComponentCount(); idx++) {
                Component c = getComponent(idx);
                Dimension pref = c.getPreferredSize();
                // The indicator and the children after it read levels one slot back. With [A, B,
                // indicator, C] and dropRow 2, the indicator indents like B and C keeps its own
                // level.
                int idx2 = isDragging && dropRow > -1 && idx >= dropRow ? idx - 1 : idx;
                int level = idx2 < itemLevels.size() ? itemLevels.get(idx2) : 0;
                // Level 2 gives x = 25 + 50 = 75, and the width is the panel width minus 76.
                int x = INSETS.left + level * INDENT;
                int w = size.width - x - INSETS.right;
                c.setBounds(x, y, w, pref.height);
                // the preferred height may change once the width is known
                Dimension newPref = c.getPreferredSize();
                if (newPref.height != pref.height) {
                    c.setBounds(x, y, w, newPref.height);
                }
                y += c.getHeight();
            }
        }

        @Override
        public Dimension getPreferredSize() {
            // Height is the sum of child preferred heights plus insets; width is the current
            // width, so the horizontal extent follows the viewport.
            int y = INSETS.top;
            Dimension size = getSize();
            for (int idx = 0; idx < getComponentCount(); idx++) {
                Component c = getComponent(idx);
                y += c.getPreferredSize().height;
            }
            return new Dimension(size.width, y + INSETS.bottom);
        }

        @Override
        protected void paintBorder(Graphics g) {
            Graphics2D g2 = (Graphics2D) g;
            if (isFocusOwner()) {
                g2.setColor(Color.black);
                Stroke old = g2.getStroke();
                g2.setStroke(new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 1, new float[]{1, 1}, 0));
                g2.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
                g2.setStroke(old);
            }
            // Restarting the numerator on each paint keeps labels in order. Levels [0,1,1,0] with
            // the default format paint "1.", "A", "B", "2.".
            numerator.reset();
            // Baseline offset from an item's top: font ascent on Mac OS, full line height
            // elsewhere.
            int ascent = System.getProperty("os.name").startsWith("Mac") ? g.getFontMetrics().getAscent() : g.getFontMetrics().getHeight();
            for (int idx = 0; idx < getComponentCount(); idx++) {
                Component c = getComponent(idx);
                if (c instanceof ItemEditor) {
                    int idx2 = isDragging && dropRow > -1 && idx >= dropRow ? idx - 1 : idx;
                    int level = idx2 < itemLevels.size() ? itemLevels.get(idx2) : 0;
                    numerator.advance(level);
                    String item = bulleted ? "•" : numerator.getCurrent();
                    g.setColor(c.getBackground());
                    // Fills the strip from x=1 to the item's left edge with the item's background,
                    // so selection color extends into the gutter.
                    g.fillRect(1, c.getY(), c.getX(), c.getHeight());
                    g.setColor(RichTextList.this.getForeground());
                    // The label is right-aligned 5 pixels left of the item.
                    g.drawString(item, c.getX() - 5 - g.getFontMetrics().stringWidth(item), c.getY() + ascent);
                }
            }
        }

        @Override
        protected void paintChildren(Graphics g) {
            super.paintChildren(g);
            // While dragging, the last transfer's icon is painted at the pointer over the
            // children; getVisualRepresentation returns null, so this is the drag image shown
            // here.
            if (isDragging && ListTransfer.lastTransfer != null) {
                Point point = getMousePosition();
                if (point != null) {
                    ListTransfer.lastTransfer.getIcon().paintIcon(this, g, (int) Math.round(point.getX()), (int) Math.round(point.getY()));
                }
            }
        }

        @Override
        public Insets getInsets() {
            return INSETS;
        }

        public Dimension getPreferredScrollableViewportSize() {
            return getPreferredSize();
        }

        /**
         * A visible height of 300 scrolls 30 pixels per unit and the full 300 per block.
         */
        public int getScrollableUnitIncrement(final Rectangle visibleRect, final int orientation, final int direction) {
            switch (orientation) {
                case SwingConstants.HORIZONTAL:
                    return visibleRect.width / 10;
                case SwingConstants.VERTICAL:
                    return visibleRect.height / 10;
                default:
                    throw new IllegalArgumentException("Invalid orientation: " + orientation);
            }
        }

        public int getScrollableBlockIncrement(final Rectangle visibleRect, final int orientation, final int direction) {
            switch (orientation) {
                case SwingConstants.HORIZONTAL:
                    return visibleRect.width;
                case SwingConstants.VERTICAL:
                    return visibleRect.height;
                default:
                    throw new IllegalArgumentException("Invalid orientation: " + orientation);
            }
        }

        public boolean getScrollableTracksViewportWidth() {
            // Width is tracked only when the viewport is wider than the panel's current width, so
            // the panel stretches to fill it.
            return getParent() instanceof JViewport ? ((JViewport) getParent()).getWidth() > getPreferredSize().width : false;
        }

        public boolean getScrollableTracksViewportHeight() {
            return getParent() instanceof JViewport ? ((JViewport) getParent()).getHeight() > getPreferredSize().height : false;
        }
    }

    /**
     * Builds hierarchical labels from a stack of counters, one per level from 0 to the current
     * level. Going deeper pushes fresh counters, and going up pops deeper ones so nested numbering
     * restarts.
     */
    public static class ListItemNumerator {
        private List<ItemCounter> counterStack;
        private String[] formats;
        private int level;

        public ListItemNumerator() {
            this(null);
        }

        public ListItemNumerator(String format) {
            counterStack = new ArrayList<ItemCounter>();
            level = -1;
            setFormat(format);
        }

        public void setFormat(String format) {
            if (format == null || "".equals(format)) {
                formats = null;
            } else {
                // A limit of -1 keeps trailing empty entries, so "1.,A,1),a,.," yields six
                // patterns, the last one empty, and getFormat rebuilds the same string.
                formats = format.split(",", -1);
            }
        }

        public String getFormat() {
            if (formats != null) {
                StringBuilder sb = new StringBuilder();
                for (String format : formats) {
                    sb.append(format).append(",");
                }
                return sb.toString().substring(0, sb.length() - 1);
            }
            return null;
        }

        public void reset() {
            counterStack.clear();
            level = -1;
        }

        /**
         * From reset, advance(0) puts one counter at 1. advance(2) then pushes counters for levels
         * 1 and 2 and increments only level 2, leaving level 1 at 0. A following advance(0) pops
         * both and level 0 becomes 2.
         */
        public void advance(int newLevel) {
            if (newLevel > level) {
                while (newLevel > level) {
                    counterStack.add(new ItemCounter());
                    level++;
                }
            } else {
                while (newLevel < level) {
                    counterStack.remove(level--);
                }
            }
            counterStack.get(level).next();
        }

        public String getCurrent() {
            // Levels beyond the pattern list reuse the last pattern, and with no format every
            // level renders a bare number. With the default format, level 6 uses the empty last
            // pattern and renders "".
            return counterStack.get(level).getCurrent(formats != null ? formats.length > level ? formats[level] : formats[formats.length - 1] : "1");
        }

        private static class ItemCounter {
            private int num;

            private ItemCounter() {
                num = 0;
            }

            /**
             * '1' gives the count. 'a' or 'A' gives letters, adding a leading letter past 26: 1
             * gives A, 26 gives Z, 27 gives AA, 28 gives AB and 53 gives BA. Any other character
             * is copied as is.
             */
            public String getCurrent(String fmt) {
                StringBuilder result = new StringBuilder();
                for (char c : fmt.trim().toCharArray()) {
                    switch (c) {
                        case '1':
                            result.append(num);
                            break;
                        case 'a':
                        case 'A':
                            if (num > 26) {
                                result.append(Character.toString((char) (c + (num - 1) / 26 - 1)));
                            }
                            result.append(Character.toString((char) (c + (num - 1) % 26)));
                            break;
                        case '.':
                            // A pattern made only of '.' renders as a bullet; otherwise '.' falls
                            // through to default and is copied, as in "1.".
                            if (fmt.trim().length() == 1) {
                                result.append("•");
                                break;
                            }
                        default:
                            result.append(c);
                    }
                }
                return result.toString();
            }

            public void next() {
                num++;
            }
        }
    }

    /**
     * Clipboard and drag-and-drop for the panel, with a timer that polls the pointer to move the
     * drop indicator during a drag.
     */
    private class ListTransferHandler extends TransferHandler {
        Timer dragTargetMonitor;

        private ListTransferHandler() {
            // Every 100 ms the indicator moves to the pointer's row; once the pointer leaves the
            // panel the drag state is torn down.
            dragTargetMonitor = new Timer(100, null);
            dragTargetMonitor.addActionListener(new ActionListener() {
                public void actionPerformed(final ActionEvent e) {
                    Point point = panel.getMousePosition();
                    if (point != null) {
                        panel.findDropTarget(point);
                        panel.repaint();
                    } else {
                        cancelDropMonitor();
                    }
                }
            });
        }

        private void initDropMonitor() {
            // isDragging is set before the indicator is added, so index lookups skip it as soon as
            // it appears.
            isDragging = true;
            dragTargetMonitor.start();
        }

        /**
         * Reached from several exits; Container.remove does nothing when the indicator is not a
         * child.
         */
        private void cancelDropMonitor() {
            dropRow = -1;
            panel.remove(dropIndicator);
            isDragging = false;
            dragTargetMonitor.stop();
            refresh();
        }

        @Override
        public boolean canImport(final JComponent comp, final DataFlavor[] flavors) {
            assert comp == panel;
            // Accepts this class's own list flavor, or external list data TransferHelper can
            // import; the first acceptance outside a paste starts the drop monitor.
            if (ListTransfer.hasOurFlavor(flavors) || TransferHelper.checkFlavorsImportable(flavors, 2) && TransferHelper.isList()) {
                if (!isDragging && !isPasting) {
                    initDropMonitor();
                }
                return true;
            }
            return false;
        }

        @Override
        public void exportAsDrag(final JComponent comp, InputEvent e, int action) {
            assert comp == panel;
            // Selected items are disabled for the drag; exportDone re-enables them after a copy
            // and removes them after a move.
            isDragOrigin = true;
            initDropMonitor();
            for (Component c : panel.getComponents()) {
                if (c instanceof ItemEditor && ((ItemEditor) c).isSelected()) {
                    c.setEnabled(false);
                }
            }
            super.exportAsDrag(comp, e, action);
        }

        @Override
        protected Transferable createTransferable(final JComponent src) {
            // Captures the selected editors themselves with their levels, in child order, so text
            // read later reflects each editor at that moment.
            ArrayList<ItemEditor> list = new ArrayList<ItemEditor>(getSelectionCount());
            ArrayList<Integer> levels = new ArrayList<Integer>(getSelectionCount());
            for (int i = 0; i < panel.getComponentCount(); i++) {
                Component c = panel.getComponent(i);
                if (c instanceof ItemEditor && ((ItemEditor) c).isSelected()) {
                    list.add((ItemEditor) c);
                    levels.add(getItemLevel(i));
                }
            }
            return new ListTransfer(list, levels, bulleted, getNumberFormat());
        }

        @Override
        public int getSourceActions(final JComponent c) {
            return COPY_OR_MOVE;
        }

        @Override
        public Icon getVisualRepresentation(final Transferable t) {
            return null;
        }

        @Override
        public boolean importData(final JComponent dest, final Transferable t) {
            // Not dragging means a paste, and isPasting stops canImport from starting the drop
            // monitor.
            if (!isDragging) {
                isPasting = true;
            }
            if (!canImport(dest, t.getTransferDataFlavors())) {
                isPasting = false;
                return false;
            } else {
                // A drag inserts at dropRow. A paste removes selected items and inserts where the
                // first one was; otherwise it inserts at the focused item, or after it when its
                // caret is at the end and it has content, else at the end of the list.
                int index = -1;
                if (isDragging) {
                    index = dropRow;
                    cancelDropMonitor();
                } else {
                    int selIndex = -1;
                    Component curFocus = FocusManager.getCurrentKeyboardFocusManager().getPermanentFocusOwner();
                    for (int i = 0; i < panel.getComponentCount(); i++) {
                        Component cur = panel.getComponent(i);
                        if (cur == curFocus) {
                            selIndex = i;
                            if (cur instanceof JTextPane) {
                                JTextPane pane = (JTextPane) cur;
                                if (pane.getCaretPosition() == pane.getDocument().getLength() && HtmlUtils.hasContent(pane.getText())) {
                                    selIndex++;
                                }
                            }
                        }
                        if (cur instanceof ItemEditor && ((ItemEditor) cur).isSelected()) {
                            if (index == -1) {
                                index = i;
                            }
                            // Stepping i back revisits the same index after the removal shifts
                            // later children up.
                            removeItemAt(i--);
                        }
                    }
                    if (index == -1) {
                        index = selIndex;
                    }
                }
                if (index == -1) {
                    index = panel.getComponentCount();
                }
                // External content goes through TransferHelper's cleaner list items; content in
                // this class's flavor is read as Data by reference.
                if (!TransferHelper.isInternal() && !ListTransfer.hasOurFlavor(t.getTransferDataFlavors())) {
                    assert TransferHelper.getCleaner() != null && TransferHelper.isList();
                    for (String item : TransferHelper.getCleaner().getListItems()) {
                        insertItemAt(index++, item);
                    }
                } else {
                    try {
                        ListTransfer.Data data = (ListTransfer.Data) t.getTransferData(ListTransfer.internalFlavor);
                        // An empty target list adopts the source list's bullet and number format.
                        if (isEmpty()) {
                            setBulleted(data.bulleted);
                            setNumberFormat(data.numberFormat);
                        }
                        // Items are inserted as text copies, each with its source level.
                        for (int offset = 0; offset < data.list.size(); offset++) {
                            insertItemAt(index + offset, data.list.get(offset).getText());
                            setItemLevel(index + offset, data.levels.get(offset));
                        }
                    } catch (Exception e) {
                        // Errors reading the transfer go to UnhandledExceptionHandler, and the
                        // import reports false.
                        new UnhandledExceptionHandler().uncaughtException(e);
                        return false;
                    }
                }
            }
            isPasting = false;
            cancelDropMonitor();
            return true;
        }

        @Override
        protected void exportDone(final JComponent source, final Transferable t, final int action) {
            assert source == panel;
            // A move removes the original editors by identity through getIndexOf; a copy
            // re-enables and deactivates the selected originals. Either way the drag state and
            // lastTransfer are reset.
            if ((action & TransferHandler.MOVE) != 0) {
                try {
                    for (ItemEditor itemEditor : ((ListTransfer.Data) t.getTransferData(ListTransfer.internalFlavor)).list) {
                        removeItemAt(getIndexOf(itemEditor));
                    }
                } catch (Exception e) {
                    new UnhandledExceptionHandler().uncaughtException(e);
                }
            } else {
                for (Component cur : panel.getComponents()) {
                    if (cur instanceof ItemEditor && ((ItemEditor) cur).isSelected()) {
                        cur.setEnabled(true);
                        ((ItemEditor) cur).setActivated(false);
                    }
                }
            }
            cancelDropMonitor();
            isDragOrigin = false;
            ListTransfer.lastTransfer = null;
            refresh();
        }
    }

    /**
     * Transferable carrying the selected editors and the list style, offered as a JVM-local
     * object, HTML and plain text.
     */
    static class ListTransfer implements Transferable {
        private Data data = new Data();
        private Icon dataIcon;
        static DataFlavor internalFlavor;
        static DataFlavor htmlFlavor;
        static DataFlavor textFlavor;
        static DataFlavor[] dataFlavors;
        static ListTransfer lastTransfer;

        static {
            try {
                // The internal flavor comes first in the array. If a flavor cannot be built, the
                // error goes to UnhandledExceptionHandler and dataFlavors stays null.
                dataFlavors = new DataFlavor[]{
                        internalFlavor = new DataFlavor("application/x-java-jvm-local-objectref;class=" + Data.class.getName(), Data.class.getName(), Data.class.getClassLoader()),
                        htmlFlavor = new DataFlavor("text/html;class=java.lang.String"),
                        DataFlavor.stringFlavor,
                        textFlavor = new DataFlavor("text/plain;class=java.lang.String")
                };
            } catch (Exception e) {
                new UnhandledExceptionHandler().uncaughtException(e);
            }
        }

        /**
         * Passed by reference through the local object flavor, so the importer sees the same
         * editors as the source.
         */
        static class Data {
            ArrayList<ItemEditor> list;
            ArrayList<Integer> levels;
            boolean bulleted;
            String numberFormat;
        }

        public static boolean hasOurFlavor(final DataFlavor[] flavors) {
            for (DataFlavor flavor : flavors) {
                if (flavor.match(ListTransfer.internalFlavor)) {
                    return true;
                }
            }
            return false;
        }

        public DataFlavor[] getTransferDataFlavors() {
            return dataFlavors;
        }

        public boolean isDataFlavorSupported(final DataFlavor flavor) {
            for (DataFlavor df : dataFlavors) {
                if (df.match(flavor)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Only the internal flavor returns Data; the HTML and text flavors are generated from it
         * on each request, and anything else throws.
         */
        public Object getTransferData(final DataFlavor flavor) throws UnsupportedFlavorException, IOException {
            if (ListTransfer.internalFlavor.match(flavor)) {
                return data;
            } else if (ListTransfer.htmlFlavor.match(flavor)) {
                StringBuilder sb = new StringBuilder();
                sb.append("<html>\n <body>\n");
                // Level starts at -1, so the first level 0 item opens one list. Levels [0,1,0]
                // give open, li, open, li, close, li, then the final decrease to -1 closes the
                // outer list.
                int level = -1;
                for (int i = 0; i < data.list.size(); i++) {
                    int dnl = data.levels.get(i);
                    level = decreaseHtmlListLevel(sb, level, dnl);
                    level = increaseHtmlListLevel(sb, level, dnl);
                    sb.append("   <li>\n");
                    sb.append(data.list.get(i).getInnerHTML());
                    sb.append("   </li>\n");
                }
                level = decreaseHtmlListLevel(sb, level, -1);
                sb.append(" </body>\n</html>\n");
                return sb.toString();
            } else if (ListTransfer.textFlavor.match(flavor) || DataFlavor.stringFlavor.match(flavor)) {
                StringBuilder sb = new StringBuilder();
                // A numerator built from the transferred format makes text numbering match the
                // source list.
                ListItemNumerator numerator = new ListItemNumerator(data.numberFormat);
                for (int i = 0; i < data.list.size(); i++) {
                    int dnl = data.levels.get(i);
                    numerator.advance(dnl);
                    // Indents each line with a two-character pad per level.
                    for (int x = dnl; x > 0; x--) {
                        sb.append("\u00a0\u00a0");
                    }
                    if (data.bulleted) {
                        sb.append("\u0095").append(' ');
                    } else {
                        sb.append(numerator.getCurrent()).append(' ');
                    }
                    sb.append(data.list.get(i).getPlainText());
                    sb.append("\n");
                }
                return sb.toString();
            } else {
                throw new UnsupportedFlavorException(flavor);
            }
        }

        /**
         * Opens one ul or ol per level step until level reaches dnl and returns the new level.
         */
        private int increaseHtmlListLevel(final StringBuilder sb, int level, int dnl) {
            while (dnl > level) {
                if (data.bulleted) {
                    sb.append("  <ul>\n");
                } else {
                    sb.append("  <ol>\n");
                }
                level++;
            }
            return level;
        }

        /**
         * Closes one list per level step until level falls to dnl; a target of -1 closes every
         * open list.
         */
        private int decreaseHtmlListLevel(final StringBuilder sb, int level, int dnl) {
            while (dnl < level) {
                if (data.bulleted) {
                    sb.append("  </ul>\n");
                } else {
                    sb.append("  </ol>\n");
                }
                level--;
            }
            return level;
        }

        ListTransfer(ArrayList<ItemEditor> list, ArrayList<Integer> levels, boolean bulleted, String numberFormat) {
            data.list = list;
            data.levels = levels;
            data.bulleted = bulleted;
            data.numberFormat = numberFormat;
            // Records itself as lastTransfer so the panel can paint its icon during a drag.
            ListTransfer.lastTransfer = this;
        }

        /**
         * Drag image: a box with one clipped line per item, as wide as the first item's editor.
         */
        private class ListIcon implements Icon {
            int width;
            int height;

            public int getIconHeight() {
                return height;
            }

            public int getIconWidth() {
                return width;
            }

            public void paintIcon(Component c, Graphics g, int x, int y) {
                final Graphics2D g2 = (Graphics2D) g;
                final FontMetrics fm = g2.getFontMetrics();
                int th = fm.getHeight();
                // Height is recomputed on each paint from the font: a line height of 16 with 3
                // items gives 17 * 3 + 1 = 52.
                height = (th + 1) * data.list.size() + 1;
                g2.setClip(x, y, width + 1, height + 1);
                g2.setColor(c.getBackground());
                g2.fillRect(x, y, width, height);
                g2.setColor(c.getForeground());
                g2.drawRect(x, y, width, height);
                int cy = y + 1;
                for (int idx = 0; idx < data.list.size(); idx++) {
                    // Each line is clipped to its own row, so long text is cut at the box width.
                    g2.setClip(x, cy, width, th);
                    g2.drawString((data.bulleted ? "\u0095" : String.valueOf(idx + 1)) + "  " + data.list.get(idx).getPlainText(), x, cy + fm.getAscent());
                    cy += th + 1;
                }
            }

            ListIcon() {
                if (data.list.size() == 0) {
                    width = 0;
                    height = 0;
                } else {
                    width = data.list.get(0).getWidth() + 1;
                    // Placeholder height until the first paint computes the real one.
                    height = 10;
                }
            }
        }

        public Icon getIcon() {
            // Created on first request and reused for the rest of the drag.
            if (dataIcon == null) {
                dataIcon = new ListIcon();
            }
            return dataIcon;
        }
    }
}
