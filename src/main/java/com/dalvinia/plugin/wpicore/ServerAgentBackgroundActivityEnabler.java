package com.dalvinia.plugin.wpicore;

import com.dalvinia.servers.ServerMonitorConfigurationManager;

/**
 * Requests background operation from the server monitor configuration manager when run.
 */
class ServerAgentBackgroundActivityEnabler implements Runnable
{    
    public void run()
    {
        // Passes itself as the requester of background operation.
        ServerMonitorConfigurationManager.INSTANCE.requestBackgroundOperation(this);
    }
}
