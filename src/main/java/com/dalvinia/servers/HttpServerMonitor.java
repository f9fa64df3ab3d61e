/*
 * Samples a server by reading a text page over HTTP, opening a new connection on each measure
 * call. Each line is split at its first colon, or at its first equals sign when there is no colon.
 * The trimmed, upper-cased key is looked up as a predefined metric, and its value is parsed as a
 * double. Only metrics this monitor is set to measure are kept.
 */
package com.dalvinia.servers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;

/**
 * A server whose status page is read at each sample period. The page lists the values by metric
 * id, a line each, as "CPU_PCT: 42" or "CPU_PCT=42" (any case); other lines are skipped.
 */
class HttpServerMonitor extends ServerMonitor {

	HttpServerMonitor(HttpServerMonitorConfiguration config) {
		super(config);
		_url = config.getUrl().toString();
	}

	@Override
	Map<String, Double> measure() throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(_url).openConnection();
		// TIMEOUT is in milliseconds, so connecting and each read give up after 10 seconds.
		connection.setConnectTimeout(TIMEOUT);
		connection.setReadTimeout(TIMEOUT);
		try {
			// Any status but 200 is an IOException carrying the URL, code and message.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException(_url + ": " + connection.getResponseCode() + " " + connection.getResponseMessage());
			Map<String, Double> values = new HashMap<String, Double>();
			try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
				for (String line; (line = in.readLine()) != null;) {
					// A colon wins even when an equals sign comes first: "a=b:1" splits at the
					// colon, giving key "A=B".
					int separator = line.indexOf(':') >= 0 ? line.indexOf(':') : line.indexOf('=');
					// Lines without a separator, or starting with one, have no key and are
					// skipped.
					if (separator <= 0)
						continue;
					// "cpu_pct = 42" gives key "CPU_PCT" and value 42.0.
					PredefinedMetricDefinition metric = PredefinedMetricDefinition.find(line.substring(0, separator).trim().toUpperCase());
					if (metric == null || !getMetrics().contains(metric))
						continue;
					try {
						// If a metric appears on several lines, the last parseable one is kept.
						values.put(metric.getId(), Double.valueOf(line.substring(separator + 1).trim()));
					} catch (NumberFormatException e) {
						// not a number: the metric has no value in this sample
					}
				}
			}
			return values;
		} finally {
			// Runs on every path, including the status-code exception.
			connection.disconnect();
		}
	}

	private static final int TIMEOUT = 10000;

	private final String _url;
}
