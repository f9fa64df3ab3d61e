package com.dalvinia.plugin.wpicore.view.servers;

import com.novocode.naf.swt.custom.LiveSashForm;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.MetricSetMap;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.ServerMetricDefinition;
import com.dalvinia.datamodel.metrics.operation.MetricStorageService;
import com.dalvinia.datamodel.metrics.operation.TestCollectionLiveService;
import com.dalvinia.plugin.wpicore.selections.ResultsSelection;
import com.dalvinia.plugin.wpicore.view.engines.SingleMetricMultipleSetsChartPanel;
import com.dalvinia.plugin.wpicore.view.selection.WPSelectionView;
import com.dalvinia.servers.ServerMonitor;
import com.dalvinia.servers.ServerMonitorConfiguration;
import com.dalvinia.servers.ServerMonitorConfigurationListener;
import com.dalvinia.servers.ServerMonitorConfigurationManager;
import com.dalvinia.servers.ServerMonitorListener;
import com.dalvinia.servers.ServerMonitorManager;
import com.dalvinia.swt.BorderLayout;
import com.dalvinia.swt.async.AsyncUpdater;
import com.dalvinia.util.LengthyOperationException;

import java.util.List;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/** Show the state of servers involved in the loadtest and allow management of the server monitors.
Basic structure here is identical to the other graph-based views - 
1. Implement createView.
2. createView creates a top-level body with a horizontal sashform
3. In the left sash area, create a table viewer and then create buttons under it.
4. In the right sash area, create a container of a single type, and then create individual 
graph pane objects in that container which will all display the same type of information but for
different servers.

The table viewer itself is implemented in the ServerTable class.  Tables and tree type data
varies in what should be displayed according to whether the display is live or historical.  In order
to accomplish this, set the live/historical state in the ServerTable so that it can set up whatever
tree data provider it needs.
  */
public class ServersView extends WPSelectionView
{
	/** Unique ID for this view. */
	public static final String ID = "com.dalvinia.plugin.wpicore.view.servers.ServersView";
	private SingleMetricMultipleSetsChartPanel _chart_area1;
	private SingleMetricMultipleSetsChartPanel _chart_area2;

	/** Construct the view.  Registers a configuration listener. */
	public ServersView()
	{
		// This is removed again in dispose(). Callbacks that arrive before createView have no
		// table to refresh.
		ServerMonitorConfigurationManager.INSTANCE.addListener (_config_manager_listener);
	}

	@Override
	public String getToolTipForTitle()
	{
		return TextFactory.getText ("ServersView.tooltip");
	}

	/** Create a button with layout information and text described by a linked resource key and return it. */
	private static Button createButton (final Composite a_parent, final String a_name_key)
	{
		Button b = new Button (a_parent, SWT.PUSH);
		b.setText (TextFactory.getText (a_name_key));
		b.setLayoutData (new GridData (SWT.FILL, SWT.FILL, false, false));
		return b;
	}

