/*
 * A single-method source of a playback engine, implemented by EngineMonitor and by the local
 * constant below.
 */
package com.webperfcenter.trainer.controller.engines;

import com.webperfcenter.trainer.server.LocalPlaybackEngine;
import com.webperfcenter.trainer.server.iPlaybackEngine;

/**
 * Gives access to a playback engine, e.g. to configure its network interfaces.
 */
public interface EngineAccessor {

	/** The engine of this workbench's own process. */
	EngineAccessor LOCAL_ENGINE_ACCESSOR = new EngineAccessor() {
		// Looks the local engine up on each call rather than holding a reference to it.
		public iPlaybackEngine getEngine() {
			return LocalPlaybackEngine.getInstance();
		}
	};

	iPlaybackEngine getEngine();
}
