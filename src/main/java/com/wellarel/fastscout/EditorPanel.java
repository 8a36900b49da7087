/*
 * Holds the topic editors as cards in a card layout inside a titled panel, with a shared rich-text
 * toolbar above them. Callers register editor panels under a key, then call show with that key to
 * switch to that editor and retitle the panel from the selected document. A blank card always
 * exists, so clear and removeAll have somewhere to go.
 */
package com.wellarel.fastscout;

import com.wellarel.commons.datatree.DataTree;
import com.wellarel.commons.ui.layout.JInsetPanel;
import com.wellarel.commons.ui.layout.JTitledPanel;
import com.wellarel.fastscout.ui.editor.RichTextToolbar;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.util.UUID;

import javax.swing.JPanel;

/**
 * Panel that is used to switch between the different editors.
 */
public class EditorPanel extends JTitledPanel {

  CardLayout cardLayout = new CardLayout();

  JInsetPanel centerPanel = new JInsetPanel(cardLayout); // This is a panel that will contain the actual editors

  public static final RichTextToolbar richTextToolbar =
      new RichTextToolbar();

  // Key of the empty card
  public static final String BLANK = "blank";

  /**
   * Creates a new instance of EditorPanel
   */
  public EditorPanel() {
    super("", new BorderLayout(4, 4));

    setInset(10);
    add(centerPanel, BorderLayout.CENTER);
    add(richTextToolbar, BorderLayout.NORTH);
    register(BLANK, new JPanel());
  }

  /**
   * Generates a random UUID key for the panel and returns it; the caller must keep it to show that
   * editor later.
   */
  public String register(JPanel panel) {
    String key = UUID.randomUUID().toString();
    register(key, panel);
    return key;
  }

  public void register(String key, JPanel panel) {
    centerPanel.add(panel, key);
  }

  public void clear() {
    show(BLANK);
  }

  /**
   * Clears only the editor cards, not the toolbar, then re-adds the blank card so show(BLANK)
   * still resolves.
   */
  @Override
  public void removeAll() {
    centerPanel.removeAll();
    register(BLANK, new JPanel());
    show(BLANK);
  }

  /**
   * Checks only this panel's direct children (the center panel and toolbar), not the editors
   * inside the cards.
   */
  public boolean contains(Component c) {
    for (Component comp : getComponents()) {
      if (comp == c) {
        return true;
      }
    }

    return false;
  }

  public void show(String key) {
    show(key, "");
  }

  /**
   * For name "Offense" and scout "Bulls" with no date, the title becomes "Topic Editor - Bulls,
   * Offense".
   */
  public void show(String key, String name) {
    DataTree selected = ApplicationFrame.getDocumentLibrary().getSelectedDocumentData();

    StringBuilder tmp = new StringBuilder("Topic Editor");

    if (name != null && name.trim().length() > 0) {
      tmp.append(" - ");
    }

    if (selected != null) {
      String scout = selected.getString("scout");
      String date = selected.getString("date");

      if (scout != null && scout.trim().length() > 0) {
        tmp.append(scout).append(", ");
      }

      if (date != null && date.trim().length() > 0) {
        tmp.append(date).append(", ");
      }
    }

    tmp.append(name);
    setName(tmp.toString());

    cardLayout.show(centerPanel, key);
    centerPanel.validate();
  }

  /**
   * Hides only the editor area; the toolbar stays visible.
   */
  public void setActive(boolean active) {
    centerPanel.setVisible(active);
  }

  public boolean isActive() {
    return centerPanel.isVisible();
  }
}
