/*
 * Checks that a feature marked active in the fault log file left by an earlier session is reported
 * as a detected fault, and that in the new session the file marks a feature only between its
 * activation and deactivation calls.
 */
package com.dalvinia.analyzer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.Set;

import com.dalvinia.analyzer.FeatureFaultLog.Feature;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FeatureFaultLogTest
{
	@TempDir
	static Path _dir;

	@AfterAll
	static void restore()
	{
		// The property is global to the JVM, so it is cleared after all tests to keep it from
		// leaking into other test classes.
		System.clearProperty("wpicore.workspace");
	}

	@Test
	void aFeatureActiveWhenTheLastSessionEndedIsDetected() throws Exception
	{
		// Points the workspace at the temporary directory before the log file is located or read.
		System.setProperty("wpicore.workspace", _dir.toString());
		Properties left_over = new Properties();
		left_over.setProperty(Feature.EMBEDDED_CONTENT_COMPARE.name(), "active");
		// The parent directory may not exist yet in a fresh workspace, so it is created before the
		// file is written.
		Files.createDirectories(FeatureFaultLog.getFile().getParentFile().toPath());
		try (OutputStream out = new FileOutputStream(FeatureFaultLog.getFile()))
		{
			left_over.store(out, null);
		}

		Set<Feature> detected = FeatureFaultLog.getDetectedFaults();
		assertEquals(Set.of(Feature.EMBEDDED_CONTENT_COMPARE), detected);
		// this session starts clean, and marks the feature only while it runs
		assertFalse(read().containsKey(Feature.EMBEDDED_CONTENT_COMPARE.name()));
		FeatureFaultLog.featureActivated(Feature.EMBEDDED_CONTENT_COMPARE);
		assertTrue(read().containsKey(Feature.EMBEDDED_CONTENT_COMPARE.name()));
		FeatureFaultLog.featureDeactivated(Feature.EMBEDDED_CONTENT_COMPARE);
		assertFalse(read().containsKey(Feature.EMBEDDED_CONTENT_COMPARE.name()));
	}

	private static Properties read() throws Exception
	{
		Properties props = new Properties();
		try (java.io.InputStream in = Files.newInputStream(FeatureFaultLog.getFile().toPath()))
		{
			props.load(in);
		}
		return props;
	}
}
