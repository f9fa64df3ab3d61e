/*
 * Static holder of a single logger. Errors logged while no logger is set are written to the
 * diagnostic log and queued, and setLogger replays the queue to the new logger. Both methods share
 * the class lock, so a replay cannot interleave with a new log call.
 */
package com.webperfcenter.trainer.controller;

import java.util.ArrayList;
import java.util.List;

import com.dalvinia.util.DetailedError;
import com.webperfcenter.util.Debug;

/**
 * Where the controller reports errors for the user: the logger the workbench set; an error reported
 * before it is set (at start) goes to the diagnostic log and reaches the logger once it is set.
 */
public class ControllerLogging {

	/** Shows the controller's errors to the user. */
	public interface ControllerLoggable {

		void log(DetailedError error);
	}

	private ControllerLogging() {
	}

	public static synchronized void setLogger(ControllerLoggable logger) {
		_logger = logger;
		if (logger != null)
			for (DetailedError error : _pending)
				logger.log(error);
		// The queue is emptied even when the new logger is null, so errors queued before a null
		// set are not replayed later.
		_pending.clear();
	}

	public static synchronized void log(DetailedError error) {
		if (_logger != null)
			_logger.log(error);
		else {
			Debug.log.out("Controller error: " + error.getLongDescription() + " " + error.getDetailedDescription());
			_pending.add(error);
		}
	}

	private static ControllerLoggable _logger;
	private static final List<DetailedError> _pending = new ArrayList<DetailedError>();
}
