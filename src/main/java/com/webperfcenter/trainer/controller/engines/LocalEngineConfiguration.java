/*
 * Describes the engine inside this process as one shared configuration. It has a fixed name key, a
 * fixed identity and type key of "local", and no settings of its own to store. Connecting binds
 * straight to the process's own playback engine.
 */
package com.webperfcenter.trainer.controller.engines;

import java.util.Properties;

import com.webperfcenter.trainer.server.LocalPlaybackEngine;
import com.webperfcenter.util.TextFactory;

/**
 * The engine that runs in the workbench's own process.
 */
public class LocalEngineConfiguration extends EngineConfiguration {

	/**
	 * The only instance; the private constructor keeps any other from being made.
	 */
	public static final LocalEngineConfiguration INSTANCE = new LocalEngineConfiguration();

	private LocalEngineConfiguration() {
	}

	@Override
	public String getEngineName() {
		return TextFactory.getText("LocalEngineConfiguration.name");
	}

	@Override
	protected String getIdentity() {
		return "local";
	}

	@Override
	protected String getTypeKey() {
		return "local";
	}

	/**
	 * Left empty because the local engine needs no settings beyond its type key.
	 */
	@Override
	protected void store(Properties props, String prefix) {
	}

	/** Connects to the engine of this process, which answers at once. */
	@Override
	protected EngineMonitor connect() throws Exception {
		EngineMonitor monitor = new EngineMonitor(this, LocalPlaybackEngine.getInstance());
		// The ping makes connect fail at once, before a monitor is returned, if the local engine
		// does not answer.
		monitor.ping();
		return monitor;
	}
}
