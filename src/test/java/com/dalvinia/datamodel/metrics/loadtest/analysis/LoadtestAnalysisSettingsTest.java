/*
 * Checks that analysis settings saved as the default come back from getDefaultSettings as separate
 * copies, untouched by later changes to the saved object. It also checks that checklist settings
 * behave the same way through setSettings and restore. SettingsFile.FOLDER_PROPERTY points storage
 * at a temp folder for the test and is cleared afterwards.
 */
package com.dalvinia.datamodel.metrics.loadtest.analysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.dalvinia.datamodel.SettingsFile;

import java.awt.Dimension;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LoadtestAnalysisSettingsTest
{
	@TempDir
	Path _dir;

	@Test
	void storedDefaultsAreReadBackAsCopies()
	{
		System.setProperty(SettingsFile.FOLDER_PROPERTY, _dir.toString());
		try
		{
			LoadtestAnalysisSettings settings = LoadtestAnalysisSettings.getDefaultSettings();
			settings.setChartSize(new Dimension(800, 400));
			settings.setHideDuplicateErrors(false);
			LoadtestAnalysisSettings.saveAsDefault(settings);
			// Changed after saving; reading back 800 by 400 shows the default kept its own copy.
			settings.setChartSize(new Dimension(1, 1));

			LoadtestAnalysisSettings back = LoadtestAnalysisSettings.getDefaultSettings();
			assertEquals(new Dimension(800, 400), back.getChartSize());
			assertFalse(back.isHideDuplicateErrors());

			ServerPerformanceChecklistSettings checks = new ServerPerformanceChecklistSettings(ServerPerformanceChecklistSettings.getInstance());
			checks.setCheckValue("CPU_PCT", 95);
			ServerPerformanceChecklistSettings.setSettings(checks);
			// Changing the object after setSettings does not reach the installed instance, which
			// still gives 95.
			checks.setCheckValue("CPU_PCT", 1);
			assertEquals(95, ServerPerformanceChecklistSettings.getInstance().getCheckValue("CPU_PCT"));
			// restore() brings back the built-in value, 80 for CPU_PCT.
			ServerPerformanceChecklistSettings.restore();
			assertEquals(80, ServerPerformanceChecklistSettings.getInstance().getCheckValue("CPU_PCT"));
		}
		finally
		{
			System.clearProperty(SettingsFile.FOLDER_PROPERTY);
		}
	}
}
