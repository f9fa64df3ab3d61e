/*
 * Builds the view for one load test result: a status row with elapsed time, estimated duration and
 * engine capacity, a status button, a settings tool item, a grid of chart panels and a dashboard
 * button, plus a progress bar and in-flight plan editor when live. Grid size and per-cell metric
 * selections come from the result's parent profile report settings, else from preferences and a
 * default metric list. saveSettings and editProperties write them back. A live panel registers
 * with LoadtestController, runs a clock and a flashing status button, and lets update() refresh
 * fields until the finishing event stops everything and opens the report dialog.
 */
package com.dalvinia.plugin.wpicore.editors.loadtestresults;

import com.webperfcenter.process.ProcessEvent;
import com.webperfcenter.process.iProcessListener;
import com.webperfcenter.trainer.controller.LoadtestController;
import com.webperfcenter.trainer.controller.engines.CloudEngineStateManager;
import com.webperfcenter.trainer.controller.engines.EngineConfigurationManager;
import com.webperfcenter.trainer.controller.engines.EngineConnectivity;
import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.trainer.model.TestDurationConfiguration;
import com.webperfcenter.util.DateUtil;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.EngineMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.MetricSelection;
import com.dalvinia.datamodel.metrics.loadtest.TestSummaryMetricDefinition;
import com.dalvinia.plugin.wpicore.ColorCache;
import com.dalvinia.plugin.wpicore.WpiCore;
import com.dalvinia.plugin.wpicore.dashboard.DashboardEditor;
import com.dalvinia.plugin.wpicore.editors.loadtest.EditPanelUser;
import com.dalvinia.plugin.wpicore.editors.loadtest.modern.WpiTheme;
import com.dalvinia.repository.Repository;
import com.dalvinia.repository.RepositoryManager;
import com.dalvinia.swt.MaximizableGridLayout;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.swt.async.AsyncClockUpdater;
import com.dalvinia.swt.async.AsyncUpdater;
import com.dalvinia.util.Duration;
import com.dalvinia.util.MethodDispatcher;
import com.dalvinia.util.PropertyMap;

