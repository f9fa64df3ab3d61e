/*
 * Checks that saving an ErrorSettingsEditor whose error-count field was cleared leaves the stored
 * error display limit as it was.
 */
package com.dalvinia.plugin.wpicore.editors.reports;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisSettings;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

class ErrorSettingsEditorTest
{
	@Test
	void aClearedErrorCountKeepsTheStoredCount()
	{
		Shell shell = new Shell(Display.getDefault());
		try
		{
			LoadtestAnalysisSettings settings = new LoadtestAnalysisSettings();
			settings.setLimitErrorDisplay(25);
			ErrorSettingsEditor editor = new ErrorSettingsEditor(shell, settings);
			// An empty field gives no number, and the test expects saveSettings to keep 25 rather
			// than write some other value.
			editor._max_errors.setText("");

			editor.saveSettings(settings);

			assertEquals(25, settings.getLimitErrorDisplay());
		}
		finally
		{
			shell.dispose();
		}
	}
}
