/*
 * It is checked, so every caller that can hit an unresolved replacement must catch or declare it.
 */
package com.dalvinia.trainer.playback.datasource2;

/**
 * A source could not replace another one with the conflict handler given.
 */
public class DataSourceReplacementException extends Exception {
	public DataSourceReplacementException(String message) {
		super(message);
	}

	private static final long serialVersionUID = 1L;
}
