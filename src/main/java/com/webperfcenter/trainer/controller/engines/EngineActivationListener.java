/*
 * Callbacks registered with the engine configuration manager, whose fire methods call each
 * listener in turn on the thread that made the change.
 */
package com.webperfcenter.trainer.controller.engines;

import com.dalvinia.datamodel.metrics.loadtest.EngineMetricSetDefinition;

/**
 * Told when engine configurations are added, removed, enabled or disabled, and when cloud engines
 * change state.
 */
public interface EngineActivationListener {

	void engineConfigurationAdded(EngineConfiguration config);

	void engineConfigurationRemoved(EngineConfiguration config);

	/**
	 * Fired after an enable or disable has finished, outside the configuration's lock; a repeated
	 * enable or disable fires nothing.
	 */
	void engineActivationStateChanged(EngineConfiguration config);

	/** An engine that was to be enabled automatically (at start, or by a task) could not be. */
	void engineAutoActivationFailed(EngineConfiguration config, Exception e);

	/** An engine was disabled during a test because it failed. */
	void engineForcablyDisabled(EngineConfiguration config, EngineMetricSetDefinition definition, Exception e);

	void engineConfigurationStateChanged(CloudEngineConfiguration config);

	void engineConfigurationStateChangeFailed(CloudEngineConfiguration config, Exception e);
}
