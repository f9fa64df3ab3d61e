package com.dalvinia.trainer.playback.fields.asm2;

import com.dalvinia.filing.PreferenceFile;
import com.webperfcenter.util.Debug;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Pattern;

/**
 * A field whose name changes from one recording to the next, found through a field whose value is
 * that name (its identity): for example "row_3_qty" whose name is given by the value of "row".
 * The dependant names the identity's value with "*".
 */
public class DynamicallyNamedField {
	/**
	 * The file that lists the dynamically named fields, by identity.
	 */
	static final String FILE_NAME = "DynamicFieldNames.txt";

	/**
	 * @throws IllegalArgumentException when the dependant is not a field designator: a field name
	 * holding the "*" that stands for the identity's value
	 */
	public DynamicallyNamedField(String dependant, String identity) {
		// The dependant must be one run of characters without whitespace, '=', ',' or '&', and
		// must contain '*'. For example, "row_*_qty" passes, while "row qty" and "row_qty" are
		// rejected.
		if (dependant == null || !DESIGNATOR.matcher(dependant).matches() || dependant.indexOf('*') < 0)
			throw new IllegalArgumentException("not a field designator: " + dependant);
		// A null or blank identity is rejected; a valid identity is stored untrimmed.
		if (identity == null || identity.trim().isEmpty())
			throw new IllegalArgumentException("no identity field");
		// Splits at the first '*'. "row_*_qty" gives prefix "row_" and suffix "_qty". A second '*'
		// stays in the suffix: "a*b*" gives "a" and "b*".
		int star = dependant.indexOf('*');
		_prefix = dependant.substring(0, star);
		_suffix = dependant.substring(star + 1);
		_identity = identity;
	}

	public String getIdentity() {
		return _identity;
	}

	/**
	 * The text of the dependant's name before the identity's value.
	 */
	public String getPrefix() {
		return _prefix;
	}

	/**
	 * The text of the dependant's name after the identity's value.
	 */
	public String getSuffix() {
		return _suffix;
	}

	/**
	 * Reads lines "identity=dependant,dependant" into a map from each identity to its dependants.
	 */
	public static Map<String, Set<String>> createIdentityToDependantView(PreferenceFile file) {
		// Sorted by identity, each with its dependants sorted. A file with no source gives an
		// empty map.
		Map<String, Set<String>> result = new TreeMap<String, Set<String>>();
		URL source = file.getSource();
		if (source == null)
			return result;
		try (BufferedReader in = new BufferedReader(new InputStreamReader(source.openStream(), StandardCharsets.UTF_8))) {
			for (String line = in.readLine(); line != null; line = in.readLine()) {
				// Lines without '=', or with '=' first, are skipped. A later line for the same
				// identity replaces the earlier one.
				int eq = line.indexOf('=');
				if (eq <= 0)
					continue;
				Set<String> dependants = new TreeSet<String>();
				// For example, "row = row_*_qty, ,row_*_price" gives "row" mapped to {row_*_price,
				// row_*_qty}: parts are trimmed and blank parts dropped. An identity with no
				// dependants maps to an empty set.
				for (String dependant : line.substring(eq + 1).split(",")) {
					if (!dependant.trim().isEmpty())
						dependants.add(dependant.trim());
				}
				result.put(line.substring(0, eq).trim(), dependants);
			}
		} catch (IOException e) {
			// A read error is logged, not thrown; the lines read before it stay in the map.
			Debug.log.out("DynamicallyNamedField - unable to read " + source, e);
		}
		return result;
	}

	/**
	 * Writes one "identity=dependant,dependant" line per entry, which the reader above parses back
	 * into the same map. An empty set is written as "identity=" and reads back empty. Write
	 * failures reach the caller.
	 */
	public static void saveIdentityDependantView(Map<String, Set<String>> view, PreferenceFile file) throws IOException {
		try (Writer out = new OutputStreamWriter(file.openDestination(), StandardCharsets.UTF_8)) {
			for (Map.Entry<String, Set<String>> me : view.entrySet())
				out.write(me.getKey() + "=" + String.join(",", me.getValue()) + "\n");
		}
	}

	/**
	 * Text of the dependant's name before the '*'; may be empty.
	 */
	private final String _prefix;
	private final String _suffix;
	private final String _identity;
	/**
	 * One or more characters, none of them whitespace, '=', ',' or '&'.
	 */
	private static final Pattern DESIGNATOR = Pattern.compile("[^\\s=,&]+");
}
