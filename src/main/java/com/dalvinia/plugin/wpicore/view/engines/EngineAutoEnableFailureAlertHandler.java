package com.dalvinia.plugin.wpicore.view.engines;

import com.webperfcenter.trainer.controller.ControllerLogging;
import com.webperfcenter.trainer.controller.engines.CloudEngineConfiguration;
import com.webperfcenter.trainer.controller.engines.EngineActivationListener;
import com.webperfcenter.trainer.controller.engines.EngineConfiguration;
import com.webperfcenter.trainer.controller.engines.EngineConfigurationManager;
import com.dalvinia.datamodel.metrics.loadtest.EngineMetricSetDefinition;
import com.dalvinia.util.DetailedError;

import org.eclipse.ui.PlatformUI;

/**
 * Reacts only to failed auto-activation; every other engine event is ignored. The failure is
 * written to the controller log and is not shown in a dialog.
 */
public class EngineAutoEnableFailureAlertHandler implements EngineActivationListener
{
    public static void initialize()
    {
        // Each call registers another instance with the shared manager. Calling it twice would log
        // every auto-activation failure twice.
        EngineConfigurationManager.INSTANCE.addListener(new EngineAutoEnableFailureAlertHandler());
    }
    
    /**
     * Not interested
     */
    public void engineConfigurationAdded(EngineConfiguration config)
    {
        // Not interested
    }

    /**
     * Not interested
     */
    public void engineActivationStateChanged(EngineConfiguration config)
    {
        // Not interested
    }
    
    /**
     * Not interested.
     */
    public void engineForcablyDisabled(EngineConfiguration config, EngineMetricSetDefinition details, Exception cause)
    {
        // Not interested
    }

    /**
     * Not interested
     */
    public void engineConfigurationRemoved(EngineConfiguration config)
    {
        // We're not actually watching configs -- just the at-auto-enable state  
    }
    
    /**
     * This is the callback handler.
     * When auto-activation fails, there is no interactive way to display the error, so it is logged.
     */
    @Override
    public void engineAutoActivationFailed(EngineConfiguration config, Exception e)
    {
        // The engine name is passed in so the log entry names the engine that failed to activate.
        showError(EnginesView.connectionError(e, config.getEngineName()));
    }

    /**
     * Not interested
     */
    public void engineConfigurationStateChanged(CloudEngineConfiguration config)
    {
        // Not interested
    }

    /**
     * Not interested
     */
    public void engineConfigurationStateChangeFailed(CloudEngineConfiguration config, Exception e)
    {
        // Not interested
    }
    
    void showError(final DetailedError error)
    {
        // asyncExec queues the logging onto the display thread and returns at once. The log entry
        // is therefore written later, whichever thread fired the callback.
        PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() { public void run()
        {
            ControllerLogging.log(error);
        }});
    }
}
