/*
 * Shows a modal dialog for managing print reports: creating, renaming and deleting them, choosing
 * each report's template and style, editing its topics and managing style customizations. Reports
 * from Report.getReports are wrapped in AnnotatedReport objects held in reports and shown in
 * reportsList. Selecting an entry loads its Report into the editor and syncs the template combo,
 * style combo, preview image and Customize button. Combo changes are written straight onto the
 * loaded Report, while deletions wait in deleted until saveReports stores every report and hides
 * the deleted ones. Ok saves and refreshes the print preview editor; Cancel refreshes it without
 * saving.
 */
package com.wellarel.fastscout.print;

import com.wellarel.commons.Commons;
import com.wellarel.commons.print.TemplateManager.Style;
import com.wellarel.commons.print.TemplateManager.Template;
import com.wellarel.commons.ui.HoverButton;
import com.wellarel.commons.ui.layout.BorderPanel;
import com.wellarel.commons.ui.layout.BottomPanel;
import com.wellarel.commons.ui.layout.FlowPanel;
import com.wellarel.commons.ui.layout.JInsetPanel;
import com.wellarel.commons.ui.layout.JTitledPanel;
import com.wellarel.commons.ui.layout.LeftSidePanel;
import com.wellarel.commons.ui.layout.MatrixPanel;
import com.wellarel.fastscout.ApplicationFrame;
import com.wellarel.fastscout.Preferences;
import com.wellarel.fastscout.documents.Document;
import com.wellarel.fastscout.images.Images;
import com.wellarel.fastscout.topics.TopicLibraryDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.UUID;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class ReportDialog extends JDialog {
   
	/**
	 * Prompts for a name and ignores a cancelled (null) or blank answer; otherwise it adds a
	 * report with a random UUID and the default template "Seattle" and style "Green".
	 */
	HoverButton createReportButton = new HoverButton( "New", 
			Images.getImageIcon("cover_page_add_64.png"),
			new AbstractAction() {
		
						@Override
						public void actionPerformed( ActionEvent e ) {
							String s = (String)JOptionPane.showInputDialog(ReportDialog.this, 
									"Enter a name for the new report:", 
									Commons.getAppName(), -1, null, null, "");
							
							if ((s != null) && (s.trim().length() != 0)) {
								Report r = new Report( UUID.randomUUID().toString(), s );
								r.setTemplateName( "Seattle" );
								r.setStyleName( "Green" );
								
								AnnotatedReport ar = new AnnotatedReport( r );
								reports.add( ar );
								
								// Sorting goes through AnnotatedReport.compareTo, so the vector is
								// put back in Report order before the list is reset with it.
								Collections.sort( reports );
								
								reportsList.setListData( reports );
								// Selecting the new entry fires the list's selection listener,
								// which loads it into the editor and syncs both combos.
								reportsList.setSelectedValue( ar, true );
							}
						}
						 
					}, true );

	HoverButton deleteReportButton = new HoverButton( "Delete", 
			Images.getImageIcon("cover_page_close_64.png"),
			new AbstractAction() {

						@Override
						public void actionPerformed( ActionEvent e ) {
							// With nothing selected there is nothing to delete, so the action
							// returns silently.
							final AnnotatedReport ar = (AnnotatedReport) reportsList.getSelectedValue();
							if (ar == null)
								return;
							
							if (0 ==JOptionPane.showConfirmDialog( 
									ApplicationFrame.getInstance(), 
									"Are you sure you want to delete report " + ar.r.getName() + "?", 
									Commons.getAppName(), JOptionPane.YES_NO_OPTION) ) {
								// The report is only queued here; it is hidden in storage when
								// saveReports runs, so closing with Cancel leaves it in place.
								deleted.add( ar.r );
								reports.remove( ar );
								reportsList.setListData( reports );
								
								// Any exception from reselecting the first entry is ignored, so an
								// empty list after deleting the last report doesn't break the
								// handler.
								try {
									reportsList.setSelectedIndex( 0 );
								} catch (Exception ex ) {}								
							}
						}
						 
					}, true );

	HoverButton renameReportButton = new HoverButton( "Rename", 
			Images.getImageIcon("cover_page_config_64.png"),
			new AbstractAction() {
		
						@Override
						public void actionPerformed( ActionEvent e ) {
							AnnotatedReport ar = (AnnotatedReport) reportsList.getSelectedValue();
							if (ar == null)
								return;
							
							String s = (String)JOptionPane.showInputDialog(ReportDialog.this, 
									"Rename report:", 
									Commons.getAppName(), -1, null, null, ar.r.getName());
							
							if ((s != null) && (s.trim().length() != 0)) {
								// The same Report object is renamed in place, so the existing
								// wrapper can be reselected after the re-sort moves it.
								ar.r.setName( s );
								Collections.sort( reports );
								reportsList.setListData( reports );
								reportsList.setSelectedValue( ar, true );
							}
						}
						 
					}, true );
	
	HoverButton pageBreakButton = new HoverButton( "Page Break", 
			Images.getImageIcon("page_break_64.png"),
			new AbstractAction() {
		
						@Override
						public void actionPerformed( ActionEvent e ) {
							// A page break needs a selected topic to go after; without one the
							// user is told to pick one first.
							if (editor.selectedCell == null)
								JOptionPane.showMessageDialog( ApplicationFrame.getInstance(), 
										"Please select the topic to insert the page break after.", 
										Commons.getAppName(), JOptionPane.INFORMATION_MESSAGE);
							else 
								editor.insertPageBreak();
						}		 
					}, true );


	HoverButton rmTopicButton = new HoverButton( "Remove Topic", 
			Images.getImageIcon("reject_document_64.png"),
			new AbstractAction() {
		
						@Override
						public void actionPerformed( ActionEvent e ) {
							// Without a selected topic only a prompt is shown; otherwise the
							// editor deletes its selected cell.
							if (editor.selectedCell == null)
								JOptionPane.showMessageDialog( ApplicationFrame.getInstance(), 
										"Please select the topic to remove.", 
										Commons.getAppName(), JOptionPane.INFORMATION_MESSAGE);
							else 
								editor.deleteSelectedCell();
						}
						
					}, true );

	HoverButton topicLibraryButton = new HoverButton( "Topic Library", 
			Images.getImageIcon("shapes_64.png"),
			new AbstractAction() {
			
						@Override
						public void actionPerformed( ActionEvent e ) {
							if (ApplicationFrame.getInstance().canAccessTopicLibrary()) {
								// Save any changes to the report configuration, 
								//  open the Topic Library, 
								// then refresh 
								saveReports();
								// rebuildReportsList replaces the list data and loses the
								// selection, so the index is kept and restored afterwards; an
								// index that is no longer valid is ignored.
								int si = reportsList.getSelectedIndex();
								new TopicLibraryDialog( ApplicationFrame.getInstance(), false );
								rebuildReportsList();
								try {
									reportsList.setSelectedIndex( si );
								} catch (Exception ex ) {}
								// The topic tree and editor are refreshed because the library may
								// have changed the topics they display.
								topics.refreshTopics();
								editor.repaint(); 
							}
						}
						 
					}, true );

	JButton
		okButton = new JButton( "Ok" ),
		cancelButton = new JButton( "Cancel" );
	FlowPanel buttonBar = new FlowPanel( 1, 10, 0, okButton, cancelButton ); 

	JTitledPanel 
		west = new JTitledPanel( "Reports", new BorderLayout()),
		center = new JTitledPanel( "Report Editor", new BorderLayout( 10, 10 ) );

	/**
	 * Holds AnnotatedReport entries in a raw JList, so every selected value is cast back to
	 * AnnotatedReport.
	 */
	JList reportsList= new JList();
	
	/**
	 * Loaded once per dialog; the template combo is built on this vector, and the selection
	 * listener searches it by name.
	 */
	Vector<Template> templates = FSTemplateLibrary.templateManager.loadTemplates();
	
	JComboBox 
		templateChoice = new JComboBox( templates ),
		styleChoice = new JComboBox();

	/**
	 * Shown only while the selected style is named "Custom"; clicking it opens the customization
	 * popup.
	 */
	JButton customize = null;
	
	JLabel preview = new JLabel();
	
	ReportEditor editor = new ReportEditor();
	/**
	 * The topic tree is built around the editor, so both work on the same report.
	 */
	ReportTopicTree topics = new ReportTopicTree( editor );

	/**
	 * Replaced wholesale by rebuildReportsList; create and rename keep it sorted, and the list is
	 * reset from it after each change.
	 */
	Vector<AnnotatedReport> reports;
	
	/**
	 * Pending deletions; saveReports hides each one and then empties this vector.
	 */
	Vector<Report> deleted = new Vector<Report>();
	/**
	 * Document selected in the library when the dialog opened, possibly null; per-document
	 * customizations are keyed on it.
	 */
	private Document currentDoc;

	public ReportDialog( JFrame parent ) 
			throws HeadlessException {
		super( parent, "Reports", true ); 

		customize = new JButton( "Customize..." );
		
		reportsList.setFixedCellWidth( 150 );
		reportsList.addListSelectionListener( new ListSelectionListener() {

			@Override
			public void valueChanged( ListSelectionEvent lse ) {
				// Only the final selection event is handled, not the intermediate ones fired while
				// the selection is changing.
				if (lse.getValueIsAdjusting())
					return;
				
				AnnotatedReport ar = (AnnotatedReport) reportsList.getSelectedValue();
				if (ar == null)
					return;

				editor.setReport( ar.r );
				
				if (editor.getReport() == null)
					return;

				// Finds the template whose name matches the report's; if none matches, the combo
				// keeps its current template.
				for (Template t : templates)
					if (t.toString().equals( editor.report.getTemplateName() )) {
						templateChoice.setSelectedItem( t );
						break;
					}
				
				// Template serves as the Vector of its Styles, so the style combo is rebuilt from
				// the chosen template before a matching style is looked up.
				styleChoice.setModel( new DefaultComboBoxModel<Style>( (Template) templateChoice.getSelectedItem() ));
				for (Style s : (Template) templateChoice.getSelectedItem())
					if (s.toString().equals( editor.report.getStyleName())) {
						styleChoice.setSelectedItem( s );
						break;
					}
				
				if (customize != null)
					customize.setVisible( "Custom".equalsIgnoreCase( styleChoice.getSelectedItem().toString()));
				
				// The preview shows the selected style's image; the Customize button appears only
				// for a style named "Custom", in any letter case.
				preview.setIcon( ((Style) styleChoice.getSelectedItem()).getPreview());
			}
			
		});

		templateChoice.addItemListener( new ItemListener() {
			
			@Override
			public void itemStateChanged( ItemEvent event ) {
				// Item listeners get a DESELECTED and a SELECTED event for each change, so only
				// SELECTED is handled to avoid doing the work twice.
				if (event.getStateChange() == ItemEvent.SELECTED) {
					if (editor.report != null)
						editor.report.setTemplateName( templateChoice.getSelectedItem().toString() );
					
					styleChoice.setModel( new DefaultComboBoxModel<Style>( (Template) templateChoice.getSelectedItem() ));
					// The selection is cleared first so that, if the report's style is not in the
					// new template, the check below detects it and falls back to the first style.
					styleChoice.setSelectedIndex( -1 );
					for (Style s : (Template) templateChoice.getSelectedItem())
						if (editor.report != null && s.toString().equals( editor.report.getStyleName())) {
							// Selecting a style fires the style listener, which writes the style
							// name back into the report.
							styleChoice.setSelectedItem( s );
							break;
						}
					
					if (styleChoice.getSelectedIndex() == -1)
						styleChoice.setSelectedIndex( 0 );
					
					if (customize != null)
						customize.setVisible( "Custom".equalsIgnoreCase( styleChoice.getSelectedItem().toString()));
					
					
					preview.setIcon( ((Style) styleChoice.getSelectedItem()).getPreview());
					// Repaint because the list's " +" and " *" markers depend on the report's
					// template and style.
					reportsList.repaint();
				}
			}
		});
			
		styleChoice.addItemListener( new ItemListener() {
			
			@Override
			public void itemStateChanged( ItemEvent event ) {
				if (event.getStateChange() == ItemEvent.SELECTED) {
					// Writes the chosen style's name into the loaded report, if one is loaded.
					if (editor.report != null)
						editor.report.setStyleName( styleChoice.getSelectedItem().toString() );
					
					if (customize != null)
						customize.setVisible( "Custom".equalsIgnoreCase( styleChoice.getSelectedItem().toString()));
					
					preview.setIcon( ((Style) styleChoice.getSelectedItem()).getPreview());
					reportsList.repaint();
				}
			}
		});

		if (customize != null) {
			customize.addActionListener( new ActionListener() {
				
				@Override
				public void actionPerformed( ActionEvent event ) {
					// The popup works on editor.report, so it opens only when a report is loaded.
					if (getReport() != null)
						showCustomizePopup();
				}
			});	
		}
		
		okButton.addActionListener( new ActionListener() {

			@Override
			public void actionPerformed( ActionEvent event ) {
				// Saving comes first; after that any failure in the preview refresh, including a
				// null selection, is swallowed, and the finally block closes the dialog in every
				// case.
				saveReports();
				try {
					AnnotatedReport ar = (AnnotatedReport) reportsList.getSelectedValue();
					ApplicationFrame.getPrintPreviewEditor().refreshCombos( ar.r );
					ApplicationFrame.getPrintPreviewEditor().rebuildPreview();
				} catch (Exception ex) {}
				finally {
					dispose();
				}
			}
			
		});

		cancelButton.addActionListener( new ActionListener() {

			@Override
			public void actionPerformed( ActionEvent event ) {
				try {
					// Cancel skips saveReports, so queued deletions are dropped when the dialog is
					// disposed.
					ApplicationFrame.getPrintPreviewEditor().refreshCombos();
					ApplicationFrame.getPrintPreviewEditor().rebuildPreview();
				} catch (Exception ex) {}
				finally {
					dispose();
				}
			}
			
		});

		JLabel tip = new JLabel(PrintStrings.getString("report.editor.instructions"));
		// The tip uses a plain version of the frame's font.
		tip.setFont(ApplicationFrame.getInstance().getFont().deriveFont(Font.PLAIN));
		
		BorderPanel reportInfo = new BorderPanel( 5, 5, 
			new LeftSidePanel( 2, 
					tip,
					new BottomPanel( 0, 10,
							new MatrixPanel( 2, 2, 10, 2, 
									"Template:", 
									templateChoice, 
									"Style:", 
									styleChoice ),
							customize ) 
			), (Component) null, 
			null, 
			null, 
			preview );

		JInsetPanel toolbar = new BorderPanel(
				(Component) null, (Component) null, 
				new BottomPanel( 0, 25, 
						createReportButton, 
						deleteReportButton, 
						renameReportButton, 
						pageBreakButton, 
						rmTopicButton ), 
				null, 
				new BottomPanel( 2, 25, topicLibraryButton ) );
		toolbar.setBackground( JTitledPanel.lighterBlue );
		toolbar.setBorder( BorderFactory.createEtchedBorder() );
		toolbar.setInsets( 10, 10, 10, 10 );

		JScrollPane sp = new JScrollPane( reportsList );
		west.add( sp, BorderLayout.CENTER );
		west.add( new JLabel(PrintStrings.getString("report.list.footnote")), BorderLayout.SOUTH);
		
		center.add( reportInfo, BorderLayout.NORTH );
		BorderPanel panel1 = new BorderPanel( 10, 
				new JScrollPane( editor, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER ),  
				(Component) null, 
				new JScrollPane( topics, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER ) 
				);
		panel1.setPreferredSize( new Dimension( 600, 400 ) );
		center.add( panel1, BorderLayout.CENTER );
		center.setBorder( BorderFactory.createEmptyBorder( 10, 10, 10, 10 ) );

		west.setInset( 10 );
		center.setInset( 10 );
		
		JInsetPanel content = new BorderPanel( 10, 10, 
				center, null,  
				west, buttonBar);
		content.setInsets( 10 );
		content.setBackground( Color.white );
		content.add( center, BorderLayout.CENTER );
		content.add( west, BorderLayout.WEST );
		content.add( buttonBar, BorderLayout.SOUTH );

		getContentPane().setBackground( Color.white );
		getContentPane().setLayout( new BorderLayout() );
		getContentPane().add( content, BorderLayout.CENTER );
		getContentPane().add( toolbar, BorderLayout.NORTH );
		 
		// Captured once when the dialog opens; changing the library selection later does not
		// affect this dialog.
		currentDoc = ApplicationFrame.getDocumentLibrary().getSelectedDocument();
		rebuildReportsList();
		
		try {
			// Restores the index saved by saveReports under "preview.report", defaulting to 0;
			// selecting it fires the listener that loads the report, and an invalid index is
			// ignored.
			int si = Preferences.getInt( "preview.report", 0 );
			reportsList.setSelectedIndex( si );
		} catch (Exception ex ) {}
		
		// Closing the window disposes it like Cancel but without refreshing the print preview
		// editor.
		setDefaultCloseOperation( JDialog.DISPOSE_ON_CLOSE );
		
		pack();
		
		// Don't allow the dialog to be taller than the visible screen
		Dimension desktop = parent.getToolkit().getScreenSize();
		Insets i = parent.getToolkit().getScreenInsets( parent.getGraphicsConfiguration());
		// Screen insets are taken away to get the usable area; e.g. a 1080-pixel-high screen with
		// a 40-pixel bottom taskbar leaves 1040, so a 1200-pixel dialog is cut to 1040 and placed
		// at y = 0 + top inset.
		desktop.height -= (i.top + i.bottom);
		desktop.width -= (i.left + i.right);
		
		if (getHeight() > desktop.height)
			setSize( getWidth(), desktop.height );
		
		setLocation( 
			(desktop.width - getWidth())/2 + i.left,
			(desktop.height - getHeight())/2 + i.top );
		
		// The dialog is modal, so this call blocks the constructor until the dialog is disposed.
		setVisible( true );
	}

	/**
	 * Rebuilds the wrappers from Report.getReports without sorting, so the order is whatever that
	 * call returns; the list selection is lost and deleted is left alone.
	 */
	private void rebuildReportsList() {
		Vector<Report> reports = Report.getReports();
		this.reports = new Vector<AnnotatedReport>( reports.size() );
		for (Report r : reports)
			this.reports.add( new AnnotatedReport( r ) );
		reportsList.setListData( this.reports );
	}

	private void showCustomizePopup() {
		JPopupMenu popup = new JPopupMenu();
		
		// The style and dc are captured once, so every menu action works on the style and document
		// state at the time the popup opened.
		final Style s = (Style) styleChoice.getSelectedItem();
		
		final boolean dc = editor.report.hasDocCustomization( s, currentDoc );
				
		if (currentDoc != null)
			popup.add( new JMenuItem( new AbstractAction( 
					PrintStrings.getString("customize.for.current.scout")) {
				
				@Override
				public void actionPerformed( ActionEvent event ) {
					new TemplateCustomizationDialog(
							ApplicationFrame.getInstance(), 
							ReportDialog.this, 
							s, 
							editor.report, 
							currentDoc );
					
					reportsList.repaint();
				}
			}));

		// Edits the global customization, stored under a null document; it is disabled when the
		// current document already has its own customization for this style.
		JMenuItem ace =
			new JMenuItem( new AbstractAction( 
					PrintStrings.getString("customize.for.all.scouts")) {
			
					@Override
					public void actionPerformed( ActionEvent event ) {
						new TemplateCustomizationDialog(
								ApplicationFrame.getInstance(), 
								ReportDialog.this, 
								s, 
								editor.report, 
								null );
						
						reportsList.repaint();
				}
			});

		ace.setEnabled( currentDoc == null || ! dc );
		popup.add( ace );
		popup.addSeparator();
	
		JMenuItem csl = 
			new JMenuItem( new AbstractAction( 
					PrintStrings.getString("apply.to.all.scouts")) {
				
				@Override
				public void actionPerformed( ActionEvent e ) {
					if (0 == JOptionPane.showConfirmDialog(
							ReportDialog.this, 
							PrintStrings.getString("confirm.apply.to.all.scouts"),
							PrintStrings.getString("apply.customization.to.all.scouts"), 
							JOptionPane.OK_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE)) {
						// Copies the current document's customization into the global slot,
						// leaving the per-document one in place.
						editor.report.putCustomization( 
								s, null, editor.report.getCustomization( s, currentDoc ) );
						reportsList.repaint();
					}
				}
			});
			
		csl.setEnabled( dc );
		popup.add( csl );
		popup.addSeparator();

		JMenuItem sdoc =
			new JMenuItem( new AbstractAction( 
					PrintStrings.getString("remove.scout.specific.customizations")) {
				
				@Override
				public void actionPerformed( ActionEvent e ) {
					if (0 == JOptionPane.showConfirmDialog(
							ReportDialog.this, 
							PrintStrings.getString("confirm.use.global.customization"),
							PrintStrings.getString("remove.scout.specific.customizations"), 
							JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE)) {
						// An empty string is written to remove the per-document customization; the
						// global one is left untouched.
						editor.report.putCustomization( s, currentDoc, "" );
						reportsList.repaint();
					}
				}
			});
		sdoc.setEnabled( dc );
		popup.add( sdoc );
		
		JMenuItem sc =
			new JMenuItem( new AbstractAction( 
					PrintStrings.getString("remove.global.customizations")) {
						
						@Override
						public void actionPerformed( ActionEvent e ) {
							if (0 == JOptionPane.showConfirmDialog(
									ReportDialog.this, 
									PrintStrings.getString("confirm.remove.global.customization"),
									PrintStrings.getString("remove.global.customizations"), 
									JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE)) {
								editor.report.putCustomization( s, null, "" );
								reportsList.repaint();
							}
						}
					});
				
		// Clearing the global customization is offered only when a global customization value
		// exists.
		sc.setEnabled( editor.report.getCustomization( s, null ) != null);
		popup.add( sc );

		JMenu copyFrom =
			new JMenu( PrintStrings.getString("copy.from.report") );
		
		// Offers each other report, compared by UUID, that has a non-empty customization for this
		// style and document as a source to copy from.
		for (final AnnotatedReport ar : reports) {
			String otherCust = ar.r.getCustomization( s, currentDoc);
			final boolean otherIsDC = ar.r.hasDocCustomization( s, currentDoc );
						
			if (otherCust != null && otherCust.length() > 0 && 
					! ar.r.getUuid().equals( editor.report.getUuid() )) {
				final String otherCust1 = otherCust;
				copyFrom.add( new JMenuItem( 
						new AbstractAction( ar.toString() ) {
							@Override
							public void actionPerformed( ActionEvent e ) {
								String m = null;
								// A per-document source is copied into this report's slot for the
								// current document; otherwise it becomes this report's global
								// customization, after the user may choose to drop this report's
								// own per-document customization.
								if (otherIsDC) {
									editor.report.putCustomization( 
											s, currentDoc, otherCust1 );
									m = PrintStrings.getString("per.scout.customization.copied");
								} else {
									if (dc && JOptionPane.YES_OPTION== JOptionPane.showConfirmDialog( 
											ReportDialog.this, 
											PrintStrings.getString("check.remove.customizations.on.copy"), 
											PrintStrings.getString("copy.customizations"), 
											JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE )) {
										editor.report.putCustomization( 
												s, currentDoc, "" );
									}
									editor.report.putCustomization( 
											s, null, otherCust1 );
									m = PrintStrings.getString("global.customization.copied");
								}
								reportsList.repaint();
								
								// The message arguments are the source report's name followed by
								// this report's name.
								m = MessageFormat.format( m, ar.r.getName(), editor.report.getName());
								
								JOptionPane.showMessageDialog( 
										ReportDialog.this, 
										m, PrintStrings.getString("copy.customizations"), 
										JOptionPane.INFORMATION_MESSAGE);
							}
						} ));
			}
		}
		
		// The submenu is added only when at least one report can be copied from.
		if (copyFrom.getMenuComponentCount() > 0) {
			popup.addSeparator();
			popup.add( copyFrom );
		}

		// The popup opens just below the Customize button, 10 pixels in from its left edge.
		popup.show( customize, 10, customize.getHeight() );
	}

	/**
	 * Stores every listed report, hides the queued deletions and clears the queue so a later save
	 * does not hide them again; the selected index is saved only when an entry is selected.
	 */
	public void saveReports() {
		for (AnnotatedReport r : reports)
			r.r.store();
		
		for (Report r : deleted)
			r.hide();
		deleted.clear();
		
		if (reportsList.getSelectedIndex() > -1)
			Preferences.putInt( "preview.report", reportsList.getSelectedIndex() );
		ApplicationFrame.getTopicTree().rebuild();
	}
	
	/**
	 * Returns the editor's report, which is null until a report has been selected.
	 */
	public Report getReport() {
		return editor.report;
	}
	
	/**
	 * Wraps a Report so the list text shows its customization state: " +" for a global
	 * customization and " *" for one tied to currentDoc; e.g. "Summary + *" when both exist.
	 */
	private class AnnotatedReport 
			implements Comparable<AnnotatedReport> {
		
		Report r;
		
		public AnnotatedReport( Report r ) {
			this.r = r;
		}
		
		public String toString() {
			return String.format( "%s%s%s", 
					r.toString(),
					hasGlobalCustomization() ? " +" : "",
					hasDocCustomization() ? " *" : "" );		
		}
				
		private boolean hasDocCustomization() {
			try {
				// Exact, case-sensitive "Custom" match here; any exception counts as no
				// customization.
				return "Custom".equals( r.getStyleName() ) && 
							r.hasDocCustomization( currentDoc );
			} catch (Exception e ) {
				return false;
			}
		}

		private boolean hasGlobalCustomization() {
			try {
				if (! "Custom".equals( r.getStyleName()))
					return false;
				
				// The global customization is looked up with a null document for the report's
				// template style; an empty value counts as none.
				String cust = r.getCustomization( 
						r.getTemplateStyle(), null );
				return (cust != null && cust.length() > 0);
			} catch (Exception e ) {
				return false;
			}
		}

		/**
		 * Ordering is delegated to Report.compareTo so Collections.sort puts the wrappers in the
		 * same order as their reports.
		 */
		@Override
		public int compareTo( AnnotatedReport ar ) {
			return r.compareTo( ar.r );
		}
		
	}
	
}
