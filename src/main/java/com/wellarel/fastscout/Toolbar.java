/*
 * Builds the application's bottom toolbar and switches its button groups between scout and preview
 * mode. The constructor adds a mode selector, a group shown in every mode and the scout-mode
 * group, and keeps the preview group aside. It then attaches a click handler to each button.
 * setMode selects the matching tab, swaps the group after the first two children through setGroup,
 * and tells the menubar which mode is active. The modeSelector field must be set before setMode or
 * getMode is used.
 */
package com.wellarel.fastscout;

import com.wellarel.commons.Commons;
import com.wellarel.commons.dictionary.ProductLevel;
import com.wellarel.commons.license.License;
import com.wellarel.commons.ui.HoverButton;
import com.wellarel.commons.ui.layout.BottomPanel;
import com.wellarel.commons.ui.layout.JTitledPanel;
import com.wellarel.fastscout.documents.NewScoutDialog;
import com.wellarel.fastscout.images.Images;
import com.wellarel.fastscout.print.FSPreviewEditor;
import com.wellarel.fastscout.print.FastScoutPrinter;
import com.wellarel.fastscout.print.ReportDialog;
import com.wellarel.fastscout.topics.CategoryNode;
import com.wellarel.fastscout.topics.TopicLibraryDialog;
import com.wellarel.fastscout.ui.editor.DataAction;
import com.wellarel.fastscout.ui.editor.UpdateStatsInAllTopicsAction;
import com.google.inject.Inject;
import com.google.inject.Injector;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Children are kept in a fixed order: mode selector at index 0, the all-modes group at 1 and the
 * mode-specific group at 2. setMode relies on the group being at index 2.
 */
public class Toolbar extends BottomPanel {
	/**
	 * Each mode value doubles as a tab index of the mode selector: setMode passes it straight to
	 * setSelectedTab, and getMode returns the selected tab unchanged.
	 */
	public static final int SCOUT_MODE = 0;
	public static final int PREVIEW_MODE = 1;
	public static final int MODE_COUNT = 2;

	/**
	 * This is the gap between buttons inside each group. createGroup reads it when a group is
	 * built, so a change affects only groups built afterwards.
	 */
	public static int iconSpacing = 20;
	/**
	 * Copied once when the class loads. Later changes to iconSpacing do not change it.
	 */
	public static int groupSpacing = iconSpacing;

    /**
     * Each group is a horizontal panel with iconSpacing between its items and an inset of 6 on
     * every side.
     */
    protected static BottomPanel createGroup(Object... items) {
		BottomPanel group = new BottomPanel(SwingConstants.HORIZONTAL,
				iconSpacing, true, items);
		group.setInsets(6);
		return (group);
	}

	private ModeSelector modeSelector;

	/**
	 * Removes every child at index pos or above, then appends group. A null group only truncates.
	 * The group lands at pos only if at least pos children came before it.
	 */
	public void setGroup(int pos, JPanel group) {
		// Children are removed from the last index down to pos, so no removal shifts an index
		// still to be visited. With three children and pos 2, only index 2 is removed.
		for (int i = getComponentCount() - 1; i >= pos; i--) {
			remove(i);
		}
		if (group != null) {
			add(group);
		}
		// The toolbar may already be on screen, so the layout is recomputed and redrawn after the
		// children change.
		revalidate();
		repaint();
	}

	public void setMode(int mode) {
		// An invalid mode throws before the selector or the groups change, so a rejected call
		// leaves the toolbar as it was.
		if (mode != SCOUT_MODE && mode != PREVIEW_MODE) {
			throw new IllegalArgumentException("invalid mode: " + mode);
		}

		modeSelector.setSelectedTab(mode);
		if (mode == SCOUT_MODE) {
			// Only scout mode refreshes the topic tree's toolbar.
			setGroup(2, editPanel);
			ApplicationFrame.getTopicTree().updateToolbar();
			ApplicationFrame.getMenubar().enableScoutMode();
		} else {
			// The preview group takes index 2, in place of the edit group.
			setGroup(2, previewPanel);
			ApplicationFrame.getMenubar().enablePreviewMode();
		}
	}

	public int getMode() {
		return (modeSelector.getSelectedTab());
	}

