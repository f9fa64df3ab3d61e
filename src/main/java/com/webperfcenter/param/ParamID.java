/*
 * A changeable pair of dataset and field names. Testcases hold these to point at values, and
 * rename changes them in place when a dataset or field is renamed.
 */
package com.webperfcenter.param;

import java.io.Serializable;

/** Names one field of one dataset: where a data source takes its values. */
public class ParamID implements Serializable {

	private static final long serialVersionUID = 1L;

	public ParamID(String dataset, String field) {
		_dataset = dataset;
		_field = field;
	}

	public String getDataset() {
		return _dataset;
	}

	public String getField() {
		return _field;
	}

	public boolean usesDataSet(DataSet dataset) {
		// Compares by name only, so any dataset with that name matches.
		return dataset != null && dataset.getName().equals(_dataset);
	}

	/** Used when a dataset or field is renamed, so that the references follow it. */
	public void rename(String dataset, String field) {
		// Equality and the hash code follow the names, so an id used as a hash key must be taken
		// out before it is renamed.
		_dataset = dataset;
		_field = field;
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof ParamID))
			return false;
		ParamID id = (ParamID) other;
		return java.util.Objects.equals(_dataset, id._dataset) && java.util.Objects.equals(_field, id._field);
	}

	@Override
	public int hashCode() {
		return java.util.Objects.hash(_dataset, _field);
	}

	@Override
	public String toString() {
		return _dataset + "." + _field;
	}

	private String _dataset;
	private String _field;
}
