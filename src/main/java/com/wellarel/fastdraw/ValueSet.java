/*
 * Collects the distinct non-empty texts of one play detail in a sorted set that ignores case. It
 * hands them out as a list copy, and pairs any text with its position in that sort.
 */
package com.wellarel.fastdraw;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * The texts one play detail (team, series, category) takes across a project, sorted without regard
 * to case. A value's order is its place in that sort.
 */
public class ValueSet {
	/**
	 * Because the comparator ignores case, "Varsity" and "varsity" are one entry, and the spelling
	 * added first is the one kept.
	 */
	private final TreeSet<String> texts = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);

	void add(String text) {
		if (!text.isEmpty())
			texts.add(text);
	}

	public List<String> getList() {
		// A sorted copy; changing it leaves the set untouched.
		return new ArrayList<String>(texts);
	}

	public Value get(String text) {
		// The order is the number of stored texts that sort before text. With {a, B, c}, "b" gets
		// 1 whether it is stored or not, and "" always gets 0.
		return new Value(text, texts.headSet(text).size());
	}

	public static class Value {
		private final String text;
		private final int order;

		Value(String text, int order) {
			this.text = text;
			this.order = order;
		}

		public String getText() {
			return text;
		}

		public int getOrder() {
			return order;
		}
	}
}
