package com.wellarel.fastscout;

import com.wellarel.commons.Commons;
import com.wellarel.commons.datatree.DataTree;
import com.wellarel.commons.datatree.DataTreeVisitor;
import com.wellarel.commons.ui.Colors;
import com.wellarel.commons.ui.Wizard;
import com.wellarel.commons.ui.layout.FlowPanel;
import com.wellarel.commons.ui.layout.LeftSideLayout;
import com.wellarel.commons.ui.layout.LeftSidePanel;
import com.wellarel.commons.ui.layout.MatrixLayout;
import com.wellarel.commons.util.UnhandledExceptionHandler;
import com.wellarel.fastscout.documents.DocumentLibrary;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.FilenameFilter;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Wizard used to restore data from a backup.  Handles granularity of deleted topics, all deleted topics in a document, and entire deleted documents.
 */
public class DataRecovery
{
	private Wizard wizard;
	private File backupFile;
	private DataTree backupData;
	private DataTree document;
	private DataTree currentVersion;
	private boolean undelete;
	private ArrayList<Element> topics;
	private boolean importAll;
	private Runnable action;

/*-----------------------------------------------------------------------------
 *  undeleteAction: clear the hide flag on the working version of the document.
 *  This is used by the special case where the result of the user's selections
 *  requires nothing more than a "poke" to the current version.
 *----------------------------------------------------------------------------*/

	private final Runnable undeleteAction = new Runnable() 
	{
		public void run() 
		{
			currentVersion.put( "hide", false );
		}
	};
	
/*-----------------------------------------------------------------------------
 *  restoreDocumentAction: refresh the backup tree version of the document into
 *  the runtime tree.
 *----------------------------------------------------------------------------*/

	private final Runnable restoreDocumentAction = new Runnable() 
	{
		public void run() 
		{
			Data.data
					.getDataTree("documents")
					.putDataTree( document.getName() )
					.copyFrom( document );
		}
	};

/*-----------------------------------------------------------------------------
 *  restoreQueries: copies the queries referenced by the restored tree from the
 *  backup into the working query tree.
 *----------------------------------------------------------------------------*/
	
	private void restoreQueries( DataTree tree ) 
	{
		// Group 1 takes the query id after sql=" up to a closing quote or a $; e.g. sql="ab12-cd"
		// gives ab12-cd. Ids may contain only hex digits and dashes.
		final Pattern queryPattern = Pattern.compile( "sql=\"([0-9a-fA-F-]+)[\"\\$]" );
		final DataTree backupQueries = backupData.getDataTree( "query" );
		final DataTree currentQueries = Data.data.getDataTree( "query" );

		new DataTreeVisitor()
		{
			@Override
			protected String visitString( String value, String path ) 
			{
				// look for an sql value.  if one exists get the query instance id
				// and, if the backup has that query, copy it to the top level of
				// the working query tree.
				
				Matcher matcher = queryPattern.matcher( value );
				
				// One string may reference several queries, so every match is handled, not just
				// the first.
				while ( matcher.find() )
				{
					String queryId = matcher.group( 1);
					
					if ( queryId != null && backupQueries.getDataTree( queryId ) != null )
					{
						DataTree queryTree = currentQueries.putDataTree( queryId );
						queryTree.copyFrom( backupQueries.getDataTree( queryId ) );
						queryTree.markAllToArchive( true );
						// The copied query is flagged for archiving and stamped with the current
						// time, the same as every other tree this class restores.
						queryTree.markAllToTimestamp( System.currentTimeMillis() );
					}
				}
				
				// The value is returned unchanged, so the walk only reads the tree and never
				// rewrites strings.
				return value;
			}
		}
		.walk( tree );
	}

/*-----------------------------------------------------------------------------
 *  restoreTopicsAction: copies selected topics into the runtime DataTree.
 *----------------------------------------------------------------------------*/

