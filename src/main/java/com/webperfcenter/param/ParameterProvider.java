/*
 * Hands one virtual user values from shared datasets. The first value asked of a dataset takes a
 * row index from the ParameterSetProvider and keeps it in a map by dataset name, and later values
 * are read from that same row until releaseRow or releaseRows drops it. Listeners hear of each
 * value and each release. They are called outside the lock, and the copy-on-write list lets
 * listeners be added or removed while a notification runs.
 */
package com.webperfcenter.param;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The dataset values of one virtual user. The first value asked of a dataset takes a row from the
 * set provider; the user keeps that row until it is released.
 */
public class ParameterProvider {

	public ParameterProvider(ParameterSetProvider sets) {
		_sets = sets;
	}

	public List<String> getDatasetNames() {
		return _sets.getDatasetNames();
	}

	public String[] getDatasetFieldNames(String dataset) {
		DataSet set = _sets.getDataset(dataset);
		return set == null ? new String[0] : set.getFieldNames();
	}

	/** The value of the field in the user's current row, taking a row if the user has none. */
	public byte[] getValue(ParamID id) throws MissingParameterException {
		byte[] value;
		synchronized (this) {
			// The field is resolved before a row is taken, so a missing field does not use up a
			// row.
			int field = fieldIndex(id);
			Integer row = _rows.get(id.getDataset());
			if (row == null) {
				row = _sets.takeRow(id.getDataset());
				_rows.put(id.getDataset(), row);
			}
			value = _sets.getDataset(id.getDataset()).getByteValue(field, row);
		}
		for (ParameterProviderListener listener : _listeners)
			listener.valueRetrieved(id, value);
		return value;
	}

	public String getStringValue(ParamID id) throws MissingParameterException {
		byte[] value = getValue(id);
		return value == null ? null : new String(value, StandardCharsets.UTF_8);
	}

	/** The value of the field in the user's current row, or null when the user holds no row. */
	public synchronized byte[] peekValue(ParamID id) throws MissingParameterException {
		int field = fieldIndex(id);
		Integer row = _rows.get(id.getDataset());
		// Never takes a row, unlike getValue.
		return row == null ? null : _sets.getDataset(id.getDataset()).getByteValue(field, row);
	}

	/** Gives the user's row of the dataset back; the next value takes a new row. */
	public void releaseRow(String dataset) {
		synchronized (this) {
			// Nothing is announced when the user held no row of the dataset.
			if (_rows.remove(dataset) == null)
				return;
		}
		for (ParameterProviderListener listener : _listeners)
			listener.rowReleased(dataset);
	}

	/** Gives back the rows of the datasets whose lifespan is the given one. */
	public void releaseRows(int lifespan) {
		for (String dataset : getDatasetNames()) {
			DataSet set = _sets.getDataset(dataset);
			// Datasets that the set provider does not know are skipped.
			if (set != null && set.getLifespan() == lifespan)
				releaseRow(dataset);
		}
	}

	private int fieldIndex(ParamID id) throws MissingParameterException {
		DataSet set = _sets.getDataset(id.getDataset());
		// A missing dataset and a missing field both give -1 and so the same exception.
		int field = set == null ? -1 : set.getFieldIndex(id.getField());
		if (field < 0)
			throw new MissingParameterException(id);
		return field;
	}

	public void addListener(ParameterProviderListener listener) {
		_listeners.addIfAbsent(listener);
	}

	public void removeListener(ParameterProviderListener listener) {
		_listeners.remove(listener);
	}

	private final ParameterSetProvider _sets;
	/**
	 * Maps a dataset name to the index of the row this user holds; it is guarded by this.
	 */
	private final Map<String, Integer> _rows = new HashMap<String, Integer>();
	private final CopyOnWriteArrayList<ParameterProviderListener> _listeners = new CopyOnWriteArrayList<ParameterProviderListener>();
}
