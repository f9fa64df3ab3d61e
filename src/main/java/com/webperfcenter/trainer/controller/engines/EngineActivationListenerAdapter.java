/*
 * Lets a listener implement only the callbacks it needs; every method here has an empty body, so
 * the rest are ignored.
 */
package com.webperfcenter.trainer.controller.engines;

import com.dalvinia.datamodel.metrics.loadtest.EngineMetricSetDefinition;

/**
 * An {@link EngineActivationListener} that ignores every notification; subclasses override those
 * they need.
 */
public class EngineActivationListenerAdapter implements EngineActivationListener {

	public void engineConfigurationAdded(EngineConfiguration config) {
	}

	public void engineConfigurationRemoved(EngineConfiguration config) {
	}

	public void engineActivationStateChanged(EngineConfiguration config) {
	}

	public void engineAutoActivationFailed(EngineConfiguration config, Exception e) {
	}

	/**
	 * An override receives the metric set definition the engine had active when it failed, which
	 * may be the background one.
	 */
	public void engineForcablyDisabled(EngineConfiguration config, EngineMetricSetDefinition definition, Exception e) {
	}

	public void engineConfigurationStateChanged(CloudEngineConfiguration config) {
	}

	public void engineConfigurationStateChangeFailed(CloudEngineConfiguration config, Exception e) {
	}
}