	/** Create the view and return the top control. */
	@Override
	public Control createView (final Composite a_parent)
	{
		LiveSashForm body = new LiveSashForm (a_parent, SWT.HORIZONTAL);

		Composite left_column = new Composite (body, SWT.BORDER);
		BorderLayout left_column_layout = new BorderLayout (0, 3);
		left_column_layout.setInsets (0, 2);
		left_column.setLayout (left_column_layout);

		_content_descriptor = new Label (left_column, SWT.LEFT);
		_content_descriptor.setLayoutData (BorderLayout.NORTH);

		_server_table = new ServerTable (left_column, this);
		_server_table.setLayoutData (BorderLayout.CENTER);

		Composite button_area = new Composite (left_column, SWT.NONE);
		button_area.setLayoutData (BorderLayout.SOUTH);
		button_area.setLayout (new GridLayout (5, /*make cols equal width */false));

		Button add = createButton (button_area, "Add...");
		add.addSelectionListener (new SelectionAdapter()
		{
			/* @see org.eclipse.swt.events.SelectionAdapter#widgetSelected(org.eclipse.swt.events.SelectionEvent) */
			@Override
			public void widgetSelected (SelectionEvent a_ev)
			{
				ServerMonitorAddDialog.open (((Control) a_ev.widget).getShell());
			}
		});

		Button delete = createButton (button_area, "Remove");
		ServerSelectionHelper remover = new ConfigurationRemover (delete, _server_table);
		Button upgrade = createButton (button_area, "Upgrade...");
		ServerSelectionHelper upgrader = new ServerAgentUpgradeOption (upgrade, _server_table);
		// These buttons are enabled only through refreshSelectionButtons, based on whether the
		// current provider is modifiable.
		_selection_helpers = new ServerSelectionHelper[] { remover, upgrader };

		_show_live = new Button (button_area, SWT.CHECK);
		_show_live.setText (TextFactory.getText ("ServersView.show_live"));
		_show_live.setSelection (true);
		_show_live.addSelectionListener (new SelectionAdapter()
		{
			@Override
			public void widgetSelected (final SelectionEvent a_ev)
			{
				// Unchecking shows the historical selection when there is one. Checking the box,
				// or unchecking it with nothing selected, falls back to the live server list.
				if (_show_live.getSelection() == false && _selected_provider != null)
					setTableProvider (_selected_provider);
				else
				{
					resetLiveStatList();
				}
			}
		});
		// Grabbing the spare horizontal space and aligning to the end pushes the checkbox to the
		// right edge.
		_show_live.setLayoutData (new GridData (SWT.END, SWT.FILL, true, false));

		_graph_parent = new Composite (body, SWT.BORDER);
		FillLayout right_column_layout = new FillLayout (SWT.VERTICAL);
		right_column_layout.marginHeight = 3;
		right_column_layout.marginWidth = 3;
		_graph_parent.setLayout (right_column_layout);
		// The two charts are stacked vertically: CPU percent on top, memory percent below. Each
		// chart plots one series per server set.
		_chart_area1 = new SingleMetricMultipleSetsChartPanel(
				_graph_parent, PredefinedMetricDefinition.CPU_PCT);
		_chart_area2 = new SingleMetricMultipleSetsChartPanel (
				_graph_parent, PredefinedMetricDefinition.MEMORY_PCT);

		// The table column gets 5/9 of the width and the charts get 4/9.
		body.setWeights (new int[]
		{ 5, 4 });

		// The enabler registers with the monitor manager in its own constructor. It unregisters
		// only when a_parent is disposed, not in dispose().
		_modifier = new ModificationEnabler (add);
		a_parent.addDisposeListener (_modifier);

		_server_table.getViewer().addPostSelectionChangedListener (new ISelectionChangedListener()
		{
			/** Simply updates the buttons underneath the table. */
			@Override
			public void selectionChanged (final SelectionChangedEvent a_event)
			{
				refreshSelectionButtons();
			}
		});

		getViewSite().getActionBars().getToolBarManager().add(
				new ShowAgentLogAction (_server_table));

		// The first provider is installed asynchronously, so the table is empty until the UI
		// thread runs the update.
		resetLiveStatList();
		return body;
	}

	@Override
	public String getHelpContextId()
	{
		return "com.dalvinia.analyzer.help.servers_view";
	}

	/** Dispose all UI elements.
	@see com.dalvinia.plugin.wpicore.view.selection.WPSelectionView#dispose() */
	@Override
	public void dispose()
	{
		ServerMonitorConfigurationManager.INSTANCE.removeListener (_config_manager_listener);
		// Detach the provider before dropping the table. Once _server_table is null, isDisposed()
		// reports true.
		_server_table.setProvider (null);
		_server_table = null;
		_graph_parent = null;
		_chart_area1 = null;
		_chart_area2 = null;
		_modifier = null;
		_selected_provider = null;
		_show_live = null;
		_content_descriptor = null;
		super.dispose();
	}

	/** Return true once the view has been disposed. */
	public boolean isDisposed()
	{
		// This is also true before createView has run.
		if (_server_table == null)
			return true;
		return false;
	}

	/** Return true if the current table provider is a live one. */
	public boolean isLive()
	{
		return _server_table._table_data_provider instanceof LiveTableProvider;
	}

	/** Set the current table provider, which may involve changing its contents and setting view behavior. */
	public void setTableProvider (final ServerTableProvider a_provider)
	{
		// Every later step here reads _server_table._table_data_provider, so the provider has to
		// be installed first. a_provider must not be null, because its class and its result are
		// read on the next line.
		_server_table.setProvider (a_provider);
		// The resource key is built from the provider's class name, e.g.
		// "ServersView.table_contents_HistoricalTableProvider", with the result name as its
		// argument. Each provider class needs such a key.
		_content_descriptor.setText (TextFactory.getText ("ServersView.table_contents_"
				+ a_provider.getClass().getSimpleName(), new Object[] { a_provider._result.getName() }));
		updateLiveState();
		_modifier.run();
		replotCharts();
		showContent();
	}

	/** Change the selection button state (enabled/active/etc.) to reflect whether it makes sense
	to perform these functions. */
	void refreshSelectionButtons()
	{
		boolean modifiable = _server_table._table_data_provider.isModifiable();
		for (ServerSelectionHelper helper : _selection_helpers)
			helper.updateEnableState (modifiable);
	}

