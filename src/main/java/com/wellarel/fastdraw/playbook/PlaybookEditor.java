package com.wellarel.fastdraw.playbook;

import javax.swing.JPanel;

/** FastDraw's editor of a playbook's chapters and sections; the play viewer has none. */
public class PlaybookEditor extends JPanel {
}