	private final Runnable restoreTopicsAction = new Runnable() 
	{
		public void run() 
		{
			// Each selection is either a whole topic or a child node of one; the topic definition
			// is restored or re-shown first, then the selected node is copied into the working
			// document.
			for ( Element element : topics )
			{
				DataTree source = element.getNode();
				DataTree parent = null;
				DataTree destination = currentVersion;
				// This local hides the field of the same name. The loop above already iterates the
				// field, so from here on topics means the backup's topic definitions.
				DataTree topics = backupData.getDataTree( "topics" );
				DataTree runtimeTopics = Data.data.getDataTree( "topics" );
				DataTree runtimeSource = topics.getDataTree( source.getName() );

				// No topic definition carries this node's name, so the node is a child. Its
				// parent's name is used to find the definition instead.
				if ( runtimeSource == null )
				{
					parent = source.getParent();  
					runtimeSource = topics.getDataTree( parent.getName() );
				}
			
				// Checked only when assertions are enabled; otherwise a missing definition fails
				// on the next line.
				assert runtimeSource != null;
				
				DataTree runtimeParent = runtimeTopics.getDataTree( runtimeSource.getName() );
				
				// The topic definition is absent from the working file, so it is copied from the
				// backup along with any queries its defaults reference.
				if ( runtimeParent == null )
				{
					DataTree copy = runtimeTopics.putDataTree( runtimeSource.getName() );
					copy.copyFrom( runtimeSource );
					copy.markAllToArchive( true );
					copy.markAllToTimestamp( System.currentTimeMillis() );
					restoreQueries( copy.getDataTree( "defaults" ) );
				}
				else if ( "no".equals( runtimeParent.getString( "visible", "yes" ) ) )
				{
					// A topic hidden in the working file is made visible again rather than
					// replaced.
					runtimeParent.put( "visible", "yes" );
				}
				
				// Only a child node sets parent. The topics page offers children only when their
				// topic exists in the working document, which is what the assert below relies on.
				if ( parent != null )
				{
					// if the source of the restore is a child (parent != null) then the destination
					// is the parent node, if it exists in the current document.  no need to catch NPE
					// because this should only be called if the parent exists.
					
					destination = currentVersion.getDataTree( parent.getName() );
					assert destination != null : "Shouldn't offer option to copy child node if parent "+
							"absent from destination";
				}
								
				DataTree copy = destination.putDataTree( source.getName() );
				copy.copyFrom( source );
				copy.markAllToArchive( true );
				copy.markAllToTimestamp( System.currentTimeMillis() );
				// Queries referenced anywhere in the restored node are brought over too, so its
				// sql references resolve.
				restoreQueries( copy );
			}
		}
	};
	
/*-----------------------------------------------------------------------------
 *  Element: string and dataTree pair for topic selection lists.
 *----------------------------------------------------------------------------*/
	
	private class Element implements Comparable<Element>
	{
		private DataTree node;
		private String name;
		
		Element( DataTree n, String s )
		{
			node = n;
			name = s;
		}
		
		public DataTree getNode() 
		{
			return node;
		}
		
		public void setNode( DataTree d ) 
		{
			node = d;
		}
		
		public String getName() 
		{
			return name;
		}
		
		public void setName( String s ) 
		{
			name = s;
		}
		
		public int compareTo( Element other )
		{
			return name.compareTo( other.name );
		}
		
		@Override
		public String toString()
		{
			return name;
		}
	}
	
/*-----------------------------------------------------------------------------
 *  sequence: select backup file, select a reconstructed instance of a document,
 *            select topics to restore (or decline to restore any from the selected
 *            document), or confirm restore of the entire document from the backup.
 *----------------------------------------------------------------------------*/
	
/*-----------------------------------------------------------------------------
 *  Backup File Selection Page
 *----------------------------------------------------------------------------*/
	
