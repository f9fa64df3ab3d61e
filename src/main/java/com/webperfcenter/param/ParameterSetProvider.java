/*
 * Keeps two maps keyed by dataset name: the dataset itself, and the index of the next row to hand
 * out. The constructor fills both maps. takeRow reads the cursor and advances it under the
 * instance lock, so concurrent callers see each advance in turn.
 */
package com.webperfcenter.param;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Hands out the rows of a set of datasets to the virtual users. Rows go out in order; a reusable
 * dataset starts over at the end, any other runs out (OutOfDataError). A dataset whose lifespan
 * is the whole test hands the same row to every user.
 */
public class ParameterSetProvider {

	/** With random_start, each dataset starts at a random row instead of the first. */
	public ParameterSetProvider(List<DataSet> datasets, boolean random_start) {
		for (DataSet dataset : datasets) {
			_datasets.put(dataset.getName(), dataset);
			int rows = dataset.getNumberRows();
			// A random start picks a row in 0..rows-1. An empty dataset starts at 0 because
			// Random.nextInt(0) would throw.
			_next_rows.put(dataset.getName(), (random_start && rows > 0) ? new Random().nextInt(rows) : 0);
		}
	}

	public synchronized DataSet getDataset(String name) {
		return _datasets.get(name);
	}

	public synchronized List<String> getDatasetNames() {
		return new ArrayList<String>(_datasets.keySet());
	}

	/** The next row of the dataset for a user. */
	public synchronized int takeRow(String name) {
		DataSet dataset = _datasets.get(name);
		if (dataset == null || dataset.getNumberRows() == 0)
			throw new OutOfDataError(name);
		int row = _next_rows.get(name);
		// Example: with 3 rows and a cursor of 3, a reusable dataset hands out row 0 and stores 1
		// as the next row.
		if (row >= dataset.getNumberRows()) {
			if (!dataset.isReusable())
				throw new OutOfDataError(name);
			row = 0;
		}
		// A test-lifespan dataset never moves its cursor, so every call returns the same row, the
		// first or the random start.
		if (dataset.getLifespan() != DataSet.LIFESPAN_TEST)
			_next_rows.put(name, row + 1);
		return row;
	}

	private final Map<String, DataSet> _datasets = new LinkedHashMap<String, DataSet>();
	private final Map<String, Integer> _next_rows = new HashMap<String, Integer>();
}
