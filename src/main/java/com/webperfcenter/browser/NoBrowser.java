/*
 * A browser choice for recording without launching a browser: it reports type NONE, always
 * supports recording, names no processes and allows configuring while running, whether or not a
 * real browser is involved.
 */
package com.webperfcenter.browser;

import com.webperfcenter.util.TextFactory;

import java.util.Collections;
import java.util.List;

/**
 * Recording without a browser the tool launches: the user points a browser or device at the
 * recorder, either through the system's proxy settings or by hand.
 */
public class NoBrowser extends Browser {

	/**
	 * True when the user's browser follows the system proxy settings, false when it is set by
	 * hand; the constructor also picks the display text from it.
	 */
	private final boolean _use_system_settings;

	public NoBrowser(boolean use_system_settings) {
		super(TextFactory.getText(use_system_settings ? "NoBrowser.system_settings" : "NoBrowser.manual"), null, null);
		_use_system_settings = use_system_settings;
	}

	@Override
	public Type getType() {
		return Type.NONE;
	}

	@Override
	public boolean isRecordingSupported() {
		return true;
	}

	@Override
	public List<String> getProcessNames() {
		return Collections.emptyList();
	}

	@Override
	public boolean getUseSystemSettings() {
		return _use_system_settings;
	}

	@Override
	public boolean allowConfigureWhileRunning(boolean real_browser) {
		return true;
	}
}
