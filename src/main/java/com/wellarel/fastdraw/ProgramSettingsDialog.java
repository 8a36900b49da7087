package com.wellarel.fastdraw;

/**
 * FastDraw's settings dialog. This program never opens it: it names the class only to reach
 * FastDraw's settings node (the node of ProgramSettings.getPreferences()).
 */
public class ProgramSettingsDialog {
}
