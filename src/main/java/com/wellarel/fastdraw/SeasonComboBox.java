/*
 * Converts between a season's start year and its label "YYYY-YY", and lists the seasons to choose
 * from, newest first.
 */
package com.wellarel.fastdraw;

import java.util.Calendar;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The season choices. A season is kept as the year it starts in (2008) and shown as "2008-09"; 0
 * is no season.
 */
public class SeasonComboBox {
	private static final int FIRST_YEAR = 1990;
	private static final Pattern YEAR = Pattern.compile("\\d{4}");

	/** Season labels from next year's back to FIRST_YEAR's; the argument is unused. */
	public static Vector<String> getSeasonsVector(boolean unused) {
		Vector<String> seasons = new Vector<String>();
		// Starts one year ahead of the clock: with the clock at year Y, the first label is for Y +
		// 1 and the last is for FIRST_YEAR.
		for (int year = Calendar.getInstance().get(Calendar.YEAR) + 1; year >= FIRST_YEAR; year--)
			seasons.add(getLabel(year));
		return seasons;
	}

	/** The first four-digit year in a season label, or 0 when there is none. */
	public static int getYear(String label) {
		Matcher m = YEAR.matcher(label);
		// Takes the first run of four digits, so "2008-09" gives 2008, while "08-09" has no such
		// run and gives 0.
		return m.find() ? Integer.parseInt(m.group()) : 0;
	}

	public static String getLabel(int year) {
		// The second part is the next year mod 100, padded to two digits, so 1999 gives "1999-00";
		// zero or negative years give the empty label.
		return year <= 0 ? "" : String.format("%d-%02d", year, (year + 1) % 100);
	}
}
