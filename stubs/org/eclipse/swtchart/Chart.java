// Stand-in for SWTChart (the served release needs Java 21): only the members this plug-in calls.
package org.eclipse.swtchart;

import java.text.DecimalFormat;
import java.text.Format;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.Transform;
import org.eclipse.swt.widgets.Composite;

/**
 * A chart widget: title, legend, one X and one Y axis, and line and bar series, painted with a GC.
 * Changes are shown on the next redraw.
 */
public class Chart extends Composite {

	private static final int MARGIN = 5;
	private static final int GAP = 5;
	private static final int TICK_LENGTH = 4;
	private static final int SWATCH_WIDTH = 20;

	private final Title _title = new Title();
	private final Legend _legend = new Legend();
	private final PlotArea _plotArea = new PlotArea();
	private final Axis _xAxis = new Axis(true);
	private final Axis _yAxis = new Axis(false);
	private final AxisSet _axisSet = new AxisSet();
	private final SeriesSet _seriesSet = new SeriesSet();
	private final Map<String, Series<?>> _series = new LinkedHashMap<>();

	public Chart(Composite parent, int style) {
		super(parent, style | SWT.DOUBLE_BUFFERED);
		addPaintListener(e -> {
			Rectangle area = getClientArea();
			paintChart(e.gc, area.width, area.height);
		});
		addListener(SWT.Resize, e -> redraw());
	}

	public ITitle getTitle() {
		return _title;
	}

	public ILegend getLegend() {
		return _legend;
	}

	public IPlotArea getPlotArea() {
		return _plotArea;
	}

	public IAxisSet getAxisSet() {
		return _axisSet;
	}

	public ISeriesSet getSeriesSet() {
		return _seriesSet;
	}

	/**
	 * Paints the chart at its current size into the GC.
	 */
	@Override
	public boolean print(GC gc) {
		checkWidget();
		Point size = getSize();
		paintChart(gc, size.x, size.y);
		return true;
	}

	private void paintChart(GC gc, int width, int height) {
		gc.setBackground(getBackground());
		gc.fillRectangle(0, 0, width, height);
		Rectangle area = new Rectangle(MARGIN, MARGIN, width - 2 * MARGIN, height - 2 * MARGIN);
		if (_title.isShown()) {
			Point extent = _title.extent(gc);
			_title.draw(gc, area.x + (area.width - extent.x) / 2, area.y);
			area.y += extent.y + GAP;
			area.height -= extent.y + GAP;
		}
		_legend.paint(gc, area);

		// Heights first: the Y ticks decide the width of their labels, which decides the plot width.
		gc.setFont(getFont());
		int fontHeight = gc.getFontMetrics().getHeight();
		int xTitleHeight = _xAxis._title.isShown() ? _xAxis._title.extent(gc).y + GAP : 0;
		int yTitleWidth = _yAxis._title.isShown() ? _yAxis._title.extent(gc).y + GAP : 0;
		int top = area.y + fontHeight / 2;
		int plotHeight = area.y + area.height - top - TICK_LENGTH - fontHeight - xTitleHeight;
		double[] yTicks = _yAxis.ticks(plotHeight);
		gc.setFont(getFont());
		int yLabelWidth = 0;
		for (double tick : yTicks) {
			yLabelWidth = Math.max(yLabelWidth, gc.textExtent(_yAxis.label(tick)).x);
		}
		int left = area.x + yTitleWidth + yLabelWidth + TICK_LENGTH;
		int rightRoom = gc.textExtent(_xAxis.label(_xAxis._upper)).x / 2;
		Rectangle plot = new Rectangle(left, top, area.x + area.width - rightRoom - left, plotHeight);
		if (plot.width <= 1 || plot.height <= 1) {
			return;
		}
		double[] xTicks = _xAxis.ticks(plot.width);

		gc.setBackground(_plotArea._background != null ? _plotArea._background : getBackground());
		gc.fillRectangle(plot);
		_xAxis.drawGrid(gc, xTicks, plot);
		_yAxis.drawGrid(gc, yTicks, plot);
		gc.setClipping(plot);
		drawSeries(gc, plot);
		gc.setClipping((Rectangle) null);
		_xAxis.drawTicks(gc, xTicks, plot);
		_yAxis.drawTicks(gc, yTicks, plot);

		if (_xAxis._title.isShown()) {
			Point extent = _xAxis._title.extent(gc);
			_xAxis._title.draw(gc, plot.x + (plot.width - extent.x) / 2, plot.y + plot.height + TICK_LENGTH + fontHeight + GAP);
		}
		if (_yAxis._title.isShown()) {
			Point extent = _yAxis._title.extent(gc);
			Transform transform = new Transform(gc.getDevice());
			transform.translate(area.x, plot.y + (plot.height + extent.x) / 2);
			transform.rotate(-90);
			gc.setTransform(transform);
			_yAxis._title.draw(gc, 0, 0);
			gc.setTransform(null);
			transform.dispose();
		}
	}

