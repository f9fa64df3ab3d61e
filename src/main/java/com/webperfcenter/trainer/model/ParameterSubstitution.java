/*
 * A record of one value substitution, built by the constructor from seven strings and read through
 * getters. The fields are final and set only there. Nothing is validated, so any getter may return
 * null.
 */
package com.webperfcenter.trainer.model;

import java.io.Serializable;

/**
 * A value put into a request during a replay: the name of the field, the part of the request
 * (segment) it is in, where the value came from (for example "Dataset", with the dataset and
 * column), the recorded value and the value sent.
 */
public class ParameterSubstitution implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The source label that marks a value taken from a dataset; compare getSource with this
	 * constant rather than with a literal.
	 */
	public static final String SOURCE_DATASET = "Dataset";

	/**
	 * The arguments follow the field order: name, segment, source, dataset, column, recorded
	 * value, substituted value. All are strings, so swapped arguments still compile.
	 */
	public ParameterSubstitution(String name, String segment_name, String source, String dataset_name, String column_name, String recorded_value, String substituted_value) {
		_name = name;
		_segment_name = segment_name;
		_source = source;
		_dataset_name = dataset_name;
		_column_name = column_name;
		_recorded_value = recorded_value;
		_substituted_value = substituted_value;
	}

	public String getName() {
		return _name;
	}

	public String getSegmentName() {
		return _segment_name;
	}

	public String getSource() {
		return _source;
	}

	public String getDatasetName() {
		return _dataset_name;
	}

	public String getColumnName() {
		return _column_name;
	}

	public String getRecordedValue() {
		return _recorded_value;
	}

	public String getSubstitutedValue() {
		return _substituted_value;
	}

	private final String _name;
	private final String _segment_name;
	private final String _source;
	private final String _dataset_name;
	private final String _column_name;
	private final String _recorded_value;
	private final String _substituted_value;
}