	/** Replot all server chart areas and data. */
	void replotCharts()
	{
		LoadtestResult result = _server_table._table_data_provider._result;
		boolean islive = isLive();
		// A live provider with "show live" unchecked plots no server sets: set_defs stays null and
		// the charts get null definitions.
		if (islive && _show_live.getSelection() == false)
			result = null;
		// The set map and the server definitions are read under the storage lock, so the charts
		// see one consistent snapshot while metrics are being stored.
		synchronized (MetricStorageService.getModificationLock())
		{
			MetricSetMap set_map = _server_table._table_data_provider.getMetricSetMap();
			MetricSetDefinition[] set_defs = null;
			if (result != null)
			{
				List<ServerMetricDefinition> subsets =
						result.getDefinition().getServerDefinition().getServerMetricDefinitions();
				set_defs = subsets.toArray (new ServerMetricDefinition [subsets.size()]);
			}
			// DIAGNOSTIC: Log what we're about to pass to the charts
			System.out.println("[ServersView] replotCharts: set_defs=" +
					(set_defs == null ? "null" : set_defs.length) +
					" islive=" + islive + " set_map=" + set_map);
			if (set_defs != null)
			{
				for (MetricSetDefinition sd : set_defs)
				{
					System.out.println("[ServersView]   def: " + sd.getName() + " setId=" + sd.getSetId() +
							" hasSet=" + (set_map.getSet(sd.getSetId()) != null) +
							" metricCount=" + sd.getDefinitionList().size());
					for (MetricDefinition md : sd.getDefinitionList())
						System.out.println("[ServersView]     metric: " + md.getName() +
								" (" + md.getId() + ") numeric=" + md.isNumeric());
				}
			}
			_chart_area1.setSelection (set_defs, set_map, islive);
			_chart_area2.setSelection (set_defs, set_map, islive);
		}
	}

	/** Update whether the view is live or historical based on whether the current tree data provider
	is the live or historical one. */
	private void updateLiveState()
	{
		if (_server_table._table_data_provider.getClass() != ConfigurableTableProvider.class)
			_show_live.setSelection (isLive());
		// The selection setting isn't really accurate if the configurable provider is used at times.
	}

	/** Reset the displayed server list according to the set of running servers. */
	void resetLiveStatList()
	{
		// A running loadtest is recognised by the active service being a
		// TestCollectionLiveService.
		switchToLiveProvider (ServerMonitorConfigurationManager.INSTANCE.getMonitorManager().getActiveService() instanceof TestCollectionLiveService);
	}

	/** Set the table data provider to the live state.  If the argument is true, use information
	from the loadtest instead of the raw configuration.
	@param a_is_loadtesting If true, indicates that a loadtest is running and the server list should
	reflect the loadtest configuration.  If false, indicates that whatever server information is
	available now should be used. */
	void switchToLiveProvider (final boolean a_is_loadtesting)
	{
		// _graph_parent is null before createView and after dispose, so calls made then are
		// dropped. The provider is built and installed on the UI thread, so monitor callbacks on
		// other threads can call this.
		if (_graph_parent != null)
			AsyncUpdater.asyncIfNotDisposed (_graph_parent, new Runnable()
			{
				@Override
				public void run()
				{
					LiveTableProvider provider;
					if (a_is_loadtesting)
						provider = new LoadtestTableProvider();
					else
						provider = new ConfigurableTableProvider();
					setTableProvider (provider);
				}
			});
	}

	/** @see com.dalvinia.plugin.wpicore.view.selection.WPSelectionView#getUpdatePendingMessage() */
	@Override
	public String getUpdatePendingMessage()
	{
		return null;
	}

	/** Shows the servers of the selected result; returns false if the selection has no result.
	@see com.dalvinia.plugin.wpicore.view.selection.WPSelectionView#showSelection(java.lang.Object) */
	@Override
	public boolean showSelection (final Object a_id) throws LengthyOperationException
	{
		// validateId accepts only ResultsSelection, so this cast holds for ids that pass it.
		final ResultsSelection rs = (ResultsSelection) a_id;
		LoadtestResult results = rs.getResult();
		if (results == null)
			return false;
		// This is kept even while "show live" is checked, so unchecking later can show this result
		// without a new selection.
		_selected_provider = new HistoricalTableProvider (rs.getResult());
		if (_show_live.getSelection() == false)
			setTableProvider (_selected_provider);
		return true;
	}

	/** Clear this selection and reset to live results.
	@see com.dalvinia.plugin.wpicore.view.selection.WPSelectionView#clearSel() */
	@Override
	public void clearSel()
	{
		_selected_provider = null;
		// _show_live is null before createView and after dispose.
		if (_show_live != null && _show_live.getSelection() == false)
			resetLiveStatList();
		super.clearSel();
	}