	private void drawSeries(GC gc, Rectangle plot) {
		boolean category = _xAxis.isCategory();
		// Bar series stand side by side in each category; all stacked ones share one place.
		int groups = 0;
		int stackGroup = -1;
		int maxSize = 0;
		for (Series<?> series : _series.values()) {
			maxSize = Math.max(maxSize, series.size(category));
			if (series instanceof Series.Bar && (!((Series.Bar) series)._stacked || stackGroup < 0)) {
				if (((Series.Bar) series)._stacked) {
					stackGroup = groups;
				}
				groups++;
			}
		}
		double slot = category ? Math.abs(_xAxis.toPixel(1, plot) - _xAxis.toPixel(0, plot)) : plot.width / (double) Math.max(1, maxSize);
		double[] stack = new double[maxSize];
		int group = 0;
		for (Series<?> series : _series.values()) {
			if (series instanceof Series.Line) {
				drawLine(gc, (Series.Line) series, plot);
				continue;
			}
			Series.Bar bar = (Series.Bar) series;
			int index = bar._stacked ? stackGroup : group;
			if (!bar._stacked || index == group) {
				group++;
			}
			double used = slot * (100 - bar._barPadding) / 100;
			double barWidth = used / groups;
			gc.setBackground(bar._barColor != null ? bar._barColor : getDisplay().getSystemColor(SWT.COLOR_DARK_BLUE));
			for (int i = 0; i < bar.size(category); i++) {
				double value = bar.yAt(i);
				if (!Double.isFinite(value)) {
					continue;
				}
				double base = bar._stacked ? stack[i] : 0;
				if (bar._stacked) {
					stack[i] += value;
				}
				int x = (int) Math.round(_xAxis.toPixel(bar.xAt(i, category), plot) - used / 2 + index * barWidth);
				int y1 = _yAxis.toPixel(base, plot);
				int y2 = _yAxis.toPixel(base + value, plot);
				gc.fillRectangle(x, Math.min(y1, y2), Math.max(1, (int) Math.round(barWidth)), Math.abs(y1 - y2));
			}
		}
	}