	private final Wizard.Page selectFileStep =
		new Wizard.Page( new LeftSideLayout(), "Select Backup to Import From" )
	{
		// Row i of this list always shows files[i]. refreshList sorts the array in place and
		// rebuilds the rows in the same order.
		JList fileList = new JList();
		File[] files;
		static final float KILOBYTE = 1024.0f;
		static final float MEGABYTE = KILOBYTE * KILOBYTE; 

		{
			/*-----------------------------------------------------------------------------
			 *  Collect the files that start with the working file name and end in .bak.
			 *----------------------------------------------------------------------------*/

			files = (new File( Preferences.get( "backup.location", "" ) ))
					.listFiles( new FilenameFilter() 
			{
				@Override
				public boolean accept( File dir, String name )
				{
					return name.toLowerCase().endsWith( ".bak" ) &&
							name.toLowerCase().startsWith( Data.getFileName().toLowerCase() );
				}
			});
			
			// listFiles returns null when the backup folder can't be listed
			if ( files == null )
			{
				files = new File[ 0 ];
			}
			
			/*-----------------------------------------------------------------------------
			 * Records the selected file and toggles the "Next" button to enable or
			 * disable based on the selection.
			 *----------------------------------------------------------------------------*/
			
			fileList.addListSelectionListener( new ListSelectionListener()
			{
				public void valueChanged( ListSelectionEvent e ) 
				{
					int index = fileList.getSelectedIndex();
					
					if ( index != -1 )
					{
						// Safe only because the row order matches the files array; see
						// refreshList.
						backupFile = files[ index ];
						setButtonStates( true, false, true, false );
					}
					else
					{
						backupFile = null;
						setButtonStates( true, false, false, false );
					}
				}
			});
			

			fileList.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
			
			// create radio buttons to indicate the active sort method.
			
			JRadioButton dateButton = new JRadioButton( new AbstractAction( "backup Date" ) {
				public void actionPerformed( ActionEvent e ) { refreshList( dateSort ); }
			});
			JRadioButton sizeButton = new JRadioButton( new AbstractAction( "backup Size" ) {
				public void actionPerformed( ActionEvent e ) { refreshList( sizeSort); }
			});
			
			ButtonGroup sortGroup = new ButtonGroup();
			sortGroup.add( dateButton );
			sortGroup.add( sizeButton );
			sortGroup.setSelected( dateButton.getModel(), true );
			
			// initialize the panel
			add( "Select file to restore:" );
			JPanel outer = new JPanel( new MatrixLayout( 1, 2, 20, 0 ) );
			outer.setBackground( Colors.light );
			// 22 and 30 are the Swing constants for an always-shown vertical scrollbar and an
			// as-needed horizontal scrollbar.
			JScrollPane fileListPane = new JScrollPane( fileList, 22, 30 );
			fileListPane.setBorder( BorderFactory.createBevelBorder( 1 ) );
			fileListPane.setPreferredSize( new Dimension( 300, 400 ) );
			outer.add( fileListPane );
						
			JPanel sortPanel = new LeftSidePanel( "Sort by:", dateButton, sizeButton );
			sortPanel.setPreferredSize( new Dimension( 175, 400 ) );
			outer.add( sortPanel );
			add( outer );
		}

		@Override
		protected void notifyPageShown( Wizard wizard ) 
		{
			ApplicationFrame.getInstance().setCursor( Cursor.getPredefinedCursor( Cursor.WAIT_CURSOR ) );
			// The list is rebuilt in date order each time the page is shown; Next is enabled only
			// while a file is selected.
			refreshList( dateSort );
			setButtonStates( true, false, backupFile != null, false );
			ApplicationFrame.getInstance().setCursor( Cursor.getPredefinedCursor( Cursor.DEFAULT_CURSOR ) );
		}
		
		/*-----------------------------------------------------------------------------
		 *  dateSort: latest to oldest file modification date.
		 *----------------------------------------------------------------------------*/
		
		private final Comparator<File> dateSort = new Comparator<File>() 
		{
			public int compare( File a, File b )
			{
				// Negating the comparison gives newest first. Long.compareTo returns only -1, 0 or
				// 1, so the negation cannot overflow.
				return - Long.valueOf( a.lastModified() ).compareTo( Long.valueOf( b.lastModified() ) );
			}
		};
		
		/*-----------------------------------------------------------------------------
		 *  sizeSort: largest to smallest file size.
		 *----------------------------------------------------------------------------*/
		
		private final Comparator<File> sizeSort = new Comparator<File>() 
		{
			public int compare( File a, File b )
			{
				return - Long.valueOf( a.length() ).compareTo( Long.valueOf( b.length() ) );
			}
		};
		
		/*-----------------------------------------------------------------------------
		 * Generates the file list and a description line from the list of files collected
		 * when the page was built.
		 *----------------------------------------------------------------------------*/
		
		void refreshList( Comparator<File> sort )
		{
			DateFormat dateFormatInstance = DateFormat.getDateTimeInstance();
			Vector list = new Vector( files.length );
			int selected = -1;
			File selectedFile = null;
			setCursor( Cursor.getPredefinedCursor( Cursor.WAIT_CURSOR ) );
						
			// The selected file is captured before sorting, because sorting moves it to a
			// different index.
			if ( fileList.getSelectedIndex() != -1 )
			{
				selectedFile = files[ fileList.getSelectedIndex() ];
			}
			
			Arrays.sort( files, sort );
			
			for ( int i = 0; i < files.length; i++ )
			{
				File file = files[ i ];
				StringBuilder d = new StringBuilder();
				d.append( dateFormatInstance.format( new Date( file.lastModified() ) ) );
				d.append( " (" );
				
				long fileByteSize = file.length();
				
				// Sizes of 1MB and up are shown in MB, smaller ones in KB, each to three
				// significant digits. E.g. 1572864 bytes is 1.50MB, and 2048 bytes is 2.00KB.
				if ( fileByteSize / (MEGABYTE) >= 1.0f )
				{
					d.append( String.format( "%.3gMB", fileByteSize / (MEGABYTE) ) );
				}
				else
				{
					d.append( String.format( "%.3gKB", fileByteSize / KILOBYTE ) );
				}
				
				d.append( ")" );
				list.add( d.toString() );
			
				// This is an identity comparison. It works because sorting reorders the same File
				// objects.
				if ( file == selectedFile )
				{
					selected = i;
				}
			}
			
			fileList.setListData( list );
			// If nothing was selected, selected stays -1 and the list is left with no selection.
			fileList.setSelectedIndex( selected );
			setCursor( Cursor.getPredefinedCursor( Cursor.DEFAULT_CURSOR ) );
		}

		@Override
		protected boolean confirmNext() 
		{
			return fileList.getSelectedIndex() != -1;
		}
	}; // end of selectFileStep.
	
/*-----------------------------------------------------------------------------
 *  Document Selection Page
 *----------------------------------------------------------------------------*/

