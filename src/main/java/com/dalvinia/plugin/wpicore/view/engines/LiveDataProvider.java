/*
 * Supplies the engine table's cell text, name tooltips and diagnostic logs from the running test's
 * live metric service. attachTo subscribes a coalescing TableUpdater to each engine metric set in
 * the test definition, registers a subclass-built listener with the configuration manager, hooks a
 * selection listener and then refreshes the table. resetScheduled undoes the subscriptions and the
 * manager listener, and destroy removes the selection listener. Metric-backed cells read the last
 * sample of an engine's active set while holding the metric storage modification lock, the same
 * lock used when subscribing and unsubscribing.
 */
package com.dalvinia.plugin.wpicore.view.engines;

import com.webperfcenter.io.FileInputStreamProvider;
import com.webperfcenter.trainer.controller.engines.CloudEngineConfiguration;
import com.webperfcenter.trainer.controller.engines.EngineActivationListener;
import com.webperfcenter.trainer.controller.engines.EngineConfiguration;
import com.webperfcenter.trainer.controller.engines.EngineConfigurationManager;
import com.webperfcenter.trainer.controller.engines.EngineMonitor;
import com.webperfcenter.trainer.controller.engines.LocalEngineConfiguration;
import com.webperfcenter.trainer.controller.engines.RemoteEngineConfiguration;
import com.webperfcenter.trainer.controller.engines.amazon.AmazonCloudEngineConfiguration;
import com.webperfcenter.trainer.controller.engines.azure.AzureCloudEngineConfiguration;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.FileAndConsoleLogger;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricSetListener;
import com.dalvinia.datamodel.metrics.MetricSetMap;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.EngineMetricSetDefinition;
import com.dalvinia.datamodel.metrics.operation.LiveMetricService;
import com.dalvinia.datamodel.metrics.operation.MetricStorageService;
import com.dalvinia.datamodel.metrics.renderers.PlainContext;
import com.dalvinia.plugin.wpicore.resource.DebugLogStorage;
import com.dalvinia.plugin.wpicore.resource.StorageInputAdapter;
import com.dalvinia.swt.async.AsyncUpdater;
import com.dalvinia.util.Duration;
import com.dalvinia.util.Version;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.core.resources.IEncodedStorage;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.ui.IEditorInput;

