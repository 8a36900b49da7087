package com.wellarel.fastdraw.print;

import javax.swing.JPanel;

/** FastDraw's print preview of a playbook; the play viewer has none. */
@SuppressWarnings("serial")
public class FDPrintPreview extends JPanel {
}
