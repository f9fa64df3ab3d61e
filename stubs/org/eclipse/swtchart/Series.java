// Stand-in for SWTChart (the served release needs Java 21): only the members this plug-in calls.
package org.eclipse.swtchart;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;

/**
 * The data and style of a series; Chart draws it.
 */
abstract class Series<T extends ISeries<T>> implements ISeries<T> {

	private final String _id;
	private double[] _xSeries;
	private double[] _ySeries = new double[0];

	Series(String id) {
		_id = id;
	}

	@Override
	public String getId() {
		return _id;
	}

	@Override
	public void setXSeries(double[] series) {
		// Null clears the X values in this stub, while SWTChart's setXSeries rejects null with
		// SWT.ERROR_NULL_ARGUMENT.
		_xSeries = series == null ? null : series.clone();
	}

	@Override
	public void setYSeries(double[] series) {
		// Null leaves an empty Y series in this stub, while SWTChart's setYSeries rejects null
		// with SWT.ERROR_NULL_ARGUMENT.
		_ySeries = series == null ? new double[0] : series.clone();
	}

	/** The number of points: the Y values, as far as X values are given for them. */
	int size(boolean category) {
		if (category || _xSeries == null) {
			return _ySeries.length;
		}
		return Math.min(_xSeries.length, _ySeries.length);
	}

	/** On a category axis, and without X values, point i lies at x = i. */
	double xAt(int i, boolean category) {
		return category || _xSeries == null ? i : _xSeries[i];
	}

	double yAt(int i) {
		return _ySeries[i];
	}

	static class Line extends Series<ILineSeries> implements ILineSeries {

		Color _lineColor;
		LineStyle _lineStyle = LineStyle.SOLID;
		int _lineWidth = 1;
		boolean _area;
		PlotSymbolType _symbolType = PlotSymbolType.CIRCLE;
		int _symbolSize = 4;
		Color _symbolColor;
		int _antialias = SWT.DEFAULT;

		Line(String id) {
			super(id);
		}

		@Override
		public void setLineColor(Color color) {
			_lineColor = color;
		}

		@Override
		public void setLineStyle(LineStyle style) {
			_lineStyle = style;
		}

		@Override
		public LineStyle getLineStyle() {
			return _lineStyle;
		}

		@Override
		public void setLineWidth(int width) {
			_lineWidth = width;
		}

		@Override
		public void enableArea(boolean enable) {
			_area = enable;
		}

		@Override
		public void setSymbolType(PlotSymbolType type) {
			_symbolType = type;
		}

		@Override
		public void setSymbolSize(int size) {
			_symbolSize = size;
		}

		@Override
		public void setSymbolColor(Color color) {
			_symbolColor = color;
		}

		@Override
		public void setAntialias(int antialias) {
			_antialias = antialias;
		}
	}

	static class Bar extends Series<IBarSeries> implements IBarSeries {

		Color _barColor;
		int _barPadding = 20;
		boolean _stacked;

		Bar(String id) {
			super(id);
		}

		@Override
		public void setBarColor(Color color) {
			_barColor = color;
		}

		@Override
		public void setBarPadding(int padding) {
			_barPadding = Math.max(0, Math.min(100, padding));
		}

		@Override
		public void enableStack(boolean enable) {
			_stacked = enable;
		}
	}
}
