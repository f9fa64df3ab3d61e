package com.dalvinia.plugin.wpicore.view.engines;

import com.dalvinia.chart.WpiChart;
import com.dalvinia.chart.WpiChartFactory;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.MetricSetMap;
import com.dalvinia.plugin.wpicore.chart.ChartControl;
import com.dalvinia.plugin.wpicore.view.statistics.MetricChooser;
import com.dalvinia.plugin.wpicore.view.statistics.MetricChooserListener;
import com.dalvinia.swt.BorderLayout;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * A widget for a chart that shows one metric from each of multiple engines. 
 * 
 */
public class SingleMetricMultipleSetsChartPanel extends Composite implements MetricChooserListener {

    private MetricChooser _metric_chooser;

    private ChartControl _chart_control;

    private MetricSetMap _map;

    private MetricSetDefinition _set_defs[];

    private boolean _chart_live;

    public SingleMetricMultipleSetsChartPanel(Composite parent, MetricDefinition initial_metric_def) {
        super(parent, SWT.NONE);
        setLayout(new BorderLayout());

        // create metric chooser
        _metric_chooser = new MetricChooser(this, initial_metric_def, true);
        _metric_chooser.setLayoutData(BorderLayout.NORTH);
        _metric_chooser.addMetricChooserListener(this);

        // create chart
        _chart_control = new ChartControl(this, SWT.NONE);
        _chart_control.setLayoutData(BorderLayout.CENTER);
    }

    /**
     * Specify the metric sets to be displayed. An empty or null set_defs clears the chart.
     * 
     * @param set_defs a MetricSetDefinition for each metric set being displayed
     */
    public void setSelection(MetricSetDefinition set_defs[], MetricSetMap map, boolean is_live) {
        // Stored before the chooser is updated, because showMetric reads these fields.
        _set_defs = set_defs;
        _map = map;
        _chart_live = is_live;

        // update the chooser, then chart its selected metric
        _metric_chooser.setSource(set_defs);
        if (set_defs == null || set_defs.length == 0) {
            // Null or empty input clears the chart without asking the chooser for a metric.
            _chart_control.setChart(null, true);
        } else {
            showMetric(_metric_chooser.getSelectedMetric());
        }
    }

    /**
     * Puts the correct data in the chart, using the current input sets and the given metric definition, which can be null.
     */
    private void showMetric(MetricDefinition metric_def) {
        if (metric_def != null) {
            // Charts the one metric across every stored set, live or not as given to setSelection.
            WpiChart chart_maker = WpiChartFactory.createChart(_map, _set_defs, metric_def, false, false, _chart_live);
            _chart_control.setChart(chart_maker, true);
        } else {
            // With no metric chosen, the chart is cleared.
            _chart_control.setChart(null, true);
        }
    }

    @Override
    public void metricSelected(MetricDefinition metric_def, int index) {
        // The index is ignored; only the definition decides what is charted.
        showMetric(metric_def);
    }
}