	/** @see com.dalvinia.plugin.wpicore.view.selection.WPSelectionView#getNoDisplayMessage() */
	@Override
	public String getNoDisplayMessage()
	{
		return TextFactory.getText ("ServersView.no_display");
	}

	/**
	Live monitoring should be started as soon as the GUI has been initalized.
	@see com.dalvinia.plugin.wpicore.view.selection.WPSelectionView#showContentAtStartup() */
	@Override
	public boolean showContentAtStartup()
	{
		return true;
	}

	/** @see com.dalvinia.plugin.wpicore.view.selection.WPSelectionView#validateId(java.lang.Object) */
	@Override
	public boolean validateId (final Object a_id)
	{
		return a_id instanceof ResultsSelection;
	}

	class ModificationEnabler implements ServerMonitorListener, DisposeListener
	{
		ModificationEnabler (final Button a_button)
		{
			_button = a_button;
			_manager.addListener (this);
		}

		/* @see com.dalvinia.servers.ServerMonitorListener#activeServiceChanged
		(com.dalvinia.servers.
		ServerMonitorManager) */
		@Override
		public void activeServiceChanged (final ServerMonitorManager a_manager_changed)
		{
			// This fires on every active-service change. Each call replaces the provider with a
			// fresh live one.
			switchToLiveProvider (a_manager_changed.getActiveService() instanceof TestCollectionLiveService);
		}

		@Override
		public void sampleDefinitionChangeReceived (final ServerMonitor a_monitor)
		{
		}

		void run()
		{
			boolean modifiable = _server_table._table_data_provider.isModifiable();
			_server_table.getViewer().setAllGrayed (! modifiable);
			_button.setEnabled (modifiable);
			refreshSelectionButtons();
			// While a loadtest provider is shown, the user cannot switch away from live data.
			_show_live.setEnabled (! (_server_table._table_data_provider instanceof LoadtestTableProvider));
		}

		/* @see
		org.eclipse.swt.events.DisposeListener#widgetDisposed(org.eclipse.swt.events.DisposeEvent) */
		@Override
		public void widgetDisposed (final DisposeEvent a_ev)
		{
			_manager.removeListener (this);
		}

		private final Button _button;
		private final ServerMonitorManager _manager = ServerMonitorConfigurationManager.INSTANCE.getMonitorManager();
	}

	private ModificationEnabler _modifier = null;
	// The parent of the chart area where the graphs are displayed.
	volatile Composite _graph_parent = null;
	/** The server table in the left column. */
	ServerTable _server_table = null;
	/** Tree data provider for historical statistics (contrast with live.) */
	HistoricalTableProvider _selected_provider = null;
	/** Flag for whether to show live or historical servers (if available). */
	Button _show_live = null;
	/** Text widget on the left showing which servers are listed. */
	Label _content_descriptor = null;
	// Helper objects for the address table selections.
	ServerSelectionHelper[] _selection_helpers = null;

	/** Listens for changes to the server list to update the tree's contents as needed. */
	final ServerMonitorConfigurationListener _config_manager_listener = new ServerMonitorConfigurationListener()
	{
		@Override
		public void configurationAdded (final ServerMonitorConfiguration a_config)
		{
			// Configuration callbacks can arrive on any thread, so table work is posted to the UI
			// thread. It is skipped once the table is disposed.
			AsyncUpdater.asyncIfNotDisposed (_server_table, new Runnable()
			{
				@Override
				public void run()
				{
					_server_table.refreshList();
				}
			});
		}

		@Override
		public void configurationStateChanged (final ServerMonitorConfiguration a_config)
		{
			// DIAGNOSTIC: log when the config state changes
			System.out.println("[ServersView] configurationStateChanged fired, config=" + a_config);
			AsyncUpdater.asyncIfNotDisposed (_server_table, new Runnable()
			{
				@Override
				public void run()
				{
					System.out.println("[ServersView] refreshList + replotCharts executing on UI thread");
					_server_table.refreshList();
					// Only live providers subscribe to the CloudWatch sets. Replotting after the
					// refresh lets the charts pick up sets added by this state change.
					if (_server_table._table_data_provider instanceof LiveTableProvider)
						((LiveTableProvider) _server_table._table_data_provider).subscribeCloudWatchSets();
					replotCharts();
				}
			});
		}

		@Override
		public void configurationRemoved (final ServerMonitorConfiguration a_config)
		{
			AsyncUpdater.asyncIfNotDisposed (_server_table, new Runnable()
			{
				@Override
				public void run()
				{
					_server_table.refreshList();
				}
			});
		}
	};
}
