/*
 * Removes every selected configuration from the table's monitor manager when its button is
 * pressed.
 */
package com.dalvinia.plugin.wpicore.view.servers;

import com.dalvinia.servers.ServerMonitorConfiguration;
import com.dalvinia.servers.ServerMonitorConfigurationManager;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

class ConfigurationRemover extends ServerSelectionHelper
{

    ConfigurationRemover(Button b, ServerTable table)
    {
        super(b, table);
    }
    
    protected boolean canOperateOnSelection()
    {
        // The button is usable only while at least one row is selected.
        return !getSelection().isEmpty();
    }
    
    public void widgetSelected(SelectionEvent evt)
    {
        ServerMonitorConfigurationManager manager = _table.getMonitorManager();
        // Each selected element is cast to a configuration.
        for (Object config : getSelection().toArray())
            manager.removeConfiguration((ServerMonitorConfiguration)config);
    }
    
}
