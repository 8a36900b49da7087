/*
 * A combo box whose model refreshModel replaces as a whole with a snapshot of the current
 * project's playbooks; getSelectedItem narrows the selection to a Playbook.
 */
package com.wellarel.fastdraw.playbook;

import com.wellarel.fastdraw.Project;

import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

/** Choice of one of the current project's playbooks. */
public class PlaybookLibraryCombo extends JComboBox<Playbook> {
	/** Offers the playbooks of the current project again. */
	public void refreshModel() {
		setModel(new DefaultComboBoxModel<Playbook>(new Vector<Playbook>(Project.getCurrent().getPlaybooks())));
	}

	@Override
	public Playbook getSelectedItem() {
		return (Playbook) super.getSelectedItem();
	}
}
