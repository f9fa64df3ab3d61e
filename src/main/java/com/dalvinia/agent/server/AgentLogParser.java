/*
 * Reads a monitoring agent's text log once into cached columns, rows and a set id, then writes
 * those rows into a load test result. parse merges them with the samples the result already holds
 * for the matching server. createDefinition followed by mergeManualTestResults stores an imported
 * log under a new server definition instead. Writes to metric sets happen under
 * MetricStorageService's modification lock, and _definition records which server definition was
 * used.
 */
package com.dalvinia.agent.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.Sample;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.ServerMetricDefinition;
import com.dalvinia.datamodel.metrics.operation.MetricStorageService;
import com.dalvinia.monitoring.PredefinedCounterDescriptor;
import com.dalvinia.servers.ServerMonitorType;
import com.webperfcenter.util.TextFactory;

/**
 * Reads the samples of a server monitoring agent's log into a load test result. The agent writes
 * one text file per load test: the header lines {@value #TEST_ID}=, {@value #TEST_NAME}= and
 * {@value #SET_ID}= (the metric set the controller gave the agent in the test), then a line of
 * tab-separated metric ids (ELAPSED_TIME first), then one line of tab-separated values per
 * sample; an empty value is a metric the agent could not read.
 */
public class AgentLogParser {

	public static final String TEST_ID = "test_id";
	public static final String TEST_NAME = "test_name";
	public static final String SET_ID = "set_id";

	public AgentLogParser(File log, LoadtestResult result) {
		_log = log;
		_result = result;
	}

	/**
	 * Merges the log into the samples the result already holds for this agent: the samples the
	 * live connection missed are added.
	 * @throws IOException when the log is unreadable or the result has no server under its set id
	 */
	public void parse() throws IOException {
		read();
		ServerMetricDefinition definition = null;
		// The server is found by the set id from the log's header; if several servers match, the
		// last one wins.
		for (ServerMetricDefinition server : _result.getDefinition().getServerDefinition().getServerMetricDefinitions())
			if (server.getSetId() == _set_id)
				definition = server;
		if (definition == null)
			throw new IOException(TextFactory.getText("AgentLogParser.no_server", _log.getName(), _result.getName()));
		synchronized (MetricStorageService.getModificationLock()) {
			// Keyed by elapsed time, so all rows sort together, and a held sample replaces a log
			// row with the same time. For example, log times 0, 5000 and 10000 plus a held 5000
			// give three samples, and the one at 5000 is the held sample.
			TreeMap<Long, ISample> merged = new TreeMap<Long, ISample>();
			for (Object[] values : _samples)
				merged.put(((Number) values[0]).longValue(), toSample(definition, values));
			IMetricSet held = _result.getMetricSetMap().getSet(definition.getSetId());
			// Held samples without a numeric elapsed time are not carried over into the rebuilt
			// set.
			if (held != null)
				for (ISample sample : held.getSampleList())
					if (sample.getMetric(0) instanceof Number)
						merged.put(((Number) sample.getMetric(0)).longValue(), sample);
			// The server's sets are removed and rebuilt from the merged map, so the stored samples
			// end up in time order.
			_result.getMetricSetMap().removeSets(definition);
			IMetricSet set = _result.getMetricSetMap().getOrCreateSet(definition.getSetId());
			for (ISample sample : merged.values())
				set.addSample(sample);
			definition.setMergePending(false);
		}
		_definition = definition;
	}

	/**
	 * Creates the server definition under which a manually imported log is stored, and adds it to
	 * the result; it has the advanced type when the log holds more than the basic metrics.
	 */
	public void createDefinition(String name, int set_id) {
		ServerMonitorType type = ServerMonitorType.WP_BASIC;
		try {
			read();
			// Any column other than elapsed time that is not a license-independent counter makes
			// the type advanced.
			for (PredefinedMetricDefinition metric : _columns)
				if (metric != PredefinedMetricDefinition.ELAPSED_TIME && !PredefinedCounterDescriptor.LICENSE_INDEPENDENT_COUNTERS.contains(metric))
					type = ServerMonitorType.WP_ADVANCED;
		} catch (IOException e) {
			// mergeManualTestResults reads the log again and reports it
		}
		_definition = new ServerMetricDefinition(set_id, name, type);
		_result.getDefinition().getServerDefinition().getServerMetricDefinitions().add(_definition);
		_result.getMetricSetMap().prepareSets(_definition);
	}

