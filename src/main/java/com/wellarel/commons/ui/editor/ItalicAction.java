package com.wellarel.commons.ui.editor;

import javax.swing.text.StyledEditorKit;

/**
 * Toggles italic on the selection of the focused editor, or on the text typed next when nothing
 * is selected. The editor kit's own action does the work.
 */
public class ItalicAction extends StyledEditorKit.ItalicAction {
}
