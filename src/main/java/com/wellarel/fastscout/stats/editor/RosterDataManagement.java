/*
 * Builds a Swing panel for one league's roster data: a team and a season combo box, both filled
 * from the database, choose what the buttons act on, and every result is written to a read-only
 * text area. The per-team buttons do one of four things: open the stored roster or schedule page,
 * check that active players' photos exist on the image server, run the roster scraper to collect
 * images or test the URL, or replace the season's player mappings in one transaction. The
 * league-wide buttons start a background thread that loops over teams read from the database and
 * calls the same per-team methods, showing progress in a label. The photo check loads players
 * through the inner table model, whose column list decides which result columns are read and with
 * which JDBC getter.
 */
package com.wellarel.fastscout.stats.editor;

import com.wellarel.commons.Commons;
import com.wellarel.commons.print.ImageManager;
import com.wellarel.commons.ui.layout.BorderPanel;
import com.wellarel.commons.ui.layout.FlowPanel;
import com.wellarel.commons.util.BrowserLauncher;
import com.wellarel.commons.util.UnhandledExceptionHandler;
import com.wellarel.fastscout.stats.editor.scraper.xmlout;

import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.table.AbstractTableModel;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.dom4j.tree.DefaultAttribute;

public class RosterDataManagement extends BorderPanel
{
    /**
     * Shared by the combo boxes, the URL lookups, the scrape transaction and both background
     * threads; ScrapeTeam switches its auto-commit mode off for a roster replacement and then
     * restores it.
     */
    Connection conn;

    /**
     * Replaced by every CheckTeam call; the league-wide check closes its result set after each
     * team.
     */
    PlayerEditorModel tableModel;
    /**
     * Output area for every action: methods append to it, and CheckCurrentTeam treats it being
     * empty after a check as meaning no photos are missing.
     */
    JTextArea msg = new JTextArea();
    JScrollPane scroll = new JScrollPane(msg);

    JButton checkAll = new JButton("Check All Teams");
    JButton verifyRosterURLAll = new JButton("Verify All Roster URLs");
    JButton scrapeAll = new JButton("Scrape All Teams");
    JButton gatherAllImages = new JButton("Gather All Images");

    /**
     * Shows the team a background loop is working on and is cleared after each team.
     */
    JLabel	label = new JLabel();

    JButton jumpToRoster = new JButton("Goto Roster");
    JButton jumpToSchedule = new JButton("Goto Schedule");
    JButton scrapeRoster = new JButton("Scrape Roster");
    JButton gatherImages = new JButton("Gather Images");
    JButton checkForMissingImages = new JButton("Check for Missing Images");
    JButton verifyRosterURL = new JButton("Verify Roster URL");
    JButton verifyScheduleURL = new JButton("Verify Sched URL");
    JButton verifyScheduleURLAll = new JButton("Verify All Sched URLs");

    SQLChoice season;
    /**
     * team supplies the id and display name for every per-team action, while season is read only
     * by the photo checks.
     */
    SQLChoice team;
    /**
     * Name of the league this panel serves: it is a folder level for scraped images and a path
     * segment for player photos, and the values NBA or NBADEV make the league-wide check include
     * teams without a conference.
     */
    String leagueName;

    /**
     * PlayerEditorModel reads these columns by name with the getter chosen by their JDBC type; the
     * names match the aliases selected in CheckTeam's query, and the array order is the table's
     * column order.
     */
    Column[] columns = new Column[] {
            new Column("Player","Name","Name",Types.VARCHAR,400),
            new Column("Player","ImagePath","ImagePath",Types.VARCHAR,400),
            new Column("Player","Active","Active",Types.BOOLEAN,0)
    };

    int ncols = columns.length;

