/*
 * Builds the engine view: a left column with content and status labels, the engine table and a
 * button bar, and a right column with two metric charts. The table's data comes from one
 * EngineDataProvider at a time. While "show live" is checked this is a live provider:
 * LoadtestDataProvider during a load test, otherwise ConfigurableDataProvider. When it is
 * unchecked and a result is selected, a HistoricalDataProvider is used instead. Provider switches,
 * chart rebuilds and status-text refreshes are queued on the display thread and coalesced by
 * shared flags. Listeners added on LoadtestController and EngineConfigurationManager are removed
 * on table disposal and in dispose.
 */
package com.dalvinia.plugin.wpicore.view.engines;

import com.novocode.naf.swt.custom.LiveSashForm;
import com.webperfcenter.process.ProcessEvent;
import com.webperfcenter.process.iProcessListener;
import com.webperfcenter.trainer.controller.LoadtestController;
import com.webperfcenter.trainer.controller.engines.CloudEngineConfiguration;
import com.webperfcenter.trainer.controller.engines.EngineActivationListener;
import com.webperfcenter.trainer.controller.engines.EngineConfiguration;
import com.webperfcenter.trainer.controller.engines.EngineConfigurationManager;
import com.webperfcenter.trainer.controller.engines.EngineTestManager;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.MetricSetMap;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.EngineMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.operation.MetricStorageService;
import com.dalvinia.plugin.wpicore.dialogs.CommandDialog;
import com.dalvinia.plugin.wpicore.dialogs.MultiDetailedErrorDialog;
import com.dalvinia.plugin.wpicore.portal.EntitlementGate;
import com.dalvinia.plugin.wpicore.portal.FeatureGate;
import com.dalvinia.plugin.wpicore.portal.FeatureGateDialog;
import com.dalvinia.plugin.wpicore.selections.ResultsSelection;
import com.dalvinia.plugin.wpicore.view.selection.WPSelectionView;
import com.dalvinia.privilege.PrivilegeCheckResult;
import com.dalvinia.privilege.PrivilegeManager;
import com.dalvinia.swt.BorderLayout;
import com.dalvinia.util.DetailedError;

import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.UnmarshalException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.SameShellProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;

/**
 * This view provides a unified display of engine status. It may be configured
 * to show either the engines that would be used in a test, or to show which
 * engines were used in an existing test.
 *
 */
public class EnginesView extends WPSelectionView {	
	public static final String ID = "com.dalvinia.plugin.wpicore.view.engines.EnginesView";

