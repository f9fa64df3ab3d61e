/*
 * Fills a load test result with two summary samples and exports it through the statistics dialog
 * to a file in a temporary workspace. The dialog is opened without blocking and OK is pressed; the
 * export then runs as a job, so the test pumps the display until the closing step fails for want
 * of a workbench. The file must then hold a header line and one line for each sample.
 */
package com.dalvinia.plugin.wpicore.dialogs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.Sample;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.MetricCollectionConfiguration;
import com.dalvinia.datamodel.metrics.loadtest.TestSummaryMetricDefinition;
import com.webperfcenter.trainer.model.LoadProfile;
import com.webperfcenter.trainer.model.SystemProperties;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.eclipse.swt.SWTException;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StatisticsExportDialogTest
{
	@TempDir
	Path _dir;

	private String _workspace;
	private Shell _shell;

	@BeforeEach
	void useTemporaryWorkspace()
	{
		// The workspace property is global, so its old value is kept and put back after each test.
		_workspace = System.getProperty("wpicore.workspace");
		System.setProperty("wpicore.workspace", _dir.toString());
		_shell = new Shell(Display.getDefault());
	}

	@AfterEach
	void restore()
	{
		_shell.dispose();
		if (_workspace == null)
			System.clearProperty("wpicore.workspace");
		else
			System.setProperty("wpicore.workspace", _workspace);
	}

	@Test
	void theExportWritesEachSampleOfTheResultToTheChosenFile() throws Exception
	{
		// Each sample sets elapsed time (1000, then 2000) and hits (41, then 42), which the export
		// lines are checked for.
		LoadtestResult result = new LoadtestResult(new LoadProfile("Peak"), null, new MetricCollectionConfiguration());
		TestSummaryMetricDefinition summary = result.getDefinition().getTestSummaryDefinition();
		for (long second = 1; second <= 2; second++)
		{
			Sample sample = new Sample(summary.getNumberDefinitions());
			sample.setMetric(summary.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME), second * 1000);
			sample.setMetric(summary.findDefinitionIndex(PredefinedMetricDefinition.HITS), 40 + second);
			result.getMetricSetMap().getOrCreateSet(summary.getSetId()).addSample(sample);
		}
		File file = _dir.resolve("peak.csv").toFile();
		SystemProperties.getInstance().setExportStatFile(file.getPath());
		StatisticsExportDialog dialog = new StatisticsExportDialog(_shell, result);
		// Without this, open would block until the dialog closes, and the test could not go on to
		// press OK.
		dialog.setBlockOnOpen(false);
		dialog.open();

		dialog.okPressed();
		// the export runs as a job, then its closing message, which needs the workbench (not here)
		Display display = Display.getDefault();
		boolean closing_message = false;
		// Up to 200 passes of 50 ms, about 10 seconds; the loop stops early once the closing
		// message fails with an IllegalStateException, which shows the export job has finished.
		for (int i = 0; i < 200 && !closing_message; i++)
		{
			try
			{
				while (display.readAndDispatch())
					;
			}
			catch (SWTException no_workbench)
			{
				closing_message = no_workbench.throwable instanceof IllegalStateException;
			}
			Thread.sleep(50);
		}

		List<String> lines = Files.readAllLines(file.toPath());
		// Three lines: the header that names the metrics, then one line for each of the two
		// samples.
		assertEquals(3, lines.size(), lines.toString());
		assertTrue(lines.get(0).contains(PredefinedMetricDefinition.HITS.getName()), lines.get(0));
		assertTrue(lines.get(1).startsWith(summary.getName()) && lines.get(1).contains("41"), lines.get(1));
		assertTrue(lines.get(2).contains("42"), lines.get(2));
	}
}
