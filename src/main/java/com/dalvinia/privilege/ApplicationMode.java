/*
 * The mode is never stored; it is derived from the privilege manager on each call. Listeners hear
 * the current mode only when notifyNewMode is called.
 */
package com.dalvinia.privilege;

import com.webperfcenter.util.TextFactory;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The mode the product runs in: the unlicensed demo, or the licensed load tester. */
public class ApplicationMode {

	public enum Mode {
		DEMO,
		LOADTESTER
	}

	private static final ApplicationMode INSTANCE = new ApplicationMode();

	/**
	 * Copy-on-write lets listeners be added while notifyNewMode iterates, without a lock; each
	 * notification walks a snapshot.
	 */
	private final List<ApplicationModeListener> _listeners = new CopyOnWriteArrayList<ApplicationModeListener>();

	private ApplicationMode() {
	}

	public static ApplicationMode getInstance() {
		return INSTANCE;
	}

	/** LOADTESTER with a load-test licence in force or an active subscription; else DEMO. */
	public Mode getBestLicensedMode() {
		return getBestLicensedMode(PrivilegeManager.getInstance());
	}

	/**
	 * Takes the manager as a parameter so a manager other than the singleton can be given; one
	 * counted load-test licence or the online subscription is enough.
	 */
	static Mode getBestLicensedMode(PrivilegeManager manager) {
		if (manager.numberOfValidLoadTesterLicenses() > 0 || manager.hasActiveOnlineEntitlement())
			return Mode.LOADTESTER;
		return Mode.DEMO;
	}

	public String getApplicationTitle() {
		// The text key is built from the enum name, e.g. ApplicationMode.title.DEMO, so each Mode
		// value needs its own text entry.
		return TextFactory.getText("ApplicationMode.title." + getBestLicensedMode().name());
	}

	public void addListener(ApplicationModeListener listener) {
		_listeners.add(listener);
	}

	/** Tells every listener the mode now in force. */
	public void notifyNewMode() {
		// Computed once before the loop, so every listener gets the same mode even if licences
		// change meanwhile.
		Mode mode = getBestLicensedMode();
		for (ApplicationModeListener listener : _listeners)
			listener.modeChanged(mode);
	}
}
