/*
 * Supplies the configuration to enable in the background and receives the success or failure
 * outcome.
 */
package com.dalvinia.plugin.wpicore.view.servers;

import com.dalvinia.servers.ServerMonitorConfiguration;

interface BackgroundMonitorEnableRequest
{
    
    ServerMonitorConfiguration getConfiguration()
        throws Exception;
    
    void monitorEnabled();
    
    void monitorEnableFailed(String message, Exception cause);
    
}
