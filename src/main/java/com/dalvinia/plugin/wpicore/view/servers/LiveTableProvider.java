/*
 * Supplies the rows and cell text for a server table that shows live monitoring data. The rows are
 * monitor configurations plus any CloudWatch server definitions in `_result` that no configuration
 * claims by name. Metric cells take their value from the latest sample of the metric set tied to
 * each row, which is looked up by set id in the live service's set map. `attachTo` creates the
 * cell updater and the resubscriber and subscribes them to each row's set, and `detachFrom` undoes
 * this. `completeDetachment` releases the background operation that `attachTo` requested. New
 * samples and definition changes schedule coalesced refreshes on the UI thread.
 */
package com.dalvinia.plugin.wpicore.view.servers;

import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricSetListener;
import com.dalvinia.datamodel.metrics.MetricSetMap;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.ServerMetricDefinition;
import com.dalvinia.datamodel.metrics.operation.LiveMetricService;
import com.dalvinia.datamodel.metrics.renderers.PlainContext;
import com.dalvinia.plugin.wpicore.resource.StorageInputAdapter;
import com.dalvinia.servers.CloudWatchServerMonitorConfiguration;
import com.dalvinia.servers.HttpServerMonitorConfiguration;
import com.dalvinia.servers.RemoteAgentServerMonitorConfiguration;
import com.dalvinia.servers.ServerMonitor;
import com.dalvinia.servers.ServerMonitorConfiguration;
import com.dalvinia.servers.ServerMonitorConfigurationManager;
import com.dalvinia.servers.ServerMonitorListener;
import com.dalvinia.servers.ServerMonitorManager;
import com.dalvinia.servers.ServerMonitorType;
import com.dalvinia.swt.async.AsyncUpdater;
import com.dalvinia.util.Duration;
import com.dalvinia.util.Version;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IEditorInput;

abstract class LiveTableProvider extends ServerTableProvider
{
	protected LiveTableProvider()
	{
		this(ServerMonitorConfigurationManager.INSTANCE);
	}

	protected LiveTableProvider(final ServerMonitorConfigurationManager manager)
	{
		// The service is fixed at construction to whichever one the monitor manager has active at
		// that moment.
		this(manager.getMonitorManager().getActiveService(),
				manager);	
	}

	protected LiveTableProvider(final LiveMetricService service,
			final ServerMonitorConfigurationManager manager)
	{
		super(service.getTest());
		_metric_service=service;
		_manager=manager;		
	}

	@Override
	public boolean areStatisticsVisible()
	{
		return true;
	}

	@Override
	public int lookupActivityId(final Object element)
	{
		// Discovered CloudWatch definitions have no active host, so they report -1.
		if (element instanceof ServerMetricDefinition)
			return -1;

		// Any element that is not a definition is cast to a configuration, so another element type
		// throws ClassCastException.
		return _manager.getMonitorManager().lookupActiveHostIndexFor ((ServerMonitorConfiguration)element);
	}
	
	@Override
	public boolean isElementEnabled(final Object element)
	{
		// Discovered definitions have no enabled flag of their own and always count as enabled.
		if (element instanceof ServerMetricDefinition)
			return true;

		return ((ServerMonitorConfiguration)element).isEnabled();
	}

	@Override
	public MetricSetMap getMetricSetMap() { return _metric_service.getLiveSetMap(); }
	
	/**
	 * Finds CloudWatch server definitions in the test result that are not
	 * already represented by a configured {@link CloudWatchServerMonitorConfiguration}
	 * and appends them to the given element list.
	 * 
	 * @param elements elements list to append discovered CloudWatch server definitions to
	 */
	protected void appendDiscoveredCloudWatchServers(final List<Object> elements)
	{
		// With no result there is nothing to discover, and the list is left unchanged.
		if (_result == null)
			return;

		// Display names of configured CloudWatch monitors. A definition with one of these names is
		// skipped because its configuration row already shows that server's data.
		final Set<String> claimed = new HashSet<>();

		for (final ServerMonitorConfiguration cfg : _manager.getConfigurations())
			if ((Object) cfg instanceof CloudWatchServerMonitorConfiguration)
				claimed.add(((CloudWatchServerMonitorConfiguration) (Object) cfg).getDisplayName());

		for (final ServerMetricDefinition def : _result.getDefinition().getServerDefinition().getServerMetricDefinitions())
		{
			if (def.serverMonitorType() != ServerMonitorType.CLOUDWATCH)
				continue;

			// A definition with no metrics would have nothing to show in any metric column.
			if (def.getNumberDefinitions() <= 0)
				continue;

			if (claimed.contains(def.getName()))
				continue;

			elements.add(def);
		}
	}

