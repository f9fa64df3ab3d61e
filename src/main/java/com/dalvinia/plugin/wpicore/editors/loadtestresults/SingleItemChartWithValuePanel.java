package com.dalvinia.plugin.wpicore.editors.loadtestresults;

import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.chart.swt.ChartConfig;
import com.dalvinia.chart.swt.ChartData;
import com.dalvinia.chart.swt.LiveMonitorChartAdapter;
import com.dalvinia.chart.swt.LiveMonitorChartTheme;
import com.dalvinia.chart.swt.SWTChartProvider;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.MetricSetListener;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.MetricSelection;
import com.dalvinia.datamodel.metrics.loadtest.TestSummaryMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.analysis.MetricSetAnalysisFacade;
import com.dalvinia.datamodel.metrics.operation.LiveMetricService;
import com.dalvinia.datamodel.metrics.renderers.PlainContext;
import com.dalvinia.plugin.wpicore.ColorCache;
import com.dalvinia.swt.ImageButton;
import com.dalvinia.swt.MaximizableGridLayout;
import com.dalvinia.swt.MaximizeButton;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.swt.async.AsyncUpdater;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * Panel that displays a chart of single metrics with the current (or max)
 * value of the statistic displayed in the top right corner.
 *
 * Uses SWTChartProvider for chart rendering.
 */
public class SingleItemChartWithValuePanel extends Composite implements MetricSetListener, SelectionListener, DisposeListener
{
    private MetricSelection 	_selection;
    private LoadtestResult 		_result;

    private Label				_stat_title_label;
    private Label				_param_value;
    private Composite 			_badge_composite;

    private Composite			_chart_display_container;
    private LiveMetricService	_live_service;

    private MetricDefinition	_metric_def;

    // Keep track of metric set definition
    private MetricSetDefinition _set_def;

    // Badge colors
    private Color _badgeBgColor;
    private Color _badgeFgColor;
    private Font _valueBoldFont;

    // SWT Chart provider
    private SWTChartProvider _chartProvider;
    private ChartConfig _chartConfig;
    private Control _chartControl;  // Track chart control for async updates

