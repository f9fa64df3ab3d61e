/*
 * Builds a two-metric set with one sample, shows it through a CustomMetricSetTabularModel that
 * asks for three metrics, and exports it as CSV. A text value holding a comma and quotes gets
 * wrapped in quotes, with its inner quotes doubled.
 */
package com.dalvinia.datamodel.metrics;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dalvinia.datamodel.CsvStatsExporter;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.junit.jupiter.api.Test;

class MetricTablesTest
{
	@Test
	void customTableLeavesOutMetricsTheSetLacksAndExportsQuotedCsv()
	{
		MetricSetDefinition definition = new MetricSetDefinition(1, "set");
		definition.addDefinition(PredefinedMetricDefinition.HITS);
		definition.addDefinition(PredefinedMetricDefinition.ENGINE_STATUS);
		MetricSet set = new MetricSet(1);
		Sample sample = new Sample(2);
		sample.setMetric(0, 12);
		sample.setMetric(1, "up, \"ok\"");
		set.addSample(sample);

		CustomMetricSetTabularModel table = new CustomMetricSetTabularModel(definition, set,
			new MetricDefinition[] { PredefinedMetricDefinition.CPU_PCT, PredefinedMetricDefinition.ENGINE_STATUS, PredefinedMetricDefinition.HITS });
		// CPU_PCT is not in the set definition, so of the three requested only ENGINE_STATUS and
		// HITS remain, in the requested order.
		assertEquals(2, table.getNumberColumns());
		assertEquals(PredefinedMetricDefinition.ENGINE_STATUS, table.getMetricDefinition(0));

		StringWriter text = new StringWriter();
		new CsvStatsExporter(table).export(new PrintWriter(text));
		String[] lines = text.toString().split("\\R");
		// lines[0] is the header; the sample row puts ENGINE_STATUS first, so up, "ok" becomes
		// "up, ""ok""" followed by 12.
		assertEquals("\"up, \"\"ok\"\"\",12", lines[1]);
	}
}