	@Override
	public String getText(final Object item, final int columnIndex)
	{
		// Discovered definitions take their own path, because they have no configuration or
		// monitor.
		if (item instanceof ServerMetricDefinition)
			return getCloudWatchText((ServerMetricDefinition)item, columnIndex);

		final ServerMonitorConfiguration config=(ServerMonitorConfiguration)item;
		
		PredefinedMetricDefinition metric=null;		
		switch (columnIndex)
		{
			case ServerTable.NAME_COLUMN:
				return config.getHost();

			case ServerTable.COLOR_COLUMN:
				return "";
				
			case ServerTable.TYPE_COLUMN:
				return config.getServerMonitorType().toLocalizedString();
	
			case ServerTable.VERSION_COLUMN:
			{
				// Stays null unless the row is a remote agent that has reported a version.
				String version=null;
				
				if (config instanceof RemoteAgentServerMonitorConfiguration)
				{
					final Version ev=((RemoteAgentServerMonitorConfiguration)config).getVersion();
					
					if (ev != null)
						version=ev.toString();
				}
				
				return version;
			}
			
			default:
				break;
		}

		// Columns past the end of the array, or with no mapped metric, yield null. For example,
		// `CPU_COLUMN` maps to `CPU_PCT`, which is then looked up in the row's sample.
		if (columnIndex < COLUMN_DEFINITIONS.length) metric=COLUMN_DEFINITIONS[columnIndex];
		if (metric == null) return null;

		// CloudWatch configs are read through the matching bridge definition
		if ((Object) config instanceof CloudWatchServerMonitorConfiguration)
		{
			// CloudWatch configurations do not read through their monitor. They read the set of
			// the definition whose name matches their display name, so no matching definition
			// means an empty cell.
			final ServerMetricDefinition bridgeDef = findCloudWatchBridgeDef((CloudWatchServerMonitorConfiguration) (Object) config);
			if (bridgeDef == null) return null;
			final IMetricSet metrics = getMetricSetMap().getSet(bridgeDef.getSetId());
			if (metrics == null) return null;

			// A negative index or a missing sample leaves the value null, and the renderer still
			// gets to render that null.
			final int def_index = bridgeDef.findDefinitionIndex(metric);
			final ISample sample = metrics.getLastSample();

			Object value = null;
			if (def_index >= 0 && sample != null)
				value = sample.getMetric(def_index);

			return metric.getRenderer().render(value, PlainContext.INSTANCE);
		}

		ServerMonitor monitor=null;
		
		// Disabled configurations are never read, even if a monitor object exists.
		if (config.isEnabled())
			monitor=config.getMonitor();
		
		if (monitor == null)
			return null;
		
		Object value=null;

		// Synchronizing on the monitor ensures that no changes to it's def can
		// occur while we're using it
		synchronized (monitor.getModelModificationLock())
		{
			// The definition, its set id and the metric's index are all taken under the lock, so
			// the index belongs to the same definition as the set.
			final ServerMetricDefinition def=monitor.getCurrentDefinitions();
			int def_index=-1;
			IMetricSet metrics=null;
			
			if (def != null)
			{
				metrics=getMetricSetMap().getSet(def.getSetId());
				def_index=def.findDefinitionIndex(metric);
			}
			
			ISample sample=null;
			
			if (metrics != null)
				sample=metrics.getLastSample();
			
			if (def_index >= 0 && sample != null)
				value=sample.getMetric(def_index);
		}

		return metric.getRenderer().render(value, PlainContext.INSTANCE);
	}

