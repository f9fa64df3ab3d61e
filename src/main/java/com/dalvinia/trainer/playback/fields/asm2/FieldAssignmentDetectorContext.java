/*
 * Reads and writes the settings of automatic field assignment. Each settings file is a
 * PreferenceFile that pairs the file shipped in the configuration's "asm" folder, when one exists,
 * with the same name in the user's "asm" preferences folder. Detection rules are property files in
 * "detectors". getAssignmentDetectorList turns each rule into a detector and adds the built-in
 * default last. The equivalency rules are loaded once and cached. Ignored names are reread on each
 * call.
 */
package com.dalvinia.trainer.playback.fields.asm2;

import com.dalvinia.filing.PreferenceFile;
import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.Debug;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * The settings of the automatic field assignment: its files in the "asm" folder of the
 * preferences (over those shipped in the "asm" folder of the configuration), the field names it
 * ignores, the name equivalency rules and the detectors, built-in and from the detection rules
 * in "asm/detectors".
 */
public class FieldAssignmentDetectorContext {
	/**
	 * The settings file of the given name.
	 */
	public PreferenceFile getPreferenceFile(String name) {
		// The shipped file is passed as a URL only when it exists; the user's file in the
		// preferences folder is always the File.
		File installed = new File(SystemProperties.getConfigFile(FOLDER), name);
		return new PreferenceFile(installed.isFile() ? toUrl(installed) : null, new File(SystemProperties.getPreferencesFile(FOLDER), name));
	}

	/**
	 * The file of a new detection rule of the given name.
	 */
	public PreferenceFile createPreferenceFile(String name) {
		// No shipped source; only the user's file in "detectors", with ".properties" appended to
		// the name.
		return new PreferenceFile(null, new File(new File(SystemProperties.getPreferencesFile(FOLDER), DETECTORS_FOLDER), name + DETECTOR_SUFFIX));
	}

	/**
	 * The files of the detection rules, shipped and the user's, one per name.
	 */
	public List<PreferenceFile> getCustomDetectors() {
		Map<String, PreferenceFile> result = new LinkedHashMap<String, PreferenceFile>();
		File installed = new File(new File(SystemProperties.getConfigFile(FOLDER)), DETECTORS_FOLDER);
		File user = new File(new File(SystemProperties.getPreferencesFile(FOLDER)), DETECTORS_FOLDER);
		// The shipped folder is read before the user's, each in sorted order, and the first file
		// of a name wins. The result lists shipped names first, then names found only in the
		// user's folder. A missing folder is skipped.
		for (File folder : new File[] { installed, user }) {
			String[] names = folder.list();
			if (names == null)
				continue;
			Arrays.sort(names);
			for (String name : names) {
				if (!name.endsWith(DETECTOR_SUFFIX) || result.containsKey(name))
					continue;
				File shipped = new File(installed, name);
				// Whichever folder the name was found in, the URL is the shipped file when one
				// exists, and the File is always in the user's folder.
				result.put(name, new PreferenceFile(shipped.isFile() ? toUrl(shipped) : null, new File(user, name)));
			}
		}
		return new ArrayList<PreferenceFile>(result.values());
	}

	/**
	 * The detectors the rule's properties define: none for a deleted rule or one that names no
	 * fields ("detector.fields", a regular expression of request field names). "detector.families"
	 * lists the equivalency families it uses, "detector.min_length" the shortest value it assigns.
	 *
	 * @throws IllegalArgumentException when a property is malformed
	 */
	public static List<FieldAssignmentDetector> loadDetector(Properties props, FieldAssignmentDetectorContext context) {
		String fields = props.getProperty("detector.fields");
		// A deleted rule, or one without a non-blank "detector.fields", gives no detector rather
		// than an error.
		if ("true".equals(props.getProperty("deleted")) || fields == null || fields.trim().isEmpty())
			return Collections.emptyList();
		Pattern pattern;
		try {
			pattern = Pattern.compile(fields.trim());
		} catch (PatternSyntaxException e) {
			throw new IllegalArgumentException("detector.fields: " + e.getMessage(), e);
		}
		List<String> families = new ArrayList<String>();
		// For example, "a, ,b" gives [a, b]; a missing property gives no families.
		for (String family : props.getProperty("detector.families", "").split(",")) {
			if (!family.trim().isEmpty())
				families.add(family.trim());
		}
		int min_length;
		try {
			// Defaults to 4 when absent. A non-number, even after trimming, is reported as
			// IllegalArgumentException, like a bad pattern.
			min_length = Integer.parseInt(props.getProperty("detector.min_length", Integer.toString(DEFAULT_MIN_LENGTH)).trim());
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("detector.min_length: " + e.getMessage(), e);
		}
		// Without "detector.name", the detector is named by the untrimmed "detector.fields" text.
		String name = props.getProperty("detector.name", fields);
		return Collections.singletonList(new FieldAssignmentDetector(name, pattern, families, min_length));
	}

