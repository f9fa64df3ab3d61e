package com.dalvinia.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.webperfcenter.util.iNamed;

/**
 * Names of lists of items.
 */
public class NameUtils {
	private NameUtils() {
	}

	/**
	 * @return the names of the items, in order.
	 */
	public static List<String> getNames(List<? extends iNamed> items) {
		List<String> names = new ArrayList<String>(items.size());
		for (iNamed item : items)
			names.add(item.getName());
		return names;
	}

	/**
	 * @return the name, made unique among the names with {@link NameManager}.
	 */
	public static String getItemName(String name, Collection<String> names) {
		return NameManager.synthesizeName(name, names);
	}

	public static String getNewItemName(String name, Collection<String> names) {
		return NameManager.synthesizeName(name, names);
	}
}
