/*
 * Checks that the baseline report reads its analysis settings from the load profile, writing the
 * saved number of bandwidth markers into its HTML. During each test the workspace property points
 * at a temporary folder, and afterwards it is restored or cleared.
 */
package com.dalvinia.report.baseline2;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.webperfcenter.trainer.model.LoadProfile;

import java.io.StringWriter;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BaselineReport2Test
{
	@TempDir
	Path _dir;

	private String _workspace;

	@BeforeEach
	void useTemporaryWorkspace()
	{
		// Kept so restore can put back the earlier value, or clear the property if there was none.
		_workspace = System.getProperty("wpicore.workspace");
		System.setProperty("wpicore.workspace", _dir.toString());
	}

	@AfterEach
	void restore()
	{
		if (_workspace == null)
			System.clearProperty("wpicore.workspace");
		else
			System.setProperty("wpicore.workspace", _workspace);
	}

	@Test
	void theReportUsesTheSettingsSavedOnTheProfile() throws Exception
	{
		LoadProfile profile = new LoadProfile("Peak");
		BaselineAnalysisSettings settings = new BaselineAnalysisSettings();
		settings.setNumberBandwidthMarkers(3);
		profile.setAnalysisSettings(settings);
		StringWriter html = new StringWriter();

		new BaselineReport2(profile).writeHtml(html);

		// Passing the HTML as the failure message shows the whole report when the check fails.
		assertTrue(html.toString().contains("<td>3</td>"), html.toString());
	}
}
