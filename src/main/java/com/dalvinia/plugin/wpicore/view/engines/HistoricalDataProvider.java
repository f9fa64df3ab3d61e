/*
 * Presents the engines of a finished test as read-only rows. The rows are the engine list from the
 * result's definition. The status column comes from connectivity statuses computed once at
 * construction, indexed by each engine's position in that definition. Attaching hides the hideable
 * columns, marks every row checked and grayed, and disables engine changes while leaving the
 * show-live toggle usable. Removal is refused, and diagnostic logs come from the log file stored
 * with each definition.
 */
package com.dalvinia.plugin.wpicore.view.engines;

import com.webperfcenter.trainer.controller.engines.EngineConfiguration;
import com.webperfcenter.trainer.controller.engines.EngineConnectivity;
import com.dalvinia.blockdata.DataBlock;
import com.dalvinia.datamodel.metrics.MetricSetMap;
import com.dalvinia.datamodel.metrics.loadtest.EngineMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.plugin.wpicore.resource.DebugLogStorage;
import com.dalvinia.plugin.wpicore.resource.StorageInputAdapter;

import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.ui.IEditorInput;

class HistoricalDataProvider extends EngineDataProvider {

	/**
	 * Indexed by lookupActivityIndex; computed once from the result and never refreshed.
	 */
	private final EngineConnectivity[] _statuses;
	
	HistoricalDataProvider(LoadtestResult res) {
		super(res);
		_statuses = EngineConnectivity.analyzeConnectivity(res);
	}

	@Override
	public void attachTo(EngineTable engine_table) {
		// Hideable columns are hidden before the base attach, and the rows are checked and grayed
		// after it. setModifiable(false, true) disables Add, Remove, configure and upgrade but
		// keeps show-live enabled.
		engine_table._table_manager.getColumnManager().hideColumns(EngineTableProvider.HIDEABLE_COLUMNS);
		super.attachTo(engine_table);
		CheckboxTableViewer viewer = engine_table.getViewer();
		viewer.setAllChecked(true);
		viewer.setAllGrayed(true);
		engine_table._view.setModifiable(false, true);
	}

	@Override
	public void destroy(EngineTable engine_table) {
	}

	@Override
	public int lookupActivityIndex(Object element) {
		EngineMetricSetDefinition emsd = (EngineMetricSetDefinition)element;
		return _result.getDefinition().getEngineDefinition().findEngineIndex(emsd);
	}

	@Override
	public Object[] getElements() {
		return _result.getDefinition().getEngineDefinition().getEngineList().toArray();
	}

	@Override
	public boolean isEngineEnabled(Object element) {
		// Engine was used in this test
		return true;
	}

	@Override
	public String getNameTooltip(Object item) {
		return null;
	}

	@Override
	public String getText(Object element, int column) {
		switch(column) {
		case EngineTableProvider.COLUMN_NAME:
			EngineMetricSetDefinition emsd = (EngineMetricSetDefinition)element;
			return emsd.getName();
		case EngineTableProvider.COLUMN_STATUS:
			int i = lookupActivityIndex(element);
			// An index past the analyzed statuses yields an empty string instead of failing.
			if (i < _statuses.length)
				return _statuses[i].toString();
			return "";
		}
		// Any column other than name and status shows the not-applicable text.
		return EngineTableProvider.NA;
	}

	@Override
	public MetricSetMap getMetricSetMap() {
		return _result.getMetricSetMap();
	}

	@Override
	public IEditorInput getDiagnosticLog(Object element) {
		EngineMetricSetDefinition definition = (EngineMetricSetDefinition)element;
		DataBlock logfile = definition.getLogFile();
		// Returns null when the definition has no stored log file.
		if (logfile == null)
			return null;

		String name = definition.getName();
		return new StorageInputAdapter(new DebugLogStorage(name,logfile),name);
	}

	@Override
	public boolean allowEngineRemoval() {
		// Historic data is read-only
		return false;
	}

	@Override
	public void removeEngine(EnginesView view, EngineConfiguration[] engines) {
		// The view keeps Remove disabled for this provider because allowEngineRemoval returns
		// false.
		throw new UnsupportedOperationException();
	}
}