	/** Stores the log's metrics and samples under the definition made by {@link #createDefinition}. */
	public void mergeManualTestResults() throws IOException {
		read();
		synchronized (MetricStorageService.getModificationLock()) {
			// Needs createDefinition first, because _definition is null until then; metrics are
			// taken from the log's columns only while the definition has none.
			if (_definition.getNumberDefinitions() == 0)
				for (PredefinedMetricDefinition metric : _columns)
					_definition.addDefinition(metric);
			IMetricSet set = _result.getMetricSetMap().getOrCreateSet(_definition.getSetId());
			for (Object[] values : _samples)
				set.addSample(toSample(_definition, values));
		}
	}

	/** The server definition the log was read into, or null before it is read. */
	public ServerMetricDefinition getDefinition() {
		return _definition;
	}

	/** The sample of the log's values laid out as the definition's metrics. */
	private Sample toSample(ServerMetricDefinition definition, Object[] values) {
		// Columns are matched to the definition by metric, not by position; a column the
		// definition lacks, or an empty value, leaves that slot unset.
		Sample sample = new Sample(definition.getNumberDefinitions());
		for (int i = 0; i < _columns.size(); i++) {
			int index = definition.findDefinitionIndex(_columns.get(i));
			if (index >= 0 && values[i] != null)
				sample.setMetric(index, values[i]);
		}
		return sample;
	}

	/** Reads the header, the metric ids and the samples of the log, once. */
	private void read() throws IOException {
		// _samples is assigned last, so a failed read leaves it null and the next call reads the
		// file again.
		if (_samples != null)
			return;
		List<Object[]> samples = new ArrayList<Object[]>();
		Map<String, String> header = new TreeMap<String, String>();
		try (BufferedReader in = Files.newBufferedReader(_log.toPath(), StandardCharsets.UTF_8)) {
			String line;
			// A header line needs an '=' after a non-empty key; the first line without one ends
			// the header and is taken as the column line.
			while ((line = in.readLine()) != null && line.indexOf('=') > 0)
				header.put(line.substring(0, line.indexOf('=')), line.substring(line.indexOf('=') + 1));
			if (line == null || !header.containsKey(SET_ID))
				throw new IOException(TextFactory.getText("AgentLogParser.not_a_log", _log.getName()));
			_columns.clear();
			for (String id : line.split("\t")) {
				PredefinedMetricDefinition metric = PredefinedMetricDefinition.find(id);
				if (metric == null)
					throw new IOException(TextFactory.getText("AgentLogParser.unknown_metric", _log.getName(), id));
				_columns.add(metric);
			}
			while ((line = in.readLine()) != null) {
				if (line.isEmpty())
					continue;
				// The -1 limit keeps trailing empty fields, so an unread last metric still shows
				// up as an empty value.
				String[] fields = line.split("\t", -1);
				Object[] values = new Object[_columns.size()];
				// Surplus fields are ignored and missing ones stay null. Metrics with PCT in their
				// id are rounded to Integer and others to Long; for example, 42.6 gives 43.
				for (int i = 0; i < values.length && i < fields.length; i++)
					if (!fields[i].isEmpty())
						values[i] = _columns.get(i).getId().contains("PCT") ? (Object) (int) Math.round(Double.parseDouble(fields[i]))
							: (Object) Math.round(Double.parseDouble(fields[i]));
				// Rows without an elapsed time are dropped, because merging is keyed on it.
				if (values[0] != null)
					samples.add(values);
			}
			_set_id = Integer.parseInt(header.get(SET_ID).trim());
		} catch (NumberFormatException e) {
			// A non-numeric value or set id reports the file as not a log, and the cause is kept.
			throw new IOException(TextFactory.getText("AgentLogParser.not_a_log", _log.getName()), e);
		}
		_samples = samples;
	}

	private final File _log;
	private final LoadtestResult _result;
	private final List<PredefinedMetricDefinition> _columns = new ArrayList<PredefinedMetricDefinition>();
	private List<Object[]> _samples;
	private int _set_id;
	private ServerMetricDefinition _definition;
}
