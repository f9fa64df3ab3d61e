package com.dalvinia.plugin.wpicore.view.engines;

import com.webperfcenter.trainer.controller.engines.EngineConfiguration;
import com.dalvinia.datamodel.metrics.MetricSetMap;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;

import org.eclipse.ui.IEditorInput;

/**
 *  Base class for classes that contain EngineConfiguration data tables.
 *  This is a data-provider (used by another class through encapsulation).
 */
abstract class EngineDataProvider
{
    protected final LoadtestResult _result;

    protected EngineDataProvider(LoadtestResult result)
    {
        _result = result;
    }

    abstract public MetricSetMap getMetricSetMap();

    public abstract String getText(Object element, int column);

    /**
     * A negative result means the element has no activity color, and the color cell is left
     * unpainted.
     */
    public abstract int lookupActivityIndex(Object element);
       
    /**
     * Get the list of elements for this object.
     */
    public abstract Object[] getElements();
    
    /**
     *  This method is called after the EngineTable is created. By default sets the table input to the elements.
     */
    public void attachTo(EngineTable parent)
    {
        // The default replaces the table input with the current elements. Subclasses that track
        // changes can override this and keep the input in sync themselves.
        parent._table_manager.setInput(getElements());
    }

    /**
     *  This method is called after the EngineTable has had its elements reset.
     *  By default does nothing.
     */
    public void resetScheduled() { }
    
    /**
     * Does anything necessary when this object is no longer used.
     * e.g., remove listeners.
     */
    public abstract void destroy(EngineTable table);

    /**
     * Used to reset a checkbox clicked while its row is grayed, so it must give the engine's real
     * current state.
     */
    public abstract boolean isEngineEnabled(Object element);

    public abstract String getNameTooltip(Object item);

    public abstract IEditorInput getDiagnosticLog(Object item);

    public abstract boolean allowEngineRemoval();

    /**
     * Receives every selected row from EngineTable.removeSelectedEngines. An empty selection
     * arrives as an empty array, not null.
     */
    public abstract void removeEngine(EnginesView view,
            EngineConfiguration[] engines);
}