    /**
     * Both combo boxes query the database while being built, so conn must already be open.
     */
    public RosterDataManagement(Connection conn, String leagueName)
    {
        super(3,3,new Component[]{});

        this.conn = conn;
        // Seasons are listed in descending name order; teams that have a conference come first,
        // then all by display name.
        season = new SQLChoice(conn,"Season","Name","Name desc");
        team = new SQLChoice(conn,"Team","Name"
                ,"Conference is not null desc, DisplayName");

        this.leagueName = leagueName;

        // Changing team or season clears the output area, since its contents describe the previous
        // selection.
        season.addItemListener( new ItemListener(){
        	public void itemStateChanged(ItemEvent e)
        	{
        		clearMessage();
        	}
        });
        
        team.addItemListener( new ItemListener(){
        	public void itemStateChanged(ItemEvent e)
        	{
        		clearMessage();
        	}
        });
        
        checkAll.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e)
            {
               checkAllTeamsThreaded();
            }
        });

        checkForMissingImages.addActionListener( new ActionListener(){
            public void actionPerformed(ActionEvent e)
            {
                CheckCurrentTeam();
            }
        });

        scrapeRoster.addActionListener( new ActionListener(){
            public void actionPerformed(ActionEvent e)
            {
                    ScrapeRosterCurrentTeam();
            }
        });

        scrapeAll.addActionListener( new ActionListener(){
            public void actionPerformed(ActionEvent e)
            {
                // The arguments of scrapeAllThreaded are doImages, replaceRoster and testURL; this
                // combination replaces every team's roster and is the only one that asks for
                // confirmation.
                scrapeAllThreaded(false,true,false);
            }
        });

        gatherImages.addActionListener( new ActionListener(){
            public void actionPerformed(ActionEvent e)
            {
                GatherImagesCurrentTeam();
            }
        });

        gatherAllImages.addActionListener( new ActionListener(){
            public void actionPerformed(ActionEvent e)
            {
                scrapeAllThreaded(true,false,false);
            }
        });

        verifyRosterURL.addActionListener( new ActionListener(){
            public void actionPerformed(ActionEvent e)
            {
                VerifyRosterURLTeam();
            }
        });

        verifyRosterURLAll.addActionListener( new ActionListener(){
            public void actionPerformed(ActionEvent e)
            {
                scrapeAllThreaded(false,false,true);
            }
        });

        verifyScheduleURL.addActionListener( new ActionListener(){
            public void actionPerformed(ActionEvent e)
            {
                VerifyScheduleURLTeam();
            }
        });

        verifyScheduleURLAll.addActionListener( new ActionListener(){
            public void actionPerformed(ActionEvent e)
            {
                scrapeAllThreaded(false,false,true);
            }
        });


        jumpToRoster.addActionListener( new ActionListener(){
            public void actionPerformed(ActionEvent e)
            {
                // getRosterURL gives null when the team has no TeamURL row, and JumpToURL then
                // does nothing.
                JumpToURL( getRosterURL(team.getSelectedId()));
            }
        });

        jumpToSchedule.addActionListener( new ActionListener(){
            public void actionPerformed(ActionEvent e)
            {
                JumpToURL( getScheduleURL(team.getSelectedId()) );
            }
        });

        msg.setEditable(false);

        JPanel buttonPanel = new JPanel();

        buttonPanel.setLayout( new GridLayout(0,1) );
        buttonPanel.add(jumpToRoster);
        buttonPanel.add(jumpToSchedule);
        buttonPanel.add(verifyRosterURL);
        buttonPanel.add(verifyScheduleURL);
        buttonPanel.add(checkForMissingImages);
        buttonPanel.add(scrapeRoster);
        buttonPanel.add(gatherImages);

        add(new FlowPanel(new Object[]{"Team: ",team,10
                ,"Season: ",season,10
                ,checkAll,5
                ,verifyRosterURLAll,5
                ,verifyScheduleURLAll,5
                ,gatherAllImages,5
                ,scrapeAll,5
                ,label
        }),"North");

        add(scroll, "Center");
        add(buttonPanel,"East");

    }

    public void clearMessage()
    {
        msg.setText("");
    }

    /**
     * Reloads both lists from the database; each keeps its selected id when that id still exists.
     */
    public void refresh()
    {
        season.refresh();
        team.refresh();
    }
    
    public String getRosterURL(int teamID)
    {
    	return(getURL(teamID,"RosterURL"));
    }
    
    public String getScheduleURL(int teamID)
    {
    	return(getURL(teamID,"ScheduleURL"));
    }
    
    /**
     * Reads one column of the team's TeamURL row; thingName is placed into the SQL text as a
     * column name, so it must be a column of that table. Returns the first row's value, or null
     * when there is no row or the query fails, in which case the exception is passed to
     * UnhandledExceptionHandler.
     */
    public String getURL(int teamID, String thingName)
    {
    	PreparedStatement rosterURLStatement = null;
        String rosterURL = null;
     
        String sqlScript = String.format("select %s from TeamURL where TeamId = %s",thingName, teamID);
        try
        {
        	rosterURLStatement = conn.prepareStatement(sqlScript);
            
        	ResultSet rs = null;

            rs = rosterURLStatement.executeQuery();
            if ( rs.next() )
            {
            	rosterURL = rs.getString(1);
            }
        }
        catch( Exception e )
        {
        	new UnhandledExceptionHandler().uncaughtException( e );
        }
        finally
        {
        	// If prepareStatement threw, the statement is still null and the failing close is
        	// swallowed here.
        	try{ rosterURLStatement.close(); }catch(Exception e){}
        }
        
        return(rosterURL);
    }
    
    public void JumpToURL(String linkString)
    {
    	if ( linkString != null )
    	{
    		BrowserLauncher.openURL(linkString);
    		
    	}
    }
    
    public void GatherImagesCurrentTeam()
    {
        int teamID = team.getSelectedId();
        String leagueName = team.getSelectedString();
        clearMessage();
    	// Images only: the roster in the database is left as it is.
    	ScrapeTeam( teamID, leagueName, true, false, false );
    }
    
    public void VerifyRosterURLTeam()
    {
        int teamID = team.getSelectedId();
        String teamName = team.getSelectedString();
        clearMessage();
    	// testURL mode runs the scraper without images or roster replacement, and ScrapeTeam then
    	// writes output only when the URL yields no scrape.
    	ScrapeTeam( teamID, teamName, false, false, true );
    }
    
    public void VerifyScheduleURLTeam()
    {
        clearMessage();
    }

    public void ScrapeRosterCurrentTeam()
    {
        // Proceeds only when the user picks Yes, which showConfirmDialog returns as 0.
        if ( 0==JOptionPane.showConfirmDialog(
                Commons.getAppFrame(),
                "Are you sure you want to scrape this team's roster?  All current player season mappings for this season will be erased!",
                "StatsEditor",
                JOptionPane.YES_NO_OPTION
                ))
        {
            int teamID = team.getSelectedId();
            String leagueName = team.getSelectedString();
            clearMessage();
            ScrapeTeam( teamID, leagueName, false, true, false );
        }
    }

    /**
     * Looks up the team's roster URL, runs the scraper into a per-league, per-team folder, then,
     * as the flags ask, lists the image files found and/or replaces the season's player mappings
     * from the scraped XML. In every caller in this class the leagueName parameter carries the
     * team's display name, while this.leagueName is the panel's league. Nothing is scraped when no
     * roster URL is stored, and any exception is reported with the team id instead of being
     * thrown.
     */
    public void ScrapeTeam(int team, String leagueName, boolean doImages, boolean replaceRoster, boolean testURL)
    {
    	String rosterURL = getRosterURL(team);
    	
    	// In test mode the heading line is skipped, so only URLs that fail produce output.
    	if (testURL == false)
    	{
    		msg.append(String.format("\nScraping Roster and/or Images for: %s (%s)",leagueName,((rosterURL!=null)?rosterURL:"NOT FOUND!")));
    	}
    	try
    	{
    		if (rosterURL!=null)
    		{
    			String sqlScript;
    			String outputFileName = String.format("TempRosterScrape.xml");
    			// Folders are made one level at a time, scrapedImages, then the league, then the
    			// team, because File.mkdir creates only the last directory of a path; on a folder
    			// that already exists it just returns false.
    			String output = String.format("scrapedImages\\");

    			File outputFolder = new File(output);
    			outputFolder.mkdir();
    			output = String.format("%s\\%s\\",output, this.leagueName);
    			outputFolder = new File(output);
    			outputFolder.mkdir();
    			output = String.format("%s\\%s\\",output, leagueName);
    			outputFolder = new File(output);
    			outputFolder.mkdir();

    			// The scraper receives the team id as text, the combo box's currently selected
    			// team name rather than the leagueName parameter, the roster URL, the image flag,
    			// the output folder and the test flag; a null result is reported below as an
    			// invalid or unscrapable URL.
    			xmlout rosterScrape = com.wellarel.fastscout.stats.editor.scraper.roster.processRosterURL(String.format("%s",team),this.team.getSelectedString(),rosterURL,null,doImages,output,testURL);
    			if ( rosterScrape != null )
    			{
    				if (doImages == true)
    				{
    					outputFolder = new File(output);
    					// Lists the whole team folder, so files left there by earlier runs are
    					// reported as well.
    					String fileList[] = outputFolder.list();
    					for( final String fileName : fileList )
    					{
    						msg.append( String.format( "\n\tFound Image File: %s", fileName ) );
    					}
    				}

    				if (replaceRoster == true)
    				{
    					// The scrape is written to a fixed file name in the working directory and
    					// read back with a non-validating SAX reader that has external entities
    					// turned off.
    					rosterScrape.output(outputFileName);
    					StatTeam playerTeam = new StatTeam(team,conn);

    					SAXReader reader = new SAXReader(false);
    					reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
    					reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    					Document doc = reader.read(outputFileName);

    					// The file is parsed before removal, and removal, resolving and storing the
    					// counters run in one transaction, so a failure leaves the season as it was.
    					boolean autoCommit = conn.getAutoCommit();
    					conn.setAutoCommit(false);
    					try
    					{
    						playerTeam.RemoveCurrentSeasonPlayers(conn);
    						playerTeam.ResetCounters();

    						Element root = doc.getRootElement();
    						// Only direct player children of the root are read; each attribute
    						// becomes an upper-cased map key, with FIRSTNAME and LASTNAME renamed
    						// to FIRST and LAST, so firstName="Ann" ends up as FIRST=Ann.
    						Iterator i = root.elementIterator( "player" );
    						while (i.hasNext()) 
    						{
    							Element iElem = (Element)i.next();

    							StatPlayer statPlayer = new StatPlayer();
    							HashMap properties = new HashMap();

    							Iterator n = iElem.attributeIterator();
    							while ( n.hasNext() )
    							{
    								DefaultAttribute nodeAtt = (DefaultAttribute)n.next();
    								String field = nodeAtt.getName();
    								if ( field.toUpperCase().equals( "FIRSTNAME" ) )
    								{
    									field = "FIRST";
    								}
    								else if ( field.toUpperCase().equals( "LASTNAME" ) )
    								{
    									field = "LAST";
    								}

    								// When two attributes map to the same upper-cased key, the
    								// later one's value replaces the earlier.
    								properties.put(field.toUpperCase(),nodeAtt.getValue());
    							}								

    							statPlayer.setProperties(properties,rosterURL);
    							// The string ResolvePlayer returns is echoed to the output area,
    							// one line per player.
    							sqlScript = playerTeam.ResolvePlayer(statPlayer,conn);

    							msg.append(String.format("\n\t%s",sqlScript));
    						}
    						playerTeam.StoreCounters(conn);
    						conn.commit();
    					}
    					catch(Exception ex)
    					{
    						conn.rollback();
    						// The exception is rethrown after the rollback so the outer catch
    						// reports it; the finally block restores the previous auto-commit mode
    						// on both paths.
    						throw ex;
    					}
    					finally
    					{
    						conn.setAutoCommit(autoCommit);
    					}
    				}
    			}
    			else
    			{
    				msg.append(String.format("\nInvalid/Unscrapable Roster URL for: %s (%s)",leagueName, rosterURL));
    			}
    		}
    	}
    	catch(Exception e)
    	{
    		// Goes to the console and the text area.
    		System.out.println(String.format("\n\tException on Team %s (%s): %s",team, rosterURL, e.getMessage()));
    		msg.append(String.format("\n\tException on Team %s (%s): %s",team, rosterURL, e.getMessage()));
    	}
    }
    
    public void CheckCurrentTeam()
    {
    	// getSelectedString returns an empty string when no team is selected, so trim does not
    	// meet null here.
    	String leagueName = team.getSelectedString().trim();
        int team_id  = team.getSelectedId();
        int season_id = season.getSelectedId();
        clearMessage();
    	CheckTeam(leagueName, team_id, season_id);
    	// CheckTeam appends only players whose photo is missing, so an empty output area
    	// afterwards means every active player's photo was found.
    	if (msg.getText().length() == 0)
    	{
    		msg.setText("All Photos Found for " + leagueName);
    	}
    }
    
    public void checkAllTeamsThreaded()
    {
    	// Warn them they may be there all day
        if ( 0==JOptionPane.showConfirmDialog(
                Commons.getAppFrame(),
                "Are you sure you want to identify all missing player photos for each team in this league?  This will take a few minutes to complete.",
                "StatsEditor",
                JOptionPane.YES_NO_OPTION
                ))
        {
        	// The loop runs on its own thread, so the button handler returns as soon as the thread
        	// starts.
        	Thread t = new Thread("checkAllTeamsThread")
        	{
        	    public void run()
        	    {
                    int season_id = season.getSelectedId();
                	Statement stat = null;
                    
                    // check for an NBA League
                    int IsProfLeague = 0;
                    // For NBA and NBADEV every team is checked; for any other league, teams with a
                    // null or empty conference are skipped.
                    if (leagueName.equalsIgnoreCase("NBA") || leagueName.equalsIgnoreCase("NBADEV"))
                    {
                    	IsProfLeague = 1;
                    }
                    ResultSet rs;
                    // Any exception ends the loop without output, and the remaining teams are not
                    // checked.
                    try
                    {
                    	clearMessage();
                    	stat = conn.createStatement(); 
                    	rs = stat.executeQuery("SELECT * from Team order by Name");
                    	 String TeamName;
                         int team_id;
                         while(rs.next()){
                        	 String conference = rs.getString("conference");
                        	 if ((IsProfLeague == 0) && ((conference == null) || (conference.length() <= 0)))
                        	 {
                        		 continue;
                        	 }
                        	 team_id    = rs.getInt("id");
                        	 TeamName    = rs.getString("name");
                        	 label.setText("Checking " + TeamName + "...");
                        	 CheckTeam(TeamName, team_id, season_id);
                        	 // Each CheckTeam call replaces tableModel, so its result set is
                        	 // closed here before the next team.
                        	 tableModel.close();
                        	 label.setText("");
                        }
                        rs.close();
                        stat.close();
                    }
                    catch(Exception e)
                    {
                    }                       		
         	    }
        	};
        	t.start();
        	
        }    	
    }
        
    /**
     * Calls ScrapeTeam with the given flags on a background thread for every team that has a
     * TeamURL row with a non-empty roster URL, in display-name order. Only roster replacement asks
     * for confirmation; image gathering and URL checks start at once.
     */
    public void scrapeAllThreaded(final boolean doImages, final boolean replaceRoster, final boolean testURL)
    {
        // Warn them they may be there all day
    	boolean goAhead = true;
    	if (replaceRoster == true)
    	{
    		goAhead = (0==JOptionPane.showConfirmDialog(Commons.getAppFrame(),
    				"Are you sure you want to scrape rosters for ALL teams in this league?  This will take a few minutes to complete AND WIPE OUT ALL PLAYERSEASON DATA FOR THE CURRENT SEASON."
    				,"StatsEditor",JOptionPane.YES_NO_OPTION));
    	}
        if ( goAhead )
        {
        	Thread t = new Thread("scrapeAllRostersThreaded")
        	{
        	    public void run()
        	    {
                	Statement stat = null;
                    
                    ResultSet rs;
                    try
                    {
                    	clearMessage();
                    	stat = conn.createStatement(); 
                    	rs = stat.executeQuery("SELECT * from Team inner join TeamURL on Team.ID = TeamURL.TeamID order by DisplayName");
                    	 String rosterURL;
                         int team_id;
                         while(rs.next()){
 
                             rosterURL = rs.getString("rosterURL");
                             if ((rosterURL != null) && (rosterURL.length() > 0))
                             {
                            	 team_id    = rs.getInt("id");
                            	 String name    = rs.getString("name");
                            	 label.setText("Scraping " + name + "...");
                            	 ScrapeTeam( team_id, name, doImages, replaceRoster, testURL);
                            	 label.setText("");
                            }
                        }
                        rs.close();
                        stat.close();
                    }
                    catch(Exception e)
                    {
                        // An exception ends the loop, and no message about it is written.
                        e.getMessage();
                    }                       		
         	    }
        	};
        	t.start();
        	
        }    	
    }
        
    /**
     * Loads every player mapped to the team in the season through a new PlayerEditorModel, with
     * the expected photo path players/<league>/<team>/<player name>.jpg built in the SQL, and
     * appends "team:<tab>name" for each active player whose file the image server lacks. Any
     * exception is printed to the console and ends the check for this team.
     */
    private void CheckTeam(String teamName, int team_id, int season_id)
    {
        // For a team named A'B the path segment becomes A''B inside the SQL literal, which the
        // database reads back as A'B.
        String str = "players/" + leagueName + "/" +teamName.trim() + "/";
        // Quotes are doubled so the path can sit inside the SQL string literal
        String SQL = "SELECT Player.Name, PlayerSeason.Active, Concat('" + str.replace("'", "''") + "',Player.Name,'.jpg') as ImagePath FROM Player,PlayerSeason WHERE Player.id=PlayerSeason.PlayerId AND SeasonId=" 
            + season_id + " AND TeamId=" + team_id + " ORDER BY First,Last";
        tableModel = new PlayerEditorModel(SQL);
        try
        {
            // getRowCount reports one more than the number of rows, so i running from 1 to rows-1
            // visits result rows 1 through nrows: with 3 players rows is 4 and i takes 1, 2 and 3.
            int rows = tableModel.getRowCount();
            int i = 0; 
            for (i = 1; i <= rows-1; ++i)
            {
            	// The cursor is moved directly with absolute, which the scroll-insensitive
            	// statement created by PlayerEditorModel allows.
            	tableModel.resultSet.absolute(i);
            	String Name = tableModel.resultSet.getString("Name");
            	boolean Active = tableModel.resultSet.getBoolean("Active");
            	
            	// Inactive players are not checked at all.
            	if (Active == true)
            	{
                	String ImagePath = tableModel.resultSet.getString("ImagePath");
                	boolean ImageExists = ImageManager.fileExistsOnServer(com.wellarel.fastscout.Constants.DOWNLOAD_SERVER + "FSimages/", ImagePath);
                
                	if (ImageExists == false)
                	{                
                		String line = teamName + ":\t" + Name + "\n";
                		msg.append(line);
                	}
            	}
            }
        }
        catch (Exception err)
        {
        	err.printStackTrace();
        }
    }
    
    /**
     * Table model over a scrollable, read-only result set: the row count is taken once by moving
     * to the last row, and each cell is read by jumping to its row and fetching the column named
     * in columns with the getter its JDBC type selects.
     */
    class PlayerEditorModel extends AbstractTableModel
    {
        Statement stat;
        ResultSet resultSet;
        String SQL;
        int nrows;
	
        PlayerEditorModel (String SQL)
        {
            try
            {
                // Scroll-insensitive, so the cursor can jump with last() and absolute() in any
                // order.
                stat = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            }
            catch (SQLException ex)
            {
            }

            this.SQL = SQL;
            
            doQuery();
        }
        
        private void doQuery()
        {
            try
            {
                resultSet = stat.executeQuery(SQL);
                // On the last row getRow is the row count; for an empty result last() finds no row
                // and getRow returns 0.
                resultSet.last();
                nrows = resultSet.getRow();
            }
            catch (SQLException ex)
            {
            }
            fireTableDataChanged();
        }

        public int getRowCount()
        {
            // Adds one row beyond the data, for which getValueAt returns null.
            return(nrows + 1);
        }

        public int getColumnCount()
        {
            return(ncols);
        }

        public Object getValueAt(int row, int col)
        {
            if (row >= nrows)
            {
                return(null);
            }
            Object stuff = null;
            try
            {
                // JDBC rows are numbered from 1, so table row 0 is result row 1.
                resultSet.absolute(row + 1);
                switch (columns[col].type)
                {
                    case Types.INTEGER:
                        stuff = resultSet.getInt(columns[col].name);
                        break;
                    case Types.BOOLEAN:
                        stuff = resultSet.getBoolean(columns[col].name);
                        break;
                    case Types.DATE:
                        stuff = resultSet.getDate(columns[col].name);
                        break;
                    default:
                        stuff = resultSet.getString(columns[col].name);
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                // A failed read shows as an empty string.
                stuff ="";
            }
            return (stuff);
        }

        public String getColumnName(int column)
        {
            return(columns[column].label);
        }

        /**
         * Gives JTable the class it uses to choose a renderer; every type other than INTEGER,
         * BOOLEAN or DATE is treated as String, and DATE maps to java.sql.Date.
         */
        public Class getColumnClass(int columnIndex)
        {
            Class cls = String.class;
            switch (columns[columnIndex].type) {
                case Types.INTEGER:
                    cls = Integer.class;
                    break;
                case Types.BOOLEAN:
                    cls = Boolean.class;
                    break;
                case Types.DATE:
                    cls = Date.class;
                    break;
            }
            return cls;
        }

        public boolean isCellEditable(int row, int col)
        {
            return (true);
        }

        public ResultSet getResultSet()
        {
            return(resultSet);
        }

        public void close()
        {
            try
            {
                resultSet.close();
            }
            catch (Exception err)
            {
            }
        }
    }
    
    /**
     * Describes one result column: name is the column read from the result set, label the header
     * and type the JDBC type that picks the getter; table and length are stored but not read
     * anywhere in this class.
     */
    class Column
    {
        String name;
        String table;
        String label;
        int type;
        int length;

        Column(String table, String name, String label, int type, int length)
        {
            this.table = table;
            this.name = name;
            this.label = label;
            this.type = type;
            this.length = length;
        }
    }
}
