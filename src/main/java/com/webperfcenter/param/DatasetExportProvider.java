/*
 * Adapts a DataSet to the exporters' table interface by forwarding each call to it. Nothing is
 * cached, so the table shows the dataset as it is when read.
 */
package com.webperfcenter.param;

import com.dalvinia.datamodel.TabularDataProvider;
import com.dalvinia.datamodel.metrics.MetricRenderingContext;

/** Shows a dataset as a table for the exporters: one column a field, one row a dataset row. */
public class DatasetExportProvider implements TabularDataProvider {

	public DatasetExportProvider(DataSet dataset) {
		_dataset = dataset;
	}

	@Override
	public int getNumberColumns() {
		return _dataset.getNumberFields();
	}

	@Override
	public int getNumberRows() {
		return _dataset.getNumberRows();
	}

	@Override
	public String getColumnTitle(int col, MetricRenderingContext context) {
		return _dataset.getField(col);
	}

	@Override
	public String getColumnDescription(int col, MetricRenderingContext context) {
		// The description repeats the field name.
		return _dataset.getField(col);
	}

	@Override
	public boolean isColumnNumeric(int col) {
		return false;
	}

	@Override
	public String getColumnFooter(int col, MetricRenderingContext context) {
		return null;
	}

	@Override
	public String getValue(int row, int col, MetricRenderingContext context) {
		// The table asks for (row, column) while the dataset takes (field, row), hence the swapped
		// order; a null value comes back as "".
		return _dataset.getValue(col, row);
	}

	private final DataSet _dataset;
}
