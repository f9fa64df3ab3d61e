package com.webperfcenter.trainer.recorder;

/**
 * Watches the traffic of a recording.
 */
public interface iConnectionMonitor {

	/** True when transactions are open but no traffic has passed for a while. */
	boolean isStalled();
}
