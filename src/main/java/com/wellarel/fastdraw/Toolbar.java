package com.wellarel.fastdraw;

import javax.swing.JToolBar;

/** The tool bar of a FastDraw window; the play viewer has none. */
public class Toolbar extends JToolBar {
}
