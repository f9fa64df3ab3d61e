/*
 * Editor storage that reads a live diagnostic log from a remote agent monitor configuration. Each
 * fetch asks the agent's application control for the log, capped at the configured live-log
 * capture limit. A NotBoundException becomes a CoreException, and a null log becomes an empty
 * block. Equality and hash depend only on the configuration, so two storages for the same
 * configuration compare equal whatever their names.
 */
package com.dalvinia.plugin.wpicore.view.servers;

import com.webperfcenter.io.InputStreamProvider;
import com.webperfcenter.trainer.model.SystemProperties;
import com.dalvinia.blockdata.ByteArrayDataBlock;
import com.dalvinia.plugin.wpicore.resource.AbstractStreamProviderStorage;
import com.dalvinia.servers.RemoteAgentServerMonitorConfiguration;

import java.io.IOException;
import java.rmi.NotBoundException;

import org.eclipse.core.resources.IEncodedStorage;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.CoreException;

class LiveAgentLogStorage extends AbstractStreamProviderStorage implements IEncodedStorage
{

    private final RemoteAgentServerMonitorConfiguration _config;
    
    public LiveAgentLogStorage(String name, RemoteAgentServerMonitorConfiguration config)
    {
        super(name);
        Assert.isNotNull(config, "config");
        _config = config;
    }
    
    protected InputStreamProvider getStreamProvider()
        throws CoreException, IOException
    {
        InputStreamProvider log = null;
        try
        {
            log = _config.getApplicationControl().collectDiagnosticLog(
                SystemProperties.getInstance().getServerAgentLiveLogSizeCaptureLimit());
        }
        catch (NotBoundException nbe)
        {
            throw new CoreException(createErrorStatus(nbe));
        }
        // Callers always receive a provider, empty when the agent returned none.
        if (log == null)
            log = ByteArrayDataBlock.EMPTY_BLOCK;
        return log;
    }

    public String getCharset()
        throws CoreException
    {
        return "UTF8";
    }

    public boolean equals(Object obj)
    {
        if (!(obj instanceof LiveAgentLogStorage))
            return false;
        return this._config.equals(((LiveAgentLogStorage)obj)._config);
    }
    
    public int hashCode()
    {
        // The class hash is mixed in with the configuration's hash, which keeps hashCode
        // consistent with equals.
        return getClass().hashCode() ^ _config.hashCode();
    }
    
}