	private void drawLine(GC gc, Series.Line line, Rectangle plot) {
		boolean category = _xAxis.isCategory();
		int[] points = new int[2 * line.size(category)];
		int count = 0;
		for (int i = 0; i < points.length / 2; i++) {
			double x = line.xAt(i, category);
			double y = line.yAt(i);
			if (Double.isFinite(x) && Double.isFinite(y)) {
				points[count++] = _xAxis.toPixel(x, plot);
				points[count++] = _yAxis.toPixel(y, plot);
			}
		}
		points = Arrays.copyOf(points, count);
		Color lineColor = line._lineColor != null ? line._lineColor : getDisplay().getSystemColor(SWT.COLOR_DARK_BLUE);
		gc.setAntialias(line._antialias);
		if (line._area && count >= 4) {
			int base = Math.max(plot.y, Math.min(plot.y + plot.height - 1, _yAxis.toPixel(0, plot)));
			int[] polygon = Arrays.copyOf(points, count + 4);
			polygon[count] = points[count - 2];
			polygon[count + 1] = base;
			polygon[count + 2] = points[0];
			polygon[count + 3] = base;
			gc.setAlpha(64);
			gc.setBackground(lineColor);
			gc.fillPolygon(polygon);
			gc.setAlpha(255);
		}
		if (line._lineStyle != LineStyle.NONE && count >= 4) {
			gc.setForeground(lineColor);
			gc.setLineWidth(line._lineWidth);
			gc.setLineStyle(line._lineStyle.value);
			gc.drawPolyline(points);
		}
		if (line._symbolType == ILineSeries.PlotSymbolType.CIRCLE && line._symbolSize > 0) {
			int radius = line._symbolSize;
			gc.setBackground(line._symbolColor != null ? line._symbolColor : lineColor);
			for (int i = 0; i < count; i += 2) {
				gc.fillOval(points[i] - radius, points[i + 1] - radius, 2 * radius, 2 * radius);
			}
		}
		gc.setAntialias(SWT.DEFAULT);
		gc.setLineWidth(1);
		gc.setLineStyle(SWT.LINE_SOLID);
	}

	/**
	 * Sets the axis to the range of the series' values; bars also take in zero, stacked bars
	 * their sums, a category axis holds every category and a log axis only positive values.
	 */
	private void fitRange(Axis axis) {
		boolean category = _xAxis.isCategory();
		int maxSize = category ? _xAxis._categories.length : 0;
		for (Series<?> series : _series.values()) {
			maxSize = Math.max(maxSize, series.size(category));
		}
		if (axis == _xAxis && category) {
			axis._lower = -0.5;
			axis._upper = Math.max(1, maxSize) - 0.5;
			return;
		}
		double min = Double.POSITIVE_INFINITY;
		double max = Double.NEGATIVE_INFINITY;
		double[] stack = new double[maxSize];
		for (Series<?> series : _series.values()) {
			boolean stacked = series instanceof Series.Bar && ((Series.Bar) series)._stacked;
			for (int i = 0; i < series.size(category); i++) {
				double value = axis == _xAxis ? series.xAt(i, category) : series.yAt(i);
				if (stacked && axis == _yAxis && Double.isFinite(value)) {
					stack[i] += value;
					value = stack[i];
				}
				if (Double.isFinite(value) && (!axis._logScale || value > 0)) {
					min = Math.min(min, value);
					max = Math.max(max, value);
				}
			}
			if (series instanceof Series.Bar && axis == _yAxis && !axis._logScale && series.size(category) > 0) {
				min = Math.min(min, 0);
				max = Math.max(max, 0);
			}
		}
		if (min > max) {
			return;
		}
		if (min == max) {
			double margin = min == 0 ? 1 : Math.abs(min) / 10;
			min = axis._logScale ? min / 10 : min - margin;
			max = axis._logScale ? max * 10 : max + margin;
		}
		axis._lower = min;
		axis._upper = max;
	}

	private class Title implements ITitle {

		/**
		 * Title text starts empty, and isShown then keeps the title from being drawn; SWTChart
		 * instead gives chart and axis titles a default text that shows until replaced.
		 */
		private String _text = "";
		private Color _foreground;
		private Font _font;
		private boolean _visible = true;

		@Override
		public void setText(String text) {
			_text = text == null ? "" : text;
		}

		@Override
		public void setForeground(Color color) {
			_foreground = color;
		}

		@Override
		public void setFont(Font font) {
			_font = font;
		}

		@Override
		public void setVisible(boolean visible) {
			_visible = visible;
		}

		boolean isShown() {
			return _visible && !_text.isEmpty();
		}

		Point extent(GC gc) {
			gc.setFont(_font != null ? _font : getFont());
			return gc.textExtent(_text);
		}

		void draw(GC gc, int x, int y) {
			gc.setFont(_font != null ? _font : getFont());
			gc.setForeground(_foreground != null ? _foreground : getForeground());
			gc.drawText(_text, x, y, true);
		}
	}

	private class Legend implements ILegend {

