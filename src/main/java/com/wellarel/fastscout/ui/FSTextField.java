/*
 * A text field that tells its registered TextListeners about document changes, except changes made
 * through setTextWithoutFiringEvent. Every constructor calls init, which attaches one document
 * listener to the document the field holds at that moment. That listener checks ignoreEvents, and
 * when the flag is clear it passes each insert, remove or attribute change to
 * fireTextChangedByUser.
 */
package com.wellarel.fastscout.ui;

import java.awt.event.TextEvent;
import java.awt.event.TextListener;

import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

public class FSTextField extends JTextField {

	/**
	 * Set only while setTextWithoutFiringEvent runs, and read by the document listener to suppress
	 * notifications.
	 */
	volatile boolean ignoreEvents = false;
	
	public FSTextField() {
		super();
		init();
	}

	public FSTextField(int columns) {
		super(columns);
		init();
	}

	public FSTextField(Document doc, String text, int columns) {
		super(doc, text, columns);
		init();
	}

	public FSTextField(String text) {
		super(text);
		init();
	}

	public FSTextField(String text, int columns) {
		super(text, columns);
		init();
	}

	public void addTextChangedByUserListener(TextListener tl) {
		listenerList.add(TextListener.class, tl);
	}

	public void removeTextChangedByUserListener(TextListener tl) {
		listenerList.remove(TextListener.class, tl);
	}

	private void fireTextChangedByUser() {
		Object[] listeners = listenerList.getListenerList();
		// listenerList stores class/listener pairs, so the loop steps by two from the last pair
		// and notifies the most recently added TextListener first, each with a new
		// TEXT_VALUE_CHANGED event.
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == TextListener.class) {
				((TextListener) listeners[i + 1]).textValueChanged(new TextEvent(this, TextEvent.TEXT_VALUE_CHANGED));
			}
		}
	}

	private void init() {
		getDocument().addDocumentListener(new DocumentListener() {
			public void changedUpdate(DocumentEvent e) {
				if (!ignoreEvents)
					fireTextChangedByUser();
			}

			public void removeUpdate(DocumentEvent e) {
				if (!ignoreEvents)
					fireTextChangedByUser();
			}

			public void insertUpdate(DocumentEvent e) {
				if (!ignoreEvents)
					fireTextChangedByUser();
			}
		});
	}
	
	public void setTextWithoutFiringEvent(String text) {
		try {
			ignoreEvents = true;
			super.setText(text);
		} finally {
			// Cleared in finally so that the flag drops even if setText throws, and later user
			// edits still reach the listeners.
			ignoreEvents = false;
		}
	}
}