import java.util.List;
import java.util.NoSuchElementException;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public class LoadtestResultsPanel extends Composite implements SelectionListener, iProcessListener {
	/**
	 * Settings must be resolved before any widget is built, because _rows, _columns and
	 * _selections size the chart grid. Any exception while reading saved settings is swallowed
	 * here, including the one readInitialSettings throws for a malformed chart entry, and leaves
	 * initialized false so defaults apply. listen_for_updates decides whether the progress bar,
	 * clock, flashing status, controller listener and in-flight editor exist.
	 */
	public LoadtestResultsPanel(Composite parent, LoadtestResult result, boolean listen_for_updates) {
		super(parent, SWT.NONE);
		_shell = getShell();
		_result = result;
		boolean initialized = false;
		try {
			initialized = readInitialSettings(_result.getParentProfile().getReportSettings(REPORT_SETTINGS_ID));
		} catch (Exception ignored) { }
		if (!initialized) setDefaultSettings();
		setLayout(new GridLayout(2, false));
		setBackground(ColorCache.LIGHT_GREY);

		// Status flow layout
		_status_label_container = new Composite(this, SWT.NONE);
		_status_label_container.setBackground(ColorCache.WHITE);
		_status_label_container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		RowLayout topleft_layout = new RowLayout(SWT.HORIZONTAL);
		topleft_layout.wrap = true;
		topleft_layout.center = true;
		topleft_layout.fill = true;
		topleft_layout.spacing = 15;
		_status_label_container.setLayout(topleft_layout);
		// The last argument sizes the value label in average character widths; see
		// createStatusField.
		_elapsed = createStatusField(_status_label_container, "LoadtestResultsPanel.label.elapsed_time", 8);
		_est_duration = createStatusField(_status_label_container, "LoadtestResultsPanel.label.estimated_time", 8);
		_capacity = createStatusField(_status_label_container, "LoadtestResultsPanel.label.engine_capacity", 7);

		// Upper right area (properties, status)
		Composite top_right_area = new Composite(this, SWT.NONE);
		top_right_area.setBackground(ColorCache.WHITE);
		top_right_area.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		GridLayout top_right_area_layout = new GridLayout(3, false);
		top_right_area_layout.marginHeight = 0;
		top_right_area_layout.marginWidth = 0;
		top_right_area.setLayout(top_right_area_layout);
		_status_button = new Button(top_right_area, SWT.FLAT);
		// These two colors are created here and owned by the panel, so the dispose listener frees
		// them; SWT colors built with new are not released automatically.
		_statusBgColor = new Color(getDisplay(), WpiTheme.ACTION_GREEN_BG);
		_statusFgColor = new Color(getDisplay(), WpiTheme.ACTION_GREEN);
		_status_button.setBackground(_statusBgColor);
		_status_button.setForeground(_statusFgColor);
		// The worst engine connectivity across the result decides the button text. For NORMAL the
		// text stays empty unless the live branch below sets it. For INTERMITTENT_ERRORS the
		// foreground is reset to null, which falls back to the default color instead of green.
		EngineConnectivity connectivity_warning = EngineConnectivity.getWorstConnectivityIn(result);
		if (connectivity_warning != EngineConnectivity.NORMAL) {
			_status_button.setText(connectivity_warning.getWarningMessage());
			_status_button.setToolTipText(connectivity_warning.getWarningDescription());
		}
		if (connectivity_warning == EngineConnectivity.INTERMITTENT_ERRORS) {
			_status_button.setForeground(null);
		}
		_status_button.setLayoutData(new GridData(GridData.END, GridData.CENTER, true, false));

		// Properties button
		ToolBar toolbar = new ToolBar(top_right_area, SWT.FLAT);
		toolbar.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, false, false));
		_props_button = new ToolItem(toolbar, SWT.FLAT);
		_props_button.setImage(WPImageCache.getInstance().getImage("24x24/settings.png"));
		_props_button.setToolTipText(TextFactory.getText("LoadtestResultsPanel.tooltip.props_button"));
		_props_button.addSelectionListener(this);

		createDivider(this);
		// Only a live panel gets a progress bar, which holds a percentage from 0 to 100;
		// updateProgressBar checks for null so non-live panels skip it.
		if (listen_for_updates) {
			_progress_bar = new ProgressBar(this, SWT.HORIZONTAL | SWT.SMOOTH);
			_progress_bar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
			_progress_bar.setMaximum(100);
			_progress_bar.setSelection(0);
		}
		createDivider(this);

		// Chart grid
		Composite chart_area = new Composite(this, SWT.NONE);
		chart_area.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 2));
		chart_area.setBackground(ColorCache.LIGHT_GREY);
		// The grid uses the resolved _rows by _columns, and one chart panel is made per selection,
		// so the default 2 by 3 grid gets six panels matching keys chart0 to chart5.
		MaximizableGridLayout maximizable_layout = new MaximizableGridLayout(_rows, _columns);
		maximizable_layout.setSpacing(5, 5);
		chart_area.setLayout(maximizable_layout);
		_chart_panels = new SingleItemChartWithValuePanel[_selections.length];
		for (int i = 0; i < _chart_panels.length; ++i) 
			_chart_panels[i] = new SingleItemChartWithValuePanel(chart_area, _selections[i], maximizable_layout, _result);

		// Load initial values
		_elapsed.setText(DateUtil.toDurationString(0, 1));
		setEstimatedDurationField();

		// _running must be true before startStatusFlashing, whose runnable returns at once when it
		// is false, and before setEstimatedDurationField's runnable checks it.
		if (listen_for_updates) {
			_running = true;
			LoadtestController.getInstance().addListener(this);
			_status_button.setText("\u25CF " + TextFactory.getText("LoadtestResultsPanel.label.status"));
			// The clock refreshes the elapsed label every 1000 ms from the result; it is shut down
			// either on dispose or on the finishing event.
			_elapsedTimer = new AsyncClockUpdater(_result, _elapsed, 1000);
			_elapsedTimer.start();
			startStatusFlashing();
		}
		
		updateTestDuration();

		// Dispose listener
		addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				LoadtestController.getInstance().removeListener(LoadtestResultsPanel.this);
				stopStatusFlashing();
				if (_elapsedTimer != null) {
					_elapsedTimer.shutdown();
					_elapsedTimer = null;
				}
				if (_chart_panels != null) {
					for (SingleItemChartWithValuePanel panel : _chart_panels) panel.dispose();
					_chart_panels = null;
				}
				if (_statusBgColor != null && !_statusBgColor.isDisposed()) _statusBgColor.dispose();
				if (_statusFgColor != null && !_statusFgColor.isDisposed()) _statusFgColor.dispose();
				_result = null;
			}
		});

		if (listen_for_updates) {
			createDivider(this);
			// The in-flight editor is not modifiable here; each event it raises recomputes the
			// estimated duration label.
			_inflight_editor = new InflightTestPlanEditor(this, new EditPanelUser() {
				public boolean hasLegacyHostnameRedirect() { return false; }
				public void handleEvent(EventSource item) { setEstimatedDurationField(); }
				public boolean isModifiable() { return false; }
			});
			_inflight_editor.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 3, 1));
			_inflight_editor.getControl().setBackground(ColorCache.GREY_BG);
		}
		
		// A button to show in dashboard if this isn't live
		if (!listen_for_updates) createDivider(this);
		_post_test_panel = new Composite(this, SWT.NONE);
		GridData post_test_gd = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1); 
		post_test_gd.exclude = listen_for_updates; // exclude initially if will show
		_post_test_panel.setLayoutData(post_test_gd);
		_post_test_panel.setBackground(ColorCache.GREY_BG);
		GridLayout post_test_layout = new GridLayout(1, false);
		post_test_layout.marginHeight = 8;
		post_test_layout.marginWidth = 10;
		_post_test_panel.setLayout(post_test_layout);
		Button view_dashboard_button = new Button(_post_test_panel, SWT.PUSH);
		view_dashboard_button.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false));
		view_dashboard_button.setText(TextFactory.getText("LoadtestResultsPanel.button.view_in_dashboard"));
		// The button reads the _result field when clicked, so once disposal has set it to null,
		// openMetricsDashboardFor returns without acting.
		view_dashboard_button.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				openMetricsDashboardFor(_result);
			}
        });
		_post_test_panel.setVisible(!listen_for_updates); // initial vis
	}

	// Create a horizontal divider line
	private Label createDivider(Composite parent) {
		Label divider = new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL);
		divider.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));		
		return divider;
	}
	
	// Creates a section in the status container
	private static Label createStatusField(Composite parent, String title, int width) {
		Composite comp = new Composite(parent, SWT.NONE);
		comp.setBackground(parent.getBackground());
		comp.setLayout(new GridLayout(2, false));
		Label title_lbl = new Label(comp, SWT.NONE);
		title_lbl.setBackground(parent.getBackground());
		title_lbl.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, false, false));
		String labelText = TextFactory.getText(title).toUpperCase();
		title_lbl.setText(labelText);
		Label status = new Label(comp, SWT.LEFT);
		status.setBackground(parent.getBackground());
		GridData statusdata = new GridData(SWT.FILL, GridData.CENTER, true, false);
		GC gc = new GC(status);
		try {
			statusdata.widthHint = gc.getFontMetrics().getAverageCharWidth() * width + 5;
		} finally {
			gc.dispose();
		}
		status.setLayoutData(statusdata);
		return status;
	}
	
	/**
	 * Runs on the display thread through asyncExec, so it works both from the constructor and from
	 * the in-flight editor callback. The label shows only while running and when the controller
	 * status is neither 3 nor 0; otherwise it is hidden. A missing duration config leaves the
	 * label untouched.
	 */
	private void setEstimatedDurationField() {
		_est_duration.getDisplay().asyncExec(new Runnable() {
			public void run() {
				if (_running && LoadtestController.getInstance().getStatus() != 3 && LoadtestController.getInstance().getStatus() != 0) {
					TestDurationConfiguration duration_config = LoadtestController.getInstance().getTestDurationConfiguration();
					if (duration_config == null) return;
					Duration duration = duration_config.getEstimatedDuration(_result.getLoadProfile());
					// With no estimate from the load profile, the playback duration system
					// property is taken as minutes, so 10 gives 600,000 ms for the label.
					if (duration == null) {
						duration = new Duration(SystemProperties.getInstance().getPlaybackDuration(), Duration.Unit.MINUTES);
					}
					_est_duration.setVisible(true);
					_est_duration.setText(DateUtil.toDurationString(duration.toMilliSeconds(), 1));
					// Relayouts the container for just this label, since it may have gone from
					// hidden to visible or changed width.
					_status_label_container.layout(new Control[] { _est_duration });
				} else {
					_est_duration.setVisible(false);
				}
			}
		});
	}
	
	/**
	 * Fallback when no saved settings were read. A bandwidth-only metric configuration gets a
	 * single 1 by 1 cell showing BANDWIDTH_OUT and returns early, ignoring preferences.
	 */
	private void setDefaultSettings() {
		if (_result.getLoadProfile().getMetricCollectionConfig().isBandwidthMetricsOnly()) {
			_rows = 1;
			_columns = 1;
			_selections = new MetricSelection[1];
			TestSummaryMetricDefinition test_summary_definition = (TestSummaryMetricDefinition) _result.getDefinition().getTestSummaryDefinition();
			_selections[0] = new MetricSelection(
					test_summary_definition.getSetId(),
					test_summary_definition.findDefinitionIndex(PredefinedMetricDefinition.BANDWIDTH_OUT));
			return;
		}
		// IDialogSettings.getInt parses the stored string, so an unset key raises
		// NumberFormatException and the grid falls back to 2 rows by 3 columns.
		try {
			IDialogSettings settings = WpiCore.getDefault().getSettings("editor.loadtestresult");
			_rows = settings.getInt(SETTING_ROWS);
			_columns = settings.getInt(SETTING_COLS);
		} catch (NumberFormatException e) {
			_rows = 2;
			_columns = 3;
		}
		// One selection per grid cell from the default metrics, cells past the list using the last
		// entry. A metric absent from the test summary becomes HITS.
		_selections = new MetricSelection[_rows * _columns];
		TestSummaryMetricDefinition test_summary_definition = (TestSummaryMetricDefinition) _result.getDefinition().getTestSummaryDefinition();
		for (int i = 0; i < _selections.length; ++i) {
			// For a 3 by 4 grid the last cell, i = 11, is clamped to index 10, MIN_PAGE_DUR.
			int metric_index = test_summary_definition.findDefinitionIndex(DEFAULT_METRICS[Math.min(i, DEFAULT_METRICS.length - 1)]);
			if (metric_index < 0) metric_index = test_summary_definition.findDefinitionIndex(PredefinedMetricDefinition.HITS);
			_selections[i] = new MetricSelection(
					test_summary_definition.getSetId(),
					metric_index);
		}
	}
	
	/**
	 * Returns false when there is no map or no rows key, telling the constructor to use defaults.
	 * Each cell reads key chart0, chart1 and so on. A stored string with two or more commas throws
	 * IllegalArgumentException, which the constructor's catch turns into default settings.
	 */
	private boolean readInitialSettings(PropertyMap initial_settings) {
		if (initial_settings == null) return false;
		try {
			_rows = initial_settings.getInt(SETTING_ROWS);
		} catch (NoSuchElementException ex) { return false; }
		_columns = initial_settings.getInt(SETTING_COLS);
		_selections = new MetricSelection[_rows * _columns];
		int num_panels = _selections.length;
		TestSummaryMetricDefinition test_summary_definition = (TestSummaryMetricDefinition) _result.getDefinition().getTestSummaryDefinition();
		for (int i = 0; i < num_panels; ++i) {
			String settings = initial_settings.getString("chart" + i);
			if (settings != null && settings.lastIndexOf(',') > settings.indexOf(',')) throw new IllegalArgumentException();
			// Cells with no stored entry take the default metric at their index. Past the end of
			// DEFAULT_METRICS the array access throws, and the catch uses the last default, so the
			// outcome matches setDefaultSettings.
			if (settings == null) {
				try {
					int metric_index = test_summary_definition.findDefinitionIndex(DEFAULT_METRICS[i]);
					if (metric_index < 0) metric_index = test_summary_definition.findDefinitionIndex(PredefinedMetricDefinition.HITS);
					_selections[i] = new MetricSelection(
							test_summary_definition.getSetId(),
							metric_index);
				} catch (ArrayIndexOutOfBoundsException e) {
					int metric_index = test_summary_definition.findDefinitionIndex(DEFAULT_METRICS[DEFAULT_METRICS.length - 1]);
					if (metric_index < 0) metric_index = test_summary_definition.findDefinitionIndex(PredefinedMetricDefinition.HITS);
					_selections[i] = new MetricSelection(
							test_summary_definition.getSetId(),
							metric_index);
				}
			} else {
				// A parsed selection with a negative metric index is repointed to the HITS index
				// of the test summary set, as with defaults.
				_selections[i] = new MetricSelection(settings);
				if (_selections[i]._metric_index < 0) 
					_selections[i]._metric_index = test_summary_definition.findDefinitionIndex(PredefinedMetricDefinition.HITS);
			}
		}
		return true;
	}
	
	/*
	 * Saves the panel settings into the result's report settings
	 */
	public void saveSettings() {
		// Reads current choices back from the chart panels before storing, so metrics picked in
		// the panels since construction are kept; the map replaces the profile's chartpanel entry.
		PropertyMap settings = new PropertyMap();
		savePanelSettings(settings, true);
		_result.getParentProfile().setReportSettings(REPORT_SETTINGS_ID, settings);
	}
	
	/**
	 * Writes rows, columns and one chartN string per cell. With read_from_panels false the
	 * existing _selections array is written as is. editProperties relies on this because
	 * _chart_panels still has the old cell count there.
	 */
	private void savePanelSettings(PropertyMap properties, boolean read_from_panels) {
		properties.setInt(SETTING_ROWS, _rows);
		properties.setInt(SETTING_COLS, _columns);
		int num_panels = _rows * _columns;
		if (read_from_panels) {
			_selections = new MetricSelection[num_panels];
			for (int i = 0; i < num_panels; ++i) {
				_selections[i] = _chart_panels[i].getSelection();
			}
		}
		for (int i = 0; i < num_panels; ++i) {
			properties.setString("chart" + i, _selections[i].saveAsString());
		}
	}
	
	// Updates the result duration
	private void updateTestDuration() {
		if (_running) return;
		// While running, the elapsed timer keeps the elapsed label up to date
		AsyncUpdater updater = AsyncUpdater.getInstance();
		// After the run, or for a stored result, the label shows the result's total duration.
		updater.updateLabel(_elapsed, DateUtil.toDurationString(_result.getDuration(), 1));
		updater.layout(_status_label_container, _elapsed);
	}
	
	/**
	 * Sums the last ENGINE_TOTAL_CAP sample of each engine set. Engines with no sample are
	 * skipped, as are engines whose last sample's elapsed time is more than a minute behind the
	 * result duration. For a 600,000 ms result, an engine reporting at 530,000 is skipped and one
	 * at 545,000 counts.
	 */
	private void updateCapacityEstimate() {
		List<EngineMetricSetDefinition> engine_metrics = _result.getDefinition().getEngineDefinition().getEngineList();
		long result = 0;
		for (EngineMetricSetDefinition definition : engine_metrics) {
			ISample sample = _result.getMetricSetMap().getSet(definition.getSetId()).getLastSample();
			if (sample == null) continue;
			Number t = (Number) sample.getMetric(definition.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME));
			Number n = (Number) sample.getMetric(definition.findDefinitionIndex(PredefinedMetricDefinition.ENGINE_TOTAL_CAP));
			if (t.longValue() < _result.getDuration() - 1000*60)
				continue;
			result += n.longValue();
		}
		AsyncUpdater updater = AsyncUpdater.getInstance();
		updater.updateLabel(_capacity, Long.toString(result));
		updater.layout(_status_label_container, _capacity);
	}
	
	/**
	 * Returns early for non-live or disposed bars, after the run, or without a duration config.
	 * Progress is elapsed over estimate as a whole percentage capped at 100: 90,000 ms of a
	 * 300,000 ms estimate gives 30, and overrunning the estimate stays at 100. A zero estimate
	 * skips the update rather than divide by zero.
	 */
	private void updateProgressBar() {
		if (_progress_bar == null || _progress_bar.isDisposed() || !_running) return;
		long elapsed = _result.getDuration();
		TestDurationConfiguration duration_config = LoadtestController.getInstance().getTestDurationConfiguration();
		if (duration_config == null) return;

		Duration estimated_duration = duration_config.getEstimatedDuration(_result.getLoadProfile());
		if (estimated_duration == null) {
			estimated_duration = new Duration(SystemProperties.getInstance().getPlaybackDuration(), Duration.Unit.MINUTES);
		}
		long estimated_millis = estimated_duration.toMilliSeconds();
		if (estimated_millis > 0) {
			final int progress = (int) Math.min(100, elapsed * 100 / estimated_millis);
			// The value is computed on the calling thread and applied via asyncExec. The bar is
			// rechecked there because it may be disposed before the runnable runs.
			_progress_bar.getDisplay().asyncExec(new Runnable() {
				public void run() {
					if (_progress_bar != null && !_progress_bar.isDisposed()) {
						_progress_bar.setSelection(progress);
					}
				}
			});
		}
	}
	
	/*
	 * Opens editor dialog and applies changes made if OK pressed
	 */
	public boolean editProperties(PropertyMap properties) {
		// Opens the rows/columns dialog seeded with the current size; on cancel nothing changes
		// and false is returned.
		LoadtestResultsPanelPropertiesDialog dialog = new LoadtestResultsPanelPropertiesDialog(getShell(), _rows, _columns);
		if (dialog.open() == Dialog.OK) {
			_rows = dialog.getRows();
			_columns = dialog.getColumns();
			MetricSelection[] new_selections = new MetricSelection[_rows * _columns];
			// Cells that existed keep their selection: growing 2 by 3 to 3 by 3 copies six entries
			// and fills cells 6 to 8 from DEFAULT_METRICS[6] to [8]. Shrinking copies only as many
			// as fit.
			System.arraycopy(_selections, 0, new_selections, 0, Math.min(new_selections.length, _chart_panels.length));
			for (int i = 0; i < new_selections.length; ++i) {
				if (new_selections[i] == null) {
					// Beyond the default list the index throws ArrayIndexOutOfBoundsException,
					// which is caught so those cells get the last default, MIN_PAGE_DUR.
					try {
						new_selections[i] = new MetricSelection(
								_result.getDefinition().getTestSummaryDefinition().getSetId(),
								_result.getDefinition().getTestSummaryDefinition().findDefinitionIndex(DEFAULT_METRICS[i]));
					} catch (Exception e) {
						new_selections[i] = new MetricSelection(
								_result.getDefinition().getTestSummaryDefinition().getSetId(),
								_result.getDefinition().getTestSummaryDefinition().findDefinitionIndex(DEFAULT_METRICS[DEFAULT_METRICS.length - 1]));
					}
				}
			}
			_selections = new_selections;
			// The profile's stored map is updated in place, or created and attached if absent,
			// then rewritten from _selections without reading the panels.
			PropertyMap settings_store = _result.getParentProfile().getReportSettings(REPORT_SETTINGS_ID);
			if (settings_store == null) {
				settings_store = new PropertyMap();
				_result.getParentProfile().setReportSettings(REPORT_SETTINGS_ID, settings_store);
			}
			savePanelSettings(settings_store, false);
			// Save these defaults to preferences if marked as default
			if (dialog.isSaveAsDefault()) {
				IDialogSettings settings = WpiCore.getDefault().getSettings("editor.loadtestresult");
				settings.put(SETTING_ROWS, _rows);
				settings.put(SETTING_COLS, _columns);
			}
			return true;
		}
		return false;
	}

	public void widgetDefaultSelected(SelectionEvent e) { }
	/**
	 * The settings tool item is the only source handled; the call goes through _listener, the
	 * interface view of _listener_manger that holds registered panel listeners.
	 */
	public void widgetSelected(SelectionEvent e) { if (e.getSource() == _props_button) _listener.editProperties(); }

	/**
	 * Called by LoadtestController for each process event while registered. Every event refreshes
	 * duration, capacity and progress. Event type 2 also swaps the in-flight editor for the
	 * post-test panel, and type 2 at 100 percent finished ends the live run.
	 */
	public void update(ProcessEvent e) {
		updateTestDuration();
		updateCapacityEstimate();
		updateProgressBar();
		
		if (e.getType() == 2) {
			//Post-test panel
			if (_post_test_panel != null) {
				AsyncUpdater.asyncIfNotDisposed(_post_test_panel, new Runnable() {
					public void run() {
						GridData pgd = (GridData) _post_test_panel.getLayoutData();
						// The swap happens once: later type 2 events find exclude already false
						// and return.
						if (pgd != null && !pgd.exclude) return; // already shown
						if (_inflight_editor != null && _inflight_editor.getControl() != null && !_inflight_editor.getControl().isDisposed()) {
							GridData ied = (GridData) _inflight_editor.getControl().getLayoutData();
							if (ied != null) ied.exclude = true;
							_inflight_editor.getControl().setVisible(false);
						}
						if (pgd != null) pgd.exclude = false;
						_post_test_panel.setVisible(true);
						layout(true, true);
					}
				});
			} else if (_inflight_editor != null) {
				// no post-test panel, just hide the inflight editor
				AsyncUpdater.getInstance().updateVisibility(_inflight_editor.getControl(), false);
			}
		}
		// _running turns false first so the flasher, progress and estimate code stop. Then the
		// clock is shut down and the panel unregisters from the controller. The report dialog and,
		// when unterminated cloud configurations remain, the termination dialog are opened through
		// AsyncUpdater.
		if (e.getType() == 2 && e.getPercentFinished() == 100) {
			// Test finished
			_running = false;
			stopStatusFlashing();
			_elapsedTimer.shutdown();
			_elapsedTimer = null;
			AsyncUpdater.getInstance().updateText(_status_button, "");
			LoadtestController.getInstance().removeListener(this);
			if (_result != null) {
				ShowLoadtestReportDialog dialog = new ShowLoadtestReportDialog(_shell, _result);
				AsyncUpdater.getInstance().openDialog(dialog);
			}
			CloudEngineStateManager cloudmanager = EngineConfigurationManager.INSTANCE.getCloudEngineManager();
			int cloud_engines = cloudmanager.getUnterminatedCloudConfigurationCount();
			if (cloud_engines > 0) {
				TerminateCloudEnginesDialog cloud_dialog = new TerminateCloudEnginesDialog(_shell, "c.w.p.w.e.l.TerminateCloudEnginesDialog.AT_TEST_END");
				AsyncUpdater.getInstance().openDialog(cloud_dialog);
			}
		}
	}
	
	public void addLoadtestResultsPanelListener(LoadtestResultsPanelListener listener) {
		_listener_manger.addTarget(listener);
	}

	public void removeLoadtestResultsPanelListener(LoadtestResultsPanelListener listener) {
		_listener_manger.removeTarget(listener);
	}

	/**
	 * Holds the registered LoadtestResultsPanelListener targets; _listener below is the interface
	 * view of it that widgetSelected calls.
	 */
	private MethodDispatcher _listener_manger = new MethodDispatcher(LoadtestResultsPanelListener.class);
	protected LoadtestResultsPanelListener _listener = (LoadtestResultsPanelListener) MethodDispatcher.getImplementation(_listener_manger);

	/**
	 * Package-visible and set to null on dispose; code that runs later checks for null.
	 */
	LoadtestResult _result;

	/*
	 * Opens the metrics dashboard for the loadtest result.
	 */
	static void openMetricsDashboardFor(LoadtestResult result) {
		// A null result, as after disposal, opens nothing. Otherwise the dashboard is opened with
		// the repository whose test result list contains the result, or with null when none does.
		if (result == null) return;
		DashboardEditor.ensureOpenForResult(findRepositoryForResult(result), result);
	}

	private static Repository findRepositoryForResult(LoadtestResult result) {
		for (Object obj : RepositoryManager.getInstance().getRepositoryList()) {
			Repository repo = (Repository) obj;
			if (repo.getTestResultList().contains(result)) {
				return repo;
			}
		}
		return null;
	}
		
	/**
	 * True only for a live panel between construction and the finishing event; it gates duration
	 * updates, progress, the estimate label and flashing.
	 */
	private boolean _running = false;
	private int _rows;
	private int _columns;
	private MetricSelection[] _selections;
	private final Shell _shell;
	private final Label _est_duration;
	private final Label _elapsed;
	private final Label _capacity;
	private final ToolItem _props_button;
	private final Button _status_button;
	private Color _statusBgColor;
	private Color _statusFgColor;
	private ProgressBar _progress_bar;
	/**
	 * Live clock for the elapsed label; null for non-live panels and after the finishing event or
	 * disposal.
	 */
	AsyncClockUpdater _elapsedTimer;
	/**
	 * Current flashing runnable, kept so stopStatusFlashing can cancel exactly the pending timer.
	 */
	private Runnable _statusFlasher;
	private boolean _statusVisible = true;
	
	private SingleItemChartWithValuePanel[] _chart_panels;
	InflightTestPlanEditor _inflight_editor = null;
	private Composite _post_test_panel;
	private final Composite _status_label_container;
	/**
	 * Keys in the saved settings map and preferences; REPORT_SETTINGS_ID names the entry in the
	 * profile's report settings.
	 */
	private static final String SETTING_ROWS = "rows";
	private static final String SETTING_COLS = "columns";
	private static final String REPORT_SETTINGS_ID = "chartpanel";

	/**
	 * Default metric per grid cell in order; cells beyond its eleven entries reuse the last one.
	 */
	private static final MetricDefinition[] DEFAULT_METRICS = {
			PredefinedMetricDefinition.TOTAL_USERS,
			PredefinedMetricDefinition.AVG_PAGE_DUR,
			PredefinedMetricDefinition.TOTAL_PAGES_FAILED,
			PredefinedMetricDefinition.HITS_SEC,
			PredefinedMetricDefinition.PAGES_PER_SEC,
			PredefinedMetricDefinition.BANDWIDTH_OUT,
			PredefinedMetricDefinition.MAX_PAGE_DUR,
			PredefinedMetricDefinition.HITS,
			PredefinedMetricDefinition.CASES_PER_MIN,
			PredefinedMetricDefinition.PAGES_COMPLETED,
			PredefinedMetricDefinition.MIN_PAGE_DUR
	};

	/**
	 * Toggles the status button's visibility every 500 ms by rescheduling itself with timerExec,
	 * so it is shown and hidden for half a second each. It must be started on the display thread,
	 * as the constructor does. It stops rescheduling once the panel is no longer running or the
	 * button is disposed.
	 */
	private void startStatusFlashing() {
		_statusFlasher = new Runnable() {
			public void run() {
				if (_status_button.isDisposed() || !_running) return;
				_statusVisible = !_statusVisible;
				_status_button.setVisible(_statusVisible);
				if (_running) _status_button.getDisplay().timerExec(500, _statusFlasher);
			}
		};
		_status_button.getDisplay().timerExec(500, _statusFlasher);
	}

	/**
	 * Clears the field at once. Then, on the display thread, it cancels the pending timer with
	 * timerExec(-1, ...) and makes the button visible again, so it is not left hidden mid-toggle.
	 * It does nothing if flashing never started.
	 */
	private void stopStatusFlashing() {
		if (_statusFlasher != null && !_status_button.isDisposed()) {
			final Runnable flasher = _statusFlasher;
			_statusFlasher = null;
			_status_button.getDisplay().asyncExec(() -> {
				if (!_status_button.isDisposed()) {
					_status_button.getDisplay().timerExec(-1, flasher);
					_status_button.setVisible(true);
				}
			});
		}
	}
}
