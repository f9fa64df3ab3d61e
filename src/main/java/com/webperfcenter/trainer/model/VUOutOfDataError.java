/*
 * Error raised for a virtual user whose dataset ran out; the dataset's name fills the localized
 * message and stays readable on its own.
 */
package com.webperfcenter.trainer.model;

import com.webperfcenter.util.Error;
import com.webperfcenter.util.TextFactory;

/** A virtual user could not go on because a dataset ran out of rows. */
public class VUOutOfDataError extends Error {

	private static final long serialVersionUID = 1L;

	public VUOutOfDataError(String dataset) {
		// The dataset name is the text template's argument.
		super(TextFactory.getText("VUOutOfDataError.description", dataset));
		_dataset = dataset;
	}

	public String getDataset() {
		return _dataset;
	}

	private final String _dataset;
}