	/**
	 * Uses the same test as discovery: a CloudWatch type, a name equal to the display name, and at
	 * least one metric. The first match wins.
	 */
	private ServerMetricDefinition findCloudWatchBridgeDef(final CloudWatchServerMonitorConfiguration cw)
	{
		if (_result == null) return null;
		final String displayName = cw.getDisplayName();
		for (final ServerMetricDefinition def : _result.getDefinition().getServerDefinition().getServerMetricDefinitions())
			if (def.serverMonitorType() == ServerMonitorType.CLOUDWATCH && displayName.equals(def.getName())
					&& def.getNumberDefinitions() > 0)
				return def;
		return null;
	}

	private String getCloudWatchText(final ServerMetricDefinition def, final int columnIndex)
	{
		PredefinedMetricDefinition metric = null;

		switch (columnIndex)
		{
			case ServerTable.NAME_COLUMN:
				return def.getName();

			case ServerTable.COLOR_COLUMN:
				return "";

			case ServerTable.TYPE_COLUMN:
				return def.serverMonitorType().toLocalizedString();

			case ServerTable.VERSION_COLUMN:
				// Discovered definitions carry no version.
				return null;

			default:
				break;
		}

		if (columnIndex < COLUMN_DEFINITIONS.length)
			metric = COLUMN_DEFINITIONS[columnIndex];

		if (metric == null)
			return null;

		final IMetricSet metrics = getMetricSetMap().getSet(def.getSetId());

		if (metrics == null)
			return null;

		final int def_index = def.findDefinitionIndex(metric);
		final ISample sample = metrics.getLastSample();

		Object value = null;

		if (def_index >= 0 && sample != null)
			value = sample.getMetric(def_index);

		return metric.getRenderer().render(value, PlainContext.INSTANCE);
	}
	
	@Override
	public void attachTo(final ServerTable table)
	{
		// Order matters: `_cell_updater` must be set before the subscription steps below, because
		// they return early while it is null.
		super.attachTo(table);
		// This is paired with `releaseBackgroundOperation` in `completeDetachment`.
		_manager.requestBackgroundOperation(this);		
		
		_cell_updater=new TableCellUpdater(table);
		_resubscriber=new SetDefinitionResubscriber(table);
		_manager.getMonitorManager().addListener(_resubscriber);
	
		// Only configuration rows are subscribed here. CloudWatch sets are handled by
		// `subscribeCloudWatchSets`.
		for (final Object o : getElements())
			if (o instanceof ServerMonitorConfiguration)
				attachCellUpdateListener((ServerMonitorConfiguration)o);

		subscribeCloudWatchSets();
	}
	
	@Override
	public void detachFrom(final ServerTable table)
	{
		// Unsubscribing must happen before `_cell_updater` is cleared, because the detach helpers
		// return early on a null listener.
		for (final Object o : getElements())
			if (o instanceof ServerMonitorConfiguration)
				detachCellUpdateListener((ServerMonitorConfiguration)o);

		// Covers every CloudWatch definition that has metrics, whether or not it is claimed,
		// matching what `subscribeCloudWatchSets` subscribed.
		if (_result != null)
			for (final ServerMetricDefinition def : _result.getDefinition().getServerDefinition().getServerMetricDefinitions())
				if (def.serverMonitorType() == ServerMonitorType.CLOUDWATCH && def.getNumberDefinitions() > 0)
					unsubscribeCloudWatchSet(def);

		// After the fields are cleared, any `run` calls still queued on the old helpers see that
		// they are no longer current and do nothing.
		_manager.getMonitorManager().removeListener(_resubscriber);
		_resubscriber=null;		
		_cell_updater=null;
		
		super.detachFrom(table);
	}

	/**
	 * Subscribes to every CloudWatch definition that has metrics, claimed ones included. Claimed
	 * configurations read their cells from these same sets.
	 */
	void subscribeCloudWatchSets()
	{
		// The volatile field is read once, so the null check and the later use refer to the same
		// updater.
		final MetricSetListener listener = _cell_updater;

		if (listener == null || _result == null)
			return;

		for (final ServerMetricDefinition def : _result.getDefinition().getServerDefinition().getServerMetricDefinitions())
			if (def.serverMonitorType() == ServerMonitorType.CLOUDWATCH && def.getNumberDefinitions() > 0)
				subscribeCloudWatchSet(def);
	}

