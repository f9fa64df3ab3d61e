/*
 * Process-wide switches that tests flip so the workbench takes its failure paths. The one shared
 * instance is read by workbench code and written by test code, possibly on different threads.
 */
package com.dalvinia.analyzer.test;

/**
 * Switches that automated tests of the workbench set to drive it into its failure paths: a failing
 * editor-state save, and a browser configuration that was not restored cleanly.
 */
public class TestManager {

	/**
	 * Created eagerly with the class, so getInstance needs no locking and always returns the same
	 * object.
	 */
	private static final TestManager INSTANCE = new TestManager();

	public static TestManager getInstance() {
		return INSTANCE;
	}

	private TestManager() {
	}

	/** True when a test asked the editor-state save to fail. */
	public boolean getSaveException() {
		return _save_exception;
	}

	public void setSaveException(boolean fail) {
		_save_exception = fail;
	}

	/** False when the browser's proxy configuration was not restored cleanly. */
	public boolean getBrowser_config_ok() {
		return _browser_config_ok;
	}

	public void setBrowser_config_ok(boolean ok) {
		_browser_config_ok = ok;
	}

	/**
	 * Volatile so a flag set on a test thread is seen at once by the workbench thread that reads
	 * it.
	 */
	private volatile boolean _save_exception;
	/**
	 * Starts true, so only a test that sets it false drives the failure path.
	 */
	private volatile boolean _browser_config_ok = true;
}