abstract class LiveDataProvider extends EngineDataProvider {
	/**
	 * Binds to whichever live service is active when the provider is built, and passes that
	 * service's test up to the superclass.
	 */
	LiveDataProvider() {
		this(LiveMetricService.getActiveInstance());
	}
	private LiveDataProvider(LiveMetricService service) {
		super(service.getTest());
		_live_service = service;
	}
	/**
	 * Name, version, ping and IP are answered from the configuration itself; other columns, and
	 * some fallthroughs, reach the metric lookup below.
	 */
	@Override
	public String getText(Object item, int columnIndex) {
		EngineConfiguration config = (EngineConfiguration)item;
		// columns: 0 name, 1 status, 9 version, 10 ping, 11 public IP; the others come from the live metrics
		switch(columnIndex) {
		case EngineTableProvider.COLUMN_NAME:return config.getEngineName();
		// A disabled engine shows its configuration status text; an enabled one falls through the
		// default to the ENGINE_STATUS metric.
		case EngineTableProvider.COLUMN_STATUS:if(!config.isEnabled())return config.getStatusDescription();
		default:break;
		// A null version breaks to the metric lookup, which maps no metric for this column and so
		// returns the NA text.
		case EngineTableProvider.COLUMN_VERSION:{Version version=config.getVersion();if(version!=null)return version.toString();} break;
		// Converts nanoseconds to seconds, e.g. 250,000,000 ns gives 0.25, formatted for the
		// default locale; a negative value shows the Nonresponsive text and a missing monitor
		// shows an empty cell.
		case EngineTableProvider.COLUMN_PING:{EngineMonitor monitor = config.getMonitor(); if(monitor!=null){ long ping_nanos = monitor.getPingNanos(); if(ping_nanos < 0)return TextFactory.getText("Nonresponsive"); return NumberFormat.getInstance().format(ping_nanos / 1000.0 / 1000.0 / 1000.0); } return ""; }
case EngineTableProvider.COLUMN_IP:
// Only Amazon and Azure configurations yield a public IP; a null IP and all other engine types
// show an empty cell.
if(config instanceof AmazonCloudEngineConfiguration) {String ip=((AmazonCloudEngineConfiguration)config).getPublicIpAddress();return ip==null?"":ip;}
else if(config instanceof AzureCloudEngineConfiguration) {String ip=((AzureCloudEngineConfiguration)config).getPublicIpAddress();return ip==null?"":ip;}
return "";
		}
		// Monitor, active set and last sample are read under the lock that also guards
		// subscription changes.
		synchronized(MetricStorageService.getModificationLock()) {
			EngineMonitor monitor = config.getMonitor();
			EngineMetricSetDefinition edef = null;
			if(monitor!=null)edef=monitor.getActiveEngineDefinitions();
			IMetricSet samples = null;
			if(edef!=null)samples=_live_service.getLiveSetMap().getSet(edef.getSetId());
			ISample lastsample = null;
			if(samples!=null)lastsample=samples.getLastSample();
			String formatted = EngineTableProvider.NA;
			// Maps the column to its metric; columns with no mapping keep the NA text.
			PredefinedMetricDefinition definition = null; switch(columnIndex){default:break;case EngineTableProvider.COLUMN_CPU:definition=PredefinedMetricDefinition.CPU_PCT;break;case EngineTableProvider.COLUMN_VM_MEMORY:definition=PredefinedMetricDefinition.VM_MEMORY_PCT;break;case EngineTableProvider.COLUMN_OS_MEMORY:definition=PredefinedMetricDefinition.MEMORY_PCT;break;case EngineTableProvider.COLUMN_DISK:definition=PredefinedMetricDefinition.DISK_PCT_IOTIME;break;case EngineTableProvider.COLUMN_USER:definition=PredefinedMetricDefinition.ENGINE_USERS;break;case EngineTableProvider.COLUMN_EST:definition=PredefinedMetricDefinition.ENGINE_TOTAL_CAP;break;case EngineTableProvider.COLUMN_STATUS:definition=PredefinedMetricDefinition.ENGINE_STATUS;break;}
			if(definition!=null && edef!=null && lastsample!=null) {
				// If the engine's definition lacks the metric, the index is -1 and the cell stays
				// NA.
				int defindex = edef.findDefinitionIndex(definition);
				if(defindex>=0)formatted=definition.getRenderer().render(lastsample.getMetric(defindex), PlainContext.INSTANCE);
			}
			return formatted;
		}
	}
	@Override
	public MetricSetMap getMetricSetMap() {return _live_service.getLiveSetMap();}
	/**
	 * Searches a copy of the playback engine list for the monitor whose configuration is the same
	 * object as the element; previousIndex after next gives that monitor's position, e.g. a match
	 * on the third monitor returns 2, and no match returns -1.
	 */
	@Override
	public int lookupActivityIndex(Object element) {for(ListIterator<EngineMonitor> li = new ArrayList<EngineMonitor>(_config_manager.getPlaybackManager().getEngineList()).listIterator();li.hasNext();)if(li.next().getConfiguration()==element)return li.previousIndex();return -1;}
	/**
	 * Subclasses supply the listener that configureTestListeners registers with the configuration
	 * manager.
	 */
	protected abstract LiveEngineListUpdater createEngineListUpdater(EngineTable parent);
	private void configureTestListeners(EngineTable parent) {
		// A new updater replaces the field on each attach; resetScheduled unsubscribes whichever
		// instance is stored here.
		_table_updater = new TableUpdater(parent.getViewer());
		synchronized(MetricStorageService.getModificationLock()) {
			// Null entries in the engine list are skipped.
			for(EngineMetricSetDefinition emsd : _result.getDefinition().getEngineDefinition().getEngineList())
				if(emsd!=null)_live_service.subscribeTo(emsd.getSetId(), _table_updater);
		}
		_activation_listener = createEngineListUpdater(parent);
		_config_manager.addListener(_activation_listener);
	}
	private class TableUpdater implements MetricSetListener, Runnable {
		TableUpdater(CheckboxTableViewer ctv) {_viewer=ctv;}
		@Override
		public void sampleAdded(IMetricSet metrics, ISample sample) {if(_scheduled.compareAndSet(false,true))AsyncUpdater.delayedExecIfNotDisposed(_viewer.getControl(),_table_refresh_latency,this);}
		@Override
		public void run() {_scheduled.set(false); _viewer.update(getEnabledConfigurations(), EngineTableProvider.UPDATING_PROPERTIES); }
		private final AtomicBoolean _scheduled = new AtomicBoolean(false);
		private final CheckboxTableViewer _viewer;
		private final Duration _table_refresh_latency = new Duration(300, Duration.Unit.MILLISECONDS);
	}
	
