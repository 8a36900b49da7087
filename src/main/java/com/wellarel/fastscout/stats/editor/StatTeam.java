/*
 * Keeps an in-memory roster for one team and reconciles incoming player records against it,
 * writing Player and PlayerSeason rows through JDBC or, when the connection is null, only printing
 * the SQL. The connection constructor fills the roster from players linked to the team in two
 * named seasons. ResolvePlayer then matches each incoming player by case-insensitive first and
 * last name, updates or inserts the Player row, and adds a PlayerSeason link. New and updated
 * counts accumulate across ResolvePlayer calls until ResetCounters, and StoreCounters records them
 * in RosterImport.
 */
package com.wellarel.fastscout.stats.editor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public class StatTeam  {
	int teamId;
	/**
	 * Incremented only after a successful database insert or update in ResolvePlayer; the
	 * null-connection path leaves both counters unchanged.
	 */
	int newPlayerCount = 0;
	int updatePlayerCount = 0;
	/**
	 * Roster used for matching, filled by LoadExistingPlayers; ResolvePlayer updates matched
	 * entries in place but does not add new players to it.
	 */
	Collection<StatPlayer> players = new ArrayList<StatPlayer>();
	
	public StatTeam(int teamId) {
		this.teamId = teamId;
	}

	/**
	 * Loads the roster immediately, so conn must be open here; with the other constructor the
	 * roster stays empty and every ResolvePlayer call takes the insert path.
	 */
	public StatTeam(int teamId, Connection conn) {
		this(teamId);
		LoadExistingPlayers(conn);
	}

	/**
	 * Returns the first roster entry whose first and last names both match under SafeEquals, or
	 * null if none does.
	 */
	private StatPlayer FindPlayerExactMatch(StatPlayer p) {
		StatPlayer n = null;
		
		for (StatPlayer player : players) {
			if (SafeEquals(p.getFirst(), player.getFirst()) &&
				SafeEquals(p.getLast(), player.getLast())) {
				n = player;
				break;
			}
		}
		
		return n;
	}
	
	/**
	 * Two nulls count as equal, one null never equals a string, and other strings compare after
	 * upper-casing, so "smith" equals "SMITH".
	 */
	public boolean SafeEquals(String s1, String s2) {
		boolean retval = false;
		if (s1 == null && s2 == null) {
			retval = true;
		} else if (s1 != null && s2 != null) {
			retval = s1.toUpperCase().equals(s2.toUpperCase());
		}
		return retval;
	}
	
	public void ResetCounters() {
		this.newPlayerCount = 0;
		this.updatePlayerCount = 0;
	}
	
	/**
	 * Writes one RosterImport row with the current counters and a server-side timestamp from
	 * Now(); exceptions are caught and dropped, and the counters are not reset here.
	 */
	public void StoreCounters(Connection conn) {
		PreparedStatement pstmt = null;		
		String sql = "insert into RosterImport (runDate, teamId, newPlayerCount, updatedPlayerCount) values (Now(), ?, ?, ?)";
		
		try {
			/*
			 * Insert the parameters into the prepared statement
			 */
			pstmt=conn.prepareStatement(sql);	
			pstmt.setInt(1, this.teamId);
			pstmt.setInt(2, this.newPlayerCount);
			pstmt.setInt(3, this.updatePlayerCount);
			pstmt.executeUpdate();					
		} 
		catch(Exception ex) {
			ex.getMessage();
		} finally {
			try {
				pstmt.close();
			} catch (Exception ex) { }
		}
	}
	
	public void RemoveCurrentSeasonPlayers(Connection conn) {
		if (conn != null) {
			PreparedStatement pstmt = null;		
			// The season is picked by a fixed name through a subquery; if no Season has that name
			// the subquery yields null and no rows are deleted.
			String sql = "delete from PlayerSeason where TeamID = ? and SeasonID = (select id from Season where name = '2011-2012')";
			
			try {
				/*
				 * Insert the parameters into the prepared statement
				 */
				pstmt=conn.prepareStatement(sql);	
				pstmt.setInt(1, this.teamId);
				pstmt.executeUpdate();					
			} 
			catch(Exception ex) {
				ex.getMessage();
			} finally {
				try {
					pstmt.close();
				} catch (Exception ex) { }
			}
		}
	}
	
	/**
	 * Returns "Existing: ..." or "New: ..." on success, or an "ERROR ..." message if a step
	 * failed; a later failure overwrites an earlier message.
	 */
	public String ResolvePlayer(StatPlayer p, Connection conn) {
		StatPlayer pq = null;
		boolean updatePlayer = false;
		String message = null;

		pq = FindPlayerExactMatch(p);
		
		PreparedStatement pstmt = null;		
		ResultSet keys = null;
		
		String sql = null;

		if (pq != null) {
			/*
			 * We have a player match, so update attributes that 
			 * have changed. This may overwrite player attributes
			 * that have already been set
			 */
			updatePlayer = true;
			
			// Marked dirty whenever a match is found, even if no field below differs.
			pq.setIsDirty(true);
			
			sql = "update Player set " +
					"name = ?, " +
					"first = ?, " +
					"last = ?, " +
					"city = ?, " +
					"state = ?, " +
					"country = ?, " +
					"height = ?, " +
					"weight = ? " +
					"where id = ?";

			// String fields use SafeEquals, so a null incoming value overwrites a stored one,
			// while a difference only in case is not copied.
			if (!SafeEquals(pq.getFirst(), p.getFirst())) {
				pq.setFirst(p.getFirst());
			}
			if (!SafeEquals(pq.getLast(), p.getLast())) {
				pq.setLast(p.getLast());
			}
			if (!SafeEquals(pq.getCity(), p.getCity())) {
				pq.setCity(p.getCity());
			}
			if (!SafeEquals(pq.getState(), p.getState())) {
				pq.setState(p.getState());
			}
			if (!SafeEquals(pq.getCountry(), p.getCountry())) {
				pq.setCountry(p.getCountry());
			}
			// A negative incoming height, weight or number never overwrites; e.g. incoming height
			// -1 keeps a stored 74, while incoming 76 replaces it.
			if (p.getHeight() >= 0 && pq.getHeight() != p.getHeight()) {
				pq.setHeight(p.getHeight());
			}
			if (p.getWeight() >= 0 && pq.getWeight() != p.getWeight()) {
				pq.setWeight(p.getWeight());
			}
			// Number, position and class are not in the Player statement; they reach the database
			// only through the PlayerSeason insert below.
			if (p.getNumber() >= 0 && pq.getNumber() != p.getNumber()) {
				pq.setNumber(p.getNumber());
			}
			if (!SafeEquals(pq.getPosition(), p.getPosition())) {
				pq.setPosition(p.getPosition());
			}
			if (!SafeEquals(pq.get_Class(),p.get_Class())) {
				pq.set_Class(p.get_Class());
			}
		} 
		else {
			/*
			 * No player match. The player passed in is our new player
			 */
			pq = p;
			
			sql = "insert into Player (name, first, last, city, state, country, height, weight) values (?, ?, ?, ?, ?, ?, ?, ?)";
		}
		
		if (conn != null) {
			try {
				/*
				 * Insert the player to the database first so that we get a key
				 * for use when inserting a row into PlayerSeason
				 */
				pstmt=conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
				pstmt.setString(1, pq.getName());			
				pstmt.setString(2, pq.getFirst());			
				pstmt.setString(3, pq.getLast());
				pstmt.setString(4, pq.getCity());	
				pstmt.setString(5, pq.getState());	
				pstmt.setString(6, pq.getCountry());	
				pstmt.setInt(7, pq.getHeight());	
				pstmt.setInt(8, pq.getWeight());
	
				// A positive id fills the ninth parameter, the WHERE id = ? slot of the update
				// statement.
				if (pq.getId() > 0) {
					pstmt.setInt(9, pq.getId());
				}
				
				pstmt.executeUpdate();
				
				// For a player without an id, the generated key becomes its id, which the
				// PlayerSeason step below needs to be positive.
				if (pq.getId() <= 0) {
					keys = pstmt.getGeneratedKeys();
					if (keys.next()) {
						pq.setId(keys.getInt(1));
					}
				}
				
				if (updatePlayer) {
					updatePlayerCount++;
				} else {
					newPlayerCount++;
				}
			} 
			catch(Exception ex) {
				message = String.format("ERROR %s: %s", pq.toString(), ex.getMessage());
				
				System.out.println(message);
			} finally {
				try {
					pstmt.close();
				} catch (Exception ex) { }
			}
		}
		else {
			/*
			 * In No-Op mode, we use the ID that was passed in the StatPlayer that was passed in
			 */
			String s = sql.replace("?", "%s");
			// With no connection, each ? becomes %s and the values are printed in order, so
			// nothing in the database or the counters changes.
			try {
				System.out.println(String.format(s, pq.getName(), pq.getFirst(), pq.getLast(), 
						pq.getCity(), pq.getState(), pq.getCountry(), Integer.toString(pq.getHeight()), Integer.toString(pq.getWeight()),
						Integer.toString(pq.getId())));
			} catch (Exception ex) {
				message = String.format("ERROR %s: %s", pq.toString(), ex.getMessage());
			}
		}
		
		/*
		 * Insert the PlayerSeason link
		 */
		if (pq.getId() > 0) {
			
			// The link row is written only for a positive id, whether already on the player or
			// generated by the insert above.
			sql = "insert into PlayerSeason (PlayerId, SeasonId, TeamId, Active, Number, Position, Class) values (?, (select id from Season where Name='2011-2012'), ?, ?, ?, ?, ?) ";
			
			if (conn != null) {
				try {
					/*
					 * Insert PlayerSeason to the database
					 */
					pstmt=conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
					pstmt.setInt(1, pq.getId());			
					pstmt.setInt(2, teamId);			
					pstmt.setBoolean(3, true);
					pstmt.setInt(4, pq.getNumber());	
					// Position and class are cut to their first 10 characters; null passes through
					// unchanged.
					pstmt.setString(5, pq.getPosition() == null || pq.getPosition().length() <= 10 ? pq.getPosition() : pq.getPosition().substring(0, 10));	
					pstmt.setString(6, pq.get_Class() == null || pq.get_Class().length() <= 10 ? pq.get_Class() : pq.get_Class().substring(0, 10));	
					pstmt.executeUpdate();										
				} 
				catch(Exception ex) {
					message = String.format("ERROR %s: %s", pq.toString(), ex.getMessage());
				} finally {
					try {
						pstmt.close();
					} catch (Exception ex) { }
				}
			}
			else {
				/*
				 * In No-Op mode, we use the ID that was passed in the StatPlayer that was passed in
				 */
				String s = sql.replace("?", "%s");
				try {
					System.out.println(String.format(s, pq.getId(), teamId,  true, 
							Integer.toString(pq.getNumber()), pq.getPosition(), pq.get_Class()));
				} catch (Exception ex) {
					message = String.format("ERROR %s: %s", pq.toString(), ex.getMessage());
				}
			}
		}
		
		// A success message is built only if no step recorded an error.
		if (message == null) {
			if (pq != null) {
				message = String.format("%s: %s", updatePlayer ? "Existing" : "New", pq.toString());
			}
		}
		
		return message;
	}

	/**
	 * Each result row becomes a StatPlayer built from a map of upper-cased column names to string
	 * values, with null columns left out. A player linked in both seasons yields two rows and so
	 * two roster entries. Any failure ends loading silently, keeping whatever was already added.
	 */
	private void LoadExistingPlayers(Connection conn) {
		PreparedStatement pstmt=null;		
		ResultSet rs;
		String sql = "select Player.Name, First, Last, City, State, Country, Height, Weight, Birthdate, Number, Position, Salary, Class, Player.Id AS Id " +
				"from Player " +
				"inner join PlayerSeason on Player.Id = PlayerSeason.PlayerID " + 
				"inner join Season on PlayerSeason.SeasonID = Season.Id " +
				"where Season.Name in ('2010-2011', '2011-2012') and TeamID = ?";					

		try {
			pstmt=conn.prepareStatement(sql);
			pstmt.setInt(1, teamId);
			rs = pstmt.executeQuery();
		
			int count = rs.getMetaData().getColumnCount();
			
			while(rs.next()) {				
				StatPlayer p = new StatPlayer();
				HashMap<String, String> map = new HashMap<String, String>();
				
				for (int i = 1; i <= count; i++) {
					String name = null;
					Object value = null;
					
					try {
						name = rs.getMetaData().getColumnName(i);
						if (rs.getObject(i) != null) {
							// Keys are upper-cased, e.g. column Last becomes LAST.
							map.put(name.toUpperCase(), rs.getObject(i).toString());
						}					
					} catch (Exception ex) {
						System.out.println(String.format("Invalid attribute in %s: %s", name, value));
					}
				}
				
				p.setProperties(map, String.format("TeamID = %s", teamId));
				players.add(p);
			}
		} catch(Exception ex) {
			
		} finally {
			try {
				pstmt.close();
			} catch (Exception ex) { }
		}
	}
}
