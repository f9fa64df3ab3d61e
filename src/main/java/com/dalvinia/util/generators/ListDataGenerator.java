package com.dalvinia.util.generators;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import com.webperfcenter.util.TextFactory;

/**
 * Takes values from a built-in list, in order (starting over after the last) or at random, and
 * changes their case: 0 as they are, 1 capitalized, 2 lower case, 3 upper case.
 */
public class ListDataGenerator extends DataGenerator {
	private static final long serialVersionUID = 1L;

	private static final int EDIT_CAPITALIZE = 1, EDIT_LOWERCASE = 2, EDIT_UPPERCASE = 3;

	private static final String[] LIST_KEYS = { "ListDataGenerator.first_names", "ListDataGenerator.last_names",
			"ListDataGenerator.cities", "ListDataGenerator.colors" };

	private static final String[][] LISTS = {
		{ "james", "mary", "john", "patricia", "robert", "jennifer", "michael", "linda", "william", "elizabeth",
			"david", "barbara", "richard", "susan", "joseph", "jessica", "thomas", "sarah", "charles", "karen",
			"daniel", "nancy", "matthew", "lisa", "anthony", "betty", "mark", "margaret", "paul", "sandra" },
		{ "smith", "johnson", "williams", "brown", "jones", "garcia", "miller", "davis", "rodriguez", "martinez",
			"hernandez", "lopez", "gonzalez", "wilson", "anderson", "thomas", "taylor", "moore", "jackson", "martin",
			"lee", "perez", "thompson", "white", "harris", "sanchez", "clark", "ramirez", "lewis", "robinson" },
		{ "london", "paris", "tokyo", "berlin", "madrid", "rome", "vienna", "prague", "dublin", "lisbon",
			"oslo", "stockholm", "helsinki", "warsaw", "athens", "cairo", "nairobi", "lima", "santiago", "toronto",
			"chicago", "boston", "denver", "seattle", "sydney", "auckland", "mumbai", "seoul", "bangkok", "istanbul" },
		{ "red", "orange", "yellow", "green", "blue", "indigo", "violet", "black", "white", "gray",
			"brown", "pink", "purple", "cyan", "magenta", "teal", "navy", "olive", "maroon", "silver" },
	};

	public final int _list_index;
	public final boolean _randomize;
	public final int _edit_mode;

	public ListDataGenerator(int list_index, boolean randomize, int edit_mode) {
		if (list_index < 0 || list_index >= LISTS.length)
			throw new IllegalArgumentException("list " + list_index);
		_list_index = list_index;
		_randomize = randomize;
		_edit_mode = edit_mode;
	}

	/**
	 * @return the names of the lists, in the order of their indexes.
	 */
	public static String[] getListNames() {
		return TextFactory.getTextForAll(LIST_KEYS);
	}

	/**
	 * @return the index of the generator's list.
	 */
	public static int getIndex(ListDataGenerator generator) {
		return generator._list_index;
	}

	@Override
	public List<String> generate(int quantity, AtomicBoolean keep_going) {
		String[] list = LISTS[_list_index];
		Random random = new SecureRandom();
		List<String> result = new ArrayList<String>(quantity);
		for (int i = 0; i < quantity && keep_going.get(); i++)
			result.add(edit(list[_randomize ? random.nextInt(list.length) : i % list.length]));
		return result;
	}

	private String edit(String value) {
		switch (_edit_mode) {
		case EDIT_CAPITALIZE:
			return value.isEmpty() ? value : value.substring(0, 1).toUpperCase(Locale.ROOT) + value.substring(1);
		case EDIT_LOWERCASE:
			return value.toLowerCase(Locale.ROOT);
		case EDIT_UPPERCASE:
			return value.toUpperCase(Locale.ROOT);
		default:
			return value;
		}
	}
}
