package com.dalvinia.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Finds the translated copies of a resource file, named like message bundles: "page_de_CH.html",
 * "page_de.html", then "page.html".
 */
public class TranslationHelper {
	private TranslationHelper() {
	}

	/**
	 * @return the names to try for the default locale, most specific first, ending with the name
	 *         itself.
	 */
	public static List<String> calculateLocaleSpecificFilenames(String resource_name) {
		return calculateLocaleSpecificFilenames(resource_name, Locale.getDefault());
	}

	static List<String> calculateLocaleSpecificFilenames(String resource_name, Locale locale) {
		int slash = resource_name.lastIndexOf('/');
		int dot = resource_name.lastIndexOf('.');
		if (dot <= slash)
			dot = resource_name.length();
		String base = resource_name.substring(0, dot);
		String extension = resource_name.substring(dot);
		List<String> names = new ArrayList<String>(4);
		String language = locale.getLanguage();
		String country = locale.getCountry();
		String variant = locale.getVariant();
		if (!language.isEmpty()) {
			if (!country.isEmpty()) {
				if (!variant.isEmpty())
					names.add(base + '_' + language + '_' + country + '_' + variant + extension);
				names.add(base + '_' + language + '_' + country + extension);
			}
			names.add(base + '_' + language + extension);
		}
		names.add(resource_name);
		return names;
	}
}
