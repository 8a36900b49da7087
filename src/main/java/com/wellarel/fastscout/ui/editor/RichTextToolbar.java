/*
 * Provides the editing toolbar for rich text: bold, italic and underline toggles, foreground and
 * background colour with a clear-colour button, clipboard, undo and redo, spell check, stat
 * insertion, stat refresh, and popups for lists and tables. setElement is called with the element
 * being edited. It stores the element, enables controls by whether the element has text, a list or
 * a table, and labels the refresh button from the element's first action. updateState, which
 * AttributeAction calls after each style change, finds the toolbar that owns the editor and queues
 * a refresh of the colour and style button states on the event thread.
 */
package com.wellarel.fastscout.ui.editor;

import com.wellarel.commons.ui.FgBgColorButton;
import com.wellarel.commons.ui.GraphicsUtil;
import com.wellarel.commons.ui.HoverButton;
import com.wellarel.commons.ui.editor.BoldAction;
import com.wellarel.commons.ui.editor.HtmlEditor;
import com.wellarel.commons.ui.editor.ItalicAction;
import com.wellarel.commons.ui.editor.RichTextList;
import com.wellarel.commons.ui.editor.RichTextTable;
import com.wellarel.commons.ui.editor.UnderlineAction;
import com.wellarel.commons.ui.editor.UndoRedoManager;
import com.wellarel.commons.ui.layout.BottomPanel;
import com.wellarel.commons.ui.layout.JSpacer;
import com.wellarel.commons.ui.tree.Node;
import com.wellarel.fastscout.ApplicationFrame;
import com.wellarel.fastscout.EditorPanel;
import com.wellarel.fastscout.elements.Element;
import com.wellarel.fastscout.images.Images;
import com.wellarel.fastscout.topics.TopicChildLeaf;
import com.wellarel.fastscout.topics.TopicDefaultsDialog;
import com.wellarel.fastscout.topics.TopicNode;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.FocusManager;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.text.AttributeSet;
import javax.swing.text.JTextComponent;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledEditorKit;
import javax.swing.text.html.HTMLEditorKit;

public class RichTextToolbar extends BottomPanel {

	/**
	 * Read only by the constructor, so changing it affects only toolbars built afterwards.
	 */
	public static int iconSpacing = 2;
	/**
	 * Width of the JSpacer that addSpacer puts between button groups.
	 */
	public static int groupSpacing = 10;

	/**
	 * Its foreground and background values are set from the editor's input attributes in
	 * doUpdateState.
	 */
	private FgBgColorButton colorButton = new FgBgColorButton(32, new com.wellarel.commons.ui.editor.ColorAction());
	/**
	 * Kept as a field so doUpdateState can ask isApplicable and decide whether the clear button
	 * shows.
	 */
	private ClearColorAction clearColorAction = new ClearColorAction();
	private HoverButton clearColor = new HoverButton("Clear Colors", Images.getImageIcon("clear.png", 10), clearColorAction);
	/**
	 * Lays the small clear button over the bottom-right corner of the colour button instead of
	 * beside it.
	 */
	private JPanel colorButtonSet = new JPanel() {
		{
			add(colorButton);
			add(clearColor);
		}
		@Override
		public void doLayout() {
			Dimension size = getSize();
			colorButton.setBounds(0, 0, size.width, size.height);
			Dimension clearSize = clearColor.getPreferredSize();
			// Example: a 40x40 panel and a 12x12 clear button give bounds (27, 27, 12, 12), which
			// leaves a 1-pixel margin at the right and bottom edges.
			clearColor.setBounds(size.width - clearSize.width - 1, size.height - clearSize.height - 1, clearSize.width, clearSize.height);
		}
		@Override
		public Dimension getPreferredSize() {
			// Reports the colour button's size, so the overlaid clear button takes no extra room
			// in the toolbar.
			return colorButton.getPreferredSize();
		}
		@Override
		public void setEnabled(boolean enabled) {
			Component[] children = getComponents();
			for (Component element : children) {
				element.setEnabled(enabled);
			}
		}
	};
	private HoverButton bold = new HoverButton("Bold", Images.getImageIcon("bold_b_32.png"), new AttributeAction(new BoldAction()));
	private HoverButton italic = new HoverButton("Italic", Images.getImageIcon("italic_b_32.png"), new AttributeAction(new ItalicAction()));
	private HoverButton underline = new HoverButton("Underline", Images.getImageIcon("underline_b_32.png"), new AttributeAction(new UnderlineAction()));

