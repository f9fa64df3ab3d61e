/*
 * Hosts a chart control, built by an IChartProvider, inside a Composite whose FillLayout stretches
 * it over the whole area. setChart takes a WpiChart, drops any previous control and provider, and
 * builds new ones from the chart's descriptor and samples. refresh converts the same maker's
 * samples again and pushes them to the existing provider. The maker is destroyed on replacement or
 * disposal only if it was handed over as exclusive.
 */
package com.dalvinia.plugin.wpicore.chart;

import com.dalvinia.chart.ChartDescriptor;
import com.dalvinia.chart.ChartItemDescriptor;
import com.dalvinia.chart.WpiChart;
import com.dalvinia.chart.swt.ChartConfig;
import com.dalvinia.chart.swt.ChartData;
import com.dalvinia.chart.swt.ChartProviderFactory;
import com.dalvinia.chart.swt.IChartProvider;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;

import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class SWTChartControl extends Composite 
	{
		
		public SWTChartControl(Composite parent, int style) 
		{
			super(parent, style);
			setLayout(new FillLayout());
			
			addDisposeListener(new DisposeListener()
			{
				public void widgetDisposed(DisposeEvent e)
				{
					// Runs before the provider is released, and destroys the maker only when it
					// was set as exclusive.
					destroyChartMaker();
					if(_provider != null)
					{
						_provider.dispose();
						_provider = null;
					}
				}
			});
			
			addControlListener(new ControlAdapter()
			{
				public void controlResized(ControlEvent e)
				{
					// Re-lays out only while a live chart control exists, so resizes before the
					// first setChart do nothing.
					if(_chartControl != null && !_chartControl.isDisposed())
					{
						layout(true, true);
					}
				}
			});
		}

		public void setChart(WpiChart chart, boolean exclusive)
		{
			checkWidget();
			// Passing the same maker again keeps it alive, but the flag below is recomputed, so
			// setChart(m, false) after setChart(m, true) leaves m undestroyed later.
			if(_chartMaker != chart)
			{
				destroyChartMaker();
				_chartMaker = chart;
			}

			_destroyChartMaker = exclusive && (chart != null);

			// Control and provider are rebuilt on every call, even for an unchanged maker.
			if(_chartControl != null && !_chartControl.isDisposed())
			{
				_chartControl.dispose();
				_chartControl = null;
			}
			if(_provider != null)
			{
				_provider.dispose();
				_provider = null;
			}

			// With no maker the composite is left empty and only redrawn.
			if(chart == null)
			{
				redraw();
				return;
			}

			createChartFromWpiChart(chart);
		}

		private void createChartFromWpiChart(WpiChart chart)
		{
			ChartDescriptor descriptor = chart.getChartDescriptor();
			
			ChartConfig.Builder configBuilder = new ChartConfig.Builder(ChartConfig.ChartType.LINE)
				.showLegend(descriptor.isShowLegend())
				.showGrid(true)
				.antiAlias(true);
			
			if(descriptor.getXAxisMetric() != null)
			{
				// Elapsed time gets the label "Time", matching the minute conversion in
				// convertToChartData.
				if(descriptor.getXAxisMetric().equals(PredefinedMetricDefinition.ELAPSED_TIME))
				{
					configBuilder.xAxisLabel("Time");
				}
				else
				{
					configBuilder.xAxisLabel(descriptor.getXAxisMetric().getName());
				}
			}
			
			// Label the y axis from the first axis descriptor
			if(descriptor.getAxes() != null && !descriptor.getAxes().isEmpty())
			{
				// Only the first axis descriptor's label is used.
				configBuilder.yAxisLabel(descriptor.getAxes().get(0).getLabel());
			}
			
			ChartConfig config = configBuilder.build();

			_provider = ChartProviderFactory.createProvider();
			_chartControl = _provider.createChart(this, config);
			
			ChartData data = convertToChartData(chart);
			// updateData is skipped when no series was added.
			if(data != null && !data.getAllSeries().isEmpty())
			{
				_provider.updateData(data);
			}

			layout(true, true);
		}

		private ChartData convertToChartData(WpiChart chart)
		{
			ChartData data = new ChartData();
			int numItems = chart.getNumberChartItemDescriptors();
			for(int i = 0; i < numItems; i++)
			{
				ChartItemDescriptor item = chart.getChartItemDescriptor(i);
				// Only the first metric set of each item is plotted.
				if(item == null || item._set == null || item._set.isEmpty())
					continue;

				IMetricSet metricSet = item._set.get(0);
				if(metricSet == null)
					continue;

				// An unnamed item is named by its index, e.g. item 2 becomes "Series 2".
				String seriesName = item._name != null ? item._name : "Series " + i;
				ChartData.Series series = data.addSeries(seriesName);

				int xMetricIndex = item._x_metric_index;
				int yMetricIndex = item._y_metric_index;

				// The series is already added here, so an item with a negative index leaves an
				// empty series in the data.
				if(xMetricIndex < 0 || yMetricIndex < 0)
					continue;

				int sampleCount = metricSet.getNumberSamples();
				for(int s = 0; s < sampleCount; s++)
				{
					ISample sample = metricSet.getSample(s);
					if(sample == null)
						continue;

					Object xData = sample.getMetric(xMetricIndex);
					Object yData = sample.getMetric(yMetricIndex);

					// Samples whose x or y is not a Number are dropped.
					if(xData instanceof Number && yData instanceof Number)
					{
						double xValue = ((Number)xData).doubleValue();
						double yValue = ((Number)yData).doubleValue();
						
						// Convert elapsed time to minutes if needed
						if(chart.getChartDescriptor().getXAxisMetric() != null &&
						   chart.getChartDescriptor().getXAxisMetric().equals(PredefinedMetricDefinition.ELAPSED_TIME))
						{
							// E.g. 90000 becomes 1.5.
							xValue = xValue / 60000.0; // Convert ms to minutes
						}
						
						series.addPoint(xValue, yValue);
					}
				}
			}
			return data;
		}

		private void destroyChartMaker()
		{
			// The fields are cleared either way, so a second call does nothing.
			if(_destroyChartMaker && _chartMaker != null)
			{
				_chartMaker.destroy();
			}
			_chartMaker = null;
			_destroyChartMaker = false;
		}

		public void refresh()
		{
			// Without a maker or provider only the redraw happens.
			if(_chartMaker != null && _provider != null)
			{
				ChartData data = convertToChartData(_chartMaker);
				if(data != null && !data.getAllSeries().isEmpty())
				{
					_provider.updateData(data);
				}
			}
			redraw();
		}

		/**
		 * Provider and control are created together in createChartFromWpiChart and disposed
		 * together in setChart.
		 */
		private IChartProvider _provider;
		private Control _chartControl;
		private WpiChart _chartMaker;
		private boolean _destroyChartMaker;
	}
