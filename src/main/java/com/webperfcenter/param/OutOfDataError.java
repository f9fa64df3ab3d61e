/*
 * An unchecked error that carries the name of the dataset whose rows ran out, so a caller can
 * report it.
 */
package com.webperfcenter.param;

/** A dataset has no row left to hand out (all used and the dataset is not reusable). */
public class OutOfDataError extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public OutOfDataError(String dataset) {
		super("dataset " + dataset + " has no more rows");
		_dataset = dataset;
	}

	public String getDataset() {
		return _dataset;
	}

	private final String _dataset;
}