	/**
	 * The table must exist before the button bar, the actions and rebuildLiveStatistics, because
	 * each of them reads _table (its helpers, its display or its provider).
	 */
	@Override
	public synchronized Control createView(Composite parent) {
		LiveSashForm body = new LiveSashForm(parent, SWT.HORIZONTAL);
		
		Composite left_column = new Composite(body, SWT.BORDER);
		BorderLayout left_column_layout = new BorderLayout(0,3);
		left_column_layout.setInsets(0, 2);
		left_column.setLayout(left_column_layout);
		
		Composite text_bar = new Composite(left_column,SWT.NONE);
		text_bar.setLayout(new GridLayout(2,true));
		text_bar.setLayoutData(BorderLayout.NORTH);
		_content_text = new Label(text_bar, SWT.LEFT);
		_content_text.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,true));
		_status_text = new Label(text_bar, SWT.RIGHT);
		_status_text.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,true));
		
		_table = new EngineTable(this);
		Table t = _table.createTable(left_column);
		t.setLayoutData(BorderLayout.CENTER);
		
		createButtonBar(left_column).setLayoutData(BorderLayout.SOUTH);
		createActions();
		
		Composite graph_parent = new Composite(body, SWT.BORDER);
		FillLayout right_column_layout = new FillLayout(SWT.VERTICAL);
		right_column_layout.marginHeight = 3;
		right_column_layout.marginWidth = 3;
		graph_parent.setLayout(right_column_layout);
		// Each panel gets null instead of a metric when more than 100 engines are enabled; the
		// count is read only here, so enabling engines later does not change which panels draw.
		_chart_area1 = new SingleMetricMultipleSetsChartPanel(graph_parent, tooManyEngines() ? null : PredefinedMetricDefinition.CPU_PCT);
		_chart_area2 = new SingleMetricMultipleSetsChartPanel(graph_parent, tooManyEngines() ? null : PredefinedMetricDefinition.VM_MEMORY_PCT);
		
		// _provider_refresh_loadtesting is still null here, so this first call never returns early
		// and always queues the initial live provider.
		rebuildLiveStatistics();
		// LiveToggle registers itself with LoadtestController in its constructor; disposing the
		// table unregisters it.
		t.addDisposeListener(new LiveToggle());
		body.setWeights(new int[] {4, 2});
		
		// The instance is kept so dispose can remove exactly this listener.
		_engine_listener = createEngineListener();
		EngineConfigurationManager.INSTANCE.addListener(_engine_listener);
		
		// Returns top level of the EnginesView.
		return body;
	}
	
	/**
	 * This determines whether to draw charts.
	 * @return true if more than 100 engines are enabled.
	 */
	private boolean tooManyEngines() {
		// The test is strictly greater than 100, so exactly 100 enabled engines still get charts.
		int enabled_engines = EngineConfigurationManager.INSTANCE.getNumberEnabledEngines();
		if (enabled_engines>100)
			return true;
		else
			return false;
	}
	
	private void createActions() {
		IToolBarManager toolbar = getViewSite().getActionBars().getToolBarManager();
		toolbar.add(new ShowEngineLogAction(_table));
	}
	
	@Override
	public String getHelpContextId() {
		return "com.dalvinia.analyzer.help.engines_view"; 
	}

	private Composite createButtonBar(Composite parent) {
		// The parameter is reused for a new inner composite; that inner composite is what gets
		// returned, and the caller places it at SOUTH.
		parent = new Composite(parent, SWT.NONE);
		// Seven unequal columns, one for each control added below: add, remove, configure,
		// upgrade, command, distributor picker and show-live.
		parent.setLayout(new GridLayout(7,false));

		final int GDS = GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_FILL;

		_add_button = new Button(parent, SWT.PUSH);
		_add_button.setText(TextFactory.getText("EngineView.add_engine"));
		_add_button.setLayoutData(new GridData(GDS));
		_add_button.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				Shell shell = e.widget.getDisplay().getActiveShell();
				
				// Entitlement is confirmed first, then remote-engine privileges are checked; on
				// refusal the feature-gate dialog is shown and privileges are read again after it
				// returns, and the add dialog opens only if that second check allows it.
				EntitlementGate.ensureEntitlementConfirmed(shell);
				PrivilegeCheckResult privilege_result =
					PrivilegeManager.getInstance().checkRemoteEnginePrivileges();
				
				if (!privilege_result.isAllowed()) {
					FeatureGateDialog.open(shell, FeatureGate.CLOUD_LOAD_GENERATION);
					// Check privileges again.
					privilege_result =
						PrivilegeManager.getInstance().checkRemoteEnginePrivileges();
					
					if (!privilege_result.isAllowed())
						return;
				}
				
				new AddEngineDialog(shell).open();
			}
		});

		_remove_button = new Button(parent, SWT.PUSH);
		_remove_button.setText(TextFactory.getText("Remove"));
		_remove_button.setLayoutData(new GridData(GDS));

		_remove_button.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// This button is enabled only through updateSelectionModifiers, when rows are
				// selected and the current provider allows removal.
				_table.removeSelectedEngines();
			}
		});

		Button configure_button = new Button(parent, SWT.PUSH);
		configure_button.setText(TextFactory.getText("EngineView.configure_engines"));
		configure_button.setLayoutData(new GridData(GDS));
		// The configure and upgrade buttons are driven by helper objects; their enabled state is
		// pushed through updateEnableState from updateSelectionModifiers.
		_configurator = new EngineConfigurator(configure_button, _table);
		
		Button upgrade_button = new Button(parent, SWT.PUSH);
		upgrade_button.setText(TextFactory.getText("Upgrade"));
		upgrade_button.setLayoutData(new GridData(GDS));
		_upgrader = new EngineUpgradeOption(upgrade_button, _table);
		
		final Button command_button = new Button(parent, SWT.PUSH);
		command_button.setText(TextFactory.getText("EnginesView.command.Send_Command..."));
		command_button.setLayoutData(new GridData(GDS));
		
		command_button.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				Object[] command = CommandDialog.getCommand(
					new SameShellProvider(command_button),
					TextFactory.getText("EnginesView.command.title"),
					new String[] {"runGC","resetErrorLimiter [#full] [#partial]","setMaximumCapacity [#users]","setGlobalVariable [key] [value]"}
				);
				// A null result means the dialog was cancelled, and nothing is sent.
				if (command == null)
					return; // cancelled
				Debug.log.out("Command is: " + Arrays.asList(command));
				// The selection is captured once when the button is pressed; the per-engine action
				// below compares each engine against this snapshot.
				final List<? extends Object> selected_engines = ((StructuredSelection)_table.getViewer().getSelection()).toList();
				// doToEachEngine hands every engine of the running test to this action, which
				// sends the command only when the engine's configuration is in the captured
				// selection and logs a skip otherwise.
				EngineTestManager.PerEngineAction per_engine_action = new EngineTestManager.PerEngineAction() {
					@Override
					public void call(EngineTestManager.EngineCallResult result)
							throws RemoteException, NotBoundException {
						if (selected_engines.contains(result._engine_monitor.getConfiguration()))
							Debug.log.out("Sending: " + Arrays.asList(command) + " to " + result._engine_monitor);
						else {
							Debug.log.out("Skipped sending command to :" + result._engine_monitor.toString() + " because it did not seem to match a selection in the UI.");
							return;
						}

						Object response;
						// Any exception from receiveCommand is caught and only logged, so it does
						// not leave call.
						try {
							response = result._engine_monitor.getEngine().receiveCommand(command);
							Debug.log.out("" + response);
						} catch (Exception ex) {
							Debug.log.out("" + ex);
						}
					}
				};
				
				// Without a test manager the command is not sent anywhere; the case is only
				// logged.
				if (EngineConfigurationManager.INSTANCE.getPlaybackManager().getTestManager() != null)
					EngineConfigurationManager.INSTANCE.getPlaybackManager().getTestManager().doToEachEngine(per_engine_action,null,EngineTestManager.DEFAULT_PARALLELISM);
				else
					Debug.log.out("Not running a test.");
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent arg0) {
				// A default selection is treated the same as a click.
				this.widgetSelected(arg0);
			}			
		});
		
		new UserDistributorPicker().createControl(parent).setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

		_show_live_button = new Button(parent, SWT.CHECK);
		_show_live_button.setText(TextFactory.getText("EngineView.show_live"));
		_show_live_button.setLayoutData(new GridData(SWT.END,SWT.FILL,true,false));
		// The checkbox starts checked, so the view opens on live data.
		_show_live_button.setSelection(true);
		_show_live_button.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// When unchecked with a historical result selected, the current provider is told
				// about the reset and the historical one is shown. In every other case (checked,
				// or unchecked with nothing selected) live statistics are rebuilt.
				if (!(((Button)e.widget).getSelection()) && _selected_provider != null) {
					// Single selection active
					notifyProviderOfReset();
					setDataProvider(_selected_provider);
				} else {
					rebuildLiveStatistics();
				}
			}
		});
		
		return parent;
	}

	/**
	 * Creates a detailed error from the supplied exception.
	 * @param t the exception that occurred.
	 * @param name the name of the engine that produced the error, for rendering in the form.
	 * @return the error describing the connection failure.
	 */
	public static DetailedError connectionError(Throwable t, String name) {
		// The cause chain is followed to its root, except that the walk stops at an
		// UnmarshalException whose cause is a ClassNotFoundException. For
		// RemoteException→UnmarshalException→ClassNotFoundException, t stops at the
		// UnmarshalException with t2 non-null, so a solution is set but no detailed description.
		// For RemoteException→ConnectException, t ends at ConnectException with t2 null, so its
		// message becomes the detail and no solution is set.
		Throwable t2;
		while ((t2 = t.getCause()) != null
				&& !(t instanceof UnmarshalException && t2 instanceof ClassNotFoundException)) {
			t = t2;
		}

		DetailedError e = new DetailedError(TextFactory.getText("EngineView.error_short_message"));
		e.setLongDescription(TextFactory.getText("EngineView.error_message", new Object[] {name}));
		e.setTitle(TextFactory.getText("EngineView.error_title"));
		
		if (t2 == null)
			e.setDetailedDescription(t.getLocalizedMessage());
		
		if (t instanceof UnmarshalException)
			e.setSolution(TextFactory.getText("EngineView.incompatible_version_solution", new Object[] {name}));

		return e;
	}


	
	@Override
	public String getNoDisplayMessage() {
		return TextFactory.getText("EngineView.no_selection");
	}

	@Override
	public String getToolTipForTitle() {
		return TextFactory.getText("EngineView.title_tooltip");
	}

	/**
	 * The total counts every element; only EngineConfiguration elements that are enabled add to
	 * the second number. For example, 5 elements with 3 enabled configurations format as {5, 3}.
	 * "-/-" covers the time before createView and after dispose.
	 */
	private String getStatusText() {
		if (_table == null)
			return "-/-";
		
		Object[] elems = _table._provider.getElements();
		int count = elems.length;
		int enabled_count = 0;
		for (Object o : elems) {
			if ((o instanceof EngineConfiguration)) {
				EngineConfiguration elem = (EngineConfiguration)o;
				if (elem.isEnabled())
					enabled_count++;
			}
		}
		return TextFactory.getText("EngineView.engine_status", new Object[] { count, enabled_count } );
	}
	
	private void setStatusText(final String s) {
		// The label is null after dispose, so late queued updates are ignored.
		if (_status_text != null)
			_status_text.setText(s);
	}
	

	@Override
	public boolean validateId(Object o) {
		// showSelection casts without checking, relying on this test having accepted only
		// ResultsSelection.
		return o instanceof ResultsSelection;
	}

	@Override
	public boolean showSelection(Object o) {
		// A null result is rejected. Otherwise the historical provider is always remembered, but
		// it is shown at once only when show-live is unchecked; if checked, it waits in
		// _selected_provider until the box is unchecked.
		ResultsSelection rs = (ResultsSelection)o;
		LoadtestResult result = rs.getResult();
		
		if (result == null)
			return false;
		
		_selected_provider = new HistoricalDataProvider(result);
		if (!_show_live_button.getSelection()) {
			notifyProviderOfReset();
			setDataProvider(_selected_provider);
		}
		return true;
	}
	
	@Override
	public synchronized void clearSel()
	{
		// The remembered selection is dropped; if historical data is currently displayed, the view
		// falls back to live statistics.
		_selected_provider = null;
		if (_table != null && _table._provider.getDataProvider() instanceof HistoricalDataProvider) {
			// Single selection active
			notifyProviderOfReset();
			rebuildLiveStatistics();
		}
		super.clearSel();
	}

	@Override
	public String getUpdatePendingMessage() {
		return null;
	}

	/**
	 * Called when a provider attaches: show-live follows test_changeable, Add follows
	 * engines_modifiable, and the selection-dependent buttons and the status text are recomputed.
	 */
	void setModifiable(boolean engines_modifiable, boolean test_changeable) {
		_show_live_button.setEnabled(test_changeable);
		_add_button.setEnabled(engines_modifiable);
		_modifiable = engines_modifiable;
		updateSelectionModifiers();
		setStatusText(getStatusText());
	}

	void hasElementsSelected(boolean hasSelection) {
		_has_selection = hasSelection;
		updateSelectionModifiers();
	}

	/**
	 * Remove needs a selection and a provider whose allowEngineRemoval is true; configure and
	 * upgrade need a selection and the modifiable flag.
	 */
	void updateSelectionModifiers() {
		boolean removable = _has_selection;
		if (removable) {
			EngineDataProvider edp = _table._provider.getDataProvider();
			// Historic data is read-only
			removable = edp != null && edp.allowEngineRemoval();
		}
		_remove_button.setEnabled(removable);

		boolean b = _has_selection & _modifiable;
		_upgrader.updateEnableState(b);
		_configurator.updateEnableState(b);
	}

	/**
	 * Tells the current provider that a replacement is scheduled; before the first provider is set
	 * there is nothing to notify.
	 */
	void notifyProviderOfReset() {
		EngineDataProvider edp = _table._provider.getDataProvider();
		if (edp != null)
			edp.resetScheduled();
	}
	
	void rebuildLiveStatistics() {
		rebuildLiveStatistics(LoadtestController.getInstance().isActive());
	}

	/**
	 * _provider_refresh_loadtesting holds the pending state, or null when no rebuild is queued,
	 * and is guarded by the LiveDataProvider.class lock. A call is dropped only when the same
	 * state is already pending. A different state overwrites the pending value and queues another
	 * runnable; the first runnable to run applies the latest value and clears it, and later
	 * runnables find null and return. For example, calling with true and then false before the UI
	 * thread runs installs only a ConfigurableDataProvider.
	 */
	void rebuildLiveStatistics(boolean is_loadtesting) {
		synchronized(LiveDataProvider.class) {
			if (Boolean.valueOf(is_loadtesting).equals(_provider_refresh_loadtesting))
				return;
			
			_provider_refresh_loadtesting = is_loadtesting;
			notifyProviderOfReset();
		}

		// The provider is set asynchronously; only the most recently scheduled state is applied.
		_table.getDisplay().asyncExec(new Runnable() {
			@Override
			public void run() {
				Boolean scheduled_rebuild_state;
				synchronized(LiveDataProvider.class) {
					scheduled_rebuild_state = _provider_refresh_loadtesting;
					_provider_refresh_loadtesting = null;
				}
				
				if (scheduled_rebuild_state == null)
					return;
				showMessage();

				LiveDataProvider provider;
				if (scheduled_rebuild_state)
					provider = new LoadtestDataProvider();
				else
					provider = new ConfigurableDataProvider();

				setDataProvider(provider);
			}
		});
	}
	
	/**
	 * The table gets the provider first, then a chart rebuild is queued. The content label key is
	 * built from the provider's class name, for example
	 * "EngineView.display_content_HistoricalDataProvider" with the result's name, so each provider
	 * class needs such a text. edp must be non-null.
	 */
	void setDataProvider(EngineDataProvider edp) {
		_table._provider.setDataProvider(edp);
		rebuildCharts();
		
		_content_text.setText(TextFactory.getText("EngineView.display_content_" + edp.getClass().getSimpleName(), new Object[] { edp._result.getName() }));
		showContent();
	}

	void resetChartSelection() {
		// The flag is cleared before reading, so a rebuild requested while this runs queues
		// another pass.
		_charts_need_rebuild.set(false);
		EngineDataProvider edp = _table._provider.getDataProvider();
		LoadtestResult result = edp._result;
		// For ConfigurableDataProvider with show-live unchecked, the result is dropped and the
		// charts get null set definitions; otherwise they get the engine subsets of the result.
		if (edp.getClass() == ConfigurableDataProvider.class && !_show_live_button.getSelection())
			result = null;
		boolean islive = edp instanceof LiveDataProvider;
		
		// The metric set map is read and both charts are updated under the metric storage
		// modification lock.
		synchronized (MetricStorageService.getModificationLock()) {
			MetricSetMap set_map = edp.getMetricSetMap();

			MetricSetDefinition[] set_defs = null;
			if (result != null) {
				List<? extends EngineMetricSetDefinition> subsets = result.getDefinition().getEngineDefinition().getSubsets();
				set_defs = new MetricSetDefinition[subsets.size()];
				subsets.toArray(set_defs);
			}
			_chart_area1.setSelection(set_defs,set_map,islive);
			_chart_area2.setSelection(set_defs,set_map,islive);
		}
	}

	void rebuildCharts() {

		// Only the first request since the last reset queues a runnable; later requests are
		// absorbed until resetChartSelection clears the flag.
		if (!_charts_need_rebuild.getAndSet(true)) {
			_table.getDisplay().asyncExec(new Runnable() {
				
				@Override
				public void run() {
					resetChartSelection();
				}
			});
		}
	}

	/**
	 * Acts on process events only when the type changes. Type 1 rebuilds with loadtesting true.
	 * Type 2 rebuilds with false, but only once percent finished reaches 100. A type-2 event below
	 * 100 returns before _last_type is recorded, so a later type-2 event at 100 still acts. Other
	 * types only update _last_type.
	 */
	class LiveToggle implements DisposeListener,iProcessListener {		
		LiveToggle () {
			LoadtestController.getInstance().addListener(LiveToggle.this);
		}
		@Override public void update(ProcessEvent evt) {
			int type = evt.getType();
			if (type == _last_type)
				return;
			switch(type) {
			case 2:
				if (evt.getPercentFinished() < 100)
					return;
				// fall through
			case 1:
				rebuildLiveStatistics(type == 1);
				break;
			}
			_last_type = type;
		}

		@Override
		public void widgetDisposed(DisposeEvent arg0) {
			LoadtestController.getInstance().removeListener(LiveToggle.this);
		}
		private int _last_type = 3;
	}

	@Override
	public void dispose() {
		// Uses the same monitor as createView and clearSel. Clearing _provider_refresh_loadtesting
		// makes a still-queued rebuild runnable find null and return.
		synchronized (EnginesView.this) {
			notifyProviderOfReset();
			EngineConfigurationManager.INSTANCE.removeListener(_engine_listener);
			EngineConfigurationManager.scheduleSave();

			_table._provider.setDataProvider(null);
			_table = null;

			_provider_refresh_loadtesting = null;
			_add_button = null;
			_remove_button = null;
			_show_live_button = null;
			_chart_area1 = _chart_area2 = null;
			_upgrader = _configurator = null;
			_content_text = _status_text = null;
			_engine_listener = null;
		}
		super.dispose();
	}

	/**
	 * This dialog is static and shared by all callers. A queued runnable reuses it while its shell
	 * is alive, or opens a new non-blocking one, then appends the error, so several errors collect
	 * in one dialog.
	 */
	private static MultiDetailedErrorDialog _error_dialog = null;
	@Deprecated
	public static void submitError(final Shell shell,final DetailedError e) {
		shell.getShell().getDisplay().asyncExec(new Runnable() {
			@Override
			public void run() {
				if (_error_dialog == null || _error_dialog.getShell() == null || _error_dialog.getShell().isDisposed()) {
					_error_dialog = new MultiDetailedErrorDialog(shell);
					_error_dialog.setBlockOnOpen(false);
					_error_dialog.open();
				}
				_error_dialog.addError(e);
			}
		});
	}

	/**
	 * Every engine event only schedules a coalesced status-text refresh.
	 */
	private EngineActivationListener createEngineListener() {
		return new EngineActivationListener() {
			@Override public void engineConfigurationAdded(
					EngineConfiguration config) {
				updateStatusText();
			}
			@Override public void engineActivationStateChanged(
					EngineConfiguration config) {
				updateStatusText();
			}
			@Override public void engineForcablyDisabled(EngineConfiguration config,
					EngineMetricSetDefinition definition, Exception e) {
				updateStatusText();
			}
			@Override public void engineConfigurationRemoved(
					EngineConfiguration config) {
				updateStatusText();
			}
			@Override public void engineAutoActivationFailed(
					EngineConfiguration config, Exception e) {
				updateStatusText();
			}
			@Override public void engineConfigurationStateChanged(CloudEngineConfiguration config) {
				updateStatusText();
			}
			@Override public void engineConfigurationStateChangeFailed(
					CloudEngineConfiguration config, Exception e) {
				updateStatusText();
			}
		};
	}

	/**
	 * Coalesces bursts of engine events into one UI refresh; the flag is reset before the text is
	 * read, so an event arriving during the refresh queues another.
	 */
	private AtomicBoolean status_text_update_pending = new AtomicBoolean(false);
	private void updateStatusText() {
		if (status_text_update_pending.compareAndSet(false, true)) {
			_table.getDisplay().asyncExec(new Runnable() {
				@Override
				public void run() {
					status_text_update_pending.set(false);
					setStatusText(getStatusText());
				}
			});
		}
	}

	Boolean _provider_refresh_loadtesting = null;
	private boolean _has_selection = false;
	private boolean _modifiable = false;
	private Button _add_button,_remove_button;
	Button _show_live_button;


	private SingleMetricMultipleSetsChartPanel _chart_area1,_chart_area2;
	EngineTable _table = null;

	/**
	 * Holds the last historical selection while show-live stays checked, so unchecking can show
	 * it.
	 */
	HistoricalDataProvider _selected_provider = null;

	private EngineSelectionHelper _configurator = null, _upgrader = null;
	private Label _content_text = null, _status_text = null;

	private EngineActivationListener _engine_listener = null;
	private AtomicBoolean _charts_need_rebuild = new AtomicBoolean(false);
}
