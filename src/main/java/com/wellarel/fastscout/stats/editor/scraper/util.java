/*
 * Static helpers that the scraper classes call: getdoc fetches and parses a page with jsoup,
 * logging and returning null on failure, log writes to standard output, and isState tests a name
 * against a fixed set of state names built by splitting one string on the escaped bar, which split
 * would otherwise read as regex alternation.
 */
package com.wellarel.fastscout.stats.editor.scraper;

import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * Page fetching and small helpers shared by the scrapers.
 */
public class util {

	/**
	 * US states and DC, lower case: postal codes, full names and the usual newspaper
	 * abbreviations, all without periods.
	 */
	private static final Set<String> states = new HashSet<String>(Arrays.asList((
			"al|ak|az|ar|ca|co|ct|de|dc|fl|ga|hi|id|il|in|ia|ks|ky|la|me|md|ma|mi|mn|ms|mo|mt|ne|nv|nh|nj|nm|ny|nc|nd|oh|ok|or|pa|ri|sc|sd|tn|tx|ut|vt|va|wa|wv|wi|wy|"
			+ "ala|ariz|ark|calif|colo|conn|del|fla|ill|ind|kan|kans|mass|mich|minn|miss|mont|neb|nebr|nev|okla|ore|tenn|tex|wash|w va|wis|wyo|"
			+ "alabama|alaska|arizona|arkansas|california|colorado|connecticut|delaware|district of columbia|florida|georgia|hawaii|idaho|illinois|indiana|iowa|"
			+ "kansas|kentucky|louisiana|maine|maryland|massachusetts|michigan|minnesota|mississippi|missouri|montana|nebraska|nevada|new hampshire|new jersey|"
			+ "new mexico|new york|north carolina|north dakota|ohio|oklahoma|oregon|pennsylvania|rhode island|south carolina|south dakota|tennessee|texas|utah|"
			+ "vermont|virginia|washington|west virginia|wisconsin|wyoming").split("\\|")));

	/**
	 * Writes to standard output only, so scraper messages appear only on the console and are not
	 * kept.
	 */
	static void log(String message) {
		System.out.println(message);
	}

	/**
	 * Returns null, after logging why, when the page can't be fetched.
	 */
	static Document getdoc(String url) {
		try {
			// jsoup fetches and parses in one call; HTTP error statuses and timeouts are
			// IOExceptions too and end in the null below.
			return Jsoup.connect(url).get();
		} catch (IOException e) {
			log("getdoc " + url + ": " + e.getMessage());
			return null;
		}
	}

	static Document getdoc(URL url) {
		// Delegates through the URL's text, so both overloads behave alike.
		return getdoc(url.toString());
	}

	static boolean isState(String name) {
		// Trimming and lower-casing first let " Texas " or "NY" match, while a period is kept, so
		// "Calif." does not.
		return states.contains(name.trim().toLowerCase());
	}
}
