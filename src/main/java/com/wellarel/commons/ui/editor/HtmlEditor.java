/*
 * Rich-text pane over an HTMLDocument that turns every document edit into a change event, except
 * while setText loads text, and records the edits in its own undo manager. Cut, copy and paste go
 * through an inner transfer handler. Copies carry the selection as HTML and as plain text. Pastes
 * either go to the parent's handler or are inserted here, run by run, from the cleaned HTML that
 * TransferHelper holds. Static helpers parse markup into a throwaway document to read its plain
 * text or its body, and mouse handling adds a popup, a double-click hook and an overlay built on
 * the first mouse enter or exit.
 */
package com.wellarel.commons.ui.editor;

import com.wellarel.commons.util.UnhandledExceptionHandler;

import java.awt.Component;
import java.awt.Point;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.StringReader;
import java.io.StringWriter;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JPopupMenu;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.ToolTipManager;
import javax.swing.TransferHandler;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.ElementIterator;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

/**
 * Rich-text pane editing an HTMLDocument. Subclasses say whether the pane is item-selected in
 * its list or table and in which editor context it works (1 plain text, 2 list item, 3 table
 * cell); TransferHelper uses the context to decide what can be pasted. While the pane is
 * item-selected, and for pastes of list or table data, the clipboard goes to the parent's
 * transfer handler, which handles the items. Each pane keeps its own undo history, cleared
 * whenever its text is set.
 */
public abstract class HtmlEditor extends JTextPane {
	/**
	 * Hears the document's undoable edits from the constructor on; setText clears its history so a
	 * load cannot be undone.
	 */
	final UndoRedoManager undoManager = new UndoRedoManager();
	/** Most characters the document may hold; 0 for no limit. */
	private int limit;
	/**
	 * Built from getOverlay once, on the first mouse enter or exit.
	 */
	private JComponent overlay;
	/**
	 * Set after the first call to getOverlay, so a null overlay is not asked for again.
	 */
	private boolean overlayChecked;
	/** True while setText loads text, which is no edit and fires no change event. */
	private boolean loading;

	public HtmlEditor() {
		this(new HTMLDocument());
	}

	public HtmlEditor(HTMLDocument doc) {
		HTMLEditorKit kit = new HTMLEditorKit();
		// Set before the document, since setting a kit installs a fresh document of its own, which
		// setDocument then replaces with doc.
		setEditorKit(kit);
		// The document gets the kit's default rules, as documents the kit creates itself do.
		doc.getStyleSheet().addStyleSheet(kit.getStyleSheet());
		setDocument(doc);
		// Lets the pane's own font and foreground apply to text the style sheet leaves unstyled.
		putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
		doc.addUndoableEditListener(undoManager);
		// Every insert, remove or attribute change reaches fireChangeEvent, which drops it while
		// loading is set.
		doc.addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent e) {
				fireChangeEvent();
			}

			public void removeUpdate(DocumentEvent e) {
				fireChangeEvent();
			}