	private void subscribeCloudWatchSet(final ServerMetricDefinition def)
	{
		final MetricSetListener listener = _cell_updater;

		if (listener != null)
			_metric_service.subscribeTo(def.getSetId(), listener);
	}

	private void unsubscribeCloudWatchSet(final ServerMetricDefinition def)
	{
		final MetricSetListener listener = _cell_updater;

		if (listener != null)
			_metric_service.unsubscribeFrom(def.getSetId(), listener);
	}

	protected void attachCellUpdateListener(final ServerMonitorConfiguration config)
	{
		final MetricSetListener listener=_cell_updater;
		
		// Disabled configurations and missing monitors get no subscription, which mirrors what
		// `getText` reads.
		if (listener == null || ! config.isEnabled())
			return;
		
		final ServerMonitor monitor=config.getMonitor();
		
		if (monitor == null)
			return;
		
		// Synchronizing on the monitor ensures that no changes to it's def can
		// occur while we're using it
		synchronized (monitor.getModelModificationLock())
		{
			// The set id is taken under the monitor's lock so that it matches the monitor's
			// current definition.
			final ServerMetricDefinition def=monitor.getCurrentDefinitions();
			
			if (def != null)
				_metric_service.subscribeTo(def.getSetId(), listener);
		}
	}
	
	protected void detachCellUpdateListener(final ServerMonitorConfiguration config)
	{
		final MetricSetListener listener=_cell_updater;
		
		if (listener == null || ! config.isEnabled())
			return;
		
		final ServerMonitor monitor=config.getMonitor();
		
		if (monitor == null)
			return;
		
		// Synchronizing on the monitor ensures that no changes to it's def can
		// occur while we're using it
		synchronized (monitor.getModelModificationLock())
		{
			final ServerMetricDefinition def=monitor.getCurrentDefinitions();
			
			if (def != null)
				_metric_service.unsubscribeFrom(def.getSetId(), listener);
		}
	}
	
	@Override
	public void completeDetachment()
	{
		// Releases the operation requested in `attachTo`.
		_manager.releaseBackgroundOperation(this);
		super.completeDetachment();
	}
	
	@Override
	public String getTooltip(final Object item, final int columnIndex)
	{
		// Discovered definitions only have a tooltip in the name column, and it is their name.
		if (item instanceof ServerMetricDefinition)
			return columnIndex == ServerTable.NAME_COLUMN
					? ((ServerMetricDefinition) item).getName() : null;

		final ServerMonitorConfiguration config=(ServerMonitorConfiguration)item;
		String tip=null;
		
		// A monitor's last error takes precedence in every column. The name tooltip is used only
		// when there is no error.
		if (config.isEnabled())
		{
			final ServerMonitor monitor=config.getMonitor();
			if (monitor != null)
				tip=monitor.getLastError();
		}
		
		if (tip == null && columnIndex == ServerTable.NAME_COLUMN)
			tip=getNameTooltip(config);
		
		return tip;
	}
	
	String getNameTooltip(final ServerMonitorConfiguration config)
	{
		String tip=null;
			
		// Shows the agent address for remote agents, the URL for HTTP monitors, and otherwise the
		// host.
		if (config instanceof RemoteAgentServerMonitorConfiguration)
			tip=((RemoteAgentServerMonitorConfiguration)config).getAddress().toString();
		else if (config instanceof HttpServerMonitorConfiguration)
			tip=((HttpServerMonitorConfiguration)config).getUrl().toString();
		else
			tip=config.getHost();
		
		return tip;
	}
	
	@Override
	public IEditorInput getDiagnosticLog(final Object element)
	{
		// Only enabled remote-agent configurations offer a diagnostic log. Every other element
		// yields null.
		if (! (element instanceof RemoteAgentServerMonitorConfiguration))
			return null;
		
		final RemoteAgentServerMonitorConfiguration config=(RemoteAgentServerMonitorConfiguration)element;
		
		if (! config.isEnabled())
			return null;
		
		// FIXME: resolve name characters
		final String name=config.getHost();
		String tooltip=getNameTooltip(config);
		
		// Falls back to the host when no name tooltip is available.
		if (tooltip == null)
			tooltip=name;
		
		return new StorageInputAdapter(new LiveAgentLogStorage(name, config), tooltip);
	}


