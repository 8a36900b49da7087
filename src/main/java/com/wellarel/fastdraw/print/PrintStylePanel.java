package com.wellarel.fastdraw.print;

import javax.swing.JPanel;

/** FastDraw's editor of a playbook's print style; the play viewer has none. */
@SuppressWarnings("serial")
public class PrintStylePanel extends JPanel {
}