	/**
	 * The built-in detector (every field, by name) followed by those of the detection rules.
	 */
	public List<FieldAssignmentDetector> getAssignmentDetectorList() {
		List<FieldAssignmentDetector> result = new ArrayList<FieldAssignmentDetector>();
		// A malformed rule is logged and skipped, so one bad file does not stop the others from
		// loading.
		for (PreferenceFile pf : getCustomDetectors()) {
			try {
				result.addAll(loadDetector(loadProperties(pf), this));
			} catch (IllegalArgumentException e) {
				Debug.log.out("FieldAssignmentDetectorContext - skipping detection rule " + pf.getSource(), e);
			}
		}
		// Added last: ".+" accepts every non-empty name and uses every family.
		// FieldAssignmentMapper stops at the first detector that finds a source, so the rules take
		// precedence over this one.
		result.add(new FieldAssignmentDetector("default", Pattern.compile(".+"), getEquivalencyContext().getFamilies(), DEFAULT_MIN_LENGTH));
		return result;
	}

	/**
	 * The name equivalency rules, read from their file on first use.
	 */
	public FieldNameEquivalencyContext getEquivalencyContext() {
		// Loaded on first use and cached for the life of this object. Later changes to the file
		// are not reread.
		if (_equivalency == null) {
			_equivalency = new FieldNameEquivalencyContext();
			_equivalency.load(loadProperties(getPreferenceFile(EQUIVALENCY_FILE)));
		}
		return _equivalency;
	}

	public void saveEquivalencyContext() {
		try (OutputStream out = getPreferenceFile(EQUIVALENCY_FILE).openDestination()) {
			// Write failures are logged, not thrown, so the caller is never told that a save
			// failed.
			getEquivalencyContext().save().store(out, null);
		} catch (IOException e) {
			Debug.log.out("FieldAssignmentDetectorContext - unable to save the name equivalency rules", e);
		}
	}

	/**
	 * The request field names the assignment leaves alone.
	 */
	public Set<String> getIgnoredFieldNames() {
		// A new sorted set is read from the file on every call.
		Set<String> result = new TreeSet<String>();
		loadIgnoreSet(getPreferenceFile(IGNORED_FILE), result);
		return result;
	}

	/**
	 * Adds the names of the file, one a line, to the set; a missing file adds none.
	 */
	public void loadIgnoreSet(PreferenceFile file, Set<String> names) {
		URL source = file.getSource();
		if (source == null)
			return;
		try (BufferedReader in = new BufferedReader(new InputStreamReader(source.openStream(), StandardCharsets.UTF_8))) {
			for (String line = in.readLine(); line != null; line = in.readLine()) {
				// Lines are trimmed and blank ones skipped. On a read error, the names added
				// before it stay in the set.
				if (!line.trim().isEmpty())
					names.add(line.trim());
			}
		} catch (IOException e) {
			Debug.log.out("FieldAssignmentDetectorContext - unable to read " + source, e);
		}
	}

	/**
	 * Writes the names, one a line, in place of what the user's file held.
	 */
	public void saveIgnoreSet(PreferenceFile file, Set<?> names) throws IOException {
		try (Writer out = new OutputStreamWriter(file.openDestination(), StandardCharsets.UTF_8)) {
			// Each name is written through its toString. Unlike the save of the equivalency rules,
			// write errors reach the caller.
			for (Object name : names)
				out.write(name + "\n");
		}
	}

	static Properties loadProperties(PreferenceFile file) {
		Properties props = new Properties();
		URL source = file.getSource();
		// A file with no source gives empty properties, which loadDetector turns into no detector.
		if (source == null)
			return props;
		try (InputStream in = source.openStream()) {
			props.load(in);
		} catch (IOException e) {
			// A read error is logged and the properties loaded before it are returned.
			Debug.log.out("FieldAssignmentDetectorContext - unable to read " + source, e);
		}
		return props;
	}

	private static URL toUrl(File file) {
		try {
			return file.toURI().toURL();
		} catch (MalformedURLException e) {
			// MalformedURLException is checked, so it is wrapped to keep the callers free of
			// throws clauses.
			throw new IllegalStateException(e);
		}
	}

	static final String IGNORED_FILE = "ignored_field_names.txt";
	private static final String EQUIVALENCY_FILE = "FieldNameEquivalency.properties";
	private static final String FOLDER = "asm";
	private static final String DETECTORS_FOLDER = "detectors";
	private static final String DETECTOR_SUFFIX = ".properties";
	/**
	 * Values shorter than this are not assigned, unless a rule sets its own minimum.
	 */
	private static final int DEFAULT_MIN_LENGTH = 4;
	private FieldNameEquivalencyContext _equivalency;
}
