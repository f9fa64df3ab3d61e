/*
 * Exposes an engine's live diagnostic log as Eclipse encoded storage. getStreamProvider asks the
 * monitor's engine for a log, capped at the capture limit from SystemProperties. It wraps a
 * NotBoundException in a CoreException and turns a null result into an empty block. The charset is
 * fixed, and equality depends on the monitor alone, so storages built with different names for the
 * same monitor compare equal.
 */
package com.dalvinia.plugin.wpicore.view.engines;

import com.webperfcenter.io.InputStreamProvider;
import com.webperfcenter.trainer.controller.engines.EngineMonitor;
import com.webperfcenter.trainer.model.SystemProperties;
import com.dalvinia.blockdata.ByteArrayDataBlock;
import com.dalvinia.plugin.wpicore.resource.AbstractStreamProviderStorage;

import java.io.IOException;
import java.rmi.NotBoundException;

import org.eclipse.core.resources.IEncodedStorage;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.CoreException;

/**
 * Storage that returns the live engine log.
 * 
 */
class LiveEngineLogStorage extends AbstractStreamProviderStorage implements IEncodedStorage {

    /**
     * This field is never null; the constructor asserts that.
     */
    private final EngineMonitor _monitor;

    /**
     * @param name
     * @param monitor
     */
    public LiveEngineLogStorage(String name, EngineMonitor monitor) {
        super(name);
        Assert.isNotNull(monitor, "monitor"); //$NON-NLS-1$
        _monitor = monitor;
    }

    /**
     * @see com.dalvinia.plugin.wpicore.resource.AbstractStreamProviderStorage#getStreamProvider()
     */
    @Override
    protected InputStreamProvider getStreamProvider() throws CoreException, IOException {
        InputStreamProvider retval;
        try {
            // The engine is fetched from the monitor on every call, so each read returns a fresh
            // capture rather than a cached copy.
            retval = _monitor.getEngine().collectDiagnosticLog(SystemProperties.getInstance().getEngineLiveLogSizeCaptureLimit());
        }
        catch (NotBoundException ex) {
            // The status is built by the superclass helper, so callers see only CoreException or
            // IOException.
            throw new CoreException(createErrorStatus(ex));
        }
        // A null result is replaced with an empty block, so callers never receive a null provider.
        return retval == null ? ByteArrayDataBlock.EMPTY_BLOCK : retval;
    }

    /**
     * @see org.eclipse.core.resources.IEncodedStorage#getCharset()
     */
    @Override
    public String getCharset() throws CoreException {
        return "UTF8"; //$NON-NLS-1$
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof LiveEngineLogStorage)) {
            return false;
        }
        return _monitor.equals(((LiveEngineLogStorage) obj)._monitor);
    }

    @Override
    public int hashCode() {
        // Mixing in the class hash keeps this consistent with equals, which compares the monitor
        // alone.
        return getClass().hashCode() ^ _monitor.hashCode();
    }
}
