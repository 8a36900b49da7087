/*
 * Panel that wraps one HtmlEditor in a scroll pane and presents it as a single component. Text,
 * limit and selection calls are passed on to the inner editor. Focus given to the panel is handed
 * to the editor, and the editor's focus and change events are raised again as the panel's own.
 * Subclasses choose the editor by overriding getEditor.
 */
package com.wellarel.commons.ui.editor;

import java.awt.BorderLayout;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.List;

import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;
import javax.swing.text.html.HTMLDocument;

public class RichTextEditor extends JPanel {

	/**
	 * Editor with fixed answers: it is never selected, clearing does nothing, and its context is
	 * 1, the context in which TransferHelper never flags clipboard data as list or table data.
	 */
	protected class PlainHtmlEditor extends HtmlEditor {
		public PlainHtmlEditor() { super(); }
		public PlainHtmlEditor(HTMLDocument doc) { super(doc); }
		public boolean isSelected() { return false; }
		public void clearItemSelection() { return; }
		public int getEditorContext() { return 1; }
	}
	
	/**
	 * This is called from the constructor, so an override runs before the subclass's own field
	 * initializers.
	 */
	protected HtmlEditor getEditor() {
		return new PlainHtmlEditor();
	}
	
	public HtmlEditor textPane;
	
	public JScrollPane scroll;
	
	public RichTextEditor() {
		super(new BorderLayout());
		textPane = getEditor();
		scroll = new JScrollPane(textPane);
		add(scroll, BorderLayout.CENTER);
		
		addFocusListener(new FocusAdapter() {
			public void focusGained(FocusEvent e) {
				textPane.requestFocusInWindow();
			}
		});

		textPane.addFocusListener(new FocusListener() {
			public void focusGained(FocusEvent e) {
				forwardFocusEvent(e);
			}
			
			public void focusLost(FocusEvent e) {
				forwardFocusEvent(e);
			}
		});
		
		textPane.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				forwardChaneEvent(e);
			}
		});
	}
		
	/**
	 * Events whose opposite component is this panel are dropped, so focus moving between the panel
	 * and its editor is not reported. All other events go through processFocusEvent, so the
	 * panel's focus listeners see them.
	 */
	private void forwardFocusEvent(FocusEvent e) {
		if(e.getOppositeComponent() != this)
			processFocusEvent(e);
	}
	
	public String getText() {
		return textPane.getText();
	}
	
	public void setText(String s) {
		textPane.setText(s);
	}

	/**
	 * Exactly one pane is added to the caller's list.
	 */
	public void listEditorPanes(List<JEditorPane> list) {
		list.add(textPane);
	}
	
	public void selectAll() {
		textPane.selectAll();
	}
		
	public int getLimit() {
		return textPane.getLimit();
	}
	
	public void setLimit(int i) {
		textPane.setLimit(i);
	}
	
	private EventListenerList listeners = new EventListenerList();
	
	public void addChangeListener(ChangeListener listener) {
		listeners.add(ChangeListener.class, listener);
	}
	
	public void removeChangeListener(ChangeListener listener) {
		listeners.remove(ChangeListener.class, listener);
	}

	/**
	 * Listeners receive the same event object the editor fired.
	 */
	protected void forwardChaneEvent(ChangeEvent e) {
		// getListenerList returns alternating class and listener entries, which is why the loop
		// steps by two.
		Object listl[] =listeners.getListenerList();
		for(int i=0; i<listl.length; i+=2) {
			if(listl[i].equals(ChangeListener.class)) {
				((ChangeListener) listl[i+1]).stateChanged(e);
			}
		}
	}
}
