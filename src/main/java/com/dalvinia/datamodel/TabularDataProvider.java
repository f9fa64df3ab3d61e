/*
 * Read access to a table by row and column index, with titles, descriptions, footers and cell
 * values rendered for a context, and a numeric flag per column.
 */
package com.dalvinia.datamodel;

import com.dalvinia.datamodel.metrics.MetricRenderingContext;

/**
 * Data laid out as rows and titled columns, as the exporters and tables read it.
 */
public interface TabularDataProvider
{
	int getNumberColumns();

	int getNumberRows();

	String getColumnTitle(int col, MetricRenderingContext context);

	String getColumnDescription(int col, MetricRenderingContext context);

	boolean isColumnNumeric(int col);

	/**
	 * The text below the column, or null for none.
	 */
	String getColumnFooter(int col, MetricRenderingContext context);

	String getValue(int row, int col, MetricRenderingContext context);
}
