/*
 * Runs a configuration's enable as a Runnable for the manager's worker threads; any exception is
 * logged and, unless turned off, passed to the manager's auto-enable failure listeners.
 */
package com.webperfcenter.trainer.controller.engines;

import com.webperfcenter.util.Debug;

/**
 * Enables an engine configuration off the caller's thread, a remote or cloud engine only where the
 * licence allows it; a failure can be told to the listeners as a failed automatic enable.
 */
public class ConfigurationEnableTask implements Runnable {

	public ConfigurationEnableTask(EngineConfiguration config) {
		_config = config;
	}

	public void setNotifyAutomaticEnableListenersOnFailure(boolean notify) {
		_notify_on_failure = notify;
	}

	public void run() {
		try {
			_config.enable();
		} catch (Exception e) {
			Debug.log.out("ConfigurationEnableTask - unable to enable " + _config, e);
			if (_notify_on_failure)
				EngineConfigurationManager.INSTANCE.fireAutoActivationFailed(_config, e);
		}
	}

	private final EngineConfiguration _config;
	/**
	 * Volatile because it may be set on one thread before run executes on another; notification is
	 * on by default.
	 */
	private volatile boolean _notify_on_failure = true;
}
