package com.wellarel.fastdraw;

import javax.swing.JMenuBar;

/** The menu bar of a FastDraw window; the play viewer has none. */
public class Menubar extends JMenuBar {
}