			public void changedUpdate(DocumentEvent e) {
				fireChangeEvent();
			}
		});
		// The kit's style actions, which the topic editors wrap under the same names.
		getInputMap().put(KeyStroke.getKeyStroke("ctrl B"), "font-bold");
		getInputMap().put(KeyStroke.getKeyStroke("ctrl I"), "font-italic");
		getInputMap().put(KeyStroke.getKeyStroke("ctrl U"), "font-underline");
		setTransferHandler(new EditorTransferHandler());
		// Registering lets the tooltip manager ask getToolTipText, since no fixed tooltip text is
		// set on the pane.
		ToolTipManager.sharedInstance().registerComponent(this);
	}

	/** Whether this pane is selected as an item of its list or table. */
	public abstract boolean isSelected();

	public abstract int getEditorContext();

	public abstract void clearItemSelection();

	/** A component shown over the top right corner while the mouse is over the pane, or null. */
	protected JComponent getOverlay() {
		return null;
	}

	/** Tooltip for the document offset under the mouse, or null for none. */
	protected String getToolTip(int offset) {
		return null;
	}

	/** Returns true when the double click at the offset was handled and needs no default. */
	protected boolean handleDoubleClick(int offset) {
		return false;
	}

	public int getLimit() {
		return limit;
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}

	/** Typing or pasting plain text that would pass the limit is refused. */
	@Override
	public void replaceSelection(String content) {
		// The new length is the current length minus the selected characters plus the inserted
		// ones: with limit 10, length 8 and 2 characters selected, inserting 4 gives 10 and
		// passes, while inserting 5 gives 11 and beeps.
		if (limit > 0 && content != null
				&& getDocument().getLength() - (getSelectionEnd() - getSelectionStart()) + content.length() > limit) {
			getToolkit().beep();
			return;
		}
		super.replaceSelection(content);
	}

	@Override
	public void setText(String text) {
		// The flag covers the removes and inserts that super.setText makes, so loading fires no
		// change events.
		loading = true;
		super.setText(text);
		loading = false;
		// Cleared after the load so the first undo never empties the freshly set text.
		undoManager.discardAllEdits();
	}

	public void addChangeListener(ChangeListener listener) {
		listenerList.add(ChangeListener.class, listener);
	}

	/**
	 * Listeners live in JComponent's listenerList and are called in the order the list returns
	 * them.
	 */
	private void fireChangeEvent() {
		if (loading)
			return;
		ChangeEvent event = new ChangeEvent(this);
		for (ChangeListener listener : listenerList.getListeners(ChangeListener.class))
			listener.stateChanged(event);
	}

	/** The markup inside the body element. */
	public String getInnerHTML() {
		return innerHTML(getText());
	}

	/**
	 * Takes the text between the first "<body>" and the last "</body>", trimmed, so "<html><body>
	 * <p>a</p> </body></html>" gives "<p>a</p>". Markup with no plain body tag, or with the close
	 * before the open, comes back unchanged.
	 */
	static String innerHTML(String html) {
		int start = html.indexOf("<body>");
		int end = html.lastIndexOf("</body>");
		return start < 0 || end < start ? html : html.substring(start + "<body>".length(), end).trim();
	}

	public String getPlainText() {
		return textOf(getDocument()).trim();
	}

	/** The text a reader sees in the markup: paragraphs and breaks become line ends. */
	public static String makePlainText(String html) {
		// The parsed document's text already ends each paragraph with a line end.
		HTMLDocument doc = parse(html);
		StringBuilder text = new StringBuilder(textOf(doc));
		ElementIterator it = new ElementIterator(doc);
		// Each br element's character is overwritten with a line end in place, so the builder
		// keeps the document's length and the later element offsets still point at the right
		// characters.
		for (Element e; (e = it.next()) != null;) {
			if (e.getName().equals("br"))
				text.setCharAt(e.getStartOffset(), '\n');
		}
		return text.toString().trim();
	}

	/**
	 * Any read failure is rethrown as IllegalArgumentException, so makePlainText and insertHTML
	 * callers see an unchecked exception.
	 */
	private static HTMLDocument parse(String html) {
		HTMLEditorKit kit = new HTMLEditorKit();
		HTMLDocument doc = (HTMLDocument) kit.createDefaultDocument();
		try {
			kit.read(new StringReader(html), doc, 0);
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
		return doc;
	}

	/**
	 * The range 0 to length lies within the document, so BadLocationException is rethrown
	 * unchecked instead of being declared.
	 */
	private static String textOf(Document doc) {
		try {
			return doc.getText(0, doc.getLength());
		} catch (BadLocationException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Inserts markup at the caret run by run with the runs' attributes, so text that is not in
	 * several paragraphs stays inside the caret's paragraph. Breaks become paragraph ends.
	 */
	private void insertHTML(String html) throws BadLocationException {
		HTMLDocument parsed = parse(html);
		String text = textOf(parsed);
		// The parsed document starts with an empty paragraph.
		int from = 0;
		// Every leading line end is skipped, so "\n\nab" gives from 2, and the paste does not open
		// new paragraphs before the caret.
		while (from < text.length() && text.charAt(from) == '\n')
			from++;
		int pos = getCaretPosition();
		ElementIterator it = new ElementIterator(parsed);
		for (Element e; (e = it.next()) != null;) {
			// Clipping to the text length drops the document's implied final line end, which lies
			// one past getLength. Branch elements and leaves left empty are skipped, so each
			// character goes in once.
			int start = Math.max(e.getStartOffset(), from);
			int end = Math.min(e.getEndOffset(), text.length());
			if (!e.isLeaf() || start >= end)
				continue;
			boolean br = e.getName().equals("br");
			String run = br ? "\n" : text.substring(start, end);
			// A run's attributes are copied into a new set so the pane's document holds its own;
			// pos advances after each run so the runs keep their order.
			getDocument().insertString(pos, run, br ? null : new SimpleAttributeSet(e.getAttributes()));
			pos += run.length();
		}
	}

	@Override
	public String getToolTipText(MouseEvent e) {
		// viewToModel2D maps the mouse point to the nearest document offset.
		String tip = getToolTip(viewToModel2D(e.getPoint()));
		// The "<html>" prefix makes Swing render the tip as HTML, so getToolTip may return markup.
		return tip == null ? null : "<html>" + tip;
	}

	/**
	 * The popup trigger shows the popup; a left press clears the item selection first, and a
	 * double click goes to handleDoubleClick before the default handling.
	 */
	@Override
	protected void processMouseEvent(MouseEvent e) {
		// Tested on every event, since the trigger comes on press on some platforms and on release
		// on others; a trigger neither clears the item selection nor reaches the caret.
		if (e.isPopupTrigger()) {
			showPopup(this, e.getPoint());
			return;
		}
		if (e.getID() == MouseEvent.MOUSE_PRESSED && e.getButton() == MouseEvent.BUTTON1) {
			// A left press in the text ends any item selection, so the next cut or copy takes the
			// text instead of the items.
			clearItemSelection();
			// A handled double click skips super, so the default press handling never sees it.
			if (e.getClickCount() == 2 && handleDoubleClick(viewToModel2D(e.getPoint())))
				return;
		} else if (e.getID() == MouseEvent.MOUSE_ENTERED || e.getID() == MouseEvent.MOUSE_EXITED) {
			// Enter and exit both recompute visibility from the mouse position.
			showOverlay();
		}
		super.processMouseEvent(e);
	}

	/** Shows the overlay while the mouse is over this pane, the overlay included. */
	private void showOverlay() {
		// The overlay needs its own exit listener: leaving the pane over the overlay sends the
		// exit to the overlay, not to the pane.
		if (!overlayChecked) {
			overlayChecked = true;
			overlay = getOverlay();
			if (overlay != null) {
				overlay.setVisible(false);
				add(overlay);
				overlay.addMouseListener(new MouseAdapter() {
					public void mouseExited(MouseEvent e) {
						showOverlay();
					}
				});
			}
		}
		if (overlay != null) {
			// Placed on every call because the pane's width can change: one pixel in from the top
			// and right edges.
			overlay.setLocation(getWidth() - overlay.getWidth() - 1, 1);
			// getMousePosition(true) counts the overlay as inside, so moving onto it keeps it
			// shown.
			overlay.setVisible(getMousePosition(true) != null);
		}
	}

	public void showPopup(Component invoker, Point point) {
		JPopupMenu menu = new JPopupMenu();
		buildPopup(menu, invoker);
		menu.show(invoker, point.x, point.y);
	}

	/** Cut and Copy act on the selected text or items; Paste names what the clipboard holds. */
	public void buildPopup(JPopupMenu menu, Component invoker) {
		menu.add(new AbstractAction("Cut") {
			public void actionPerformed(ActionEvent e) {
				cut();
			}
		});
		menu.add(new AbstractAction("Copy") {
			public void actionPerformed(ActionEvent e) {
				copy();
			}
		});
		// The paste item appears only when the clipboard holds something this editor context
		// accepts.
		if (TransferHelper.checkClipboard(getEditorContext())) {
			menu.add(new AbstractAction("Paste " + TransferHelper.describePastable()) {
				public void actionPerformed(ActionEvent e) {
					paste();
				}
			});
		}
	}

	/**
	 * The list or table panel that holds this pane; the cast needs the parent to be a JComponent.
	 */
	private JComponent getItemParent() {
		return (JComponent) getParent();
	}

	private class EditorTransferHandler extends TransferHandler {
		@Override
		public int getSourceActions(JComponent c) {
			// Allowing MOVE lets cut reach exportDone with MOVE, which removes the selection.
			return COPY_OR_MOVE;
		}

		@Override
		public void exportToClipboard(JComponent comp, Clipboard clip, int action) {
			// While item-selected, the parent's handler exports the items instead of the text, on
			// the same clipboard and with the same action.
			if (isSelected())
				getItemParent().getTransferHandler().exportToClipboard(getItemParent(), clip, action);
			else
				super.exportToClipboard(comp, clip, action);
		}

		@Override
		protected Transferable createTransferable(JComponent c) {
			int start = getSelectionStart();
			int end = getSelectionEnd();
			// With no selection nothing is exported, and exportDone gets null and removes nothing.
			if (start == end)
				return null;
			StringWriter html = new StringWriter();
			try {
				// The kit writes only the selected range as HTML, so the styles survive; a failure
				// is reported and nothing is exported.
				getEditorKit().write(html, getDocument(), start, end - start);
			} catch (Exception e) {
				new UnhandledExceptionHandler().uncaughtException(e);
				return null;
			}
			return new TextTransfer(html.toString(), getSelectedText());
		}

		@Override
		protected void exportDone(JComponent source, Transferable data, int action) {
			if (action == MOVE && data != null)
				replaceSelection("");
		}

		@Override
		public boolean canImport(JComponent comp, DataFlavor[] flavors) {
			return isEditable() && TransferHelper.checkFlavorsImportable(flavors, getEditorContext());
		}

		/**
		 * List or table data goes to the parent's handler. Other content replaces the selection:
		 * cleaned HTML when the clipboard had HTML, else plain text.
		 */
		@Override
		public boolean importData(JComponent comp, Transferable t) {
			int context = getEditorContext();
			// isList, isTable, getCleaner and getTransferString take no transferable, so they are
			// asked only after checkTransferable has accepted this one.
			if (!isEditable() || !TransferHelper.checkTransferable(t, context))
				return false;
			// A list or table context hands list or table data to its parent, which adds items; a
			// plain-text pane (context 1) takes such data as text below.
			if (context != 1 && (TransferHelper.isList() || TransferHelper.isTable()))
				return getItemParent().getTransferHandler().importData(getItemParent(), t);
			try {
				// Removing the selection first lets insertHTML, which inserts at the caret,
				// replace it.
				replaceSelection("");
				if (TransferHelper.getCleaner() != null) {
					insertHTML(TransferHelper.getCleaner().getResult());
				} else {
					// The text/plain String flavor that TextTransfer offers is preferred over the
					// generic string flavor.
					replaceSelection(TransferHelper.getTransferString(
							t.isDataFlavorSupported(TextTransfer.textStringFlavor) ? TextTransfer.textStringFlavor : DataFlavor.stringFlavor));
				}
				return true;
			} catch (Exception e) {
				new UnhandledExceptionHandler().uncaughtException(e);
				return false;
			}
		}
	}

	/**
	 * Selected text on the clipboard, as HTML and as plain text.
	 */
	public static class TextTransfer implements Transferable {
		public static DataFlavor htmlStringFlavor;
		public static DataFlavor textStringFlavor;

		static {
			try {
				htmlStringFlavor = new DataFlavor("text/html;class=java.lang.String");
				textStringFlavor = new DataFlavor("text/plain;class=java.lang.String");
			} catch (ClassNotFoundException e) {
				throw new ExceptionInInitializerError(e);
			}
		}

		private final String html;
		private final String text;

		TextTransfer(String html, String text) {
			this.html = html;
			this.text = text;
		}

		public DataFlavor[] getTransferDataFlavors() {
			// HTML comes first so receivers that take the first flavor get styled text.
			return new DataFlavor[] { htmlStringFlavor, textStringFlavor, DataFlavor.stringFlavor };
		}

		public boolean isDataFlavorSupported(DataFlavor flavor) {
			for (DataFlavor f : getTransferDataFlavors()) {
				if (f.equals(flavor))
					return true;
			}
			return false;
		}

		public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
			if (htmlStringFlavor.equals(flavor))
				return html;
			// Both string flavors give the plain text, so plain pastes receive no markup.
			if (textStringFlavor.equals(flavor) || DataFlavor.stringFlavor.equals(flavor))
				return text;
			throw new UnsupportedFlavorException(flavor);
		}
	}
}