		private boolean _visible = true;
		private int _position = SWT.RIGHT;
		private Color _background;
		private Color _foreground;

		@Override
		public void setVisible(boolean visible) {
			_visible = visible;
		}

		@Override
		public void setPosition(int position) {
			_position = position;
		}

		@Override
		public void setBackground(Color color) {
			_background = color;
		}

		@Override
		public void setForeground(Color color) {
			_foreground = color;
		}

		/**
		 * Draws the legend at its side of the area and takes its room from the area. At the top
		 * and bottom the entries stand in rows, on the left and right one below the other.
		 */
		void paint(GC gc, Rectangle area) {
			List<Series<?>> series = new ArrayList<>(_series.values());
			if (!_visible || series.isEmpty()) {
				return;
			}
			gc.setFont(getFont());
			int lineHeight = gc.getFontMetrics().getHeight();
			boolean rows = _position == SWT.TOP || _position == SWT.BOTTOM;
			int[] entryX = new int[series.size()];
			int[] entryY = new int[series.size()];
			int x = 0;
			int y = 0;
			int width = 0;
			for (int i = 0; i < series.size(); i++) {
				int entryWidth = SWATCH_WIDTH + GAP + gc.textExtent(series.get(i).getId()).x;
				if (x > 0 && (!rows || x + entryWidth > area.width - 2 * GAP)) {
					x = 0;
					y += lineHeight;
				}
				entryX[i] = x;
				entryY[i] = y;
				width = Math.max(width, x + entryWidth);
				x += entryWidth + 2 * GAP;
			}
			int boxWidth = width + 2 * GAP;
			int boxHeight = y + lineHeight + 2 * GAP;
			int boxX = area.x + (area.width - boxWidth) / 2;
			int boxY = area.y + (area.height - boxHeight) / 2;
			switch (_position) {
				case SWT.TOP:
					boxY = area.y;
					area.y += boxHeight + GAP;
					area.height -= boxHeight + GAP;
					break;
				case SWT.BOTTOM:
					boxY = area.y + area.height - boxHeight;
					area.height -= boxHeight + GAP;
					break;
				case SWT.LEFT:
					boxX = area.x;
					area.x += boxWidth + GAP;
					area.width -= boxWidth + GAP;
					break;
				default:
					boxX = area.x + area.width - boxWidth;
					area.width -= boxWidth + GAP;
			}
			gc.setBackground(_background != null ? _background : getBackground());
			gc.fillRectangle(boxX, boxY, boxWidth, boxHeight);
			for (int i = 0; i < series.size(); i++) {
				int entryLeft = boxX + GAP + entryX[i];
				int middle = boxY + GAP + entryY[i] + lineHeight / 2;
				drawSwatch(gc, series.get(i), entryLeft, middle);
				gc.setForeground(_foreground != null ? _foreground : getForeground());
				gc.drawText(series.get(i).getId(), entryLeft + SWATCH_WIDTH + GAP, middle - lineHeight / 2, true);
			}
		}

		private void drawSwatch(GC gc, Series<?> series, int x, int middle) {
			if (series instanceof Series.Bar) {
				Series.Bar bar = (Series.Bar) series;
				gc.setBackground(bar._barColor != null ? bar._barColor : getDisplay().getSystemColor(SWT.COLOR_DARK_BLUE));
				gc.fillRectangle(x + SWATCH_WIDTH / 4, middle - SWATCH_WIDTH / 4, SWATCH_WIDTH / 2, SWATCH_WIDTH / 2);
				return;
			}
			Series.Line line = (Series.Line) series;
			Color lineColor = line._lineColor != null ? line._lineColor : getDisplay().getSystemColor(SWT.COLOR_DARK_BLUE);
			if (line._lineStyle != LineStyle.NONE) {
				gc.setForeground(lineColor);
				gc.setLineWidth(line._lineWidth);
				gc.drawLine(x, middle, x + SWATCH_WIDTH, middle);
				gc.setLineWidth(1);
			}
			if (line._symbolType == ILineSeries.PlotSymbolType.CIRCLE && line._symbolSize > 0) {
				int radius = line._symbolSize;
				gc.setBackground(line._symbolColor != null ? line._symbolColor : lineColor);
				gc.fillOval(x + SWATCH_WIDTH / 2 - radius, middle - radius, 2 * radius, 2 * radius);
			}
		}
	}

