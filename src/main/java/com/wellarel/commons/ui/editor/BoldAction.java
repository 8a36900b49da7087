package com.wellarel.commons.ui.editor;

import javax.swing.text.StyledEditorKit;

/**
 * Toggles bold on the selection of the focused editor, or on the text typed next when nothing
 * is selected. The editor kit's own action does the work.
 */
public class BoldAction extends StyledEditorKit.BoldAction {
}
