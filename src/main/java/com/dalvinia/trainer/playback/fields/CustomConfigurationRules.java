/*
 * Derives a detector name from a rule file's location and puts it into the default properties of
 * that rule.
 */
package com.dalvinia.trainer.playback.fields;

import com.dalvinia.filing.PreferenceFile;

import java.net.URL;
import java.util.Properties;

/**
 * Defaults of the detection rules the user adds to the automatic field assignment.
 */
public class CustomConfigurationRules {
	private CustomConfigurationRules() {
	}

	/**
	 * The name of a rule read from the given location: its file name without extension.
	 */
	public static String getDefaultDetectorName(URL source) {
		String path = source.getPath();
		String name = path.substring(path.lastIndexOf('/') + 1);
		int dot = name.lastIndexOf('.');
		// The last dot splits off the extension: "/rules/login.v2.xml" gives "login.v2". A leading
		// dot, as in ".rules", is kept, since dot must be above 0.
		return dot > 0 ? name.substring(0, dot) : name;
	}

	/**
	 * The properties a rule of the given file has unless it sets them.
	 */
	public static Properties createDefaultRuleProperties(PreferenceFile file) {
		Properties props = new Properties();
		// With no file or no source location, the properties stay empty.
		if (file != null && file.getSource() != null)
			props.setProperty("detector.name", getDefaultDetectorName(file.getSource()));
		return props;
	}
}