	private static class PlotArea implements IPlotArea {

		private Color _background;

		@Override
		public void setBackground(Color color) {
			_background = color;
		}
	}

	private static class Tick implements IAxisTick {

		private Format _format = new DecimalFormat("#,##0.###");
		private Color _foreground;

		@Override
		public void setFormat(Format format) {
			_format = format;
		}

		@Override
		public void setForeground(Color color) {
			_foreground = color;
		}
	}

	private static class Grid implements IGrid {

		private LineStyle _style = LineStyle.SOLID;
		private Color _foreground;

		@Override
		public void setStyle(LineStyle style) {
			_style = style;
		}

		@Override
		public void setForeground(Color color) {
			_foreground = color;
		}
	}

	private class Axis implements IAxis {

		private final boolean _horizontal;
		private final Title _title = new Title();
		private final Tick _tick = new Tick();
		private final Grid _grid = new Grid();
		private double _lower = 0;
		private double _upper = 1;
		private boolean _category;
		private boolean _logScale;
		private String[] _categories = new String[0];

		Axis(boolean horizontal) {
			_horizontal = horizontal;
		}

		@Override
		public ITitle getTitle() {
			return _title;
		}

		@Override
		public IAxisTick getTick() {
			return _tick;
		}

		@Override
		public IGrid getGrid() {
			return _grid;
		}

		@Override
		public Range getRange() {
			return new Range(_lower, _upper);
		}

		/**
		 * An empty or reversed range is ignored.
		 */
		@Override
		public void setRange(Range range) {
			// Unlike SWTChart, which throws an exception when both bounds are equal, this stub
			// silently keeps the old range.
			if (range.lower < range.upper) {
				_lower = range.lower;
				_upper = range.upper;
			}
		}

		@Override
		public void enableCategory(boolean enable) {
			_category = enable;
		}

		@Override
		public void setCategorySeries(String[] categories) {
			_categories = categories == null ? new String[0] : categories.clone();
		}

		@Override
		public void enableLogScale(boolean enable) {
			_logScale = enable;
		}

		/** Only an X axis can be a category axis. */
		boolean isCategory() {
			return _horizontal && _category;
		}

		int toPixel(double value, Rectangle plot) {
			double lower = _logScale ? Math.log10(_lower) : _lower;
			double upper = _logScale ? Math.log10(_upper) : _upper;
			double fraction = ((_logScale ? Math.log10(value) : value) - lower) / (upper - lower);
			// Far-off values are held near the plot, so that clipped lines keep their direction.
			fraction = Double.isNaN(fraction) ? -100 : Math.max(-100, Math.min(100, fraction));
			if (_horizontal) {
				return plot.x + (int) Math.round(fraction * (plot.width - 1));
			}
			return plot.y + plot.height - 1 - (int) Math.round(fraction * (plot.height - 1));
		}

		/**
		 * The tick values: each category, each power of ten on a log axis, else round steps of
		 * 1, 2 or 5 times a power of ten, near 80 pixels apart on an X axis and 40 on a Y axis.
		 */
		double[] ticks(int pixels) {
			List<Double> ticks = new ArrayList<>();
			if (isCategory()) {
				for (long i = (long) Math.ceil(_lower); i <= _upper; i++) {
					ticks.add((double) i);
				}
			} else if (_logScale) {
				for (double power = Math.ceil(Math.log10(_lower)); power <= Math.log10(_upper); power++) {
					ticks.add(Math.pow(10, power));
				}
			} else {
				double raw = (_upper - _lower) / Math.max(1, pixels / (_horizontal ? 80 : 40));
				double magnitude = Math.pow(10, Math.floor(Math.log10(raw)));
				double mantissa = raw / magnitude;
				double step = (mantissa < 1.5 ? 1 : mantissa < 3 ? 2 : mantissa < 7 ? 5 : 10) * magnitude;
				for (long k = (long) Math.ceil(_lower / step - 1e-9); k * step <= _upper + step * 1e-9; k++) {
					ticks.add(k * step);
				}
			}
			return ticks.stream().mapToDouble(Double::doubleValue).toArray();
		}

