package com.dalvinia.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.dalvinia.repository.Repository;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.util.TextFactory;
import com.webperfcenter.util.iNamed;

/**
 * Names of items, made unique among their siblings. A name is a base name, then tags in square
 * brackets, then an index in parentheses: "Login [draft] (2)". The first item of a name has no
 * index; the next ones get the index after the highest one taken.
 */
public class NameManager {
	private static final Pattern NAME = Pattern.compile("(.*?)((?:\\s*\\[[^\\[\\]]*\\])*)(?:\\s*\\((\\d+)\\))?");

	private static final NameManager INSTANCE = new NameManager();

	/**
	 * A name split into its parts.
	 */
	public static class ParsedName {
		private final String _base_name;
		private final String _tags;
		private final int _index;

		ParsedName(String base_name, String tags, int index) {
			_base_name = base_name;
			_tags = tags;
			_index = index;
		}

		public String getBaseName() {
			return _base_name;
		}

		/**
		 * @return the tags as written, with the space before them; empty when there are none.
		 */
		public String getTags() {
			return _tags;
		}

		/**
		 * @return the index, 0 when the name has none.
		 */
		public int getIndex() {
			return _index;
		}

		/**
		 * @return the index as written in a name, " (2)"; empty when the name has none.
		 */
		public String getIndexString() {
			return _index == 0 ? "" : " (" + _index + ")";
		}
	}

	public static NameManager getInstance() {
		return INSTANCE;
	}

	public static ParsedName parseName(String name) {
		Matcher m = NAME.matcher(name);
		m.matches();
		int index = 0;
		if (m.group(3) != null) {
			try {
				index = Integer.parseInt(m.group(3));
			} catch (NumberFormatException e) {
				// too large to be an index: it stays part of the name
				return new ParsedName(name, "", 0);
			}
		}
		return new ParsedName(m.group(1), m.group(2), index);
	}

	/**
	 * @return the name when it is free, else its base name and tags with the index after the
	 *         highest one taken.
	 */
	public static String synthesizeName(String name, Collection<String> names) {
		if (!names.contains(name))
			return name;
		ParsedName wanted = parseName(name);
		String stem = wanted.getBaseName() + wanted.getTags();
		int highest = -1;
		for (String existing : names) {
			ParsedName parsed = parseName(existing);
			if ((parsed.getBaseName() + parsed.getTags()).equals(stem))
				highest = Math.max(highest, parsed.getIndex());
		}
		return stem + " (" + Math.max(2, highest + 1) + ")";
	}

	/**
	 * @return a name for a new recording, unique among the testcases of the repository.
	 */
	public static String synthesizeName(Repository repository) {
		List<String> names = new ArrayList<String>();
		for (HTTPTestCase testcase : repository.getTestcaseList())
			names.add(testcase.getName());
		return synthesizeName(TextFactory.getText("New_Recording"), names);
	}

	/**
	 * @return the name made unique among the names of the items.
	 */
	public String getNewItemNameForInsertionInto(String name, List<? extends iNamed> items) {
		return synthesizeName(name, NameUtils.getNames(items));
	}
}