    /**
     * Create the panel
     * @param parent The parent
     */
    public SingleItemChartWithValuePanel(Composite parent, MetricSelection selection, MaximizableGridLayout maximizable_layout, LoadtestResult result)
    {
        super(parent, SWT.NONE);

        // Registered before anything else so widgetDisposed always releases the colors, the font
        // and any live subscription, even if configure fails partway.
        addDisposeListener(this);

        _selection = selection;
        _result = result;

        // Use FillLayout so card fills entire container
        setLayout(new FillLayout());

        // Card container with border
        Composite card = new Composite(this, SWT.BORDER);
        card.setBackground(ColorCache.WHITE);
        card.setLayout(new GridLayout(1, false));

        // Header with uppercase title and value badge
        Composite header = new Composite(card, SWT.NONE);
        header.setBackground(ColorCache.GREY_BG);
        header.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        header.setLayout(new GridLayout(4, false));

        _stat_title_label = new Label(header, SWT.LEFT);
        _stat_title_label.setBackground(header.getBackground());
        _stat_title_label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, true, false));

        // Value badge composite
        _badge_composite = new Composite(header, SWT.NONE);
        _badge_composite.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
        GridLayout badgeLayout = new GridLayout(1, false);
        badgeLayout.marginWidth = 8;
        badgeLayout.marginHeight = 4;
        _badge_composite.setLayout(badgeLayout);

        _param_value = new Label(_badge_composite, SWT.CENTER);

        // Set fixed width for value label to prevent layout jumping when value changes
        GridData valueLayoutData = new GridData(SWT.CENTER, SWT.CENTER, true, true);
        valueLayoutData.widthHint = 75;
        _param_value.setLayoutData(valueLayoutData);

        ImageButton props_button = new ImageButton(header, WPImageCache.getInstance().getImage("window-props.png"), null, WPImageCache.getInstance().getImage("window-props-highlight.png"));
        props_button.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
        props_button.enableHover();
        props_button.addSelectionListener(this);
        props_button.setToolTipText(TextFactory.getText("SingleItemChart.props.tooltip"));

        MaximizeButton max_button = new MaximizeButton(header, this, maximizable_layout, WPImageCache.getInstance());
        max_button.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, false, false));

        // Chart container with FillLayout so chart fills available space
        _chart_display_container = new Composite(card, SWT.NONE);
        _chart_display_container.setBackground(ColorCache.WHITE);
        _chart_display_container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        _chart_display_container.setLayout(new FillLayout());

        // Runs last so every label and the chart container exist before it fills them.
        configure();
    }

    /**
     * Configure the panel based on current metric selection
     */
    public void configure()
    {
        // With no selection there is nothing to show, so any subscription and chart reference are
        // released.
        if(_selection == null)
        {
            unconfigure();
            return;
        }

        // A result that is not complete counts as live. The badge then shows streamed sample
        // values instead of the recorded maximum.
        boolean live = !_result.isComplete();

        try
        {
            _set_def = _result.getDefinition().findDefinition(_selection._set_id);
            // Each failed lookup below returns without calling unconfigure, so labels, colors and
            // chart data from an earlier configuration stay as they were.
            if(_set_def == null)
                return;

            _metric_def = _set_def.getDefinition(_selection._metric_index);
            if(_metric_def == null)
                return;

            IMetricSet metric_set = _result.getMetricSetMap().getSet(_set_def.getSetId());
            if(metric_set == null)
                return;

            if(!live) // No maximum value for live charts
            {
                MetricSetAnalysisFacade analysis = new MetricSetAnalysisFacade(_set_def, metric_set);

                String value = analysis.renderMetricMaximum(_selection._metric_index);
                _param_value.setText(value);
            }

            // Setup the title. Normal case is <MetricName>: <SetName>, TestSummary is just the metric name
            String title;
            if(_set_def instanceof TestSummaryMetricDefinition)
            {
                title = _metric_def.getName();
            }
            else
            {
                title = _metric_def.getName() + ": " + _set_def.getName();
            }
            _stat_title_label.setText(title.toUpperCase());

            _stat_title_label.setToolTipText(_metric_def.getDescription());

            // Re-lays the header so the new title's width takes effect; otherwise the label keeps
            // its previous size.
            _stat_title_label.getParent().layout(true);

            // Choose badge colors based on keywords in metric name
            String metricName = _metric_def.getName().toLowerCase();
            RGB bgRgb;
            RGB fgRgb;

            // Keywords are matched as substrings of the lowercased name. "fail" and "error" are
            // checked before "bandwidth", so a name containing both gets the red badge.
            if (metricName.contains("fail") || metricName.contains("error"))
            {
                // Red badge for failure/error metrics
                bgRgb = LiveMonitorColors.BADGE_RED_BG;
                fgRgb = LiveMonitorColors.BADGE_RED_TEXT;
            }
            else if (metricName.contains("bandwidth"))
            {
                // Green badge for bandwidth metrics
                bgRgb = LiveMonitorColors.BADGE_GREEN_BG;
                fgRgb = LiveMonitorColors.BADGE_GREEN_TEXT;
            }
            else
            {
                // Neutral gray badge for time, response, and other metrics
                bgRgb = LiveMonitorColors.BADGE_NEUTRAL_BG;
                fgRgb = LiveMonitorColors.BADGE_NEUTRAL_TEXT;
            }

            // Dispose existing colors if they exist
            if(_badgeBgColor != null)
                _badgeBgColor.dispose();
            if(_badgeFgColor != null)
                _badgeFgColor.dispose();

            // Create new colors
            _badgeBgColor = new Color(getDisplay(), bgRgb);
            _badgeFgColor = new Color(getDisplay(), fgRgb);

            // Apply colors to badge composite and labels
            _badge_composite.setBackground(_badgeBgColor);
            _param_value.setBackground(_badgeBgColor);
            _param_value.setForeground(_badgeFgColor);

            // Create bold font for value
            if(_valueBoldFont == null || _valueBoldFont.isDisposed())
            {
                FontData[] fontData = getParent().getFont().getFontData();
                for (FontData fd : fontData)
                {
                    fd.setStyle(SWT.BOLD);
                }
                _valueBoldFont = new Font(getDisplay(), fontData);
            }
            _param_value.setFont(_valueBoldFont);

            // If we are running live, subscribe to live feed to update the value label
            if(live)
            {
                _live_service = LiveMetricService.getActiveInstance();
                _live_service.subscribeTo(_selection._set_id, this);
                _param_value.setToolTipText(TextFactory.getText("SingleItemChart.value.tooltip.live"));
            }
            else
            {
                _param_value.setToolTipText(TextFactory.getText("SingleItemChart.value.tooltip.max"));
            }

            // Setup the chart using SWTChartProvider (lazy initialization)
            if (_chartProvider == null)
            {
                // Create chart configuration
                _chartConfig = new ChartConfig.Builder(ChartConfig.ChartType.LINE)
                    .title("")
                    .xAxisLabel("")
                    .yAxisLabel("")
                    .showLegend(false)
                    .build();

                // Create chart provider and build chart
                _chartProvider = new SWTChartProvider();
                _chartControl = _chartProvider.createChart(_chart_display_container, _chartConfig);

                // Apply live monitor theme
                _chartProvider.applyTheme(new LiveMonitorChartTheme());
            }

            // Set initial data
            ChartData chartData = LiveMonitorChartAdapter.toChartData(
                _result.getMetricSetMap(),
                _set_def,
                _selection._set_id,
                _selection._metric_index,
                _metric_def.getName()
            );
            _chartProvider.updateData(chartData);

        }
        catch(Exception e)
        {
            // Failures are logged and the live subscription and chart reference are dropped
            // instead of propagating out of the constructor or the dialog handler.
            Debug.log.out("SingleItemChartWithValuePanel.configure()", e);
            unconfigure();
        }
    }

    /**
     * Remove any thing we have setup
     */
    private void unconfigure()
    {
        if(_live_service != null)
        {
            // Unsubscribes with the current selection's set id, so _selection must not have been
            // replaced yet; widgetSelected unsubscribes the old id itself for that reason.
            _live_service.unsubscribeFrom(_selection._set_id, this);
            _live_service = null;
        }

        if(_chartProvider != null)
        {
            // Just clear the reference
            _chartProvider = null;
        }
    }

    /**
     * Return the selected definition
     * @return The metric selection
     */
    public MetricSelection getSelection()
    {
        return _selection;
    }

    /**
     * Capture new samples and update the text number and the chart
     */
    public void sampleAdded(IMetricSet metrics, ISample sample)
    {
        // Value
        Object metric = sample.getMetric(_selection._metric_index);
        // A sample with no value for this metric leaves the badge showing the last rendered value.
        if(metric != null)
        {
            AsyncUpdater.getInstance().updateLabel(_param_value, _metric_def.getRenderer().render(metric, PlainContext.INSTANCE));
        }

        // Update chart on UI thread
        if(_chartProvider != null && _chartControl != null && !_chartControl.isDisposed())
        {
            ChartData chartData = LiveMonitorChartAdapter.toChartData(
                _result.getMetricSetMap(),
                _set_def,
                _selection._set_id,
                _selection._metric_index,
                _metric_def.getName()
            );

            // The data is built on the calling thread and handed to the UI thread inside the
            // lambda, so this listener callback never touches the chart widget directly.
            AsyncUpdater.asyncIfNotDisposed(_chartControl, () -> _chartProvider.updateData(chartData));
        }
    }

    /**
     * Do nothing
     */
    @Override
    public void widgetDefaultSelected(SelectionEvent e)
    {
    }

    /**
     * Open dialog for configure the metric to be charted
     */
    @Override
    public void widgetSelected(SelectionEvent e)
    {
        ChartPanelConfigDialog dialog = new ChartPanelConfigDialog(getShell());
        dialog.setTestResults(_result);
        dialog.setSelection(_selection);

        dialog.open();

        if(dialog.isAccepted())
        {
            // The old selection is kept because its set id is the one subscribed; after _selection
            // is reassigned, unconfigure would use the new id.
            MetricSelection old_selection = _selection;

            _selection = dialog.getSelection();

            // Unsubscribe if needed
            if(_live_service != null && old_selection != null)
            {
                _live_service.unsubscribeFrom(old_selection._set_id, this);
                _live_service = null;
            }

            // Reconfigure
            configure();
        }
    }

    /**
     * Clean up resources
     */
    @Override
    public void widgetDisposed(DisposeEvent e)
    {
        // Dispose colors
        if(_badgeBgColor != null)
            _badgeBgColor.dispose();
        if(_badgeFgColor != null)
            _badgeFgColor.dispose();
        // The font may be null when configure returned before creating it.
        if(_valueBoldFont != null && !_valueBoldFont.isDisposed())
            _valueBoldFont.dispose();

        unconfigure();
    }
}