	/**
	 * Runs the current element's action at index 0. Before setElement is first called,
	 * currentElement is null and a click does nothing.
	 */
	private HoverButton updateStats = new HoverButton("Update Stats In This Topic", Images.getImageIcon("reload_32.png"), new AbstractAction() {
		public void actionPerformed(ActionEvent e) {
			if (currentElement != null) {
				currentElement.getAction(0).actionPerformed(e);
			}
		}
	});

	/**
	 * Assigned in the constructor. Both popup actions use tableButton's height as the vertical
	 * offset, so each popup opens just below the toolbar row.
	 */
	HoverButton listButton, tableButton;
	
	private Element currentElement = null;

	public RichTextToolbar() {
		super(0, iconSpacing, true);
		add(bold);
		add(italic);
		add(underline);
		add(colorButtonSet);
		addSpacer();

		add(new HoverButton("Cut", Images.getImageIcon("cut_32.png"), new AbstractAction("Cut") {
			public void actionPerformed(ActionEvent e) {
				// TransferHandler's cut, copy and paste act on the event's source. The source is
				// replaced with the permanent focus owner so the operation hits the focused
				// component, not the button that was clicked.
				e.setSource(FocusManager.getCurrentManager().getPermanentFocusOwner());
				TransferHandler.getCutAction().actionPerformed(e);
			}
		}));
		add(new HoverButton("Copy", Images.getImageIcon("copy_32.png"), new AbstractAction("Copy") {
			public void actionPerformed(ActionEvent e) {
				e.setSource(FocusManager.getCurrentManager().getPermanentFocusOwner());
				TransferHandler.getCopyAction().actionPerformed(e);
			}
		}));
		add(new HoverButton("Paste", Images.getImageIcon("paste_32.png"), new AbstractAction("Paste") {
			public void actionPerformed(ActionEvent e) {
				e.setSource(FocusManager.getCurrentManager().getPermanentFocusOwner());
				TransferHandler.getPasteAction().actionPerformed(e);
			}
		}));
		addSpacer();

		// Undo and redo use the shared actions from UndoRedoManager rather than per-toolbar ones.
		add(new HoverButton("Undo", Images.getImageIcon("import_32.png"), UndoRedoManager.undoAction));
		add(new HoverButton("Redo", Images.getImageIcon("export_32.png"), UndoRedoManager.redoAction));
		addSpacer();

		add(new HoverButton("Spell Check...", Images.getImageIcon("spell_check_32.png"), new SpellAction()));
		addSpacer();

		add(new HoverButton("Insert Stat...", Images.getImageIcon("sign_percentage_32.png"), new DataAction()));
		addSpacer();

		add(updateStats);
		addSpacer();
		
		// Works out which element the topic tree's selected node belongs to. It then prefers the
		// list whose item editor holds focus, and otherwise falls back to the element's own list.
		add(listButton = new HoverButton("List Menu...", Images.getImageIcon("bullets_32.png"), new StyledEditorKit.StyledTextAction("list-menu") {
			public void actionPerformed(ActionEvent e) {
				JTextComponent component = getTextComponent(e);
				Element element = null;
				Node node = ApplicationFrame.getTopicTree().getSelectedNode();
				if (node instanceof TopicNode) {
					element = ((TopicNode) node).getElement();
				}
				else if (node instanceof TopicChildLeaf) {
					element = ((TopicChildLeaf) node).getElement();
				}
				// A focused item editor is used only when no element is resolved or when it lies
				// inside that element's editor panel. This keeps a stale focus in another topic
				// from opening the wrong list.
				if (component instanceof RichTextList.ItemEditor && (element == null || element.getEditorPanel().isAncestorOf(component))) {
					((RichTextList.ItemEditor) component).getList().showPopup(listButton, new Point(0, tableButton.getHeight()));
				}
				else if (element != null && element.getRichTextList() != null) { 
					element.getRichTextList().showPopup(listButton, new Point(0, tableButton.getHeight()));
				}
			}
		}));
		add(tableButton = new HoverButton("Table Menu...", Images.getImageIcon("view_gridlines_32.png"), new StyledEditorKit.StyledTextAction("table-menu") {
			public void actionPerformed(ActionEvent e) {
				JTextComponent component = getTextComponent(e);
				Element element = null;
				Node node = ApplicationFrame.getTopicTree().getSelectedNode();
				if (node instanceof TopicNode) {
					element = ((TopicNode) node).getElement();
				}
				else if (node instanceof TopicChildLeaf) {
					element = ((TopicChildLeaf) node).getElement();
				}
				// Applies the same rule as the list menu, but for table cell editors and the
				// element's RichTextTable.
				if (component instanceof RichTextTable.CellEditor && (element == null || element.getEditorPanel().isAncestorOf(component))) {
					((RichTextTable.CellEditor) component).getTable().showPopup(tableButton, new Point(0, tableButton.getHeight()));
				}
				else if (element != null && element.getRichTextTable() != null) {
					element.getRichTextTable().showPopup(tableButton, new Point(0, tableButton.getHeight()));
				}
			}
		}));

		setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEtchedBorder(), BorderFactory.createEmptyBorder(3, 3, 3, 3)));
	}
	public void addSpacer() {
		add(new JSpacer(groupSpacing, 1));
	}
	/**
	 * Sets the state of every child and then of the panel itself. Unlike setElement, it gives the
	 * list, table and update buttons no special treatment.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		Component[] children = getComponents();
		for (Component element : children) {
			element.setEnabled(enabled);
		}
		colorButton.setEnabled(enabled);
		super.setEnabled(enabled);
	}
	/**
	 * newElement must not be null, because it is dereferenced at once. The blanket enable loop
	 * runs first and the list, table and update buttons are overridden afterwards. Reversing that
	 * order would let the loop undo their specific states.
	 */
	public void setElement(Element newElement, boolean disableUpdate) {
		currentElement = newElement;
		boolean hasList = currentElement.hasList();
		boolean hasTable = currentElement.hasTable();

		// Example: an element with text but no list or table enables the toolbar but leaves the
		// list and table buttons disabled. An element with none of the three disables everything
		// except possibly updateStats.
		boolean enabled = hasList || hasTable || currentElement.hasText();

		Component[] children = getComponents();
		for (Component element : children) {
			element.setEnabled(enabled);
		}
		super.setEnabled(enabled);
		colorButton.setEnabled(enabled);
		listButton.setEnabled(hasList);
		tableButton.setEnabled(hasTable);
		
		// updateStats depends only on disableUpdate, so it can be enabled even when the rest of
		// the toolbar is disabled.
		updateStats.setEnabled(! disableUpdate);
		
		updateStats.setToolTipText(newElement.getAction(0).getValue("Name")+" for this topic");
	}
	/**
	 * Deferred with invokeLater, so the input attributes are read only after the events already
	 * queued on the event thread have run.
	 */
	private void doUpdateState(final HtmlEditor editor) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				AttributeSet attributeSet = ((StyledEditorKit) editor.getEditorKit()).getInputAttributes();
				// An undefined colour shows as black for foreground and white for background.
				colorButton.setForegroundValue(attributeSet.isDefined(StyleConstants.Foreground) ? StyleConstants.getForeground(attributeSet) : Color.black);
				colorButton.setBackgroundValue(attributeSet.isDefined(StyleConstants.Background) ? StyleConstants.getBackground(attributeSet) : Color.white);
				clearColor.setVisible(clearColorAction.isApplicable(editor));

				// StyleConstants returns false for attributes that aren't defined, so unset styles
				// show as unselected.
				bold.setSelected(StyleConstants.isBold(attributeSet));
				italic.setSelected(StyleConstants.isItalic(attributeSet));
				underline.setSelected(StyleConstants.isUnderline(attributeSet));
			}
		});
	}
	/**
	 * If the editor sits inside a TopicDefaultsDialog, that dialog's own toolbar is refreshed.
	 * Otherwise the shared toolbar in EditorPanel is refreshed.
	 */
	public static void updateState(HtmlEditor editor) {
		TopicDefaultsDialog dialog = GraphicsUtil.getComponentAncestor(TopicDefaultsDialog.class, editor);
		if (dialog != null) {
			dialog.getToolbar().doUpdateState(editor);
		}
		else {
			EditorPanel.richTextToolbar.doUpdateState(editor);
		}
	}

	/**
	 * Wraps a style action so that toolbar button states are refreshed after each toggle. The
	 * refresh happens only when getEditor finds an HtmlEditor.
	 */
	public static class AttributeAction extends HTMLEditorKit.HTMLTextAction {
		Action wrapped;

		public AttributeAction(Action wrapped) {
			// The action name and toString both come from the wrapped action's toString.
			super(wrapped.toString());
			this.wrapped = wrapped;
		}
		public void actionPerformed(ActionEvent e) {
			wrapped.actionPerformed(e);
			JEditorPane editor = getEditor(e);
			if (editor instanceof HtmlEditor) {
				updateState((HtmlEditor) editor);
			}
		}
		@Override
		public String toString() {
			return wrapped.toString();
		}
	}

}
