// Stand-in for Nebula XViewer (not served by a registry): only the members this plug-in calls.
package org.eclipse.nebula.widgets.xviewer.util.internal;

import java.io.File;
import java.io.FilenameFilter;
import java.util.regex.Pattern;

/**
 * Accepts the file names that match a regular expression as a whole.
 */
public class MatchFilter implements FilenameFilter {

	public MatchFilter(String regex) {
		_pattern = Pattern.compile(regex);
	}

	public boolean accept(File dir, String name) {
		return _pattern.matcher(name).matches();
	}

	private final Pattern _pattern;
}