	/*-----------------------------------------------------------------------------
	 *  NOTE: the document library is given a hard-coded preferred size so it is
	 *  big enough on the page.
	 *----------------------------------------------------------------------------*/
	
	private final Wizard.Page selectDocumentStep = 
			new Wizard.Page( 
					new LeftSideLayout(), "Select " + Commons.getConfigValue( "Document" ) + " to Import From" )
	{
		DocumentLibrary library = ApplicationFrame.injector.getInstance( DocumentLibrary.class );
		File curFile = null;
		
		{
			library.setPreferredSize( new Dimension( 500, 400 ) );
			library.setBorder( BorderFactory.createBevelBorder( 1 ) );
			add( library );
			
			library.addItemListener( new ItemListener() 
			{
				public void itemStateChanged( ItemEvent e ) 
				{
					document = library.getSelectedDocumentData();
					setButtonStates( true, true, document != null, false );
				}
			});
		}		
		
		@Override
		protected boolean confirmNext() 
		{
			return document != null;
		}

		@Override
		protected void notifyPageShown( Wizard wizard ) 
		{
			// backupFile is non-null here, because the file page allows Next only with a
			// selection. The backup is re-read only when a different file was chosen, so going
			// back and forth keeps the loaded tree and the document choice.
			if ( !backupFile.equals( curFile ) )
			{
				try
				{
					backupData = DataTree.read( backupFile );
				}
				catch ( Exception e )
				{
					// A read failure is reported, logged, and the wizard returns to the file page.
					JOptionPane.showMessageDialog( ApplicationFrame.getInstance(), 
							"<html>" + e.getClass().getName() + "<br>" + e.getMessage(), 
							Data.product.getName(), JOptionPane.ERROR_MESSAGE );
					new UnhandledExceptionHandler().uncaughtException( e );
					wizard.showPage( selectFileStep );
					return;
				}
				
				// The backup goes through Data.upgradeDataVersion before the library shows it.
				Data.upgradeDataVersion( backupData, false, false );
				library.setData( backupData, true );
				curFile = backupFile;
			}
			
			setButtonStates( true, true, document != null, false );
		}
	}; // end of selectDocumentStep.

/*-----------------------------------------------------------------------------
 *  Topic Selection Page
 *----------------------------------------------------------------------------*/	
	
