package com.dalvinia.plugin.wpicore.prefs.license;

/**
 * Checked exception thrown when an online-licensing operation cannot
 * succeed. Carries a typed {@link OnlineLicensingError} so call-sites can
 * branch on the cause; a null code is stored as
 * {@link OnlineLicensingError#UNKNOWN}.
 */
public class OnlineLicensingException extends Exception {
	private static final long serialVersionUID = 1L;

	private final OnlineLicensingError _code;

	public OnlineLicensingException(OnlineLicensingError code, String message) {
		super(message);
		// A null code is normalized, so getCode() never returns null and a switch on it cannot
		// fail on null.
		_code = code == null ? OnlineLicensingError.UNKNOWN : code;
	}

	public OnlineLicensingException(OnlineLicensingError code, String message, Throwable cause) {
		super(message, cause);
		_code = code == null ? OnlineLicensingError.UNKNOWN : code;
	}

	/**
	 * Never null; see the constructors.
	 */
	public OnlineLicensingError getCode() {
		return _code;
	}
}