	private void configureViewListeners(final EngineTable parent) {
		_selection_listener = new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				// Tells the view whether any row is selected.
				parent._view.hasElementsSelected(!event.getSelection().isEmpty());
			}
		};
		parent.getViewer().addSelectionChangedListener(_selection_listener);
	}
	protected void refreshView(EngineTable parent) {
		parent._table_manager.getColumnManager().showColumns(EngineTableProvider.HIDEABLE_COLUMNS);
		// Calls the superclass attachTo directly, so this class's attachTo and its listener setup
		// are not entered again.
		super.attachTo(parent);
		CheckboxTableViewer viewer = parent.getViewer();
		updateCheckedState(viewer);
		boolean modifiable = allowViewModifications();
		// When modifications are not allowed, every row is grayed and the view is set
		// unmodifiable.
		viewer.setAllGrayed(!modifiable);
		parent._view.setModifiable(modifiable, modifiable);
	}
	abstract void updateCheckedState(CheckboxTableViewer viewer);
	protected EngineConfiguration[] getEnabledConfigurations() {
		// Copies the playback engine list, then takes the configuration of each monitor in that
		// copy; no filtering by enabled state happens here.
		List<EngineMonitor> list = new ArrayList<EngineMonitor>(_config_manager.getPlaybackManager().getEngineList());
		List<EngineConfiguration> result = new ArrayList<EngineConfiguration>();
		for(EngineMonitor m : list)result.add(m.getConfiguration());
		return result.toArray(new EngineConfiguration[result.size()]);
	}
	@Override
	public void attachTo(EngineTable parent) {configureTestListeners(parent);configureViewListeners(parent);refreshView(parent);}
	@Override
	public void destroy(EngineTable parent) {parent.getViewer().removeSelectionChangedListener(_selection_listener);}
	@Override
	public void resetScheduled() {
		// detach from the configuration manager and the live service
		_config_manager.removeListener(_activation_listener);
		// Unsubscribes under the same lock and with the same updater instance used when
		// subscribing.
		synchronized(MetricStorageService.getModificationLock()) {
			for(EngineMetricSetDefinition emsd : _result.getDefinition().getEngineDefinition().getEngineList())
				if(emsd!=null)_live_service.unsubscribeFrom(emsd.getSetId(), _table_updater);
		}
	}
	@Override
	public boolean isEngineEnabled(Object element){return ((EngineConfiguration)element).isEnabled();}
	@Override
	public String getNameTooltip(Object item) {
		// Remote engines show their address; cloud engines supply their own tooltip; other types
		// get null.
		if(item instanceof RemoteEngineConfiguration)return ((RemoteEngineConfiguration)item)._address.toString();
		if(item instanceof CloudEngineConfiguration)return ((CloudEngineConfiguration)item).getTooltip();
		return null;
	}
	@Override
	public IEditorInput getDiagnosticLog(Object element) {
		EngineConfiguration config = (EngineConfiguration)element;
		String name = config.getEngineName();
		IEncodedStorage storage;
		if(config instanceof LocalEngineConfiguration) {
			// A local engine's log is this application's debug log file; with no file the method
			// returns null.
			File diaglog = ((FileAndConsoleLogger)Debug.log).getLogFile(); if(diaglog == null)return null;
			storage = new DebugLogStorage(name, new FileInputStreamProvider(diaglog));
		}else {
			// Other engines need a monitor to read their log from, so without one there is no log.
			EngineMonitor monitor = config.getMonitor(); if(monitor == null)return null;
			storage = new LiveEngineLogStorage(name, monitor);
		}
		// When no tooltip exists, the engine name is used instead.
		String tooltip = getNameTooltip(element); if(tooltip == null)tooltip = name;
		return new StorageInputAdapter(storage, tooltip);
	}
	/**
	 * Subclasses decide this; refreshView uses it to set the grayed state and whether the view is
	 * modifiable.
	 */
	protected abstract boolean allowViewModifications();

	protected final EngineConfigurationManager _config_manager = EngineConfigurationManager.INSTANCE;
	protected final LiveMetricService _live_service;
	private EngineActivationListener _activation_listener = null;
	private ISelectionChangedListener _selection_listener = null;
	/**
	 * Written when attaching and read when resetting.
	 */
	protected volatile MetricSetListener _table_updater = null;
}