	private final Wizard.Page selectTopicsStep = new Wizard.Page( new LeftSideLayout(), "Select Topics to Import" )
	{
		JList list = new JList();

		{
			list.addListSelectionListener( new ListSelectionListener()
			{
				public void valueChanged( ListSelectionEvent e ) 
				{
					setButtonStates( true,  true,  confirmNext(), false );
				}
			});
			
			list.setSelectionMode( ListSelectionModel.MULTIPLE_INTERVAL_SELECTION );
			JScrollPane scrollPane = new JScrollPane( list );
			scrollPane.setBorder( BorderFactory.createBevelBorder( 1 ) );
			JButton selectAllButton = new JButton( new AbstractAction( "Select All" )
			{
				public void actionPerformed( ActionEvent e ) 
				{
					list.addSelectionInterval( 0, list.getModel().getSize() - 1 );
				}
			});
			
			JButton selectNoneButton = new JButton( new AbstractAction( "Select None" )
			{
				public void actionPerformed( ActionEvent e ) 
				{
					list.clearSelection();
				}
			});
			
			JPanel mainPanel = new JPanel( new MatrixLayout( 1, 2, 10, 0 ) );
			JPanel buttons = new LeftSidePanel( 0, 10, selectAllButton, selectNoneButton );
			mainPanel.setBackground( Colors.light );
			mainPanel.setPreferredSize( new Dimension( 500, 400 ) );
			mainPanel.add( scrollPane );
			mainPanel.add( buttons );
			add( mainPanel );
		}

		@Override
		protected boolean confirmNext() 
		{
			// Next needs a real topic row; the "(all)" and "(this document is empty)" placeholder
			// strings do not count. Next is always allowed for an undelete or when the document is
			// absent from the working file.
			return ( list.getSelectedIndex() != -1 && !( list.getSelectedValue() instanceof String ) ) ||
					undelete || currentVersion == null;
		}

		@Override
		protected void notifyPageShown( Wizard wizard ) 
		{
			list.removeAll();
			DataTree documentTree = Data.data.getDataTree( "documents" );
			
			// currentVersion == null at this point means that the document in the backup 
			// wasn't in the runtime.  if it isn't, just restore the entire document.
			
			currentVersion = documentTree.getDataTree( document.getName() ); 
			
			if ( currentVersion == null )
			{
				list.setListData( new String [] { "(all)" } );
				return;
			}
			
			Vector<Element> elements = new Vector<Element>();
			DataTree backupTopics = backupData.getDataTree( "topics" );
			
			for ( Object topicObject : backupTopics )
			{
				if ( !( topicObject instanceof DataTree ) )
				{
					continue;
				}
				
				DataTree child = ( DataTree ) topicObject;
				
				// only visible topics are offered
				
				if ( !"yes".equals( child.getString( "visible", "yes" ) ) )
				{
					continue;
				}
				
				DataTree backupTopic = document.getDataTree( child.getName() ); 
									
				// if the topic tree does not exist at this point, the topic didn't 
				// exist at the time the document was last saved in the backup.
				
				if ( backupTopic == null )
				{
					continue;
				}
				else
				{
					String prefix =  
									child.getString( "category" ) + " - " +
									child.getDataTree( "configuration" ).getString( "name" );
					
					// Child nodes are offered one by one only when the topic also exists in the
					// working document. Otherwise there is no parent to copy a child into.
					if ( currentVersion.getDataTree( child.getName() ) != null )
					{
						boolean hasChildTrees = false;
						
						for ( Object entry : backupTopic )
						{
							if ( entry instanceof DataTree )
							{
								DataTree childTree = ( DataTree ) entry;
								elements.add( new Element( childTree, prefix + " - " + childTree.getName() ) );
								hasChildTrees = true;
							}
						}
						
						if ( hasChildTrees )
						{
							prefix += " (complete)";
						}
					}
					
					elements.add( new Element( backupTopic, prefix ) );
				}
			}

			if ( elements.size() == 0 )
			{
				list.setListData( new String [] { "(this document is empty)" });
			}
			else
			{
				Collections.sort( elements );
				list.setListData( elements );
			}
			
			// if the backed up document matches the current document, make sure the
			// same topics that were selected last time are still selected.
			
			if ( topics != null )
			{
				for ( Element topicTree : topics )
				{
					for ( int i = 0; i < elements.size(); i++ )
					{
						Element el = elements.get( i );
					
						// Earlier selections are restored by node identity. They match only while
						// the same backup tree is loaded; after a different file is read, nothing
						// is reselected.
						if ( topicTree.getNode() == el.getNode() )
						{
							list.addSelectionInterval( i, i );
							break;
						}
					}
				}
			}
			
			setButtonStates( true, true, confirmNext(), false );
		}
	
		/*-----------------------------------------------------------------------------
		 *  Skip this page if the document doesn't exist in the working file or if
		 *  the calculated undelete flag is true.
		 *----------------------------------------------------------------------------*/
		
		@Override
		protected boolean isIncluded() 
		{
			undelete = false;
			currentVersion = Data.data.getDataTree( "documents" ).getDataTree( document.getName() );

			if ( currentVersion != null )
			{
				// getBoolean returns a Boolean, so it is checked for null before unboxing.
				Boolean hide = currentVersion.getBoolean( "hide", false );
				
				if ( hide != null && hide )
				{
					// A hidden working version is restored by clearing its flag, so there is
					// nothing to choose here.
					undelete = true; // "work v is deleted version" flag
					return false;
				}

				return true;
			}
			else
			{
				// With no working version, the whole document is restored; clearing topics routes
				// the confirm page to restoreDocumentAction.
				topics = null; // disable restore action if entire doc is deleted
				return false;
			}
		}

		@Override
		protected void notifyPageHidden( Wizard wizard, boolean back, boolean finish ) 
		{
			if ( back )
			{
				return;
			}

			if ( list.getSelectedIndex() == -1 )
			{
				topics = null;
				return;
			}
			
			Object [] selected = list.getSelectedValues();
			
			// A placeholder string is the only row when it appears, so checking the first
			// selection is enough.
			if ( selected[ 0 ] instanceof String )
			{
				topics = null;
				return;
			}
			
			// True only when every row, child rows included, is selected. The confirm page then
			// restores the whole document instead of the individual topics.
			importAll = ( selected.length == list.getModel().getSize() );
			
			topics = new ArrayList<Element>( selected.length );
			
			for ( int i = 0; i < selected.length; i++ )
			{
				topics.add( (Element) selected[ i ] );
			}
		}
	}; // end of selectTopicsStep
	
