/*
 * Keeps one editor's undo history and offers shared Undo and Redo actions; each action finds its
 * target through getManager, then undoes or redoes only when the manager reports something to do.
 */
package com.wellarel.commons.ui.editor;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.text.JTextComponent;
import javax.swing.text.TextAction;
import javax.swing.undo.UndoManager;

/**
 * Undo history of one HtmlEditor. The shared Undo and Redo actions work on the editor that
 * raised the event, or else on the text component that last had the focus.
 */
public class UndoRedoManager extends UndoManager {

	public static Action undoAction = new TextAction("Undo") {
		public void actionPerformed(ActionEvent e) {
			UndoRedoManager manager = getManager(getTextComponent(e));
			if (manager != null && manager.canUndo())
				manager.undo();
		}
	};

	public static Action redoAction = new TextAction("Redo") {
		public void actionPerformed(ActionEvent e) {
			UndoRedoManager manager = getManager(getTextComponent(e));
			if (manager != null && manager.canRedo())
				manager.redo();
		}
	};

	/**
	 * Only an HtmlEditor has a manager; any other text component, or none, yields null, so the
	 * actions then do nothing.
	 */
	private static UndoRedoManager getManager(JTextComponent component) {
		return component instanceof HtmlEditor ? ((HtmlEditor) component).undoManager : null;
	}
}
