package com.webperfcenter.trainer.controller.engines;

import java.util.Properties;

import com.webperfcenter.trainer.server.LocalPlaybackEngine;
import com.webperfcenter.util.TextFactory;

/**
 * The engine that runs in the workbench's own process.
 */
public class LocalEngineConfiguration extends EngineConfiguration {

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

	@Override
	protected void store(Properties props, String prefix) {
	}

	/**
	 * @throws UnsupportedOperationException always: the local playback engine is not part of this
	 *         build (left to the issue that adds the playback engine).
	 */
	@Override
	protected EngineMonitor connect() {
		throw new UnsupportedOperationException("Enabling the local engine needs the playback engine ("
			+ LocalPlaybackEngine.class.getSimpleName() + "), which this build does not hold");
	}
}