	private final Wizard.Page confirmRestoreStep = new Wizard.Page( new LeftSideLayout( 0, 10 ), "Confirm" )
	{
		protected void notifyPageShown( Wizard wizard ) 
		{
			// if shown, action is valid
			
			removeAll();
			
			JLabel label;
			StringBuilder sb = new StringBuilder();
			sb.append( "<html>You have selected " ).append( Commons.getConfigValue( "Document" ) ).append( " <b>" );
			sb.append( document.getString( "scout" ) ).append( " - " ).append( document.getString( "team", "" ) ).append( "</b>" );
			sb.append( " from the backup dated " );
			sb.append( DateFormat.getDateInstance().format( new Date( backupFile.lastModified() ) ) ).append( ".</html>\n" );
			label = new JLabel( sb.toString() );
			label.setFont( label.getFont().deriveFont( Font.PLAIN ) );
			add( label );
			
			sb.setLength( 0 );
			
			// The checks run in priority order: undelete, then whole-document restore, then
			// import-all, then the chosen topics. Whichever matches first sets action.
			if ( undelete )
			{
				JLabel label1 = new JLabel( "<html>This " + Commons.getConfigValue( "Document" ) + " was deleted from the current working file. " +
						"The deleted version will now be restored. You may then re-run <b>Import from Backup</b> to import specific " + 
						"topics from your backup if it is still necessary.</html>" );
				label1.setFont( label1.getFont().deriveFont( Font.PLAIN ) );
				add( label1 );
				action = undeleteAction;
			}
			else if ( topics == null )
			{
				add( new JLabel( "This " + Commons.getConfigValue( "Document" ) + " is missing from the current working file. It will now " +
						"be imported." ) );
				action = restoreDocumentAction;
			}
			else if ( importAll )
			{
				add( new JLabel( "The entire report will be imported from the backup." ) );
				action = restoreDocumentAction;
			}
			else
			{
				JLabel label1 = new JLabel( "You selected the following topics to be imported from the backup:" );
				label1.setFont( label1.getFont().deriveFont( Font.PLAIN ) );
				add( label1 );
				
				for ( Element t : topics )
				{
					sb.append( t.toString() ).append( "\n" );
				}
				
				JTextArea topicArea = new JTextArea( sb.toString() );
				topicArea.setBackground( Colors.light );
				topicArea.setEditable( false );
				JComponent scroller = new JScrollPane( topicArea );
				scroller.setPreferredSize( new Dimension( 450, 300 ) );
				scroller.setBorder( BorderFactory.createBevelBorder( 1 ) );
				FlowPanel flowPanel = new FlowPanel( 0, 10, 0, 20, scroller );
				add( flowPanel );
				action = restoreTopicsAction;
			}
			
			JLabel label1 = new JLabel( "<html>Click <b>Done</b> to proceed.</html>" );
			label1.setFont( label1.getFont().deriveFont( Font.PLAIN ) );
			add( label1 );
			
			setButtonStates( true, true, true, true );
		}

		@Override
		protected void notifyPageHidden( Wizard wizard, boolean back, boolean finish )
		{
			if ( finish )
			{
				assert action != null;
				// The working file is saved before the chosen restore modifies the data tree.
				Data.saveAction( ApplicationFrame.getInstance() );
				action.run();
			}
		}
	};
	
	private DataRecovery( JFrame owner )
	{
		wizard = new Wizard( owner, "Import from Backup" );
		wizard.add( selectFileStep );
		wizard.add( selectDocumentStep );
		wizard.add( selectTopicsStep );
		wizard.add( confirmRestoreStep );
	}
	
	private void doWizard() 
	{
		wizard.show();
	}

	/*-----------------------------------------------------------------------------
	 * restoreAction: action handler for restoring data from a backup.
	 *----------------------------------------------------------------------------*/
	
	public static void restoreAction( JFrame owner )
	{
		new DataRecovery( owner ).doWizard();
		// Runs after show() returns, to refresh the application after any restore.
		ApplicationFrame.updateUI();
	}
}