	@Inject
	public Toolbar(Injector injector) {
		// Here groupSpacing is the gap between the toolbar's top-level children: the selector and
		// the groups.
		super(SwingConstants.HORIZONTAL, groupSpacing, false);
		setBackground(JTitledPanel.lighterBlue);
        setBorder(BorderFactory.createEtchedBorder());

        // Field initializers run before this constructor body, so fastshareButton already exists
        // here even though it is declared further down.
        if (!License.getInstance().isAtLeastProductLevel(ProductLevel.ADVANCED)) {
            fastshareButton.setVisible(false);
        }

		setInsets(0, 10, 2, 0);

		// This assignment must come before any call to setMode or getMode, since both dereference
		// modeSelector.
		modeSelector = injector.getInstance(ModeSelector.class);

		// Adding in this order fixes the indices setGroup depends on. The preview group is built
		// but not added, so the toolbar starts showing the edit group.
		add(modeSelector);
		allPanel = createAllModesPanel();
		add(allPanel);
		editPanel = createEditModePanel();
		add(editPanel);
		// Each group is built once and kept in a field. Switching modes re-adds the same panels,
		// so the handlers attached below stay on their buttons.
		previewPanel = createPreviewModePanel();

		newScoutButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Each file-dependent button silently does nothing when no file is open. The
				// support button works without a file.
				if (! Data.isFileOpen()) return;
				new NewScoutDialog(ApplicationFrame.getInstance(),
						NewScoutDialog.DialogMode.New);
			}
		});

		topicLibraryButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (! Data.isFileOpen()) return;
				// If the frame denies access, the click does nothing.
				if (ApplicationFrame.getInstance().canAccessTopicLibrary()) {
					new TopicLibraryDialog(ApplicationFrame.getInstance(), true);
				}
			}
		});

		statsButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
                if (! Data.isFileOpen()) return;
                // The click event is passed on unchanged to a new DataAction.
                new DataAction().actionPerformed(e);
			}
		});

		updateAllStatsButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
                if (! Data.isFileOpen()) return;
                // This action is called with a null event instead of the click event.
                new UpdateStatsInAllTopicsAction().actionPerformed(null);
			}
		});

		newCategoryButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
                if (! Data.isFileOpen()) return;
				CategoryNode.createNewCategory();
			}
		});

		reportLibrary.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
                if (! Data.isFileOpen()) return;
				if (ApplicationFrame.getInstance().canAccessReportDialog()) {
					new ReportDialog(ApplicationFrame.getInstance());
				}
			}
		});

		printButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
                if (! Data.isFileOpen()) return;
				// The preview editor is fetched again on every click, so each export uses the
				// document and report shown at that moment.
				FSPreviewEditor previewEditor = ApplicationFrame
						.getPrintPreviewEditor();
				// Print, PDF and image export do nothing unless the preview editor has both a
				// document and a report.
				if (previewEditor.currentDocument != null
						&& previewEditor.currentReport != null) {
					new FastScoutPrinter(previewEditor.currentDocument,
							previewEditor.currentReport).printToPaper();
				}
			}
		});

		pdfButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
                if (! Data.isFileOpen()) return;
				FSPreviewEditor previewEditor = ApplicationFrame
						.getPrintPreviewEditor();
				if (previewEditor.currentDocument != null
						&& previewEditor.currentReport != null) {
					new FastScoutPrinter(previewEditor.currentDocument,
							previewEditor.currentReport).printToPdf();
				}
			}
		});

		imagesButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
                if (! Data.isFileOpen()) return;
				FSPreviewEditor previewEditor = ApplicationFrame
						.getPrintPreviewEditor();
				if (previewEditor.currentDocument != null
						&& previewEditor.currentReport != null) {
					new FastScoutPrinter(previewEditor.currentDocument,
							previewEditor.currentReport).printToImages();
				}
			}
		});

		fastshareButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (! Data.isFileOpen()) return;
				new FastShareDialog(ApplicationFrame.getInstance());
			}
		});

		supportButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				new FastSupportDialog(ApplicationFrame.getInstance());
			}
		});
	}

	/**
	 * These buttons are created by field initializers, which run before the constructor body, so
	 * the constructor can hide them and attach handlers.
	 */
	protected HoverButton fastshareButton = new HoverButton("FastShare",
			Images.getImageIcon("net_64.png"), null, true);

	protected HoverButton supportButton = new HoverButton("Support",
			Images.getImageIcon("fastsupport64.png"), null, true);

	/**
	 * The constructor calls this factory, so a subclass that overrides it changes which buttons
	 * appear in every mode.
	 */
	protected BottomPanel createAllModesPanel() {
		return (createGroup(fastshareButton, supportButton));
	}

	private JPanel allPanel;

	/**
	 * The label is "New " followed by the configured "Document" value.
	 */
	protected HoverButton newScoutButton = new HoverButton("New "
			+ Commons.getConfigValue("Document"), Images
			.getImageIcon("blank_page_64.png"), null, true);

	protected HoverButton topicLibraryButton = new HoverButton("Topic Library",
			Images.getImageIcon("shapes_64.png"), null, true);

	protected HoverButton statsButton = new HoverButton("Insert Stat...",
			Images.getImageIcon("sign_percentage_64.png"), null, true);

	protected HoverButton updateAllStatsButton = new HoverButton(
			"Update Stats In All Topics", Images
					.getImageIcon("reload_64.png"), null, true);

	protected HoverButton newCategoryButton = new HoverButton("New Category",
			Images.getImageIcon("management_plan_64.png"), null, true);

	/**
	 * The constructor calls this factory, so overriding it changes the group shown in scout mode.
	 */
	protected BottomPanel createEditModePanel() {
		return (createGroup(newScoutButton, topicLibraryButton, statsButton,
				updateAllStatsButton));
	}

	private JPanel editPanel;

	protected HoverButton reportLibrary = new HoverButton("Reports", Images
			.getImageIcon("cover_page_64.png"), null, true);

	protected HoverButton printButton = new HoverButton("Print", Images
			.getImageIcon("print_64.png"), null, true);

	protected HoverButton pdfButton = new HoverButton("PDF", Images
			.getImageIcon("adobepdf64.png"), null, true);

	protected HoverButton imagesButton = new HoverButton("Images", Images
			.getImageIcon("jpg_64.png"), null, true);

	/**
	 * The constructor builds this group at startup, and setMode swaps it in for preview mode.
	 */
	protected BottomPanel createPreviewModePanel() {
		return (createGroup(reportLibrary, printButton, pdfButton, imagesButton));
	}

	private JPanel previewPanel;

}
