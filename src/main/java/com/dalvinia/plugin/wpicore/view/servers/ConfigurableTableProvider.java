/*
 * Backs the live, editable server table with the manager's configurations plus the servers
 * appended by appendDiscoveredCloudWatchServers, and lets the type column switch between basic and
 * advanced mode. attachTo registers a listener that mirrors configuration state changes into the
 * checkbox viewer and replots the charts on the UI thread. detachFrom removes that listener and
 * saves the configurations, so the two calls must be paired. Checking a row enables its
 * configuration on a background thread, with the row grayed until the result arrives, while
 * unchecking disables it immediately.
 */
package com.dalvinia.plugin.wpicore.view.servers;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.servers.ServerMonitorConfiguration;
import com.dalvinia.servers.ServerMonitorConfigurationListener;
import com.dalvinia.servers.ServerMonitorType;
import com.dalvinia.swt.async.AsyncUpdater;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.swt.widgets.TableItem;

class ConfigurableTableProvider extends LiveTableProvider
{

    /**
     * Created in attachTo and removed in detachFrom; null before the first attach.
     */
    private ServerMonitorConfigurationListener _monitor_listener;
    
    public Object[] getElements()
    {
        // Built as a new list so that the appended entries do not alter the manager's own
        // collection.
        List<Object> elements = new ArrayList<Object>(_manager.getConfigurations());
        appendDiscoveredCloudWatchServers(elements);
        return elements.toArray();
    }

    public boolean isModifiable()
    {
        return true;
    }
    
    public ICellModifier getCellModifier(final ServerTable t)
    {
        return new ICellModifier()
        {

            public boolean canModify(Object element, String property)
            {
                // Only the type cell of a configuration capable of advanced mode is editable; rows
                // that are not configurations stay read-only.
                if ("type".equals(property)&&
                    (element instanceof ServerMonitorConfiguration)&&
                    ((ServerMonitorConfiguration)element).isAdvancedCapable())
                {
                    return true;
                }
                else
                    return false;
            }

            public Object getValue(Object element, String property)
            {
                if (!(element instanceof ServerMonitorConfiguration))
                    return Integer.valueOf(0);
                
                // The shown value is taken from whether the monitor type requires a license: 1
                // when it does, otherwise 0.
                ServerMonitorType t =
                    ((ServerMonitorConfiguration)element).getServerMonitorType();
                if (t.requiresLicense())
                {
                    return Integer.valueOf(1);                    // Advanced
                }
                else
                {
                    return Integer.valueOf(0);                    // Basic
                }
            }

            public void modify(Object element, String property, Object value)
            {
                boolean changed = false;
                // The viewer may hand over the TableItem rather than the model element, so it is
                // unwrapped first.
                if (element instanceof TableItem)
                    element = ((TableItem)element).getData();
                if (!(element instanceof ServerMonitorConfiguration))
                    return;
                // A value other than 0 or 1 leaves the mode unchanged, though the list is still
                // refreshed.
                if (new Integer(0).equals(value))
                {
                    ((ServerMonitorConfiguration)element).setAdvancedMode(false);
                }
                else if (new Integer(1).equals(value))
                {
                    ((ServerMonitorConfiguration)element).setAdvancedMode(true);
                    changed |= true;
                }
                t.refreshList();
            }
            
        };
    }
    
    public CellEditor[] getCellEditors(final ServerTable t)
    {
        // The array is sized for every column, but only the type column gets an editor; the other
        // slots stay null.
        CellEditor[] result = new CellEditor[ServerTable.COLUMN_PROPERTIES.length];
        result[ServerTable.TYPE_COLUMN] = t.getTypeEditor();
        return result;
    }
    
    public void attachTo(ServerTable table)
    {
        super.attachTo(table);
        _monitor_listener = new ConfigurationListSynchronizer(table);
        _manager.addListener(_monitor_listener);
    }
    
    public void detachFrom(ServerTable table)
    {
        // The listener is removed first, the table is then detached, and the configurations are
        // saved last.
        _manager.removeListener(_monitor_listener);
        super.detachFrom(table);
        _manager.saveConfiguration();
    }
    
    private class ConfigurationListSynchronizer implements ServerMonitorConfigurationListener
    {
        final ServerTable _table;
        
        ConfigurationListSynchronizer(ServerTable table)
        {
            _table = table;
        }
        
        /**
         * Listener events can come from any thread, so the work is posted through the table's
         * viewer control.
         */
        private void async(Runnable r)
        {
            AsyncUpdater.asyncIfNotDisposed(_table.getViewer().getControl(), r);
        }
        
        public void configurationAdded(ServerMonitorConfiguration config)
        {
            async(new Runnable()
            {
                public void run() { }
            });
        }
        
        public void configurationRemoved(ServerMonitorConfiguration config)
        {
            // Nothing to do
            async(new Runnable()
            {
                public void run() { }
            });
        }
        
        public void configurationStateChanged(final ServerMonitorConfiguration config)
        {
            async(new Runnable()
            {
                public void run()
                {
                    // Sets the checkbox to the configuration's actual enabled state, then replots
                    // the charts.
                    _table.getViewer().setChecked(config, config.isEnabled());
                    _table._view.replotCharts();
                }
            });
            
            // Install cell-specific listeners for cell update events
            attachCellUpdateListener(config);
        }
        
    }

    @Override
    protected void processEnableChangeRequest(ServerTable table, Object element, final boolean target_state)
    {
        if (!(element instanceof ServerMonitorConfiguration))
            return;
        final ServerMonitorConfiguration config = (ServerMonitorConfiguration)element;
        // Disabling runs synchronously on the calling thread; only enabling goes to the
        // background.
        if (target_state == false)
        {
            config.disable();
        }
        else
        {
            final CheckboxTableViewer viewer = table.getViewer();
            // The gray state marks the enable as pending, and both callbacks below clear it.
            viewer.setGrayed(config, true);
            BackgroundConfigurationEnabler.backgroundEnableConfiguration(viewer.getControl(),
                new BackgroundMonitorEnableRequest()
                {
                    public ServerMonitorConfiguration getConfiguration()
                    {
                        return config;
                    }

                    public void monitorEnableFailed(String message, Exception cause)
                    {
                        MessageDialog.openError(
                            viewer.getControl().getShell(),
                            TextFactory.getText("ServerTable.error_title"),
                            message);
                        // After a failure, the checkbox is reset to the configuration's real
                        // state, so the user's check does not remain.
                        viewer.setChecked(config, config.isEnabled());
                        viewer.setGrayed(config, false);
                    }

                    public void monitorEnabled()
                    {
                        viewer.setGrayed(config, false);
                    }
                });
        }
    }
    
}
