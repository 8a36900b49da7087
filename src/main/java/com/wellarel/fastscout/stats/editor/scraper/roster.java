/*
 * Builds XML roster files from team roster web pages. main reads a tab-separated file whose lines
 * hold a team id, a team name and, optionally, a URL and a table selector. For each line with a
 * URL it calls processRosterURL and writes the result to a file named from the input file, the
 * team id and the team name. processRosterURL finds the roster table, maps each header cell to an
 * entry of headers, and turns each data row into a player object: it splits names, converts
 * heights to inches and splits home towns. getImage can follow a player's name link to save a
 * photo, counting in rule which selector matched.
 */
package com.wellarel.fastscout.stats.editor.scraper;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.URL;
import java.util.Arrays;
import java.util.Iterator;

import javax.imageio.ImageIO;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class roster {

    /**
     * IGNORE is the kind stored at headers index 0, which is the default for every column, so
     * columns that match no alias are skipped.
     */
    public enum rosterdata {num, name, position, clas, weight, height, home, IGNORE}

	/**
	 * A column's index into this array is what columnHeader stores. Each entry holds the XML field
	 * name and the lowercase header aliases. Entries are tried in order and the first alias that
	 * matches wins.
	 */
	static headerInfo[] headers = {
			new headerInfo(rosterdata.IGNORE, "", new String[]{}),
			new headerInfo(rosterdata.num, "number", new String[]{"no", "#", "num"}),
			new headerInfo(rosterdata.name, "FULLNAME", new String[]{"name", "player"}),
			new headerInfo(rosterdata.position, "position", new String[]{"pos", "p"}),
			new headerInfo(rosterdata.clas, "class", new String[]{"cl", "year", "yr"}),
			new headerInfo(rosterdata.weight, "weight", new String[]{"wt", "weight"}),
			new headerInfo(rosterdata.height, "height", new String[]{"ht", "height"}),
			new headerInfo(rosterdata.home, "city", new String[]{"home"})};

	/**
	 * Hit counters for getImage's selectors, logged by main once all lines are read.
	 */
	static int[] rule = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

	public static void main(String[] args) {

		byte[] columnHeader = new byte[15];
		BufferedReader in = null;
		String s[] = null;

		if (args.length == 0) {

			System.err.println("Must specify input file, " +
					"followed by optional parameter [-noimage] ");
			System.exit(2);
		}

		// Images are fetched unless the second argument contains -noimage.
		boolean getimages = args.length > 1 && args[1].contains("-noimage") ? false : true;
		// The output base name is the input name up to its first dot, so "teams.txt" gives
		// "teams".
		String filename = args[0].split("\\.")[0];

		try {
			in = new BufferedReader(new FileReader(args[0]));
		} catch (Exception e) {
			System.err.println("openfile: " + e.getMessage());
			System.exit(1);
		}

		//on an error, report it and go on with the next line
		while (true) {
			try {

				String line;
				while ((line = in.readLine()) != null) {

					s = line.split("\t");
					// A line with fewer than two tab fields ends reading of the whole file.
					if (s.length < 2)
						break;

					String teamID = s[0];
					String teamName = s[1];
					String url = s.length > 2 ? s[2] : null;
					String table = s.length > 3 ? s[3] : null;
					// Team "X" with id 12 gets the image folder "X[12] roster images/".
					String imagedir = teamName + "[" + teamID + "] roster images/";
					xmlout xml;
					if (url != null) {
						xml = processRosterURL(teamID, teamName, url, table, getimages, imagedir, false);
						// A null result means the page could not be fetched or no table was found.
						if (xml != null)
							xml.output(filename + " " + teamID.toString() + " (" + teamName + ")" + ".xml");
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
				System.err.println(e.getMessage());
				continue;
			}
			break;
		}
		util.log("rule use:" + Arrays.toString(rule));
	}

	/**
	 * Returns null when the page cannot be fetched or no table is found. Otherwise it returns XML
	 * with teamID, team and URL at the root and one player object per data row. With headersOnly
	 * set, it returns as soon as a table is found.
	 */
	public static xmlout processRosterURL(String teamID, String teamName, String url, String tableid, boolean getimages, String imagedir, boolean headersOnly) { //this routine does not support multiple rows for a column header

		domTable table = null;
		byte[] columnHeader = new byte[15];
		xmlout xml = new xmlout("roster");
		xml.addObjectData(xml.xmlroot, "teamID", teamID);
		xml.addObjectData(xml.xmlroot, "team", teamName);
		xml.addObjectData(xml.xmlroot, "URL", url);

		util.log(url);
		Document doc = util.getdoc(url);

		if (doc == null)
			return null;

		if (tableid == null) {

			Elements tables = doc.select("table");

			//first try tables whose id or class name contains roster
			if (!(url.contains("shupirates") || url.contains("mstateathletics"))) {
				for (Element t : tables) {
					if (t.id().contains("roster") || t.className().contains("roster")) {
						// A table classed exactly rosterPopup does not count as the roster.
						if (t.className().equals("rosterPopup")) {
							continue;
						}
						table = new domTable(t);
						break;
					}
				}
			}
			//didnt find table. look for a table whose first column header is a number column
			if (table == null) {
				for (Element t : tables) {
					// A table qualifies when the first cell of its header row has fewer than 9
					// characters and starts with a number alias, such as "#" or "no.".
					for (byte b = 0; b < headers[1].names.length; b++) {

						domTable temptable = new domTable(t);

						if (temptable.headerRow != null && temptable.headerRow.child(0).text().length() < 9 &&
								temptable.headerRow.child(0).text().toLowerCase().startsWith(headers[1].names[b])) {
							table = temptable;
							break;
						}
					}
					if (table != null)
						break;
				}
				if (table == null) {
					util.log("table not found");
					return null;
				}
			}
		} else table = new domTable(doc.select(tableid).get(0));

		if (headersOnly)
			return xml;

		if (getimages)
			new File(imagedir).mkdir();

		allcolumns:

		for (Element e : table.headerRow.children()) {

			// Each header cell's position indexes the 15 slots of columnHeader; 0 means IGNORE
			// until an alias matches.
			columnHeader[e.elementSiblingIndex()] = 0;

			for (byte k = 0; k < headers.length; k++) {

				for (byte a = 0; a < headers[k].names.length; a++) {

					// One-character aliases must equal the whole header text; longer ones need
					// only appear in it, so "Pos." matches "pos".
					if ((headers[k].names[a].length() == 1 && e.text().toLowerCase().equals(headers[k].names[a]))
							|| (headers[k].names[a].length() > 1 && e.text().toLowerCase().contains(headers[k].names[a]))) {

						String rest = e.text().toLowerCase().replace("weight", "");
						// "Ht/Wt" first matches the weight alias "wt", but after "weight" is
						// removed the text still contains "ht", so the column becomes height (6),
						// whose case then splits off the weight.
						columnHeader[e.elementSiblingIndex()] = (headers[k].rosterItem == rosterdata.weight && rest.contains("ht")) ? 6 : k;
						continue allcolumns;
					}
				}
			}
		}


		nextplayer:

		for (Element e : table.dataRows()) {

			if (e.children().size() == 0)
				continue nextplayer;

			// A row whose first cell spans columns is skipped when it sits at sibling index 1; at
			// any other index it ends the roster.
			if (e.child(0).hasAttr("colspan")) {
				if (e.siblingIndex() == 1)
					continue nextplayer;
				else break nextplayer;
			}

			xml.addObject("player");

			for (int i = 0; i < e.children().size(); i++) {

				String data = "";
				Element playerel = e.child(i);
				data = playerel.text();

				//replace non-breaking spaces
				data = data.replace((char) 160, ' ').trim();

				// Cells past the header's width keep slot 0 and are ignored.
				rosterdata target = headers[columnHeader[i]].rosterItem;

				//break up name into first/last
				switch (target) {
					case IGNORE:
						break;

					case name:

						String firstname = null, lastname;
						String[] player = null;

						//remove the asterisk, which marks a footnote
						data = data.split("\\*")[0];

						//remove the number
						data = data.split("#")[0].trim();

						//find and isolate suffixes Jr or III if there
						String suffix = "";
						String lcname = data.toLowerCase();

						// The suffix check compares lowercase text, so "JR" and "Jr." both count.
						if (lcname.endsWith("iii") || lcname.endsWith(" ii") ||
								lcname.endsWith("jr") || lcname.endsWith("jr.")) {

							int pos = data.length() - 1;
							boolean space = false;

							// Walking back from the end, the loop passes the suffix letters, then
							// the spaces or commas before them, and cuts at the first other
							// character. "Smith, John Jr." gives the suffix " Jr." and leaves
							// "Smith, John", which ends up as last name "Smith Jr.".
							for (; true; pos--) {
								boolean found = (data.charAt(pos) == ' ' || data.charAt(pos) == ',');
								if (found && !space)
									space = true;
								else if (space && !found) {
									suffix = data.substring(pos + 1);
									data = data.substring(0, pos + 1);
									break;
								}
							}
						}

						player = data.split(",");

						// With no comma, the last space splits first name from last name. A single
						// word becomes the last name with a null first name.
						if (player.length == 1) {

							int pos = data.lastIndexOf(' ');

							if (pos > 0) {
								firstname = data.substring(0, pos);
								lastname = data.substring(pos + 1);
							} else {
								util.log("weird name:" + data);
								lastname = data;
							}
						} else {
							firstname = player[1].trim();
							lastname = player[0];
						}

						xml.addObjectData("firstname", firstname);
						xml.addObjectData("lastname", lastname + suffix);

						//can also find images here.
						if (getimages && playerel.children().size() > 0 && playerel.child(0).tagName().equalsIgnoreCase("a"))
							getImage(imagedir, playerel.child(0), firstname, lastname);

						break;

					case height:

						// A combined cell such as "6-2/190" or "6-2-190" writes its weight
						// separately and keeps only "6-2".
						if (data.split("/").length == 2) {
							xml.addObjectData("weight", data.split("/")[1]);
							data = data.split("/")[0];
						} else if (data.split("-").length == 3) {
							xml.addObjectData("weight", data.split("-")[2]);
							data = data.split("-")[0] + "-" + data.split("-")[1];
						}

						// "6-2" gives 12*6+2 = 74 and 5'11" gives 60+11 = 71. Only the first
						// character is read as feet.
						if (data.length() > 2 && (data.contains("-") || data.contains("'"))) //compute inches from feet-inches
							data = String.valueOf(12 * (Byte.valueOf(data.substring(0, 1).trim())) +
									Byte.valueOf(data.substring(2).split("\\.")[0].split("\"")[0].trim()));

						xml.addObjectData(headers[columnHeader[i]].xmlid, data);
						break;

					case home:

						//drop anything after '/' or '('
						data = data.split("/")[0].split("\\(")[0];

						String[] home = data.split(",");

						// "City, ST (note)" gives city "City"; the part after the comma is written
						// as state when util.isState accepts it without dots, and as country
						// otherwise.
						xml.addObjectData("city", home[0]);

						if (home.length > 1) {

							home[1] = home[1].trim();
							xml.addObjectData(util.isState(home[1].replace(".", "")) ? "state" : "country", home[1]);
						} else
							util.log("home invalid: " + data);

						break;

					default:

						//treat -10 as 0
						if (data.equals("-10"))
							data = "0";

						xml.addObjectData(headers[columnHeader[i]].xmlid, data);
						break;
				}
			}
		}
		return xml;
	}

	//try to find the player's image on the player's bio page
	static boolean getImage(String imagedir, Element bio, String firstname, String lastname) {

		final String NONAME = "image not found: ";
		Elements ele = null;

		// Double quotes in names become single quotes before the names go into selectors and the
		// file name; a null first name becomes empty.
		firstname = firstname == null ? "" : firstname.replace('"', '\'');
		lastname = lastname.replace('"', '\'');

		String s = bio.baseUri();
		// A link starting with "?" needs a trailing slash on the base URI before it is resolved
		// against it.
		if (!s.endsWith("/") && bio.attr("href").startsWith("?"))
			s += "/";

		try {

			URL url = new URL(new URL(s), bio.attr("href"));
			Document bioPage = util.getdoc(url);

			if (bioPage == null)
				return false;

			// Selectors are tried in order. The first one that matches is counted in rule, and its
			// first element supplies the image src.
			if ((ele = bioPage.select("img[alt*=" + lastname + "]")).size() > 0)
				rule[0]++;
			else if ((ele = bioPage.select("img[src*=" + lastname + "]")).size() > 0)
				rule[1]++;
			else if ((ele = bioPage.select("#PlayerBioProfile")).size() > 0)
				rule[2]++;
			else if ((ele = bioPage.select("img.article-image")).size() > 0)
				rule[3]++;
			else if ((ele = bioPage.select("img[name=rosterimage]")).size() > 0)
				rule[5]++;
			else if ((ele = bioPage.select("img.athlete")).size() > 0)
				rule[6]++;
			else if ((ele = bioPage.select("img[id$=imgBio]")).size() > 0)
				rule[7]++;
			else if ((ele = bioPage.select("img[src*=bioimg]")).size() > 0)
				rule[8]++;
			else if ((ele = bioPage.select("img[id$=imgPrimary]")).size() > 0)
				rule[9]++;
			else {
				util.log(NONAME + lastname);
				return false;
			}

			File imageFile = new File(imagedir + firstname + " " + lastname + ".jpg");
			// The resolved file must lie inside imagedir, so a name holding "../" is refused.
			if (!imageFile.getCanonicalFile().toPath().startsWith(new File(imagedir).getCanonicalFile().toPath())) {
				util.log("image name invalid: " + firstname + " " + lastname);
				return false;
			}

			// The src is resolved against the bio page URL, with spaces encoded as %20.
			BufferedImage img = ImageIO.read(new URL(url, ele.get(0).attr("src").trim().replace(" ", "%20")));	//spaces in URL are not valid, encode them
			ImageIO.write(img, "jpg", imageFile);

		} catch (Exception e) {
			System.err.println("getimage:");
			e.printStackTrace();
			return false;
		}
		return true;
	}

	static class headerInfo {

		public rosterdata rosterItem;
		public String[] names;
		public String xmlid;
		public byte column;

		/**
		 * Links a rosterdata kind to its XML field name and its header aliases.
		 */
		headerInfo(rosterdata i, String xml, String[] na) {
			rosterItem = i;
			names = na;
			xmlid = xml;
		}
	}
}