		String label(double value) {
			if (isCategory()) {
				int index = (int) Math.round(value);
				return index >= 0 && index < _categories.length && _categories[index] != null ? _categories[index] : "";
			}
			return _tick._format.format(value);
		}

		void drawGrid(GC gc, double[] ticks, Rectangle plot) {
			if (_grid._style == LineStyle.NONE) {
				return;
			}
			gc.setForeground(_grid._foreground != null ? _grid._foreground : getDisplay().getSystemColor(SWT.COLOR_GRAY));
			gc.setLineStyle(_grid._style.value);
			for (double tick : ticks) {
				int pixel = toPixel(tick, plot);
				if (_horizontal) {
					gc.drawLine(pixel, plot.y, pixel, plot.y + plot.height - 1);
				} else {
					gc.drawLine(plot.x, pixel, plot.x + plot.width - 1, pixel);
				}
			}
			gc.setLineStyle(SWT.LINE_SOLID);
		}

		/**
		 * Draws the axis line, the tick marks and the labels; a label that would overlap the
		 * previous one is left out.
		 */
		void drawTicks(GC gc, double[] ticks, Rectangle plot) {
			gc.setFont(getFont());
			gc.setForeground(_tick._foreground != null ? _tick._foreground : getForeground());
			int bottom = plot.y + plot.height - 1;
			if (_horizontal) {
				gc.drawLine(plot.x, bottom, plot.x + plot.width - 1, bottom);
			} else {
				gc.drawLine(plot.x, plot.y, plot.x, bottom);
			}
			int free = Integer.MIN_VALUE;
			for (double tick : ticks) {
				int pixel = toPixel(tick, plot);
				String label = label(tick);
				Point extent = gc.textExtent(label);
				if (_horizontal) {
					gc.drawLine(pixel, bottom, pixel, bottom + TICK_LENGTH);
					if (pixel - extent.x / 2 >= free) {
						gc.drawText(label, pixel - extent.x / 2, bottom + TICK_LENGTH, true);
						free = pixel + extent.x / 2 + GAP;
					}
				} else {
					gc.drawLine(plot.x - TICK_LENGTH, pixel, plot.x, pixel);
					gc.drawText(label, plot.x - TICK_LENGTH - extent.x, pixel - extent.y / 2, true);
				}
			}
		}
	}

	private class AxisSet implements IAxisSet {

		@Override
		public IAxis getXAxis(int id) {
			// Only axis 0 exists, and any other id throws here; SWTChart returns null for an id
			// that has no axis.
			if (id != 0) {
				throw new IllegalArgumentException("No X axis " + id);
			}
			return _xAxis;
		}

		@Override
		public IAxis getYAxis(int id) {
			if (id != 0) {
				throw new IllegalArgumentException("No Y axis " + id);
			}
			return _yAxis;
		}

		@Override
		public void adjustRange() {
			fitRange(_xAxis);
			fitRange(_yAxis);
		}
	}

	private class SeriesSet implements ISeriesSet {

		@Override
		public ISeries<?> createSeries(ISeries.SeriesType type, String id) {
			// The id is stored as given; SWTChart trims it and rejects a null or blank id.
			Series<?> series = type == ISeries.SeriesType.BAR ? new Series.Bar(id) : new Series.Line(id);
			_series.put(id, series);
			return series;
		}

		@Override
		public ISeries<?>[] getSeries() {
			return _series.values().toArray(new ISeries<?>[0]);
		}

		@Override
		public void deleteSeries(String id) {
			if (_series.remove(id) == null) {
				throw new IllegalArgumentException("No series " + id);
			}
		}
	}
}
