/*
 * Checks that a MetricChooser created with HITS selects HITS while its source offers that metric,
 * and selects nothing once the source changes to a metric set with no definitions.
 */
package com.dalvinia.plugin.wpicore.view.statistics;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

class MetricChooserTest
{
	@Test
	void aSourceWithNoMetricsLeavesNoneSelected()
	{
		Shell shell = new Shell(Display.getDefault());
		try
		{
			MetricChooser chooser = new MetricChooser(shell, PredefinedMetricDefinition.HITS, false);
			MetricSetDefinition hits = new MetricSetDefinition(1, "engine 1");
			hits.addDefinition(PredefinedMetricDefinition.HITS);
			chooser.setSource(hits);
			assertSame(PredefinedMetricDefinition.HITS, chooser.getSelectedMetric());

			// The new set has no definitions, so there is nothing to keep selected, and
			// getSelectedMetric returns null rather than the earlier HITS.
			chooser.setSource(new MetricSetDefinition(2, "engine 2"));
			assertNull(chooser.getSelectedMetric());
		}
		finally
		{
			// Disposing the shell in finally releases the chooser's widgets even when an assertion
			// fails.
			shell.dispose();
		}
	}
}
