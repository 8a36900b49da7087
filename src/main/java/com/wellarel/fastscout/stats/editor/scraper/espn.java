/*
 * Scrapes a day-by-day game schedule into a SQL database. The constructor walks each date from the
 * start date to the end date, both included, fetches that day's page and reads the game rows of
 * its first tablehead table. Each row gives two team names. GetTeamIDFromName maps each name to a
 * team id and creates Team and TeamMapping rows for names it has not seen. CreateScheduleEntry
 * then finds or inserts the Schedule row for that pair on that day, under the season from
 * getCurrentSeasonID. All queries use the caller's Connection, and team names found on more than
 * one row are printed at the end.
 */
package com.wellarel.fastscout.stats.editor.scraper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Time;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class espn {

	public static void main(String[] args){

		final String format = "yyyy/MM/dd";

		// Exactly three arguments are expected; any other count prints the usage line and exits
		// with status 3.
		if (args.length != 3){

			System.out.println("usage: espn [m|w] [start date] [end date] {date format is " + format);
			System.exit(3);
		}

		try {

			// If building a formatter from the pattern throws, the stack trace is printed and the
			// process exits with status 2.
			new SimpleDateFormat(format);
		}
		catch (Exception e){

			e.printStackTrace();
			System.exit(2);
		}
	}

	/**
	 * Returns the mapped team id, or 0 if the name is unmapped and create is false. A failing
	 * statement raises an unchecked exception.
	 */
	public int GetTeamIDFromName(Connection SQLConnection, String espnTeamName, boolean create) {

		PreparedStatement selectstmt = null, insertstmt = null;

		int teamID = 0;
		try {

			//get team ID from team mapping table
			selectstmt = SQLConnection.prepareStatement("select TeamID from TeamMapping where SourceIdentifier = ?");
			selectstmt.setString(1, espnTeamName);
			ResultSet rsch = selectstmt.executeQuery();

			if (rsch.next()) {
				teamID = rsch.getInt(1);
				rsch.close();
			}
			else if (create){

				//we dont know this team already. create it

				//find team id to use next: one below the current minimum
				insertstmt = SQLConnection.prepareStatement("select min(Id), min(leagueId) from Team");
				rsch = insertstmt.executeQuery();
				rsch.next();
				// New ids count downward from the smallest existing Id, so created teams sit below
				// every id already in Team: a minimum of 1 gives 0, and a minimum of -7 gives -8.
				// The new team takes the smallest leagueId found.
				int newTeamID = rsch.getInt(1) - 1;
				int leagueid = rsch.getInt(2);

				rsch.close();
				insertstmt.close();

				//insert new team into database
				insertstmt = SQLConnection.prepareStatement("insert into Team (Name, Nick, Abrv, DisplayName, Id, LeagueId) values (?, ?, ?, ?, ?, ?)", Statement.RETURN_GENERATED_KEYS);
				insertstmt.setString(1, espnTeamName);
				// Nick keeps at most 50 characters and Abrv at most 40, so a 45-character name is
				// stored whole as Nick but loses its last 5 characters as Abrv.
				insertstmt.setString(2, espnTeamName.length() > 50 ? espnTeamName.substring(0, 50) : espnTeamName);
				insertstmt.setString(3, espnTeamName.length() > 40 ? espnTeamName.substring(0, 40) : espnTeamName);
				insertstmt.setString(4, espnTeamName);
				insertstmt.setInt(5, newTeamID);
				insertstmt.setInt(6, leagueid);
				insertstmt.executeUpdate();
				teamID = newTeamID;

				//insert new mapping from espn name into database
				insertstmt = SQLConnection.prepareStatement("insert into TeamMapping (SourceIdentifier, TeamId, DataSourceId) values (?, ?, 3)", Statement.RETURN_GENERATED_KEYS);

				// Once the mapping row links this source name to the new id with data source 3,
				// later calls with the same name take the select branch.
				insertstmt.setString(1, espnTeamName);
				insertstmt.setInt(2, teamID);
				insertstmt.executeUpdate();

				System.out.println(String.format("New Team: %s", espnTeamName));
			}
		}
			catch (Exception e){
			throw new RuntimeException(e);
		}
		finally {
			try {
				selectstmt.close();
				insertstmt.close();
			}
			catch (Exception e){}
		}
		return teamID;
	}


	/**
	 * Returns the Schedule id for this home/away pair on day d. A row is inserted when none
	 * matches and create is true. The result stays 0 when nothing matches and create is false, or
	 * when a step throws before an id is read.
	 */
	public int CreateScheduleEntry(Connection SQLConnection, int homeid, int awayid, Date d, Date gametime, int season, boolean create){

		ResultSet rsch;
		PreparedStatement selectstmt = null, insertstmt = null;
		int scheduleID = 0;
		try {

			// Progress label in "away at home" order, printed only after an insert.
			final String s = String.format("%s %s at %s", d, awayid, homeid);

			selectstmt = SQLConnection.prepareStatement("select id from Schedule where homeTeamId = ? and awayTeamID = ? and gameDate = ?");
			selectstmt.setInt(1, homeid);
			selectstmt.setInt(2, awayid);

			// The lookup is by the day alone, so an evening time cannot carry it into the next day.
			selectstmt.setDate(3, new java.sql.Date(d.getTime()));

			rsch = selectstmt.executeQuery();

			if (rsch.next()){
				scheduleID = rsch.getInt(1);
			}
			else if (create){

				// Status 0 and source 'ESPN' are literals in the statement; season, teams, day and
				// time come from the arguments.
				insertstmt = SQLConnection.prepareStatement("insert into Schedule (seasonid, hometeamid, awayteamid, gamedate, gametime, scraped, status, source) values (?,?,?,?,?,?, 0, 'ESPN')", Statement.RETURN_GENERATED_KEYS);

				insertstmt.setInt(1, season);
				insertstmt.setInt(2, homeid);
				insertstmt.setInt(3, awayid);
				insertstmt.setDate(4, new java.sql.Date(d.getTime()));
				// TBA or postponed games arrive with a null gametime and are stored with no time.
				insertstmt.setTime(5, gametime == null ? null : new Time(gametime.getTime()));
				// The scraped column gets the date on which the row is inserted.
				insertstmt.setDate(6, new java.sql.Date(new Date().getTime()));

				insertstmt.executeUpdate();

				// The generated key of the insert becomes the returned id.
				rsch = insertstmt.getGeneratedKeys();
				rsch.next();
				scheduleID = rsch.getInt(1);
				rsch.close();

				System.out.println(s + " (added)");
			}

		} catch (Exception e) {
			e.getMessage();
		}
		finally {
			try {selectstmt.close();insertstmt.close();} catch (Exception e){}
		}
		return scheduleID;
	}

	/**
	 * Takes the current season to be the highest Season id. An empty table or a failing query
	 * leaves the result at 0.
	 */
	public int getCurrentSeasonID(Connection SQLConnection){

		PreparedStatement s = null;
		int currentSeason = 0;
		ResultSet seasonRS;

		String query= "select max(id) from Season";

		try {
			s = SQLConnection.prepareStatement(query);
			seasonRS = s.executeQuery();
			if (seasonRS.next())
				currentSeason = seasonRS.getInt(1);
		}
		catch (Exception e){
			e.getMessage();
		}
		finally {
			try {s.close();} catch (Exception e){}
		}
		return currentSeason;
	}

	/**
	 * The constructor runs the whole scrape. Each page URL is prefix followed by the day formatted
	 * as yyyyMMdd.
	 */
	public espn(Date fd, Date td, String prefix, Connection SQLConnection){

		HashMap<String, String> teamsDone = new HashMap<String, String>();
		HashMap<String, String> teamsDuplicate = new HashMap<String, String>();
		GregorianCalendar date = new GregorianCalendar(), todate = new GregorianCalendar();
		Element row, table;
		String game;
		// gameID[0] holds the first-listed team of a row and gameID[1] the second.
		int[] gameID = new int[2];

		// timeformat reads times such as "7:30 PM"; Locale.US makes AM/PM parse the same whatever
		// the default locale is.
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd"), timeformat = new SimpleDateFormat("h:mm a", Locale.US);	//date format used by espn website
		date.setTime(fd);
		todate.setTime(td);

		int seasonID = this.getCurrentSeasonID(SQLConnection);

		while (!date.after(todate)) {

			//get url doc and start schedule processing
			// A page that cannot be fetched (getdoc logs why) skips its day.
			Document page = util.getdoc(prefix + format.format(date.getTime()));
			if (page == null) {
				date.add(GregorianCalendar.DAY_OF_YEAR, 1);
				continue;
			}
			// Only the first tablehead table is read, and its first child holds the rows.
			table = page.select("table.tablehead").get(0);

			for (Iterator<Element> i = table.child(0).children().iterator(); i.hasNext(); ) {

				row = i.next();

				if (row.className().contains("head"))
					continue;

				// A table with fewer than two rows holds no games, so the day ends at once.
				if (table.child(0).children().size() < 2)
					break;

				try {

					// Rows whose first cell spans columns hold no game and are passed over.
					if (!row.child(0).hasAttr("colspan")) {

						String gameTime = row.child(0).text();

						Date time = null;

						if (!gameTime.equals("TBA") && !gameTime.equals("Postponed"))
							time = timeformat.parse(gameTime);

						game = row.child(1).text();

						// "A at B" gives {A, B}. The fallback for "A vs. B" also drops the last
						// character of the cell text.
						String[] teams = game.split(" at ");

						//no " at " separator: teams are listed as "a vs. b" with a trailing character
						if (teams.length == 1)
							teams = row.child(1).text().substring(0, row.child(1).text().length() - 1).split(" vs. ");

						// A leading parenthesized part is cut together with the space after it, so
						// "(5) A" becomes "A".
						for (byte b = 0; b < 2; b++) {

							//remove leading parenthesized text from the team name
							if (teams[b].charAt(0) == '(')
								teams[b] = teams[b].substring(teams[b].indexOf(')') + 2);

							gameID[b] = this.GetTeamIDFromName(SQLConnection, teams[b], true);

							//keep track of teams seen more than once
							if (!teamsDone.containsKey(teams[b]))
								teamsDone.put(teams[b], teams[b]);
							else if (!teamsDuplicate.containsKey(teams[b]))
								teamsDuplicate.put(teams[b], teams[b]);
						}
						// The second name goes in as home and the first as away, matching "away at
						// home".
						this.CreateScheduleEntry(SQLConnection, gameID[1], gameID[0], date.getTime(), time, seasonID, true);
					}

				} catch (Exception e) {
					// A row that fails is printed and skipped, and the loop goes on with the next
					// row.
					e.printStackTrace();
				}
			}
			date.add(GregorianCalendar.DAY_OF_YEAR, 1);
		}

		for (int i = 0; i <= teamsDuplicate.size() - 1; i++)
			System.out.println((teamsDuplicate.values().toArray()[i]));
	}
}
