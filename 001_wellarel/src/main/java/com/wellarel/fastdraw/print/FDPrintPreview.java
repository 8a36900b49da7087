package com.wellarel.fastdraw.print;

import com.wellarel.commons.print.PrintPreviewComponent;
import com.wellarel.commons.print.PrintPreviewEditor;
import com.wellarel.fastdraw.ProgramSettings;
import com.wellarel.fastdraw.playbook.Playbook;

import java.awt.BorderLayout;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * The print preview of a playbook, page by page at full size.
 */
@SuppressWarnings("serial")
public class FDPrintPreview extends JPanel implements PrintPreviewEditor {

	private final PrintPreviewComponent preview = new PrintPreviewComponent(this);

	public FDPrintPreview() {
		super(new BorderLayout());
		JButton back = new JButton("<<"); // NOI18N
		JButton next = new JButton(">>"); // NOI18N
		back.addActionListener(e -> preview.showPage(preview.getPageNumber() - 1));
		next.addActionListener(e -> preview.showPage(preview.getPageNumber() + 1));
		JPanel buttons = new JPanel();
		buttons.add(back);
		buttons.add(next);
		add(new JScrollPane(preview), BorderLayout.CENTER);
		add(buttons, BorderLayout.SOUTH);
	}

	/** Lays the playbook out and shows its first page. */
	public void setPlaybook(Playbook playbook) {
		preview.setPrinter(new FastDrawPrinter(playbook, ProgramSettings.getPreferences(), true, false));
	}

	@Override
	public float getZoom() {
		return 100;
	}
}