	/**
	 * Reacts when a monitor's sample definition changes. It subscribes the cell updater to the new
	 * set and schedules one chart replot.
	 */
	private class SetDefinitionResubscriber implements ServerMonitorListener, Runnable
	{
		SetDefinitionResubscriber(final ServerTable table)
		{
			_view=table._view;
		}

		private final ServersView _view;
		private final AtomicBoolean _refresh_scheduled=new AtomicBoolean();
		
		public void activeServiceChanged(final ServerMonitorManager manager)
		{
		}

		@Override
		public void run()
		{
			_refresh_scheduled.set(false);
			// Only the current resubscriber replots, so a run that is still queued after
			// `detachFrom` does nothing.
			if (_resubscriber == this)
				_view.replotCharts();
		}
		
		public void sampleDefinitionChangeReceived(final ServerMonitor monitor)
		{
			// Changes are ignored while a different service is the active one.
			if (LiveMetricService.getActiveInstance() != _metric_service)
				return;
			
			final ServerMetricDefinition def=monitor.getCurrentDefinitions();
			final MetricSetListener cellupdater=_cell_updater;
			
			if (def != null && cellupdater != null)
				_metric_service.subscribeTo(def.getSetId(), cellupdater);
			
			final Control ctrl=_view._graph_parent;
			
			// While a replot is queued, further changes schedule nothing. `run` clears the flag
			// first, so a change that arrives after that schedules again.
			if (ctrl != null && _refresh_scheduled.compareAndSet(false, true))
				AsyncUpdater.asyncIfNotDisposed(ctrl, this);
		}
	}

	/**
	 * Receives sample notifications from subscribed sets and collapses bursts of them into one
	 * delayed viewer update.
	 */
	private class TableCellUpdater implements MetricSetListener, Runnable
	{
		TableCellUpdater(final ServerTable table)
		{
			_viewer=table.getViewer();
		}
		
		final CheckboxTableViewer _viewer;
		private final AtomicBoolean _refresh_scheduled=new AtomicBoolean();
		
		@Override
		public void run()
		{
			_refresh_scheduled.set(false);
			
			// Refreshes only `REFRESH_COLUMNS` for all current elements.
			if (_cell_updater == this)
				_viewer.update(getElements(), ServerTable.REFRESH_COLUMNS);
		}		
		
		public void sampleAdded(final IMetricSet metrics, final ISample sample)
		{
			// An updater that is no longer current removes itself from the set on its next sample.
			if (_cell_updater != this)
				metrics.removeMetricSetListener(this);
			else if (_refresh_scheduled.compareAndSet(false, true))
				AsyncUpdater.delayedExecIfNotDisposed(_viewer.getControl(), _cell_update_refresh_latency, this);
		}
	}
	
	static final Duration _cell_update_refresh_latency=new Duration(400L, Duration.Unit.MILLISECONDS);
	
	protected final ServerMonitorConfigurationManager _manager;
	protected final LiveMetricService _metric_service;

	/**
	 * Volatile so that listener callbacks see the value most recently written by `attachTo` or
	 * `detachFrom`.
	 */
	volatile TableCellUpdater _cell_updater;
	SetDefinitionResubscriber _resubscriber;
	
	// Metric shown in each table column; null for columns without a metric
	private static PredefinedMetricDefinition[] COLUMN_DEFINITIONS;
	
	static
	{
		// Holds seven slots, and column indices must be below 7. Columns not assigned here stay
		// null and show no metric.
		COLUMN_DEFINITIONS=new PredefinedMetricDefinition[7];
		COLUMN_DEFINITIONS[ServerTable.CPU_COLUMN]=PredefinedMetricDefinition.CPU_PCT;
		COLUMN_DEFINITIONS[ServerTable.MEMORY_COLUMN]=PredefinedMetricDefinition.MEMORY_PCT;
		COLUMN_DEFINITIONS[ServerTable.DISK_COLUMN]=PredefinedMetricDefinition.DISK_USAGE_PCT;
		COLUMN_DEFINITIONS[ServerTable.NETWORK_COLUMN]=PredefinedMetricDefinition.NETWORK_BYTES_TX_PERSEC;		
	}
}
