/*
 * Spell-checks every editor pane of the element behind the selected topic node or topic child
 * leaf. It uses one com.swabunga spell checker, built once in a static initializer from the
 * bundled english.dic and a user dictionary file in the data folder. If that setup fails, the
 * checker stays null and the action shows an error dialog instead.
 */
package com.wellarel.fastscout.ui.editor;

import com.wellarel.commons.Commons;
import com.wellarel.commons.ui.tree.Node;
import com.wellarel.commons.util.UnhandledExceptionHandler;
import com.wellarel.fastscout.ApplicationFrame;
import com.wellarel.fastscout.Data;
import com.wellarel.fastscout.topics.TopicChildLeaf;
import com.wellarel.fastscout.topics.TopicNode;
import com.swabunga.spell.engine.SpellDictionaryHashMap;
import com.swabunga.spell.swing.JTextComponentSpellChecker;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.InputStreamReader;

import javax.swing.AbstractAction;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;

public class SpellAction extends AbstractAction {

	/**
	 * Shared by every SpellAction. It is null when the static initializer failed, which
	 * actionPerformed checks for first.
	 */
	static JTextComponentSpellChecker sc = null;

	static {
		try {
			File spellingFolder = new File(Data.getDefaultDataFolder(), "spell");
			// The folder and an empty user.dic are created up front so the user dictionary always
			// has a file to load from.
			spellingFolder.mkdirs();
			File userDict = new File(spellingFolder, "user.dic");
			if (! userDict.exists()) userDict.createNewFile();
			sc = new JTextComponentSpellChecker(new SpellDictionaryHashMap(new InputStreamReader(SpellAction.class.getResourceAsStream("spell/english.dic"))), new SpellDictionaryHashMap(userDict), Commons.getAppName());
		} catch (Exception e) {
			// Any setup failure goes to the handler and leaves sc null rather than failing class
			// loading.
			new UnhandledExceptionHandler().uncaughtException(e);
		}
	}

	public SpellAction() {
		super("spell-check");
	}
	public String toString() {
		return "Spell Check";
	}
	public void actionPerformed(ActionEvent e) {
		if (sc == null) {
			JOptionPane.showMessageDialog(ApplicationFrame.getInstance(), "Error while creating spelling dictionary.", Commons.getAppName(), JOptionPane.ERROR_MESSAGE);
			return;
		}

		final Node node = ApplicationFrame.getTopicTree().getSelectedNode();

		// Checking runs on a new thread, one pane after another, so the action returns at once.
		// Any other node type does nothing.
		if (node instanceof TopicNode) {
			new Thread() {
				public void run() {
					for (JEditorPane editorPane : ((TopicNode) node).getElement().getEditorPanes()) {
						sc.spellCheck(editorPane);
					}
				}
			}.start();
		}

		if (node instanceof TopicChildLeaf) {
			new Thread() {
				public void run() {
					for (JEditorPane editorPane : ((TopicChildLeaf) node).getElement().getEditorPanes()) {
						sc.spellCheck(editorPane);
					}
				}
			}.start();
		}

	}

}
