/*
 * Backs a read-only server table for a stored load test result. The rows are the server metric
 * definitions recorded in that result; every row counts as enabled and no statistics are shown.
 * The text, tooltip and activity id come from the definition, and a recorded diagnostic log opens
 * as an editor input over its stored data block. getElements also prints, for each definition, its
 * set id, whether the result's metric set map holds that set, and the set's sample count.
 */
package com.dalvinia.plugin.wpicore.view.servers;

import com.dalvinia.blockdata.DataBlock;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.MetricSetMap;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.ServerMetricDefinition;
import com.dalvinia.plugin.wpicore.resource.DebugLogStorage;
import com.dalvinia.plugin.wpicore.resource.StorageInputAdapter;

import java.util.List;

import org.eclipse.ui.IEditorInput;

class HistoricalTableProvider extends ServerTableProvider
{

    HistoricalTableProvider(LoadtestResult result)
    {
        super(result);
    }
    
    public boolean areStatisticsVisible()
    {
        return false;
    }
    
    public Object[] getElements()
    {
        List<ServerMetricDefinition> defs = _result.getDefinition().getServerDefinition().getServerMetricDefinitions();
        System.out.println("[HistoricalTableProvider] getElements: " + defs.size() + " serverMetricDefs" +
            " resultMapSets=" + _result.getMetricSetMap().getNumberOfSets());
        // This loop only prints; the set is null when the map holds no set for the definition's
        // id.
        for (ServerMetricDefinition def : defs)
        {
            IMetricSet set = _result.getMetricSetMap().getSet(def.getSetId());
            System.out.println("[HistoricalTableProvider]   def: " + def.getName() + " type=" + def.serverMonitorType() + " setId=" + def.getSetId() +
                " hasSet=" + (set != null) + " samples=" + (set != null ? set.getNumberSamples() : "N/A"));
        }
        return defs.toArray();
    }
    
    public boolean isModifiable()
    {
        return false;
    }
    
    public int lookupActivityId(Object element)
    {
        // The activity id is the definition's index within the result's server definition.
        return _result.getDefinition().getServerDefinition().getDefinitionIndex((MetricSetDefinition)element);
    }
    
    public MetricSetMap getMetricSetMap()
    {
        return _result.getMetricSetMap();
    }
    
    public String getText(Object element, int column)
    {
        switch (column)
        {
        case ServerTable.NAME_COLUMN :
            return ((MetricSetDefinition)element).getName();
        case ServerTable.COLOR_COLUMN :
            // The color column carries no text.
            return "";
        case ServerTable.TYPE_COLUMN :
            return ((ServerMetricDefinition)element).serverMonitorType().toLocalizedString();
        default :
            return "N/A";
        }
    }
    
    public boolean isElementEnabled(Object element)
    {
        return true;
    }
    
    public String getTooltip(Object element, int property)
    {
        if (property == ServerTable.NAME_COLUMN)
            return ((MetricSetDefinition)element).getName();
        else
            return null;
    }
    
    public IEditorInput getDiagnosticLog(Object element)
    {
        ServerMetricDefinition definition = (ServerMetricDefinition)element;
        DataBlock logfile = definition.getLogFile();
        // Null is returned when no log was recorded, so no editor input is produced.
        if (logfile != null)
        {
            String name = definition.getName();
            return new StorageInputAdapter(new DebugLogStorage(name, logfile), name);
        }
        else
            return null;
    }
    
}
