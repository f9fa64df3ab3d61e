package com.webperfcenter.trainer.controller;

import com.dalvinia.util.DetailedError;
import com.webperfcenter.util.Debug;

/**
 * Where the controller reports errors for the user: the logger the workbench set, else the
 * diagnostic log.
 */
public class ControllerLogging {

	/** Shows the controller's errors to the user. */
	public interface ControllerLoggable {

		void log(DetailedError error);
	}

	private ControllerLogging() {
	}

	public static void setLogger(ControllerLoggable logger) {
		_logger = logger;
	}

	public static void log(DetailedError error) {
		ControllerLoggable logger = _logger;
		if (logger != null)
			logger.log(error);
		else
			Debug.log.out("Controller error: " + error.getLongDescription());
	}

	private static volatile ControllerLoggable _logger;
}
