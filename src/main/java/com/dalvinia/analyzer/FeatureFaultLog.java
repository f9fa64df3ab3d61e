/*
 * Keeps a crash marker for each feature in a properties file. Activating or deactivating a feature
 * rewrites the file with the set of currently active features. The first call of any public method
 * reads the previous session's file into the detected set and then overwrites it. All public
 * methods are synchronized on the class, and the state lasts for the whole process.
 */
package com.dalvinia.analyzer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Properties;
import java.util.Set;

import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;

/**
 * Finds the features that brought the program down. A feature marks itself active in a file of the
 * preferences folder while it runs (e.g. native content comparison); a mark still there when the
 * program starts again means the last session ended while the feature ran.
 */
public class FeatureFaultLog {

	public enum Feature {
		EMBEDDED_CONTENT_COMPARE;

		public String getDescription() {
			return TextFactory.getText("FeatureFault." + name());
		}
	}

	private FeatureFaultLog() {
	}

	/** The features the last session ended in, as found when this session started. */
	public static synchronized Set<Feature> getDetectedFaults() {
		ensureStarted();
		return Collections.unmodifiableSet(_detected);
	}

	public static synchronized void featureActivated(Feature feature) {
		ensureStarted();
		// The file is rewritten only when the active set actually changes, so activating a feature
		// that is already active writes nothing.
		if (_active.add(feature))
			write();
	}

	public static synchronized void featureDeactivated(Feature feature) {
		ensureStarted();
		if (_active.remove(feature))
			write();
	}

	/** Reads the marks the last session left, then clears them for this session. */
	private static void ensureStarted() {
		// A non-null _detected means the previous session's file has already been read.
		if (_detected != null)
			return;
		_detected = EnumSet.noneOf(Feature.class);
		File file = getFile();
		if (file.exists()) {
			Properties props = new Properties();
			try (InputStream in = new FileInputStream(file)) {
				props.load(in);
			} catch (IOException e) {
				Debug.log.out("FeatureFaultLog - unable to read " + file, e);
			}
			// Only the keys matter; their values and any unknown keys are ignored.
			for (Feature feature : Feature.values())
				if (props.containsKey(feature.name()))
					_detected.add(feature);
		}
		// This writes the active set, which is still empty here, so the last session's marks are
		// cleared and are not reported again next time.
		write();
	}

	private static void write() {
		Properties props = new Properties();
		// The file holds exactly the active features; a failed write is only logged.
		for (Feature feature : _active)
			props.setProperty(feature.name(), "active");
		File file = getFile();
		try (OutputStream out = new FileOutputStream(file)) {
			props.store(out, null);
		} catch (IOException e) {
			Debug.log.out("FeatureFaultLog - unable to write " + file, e);
		}
	}

	static File getFile() {
		return new File(SystemProperties.getPreferencesFileLocation(), FILE_NAME);
	}

	private static final String FILE_NAME = "featurefaults.properties";

	private static Set<Feature> _detected;
	private static final Set<Feature> _active = EnumSet.noneOf(Feature.class);
}
