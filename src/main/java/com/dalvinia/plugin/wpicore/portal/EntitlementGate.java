package com.dalvinia.plugin.wpicore.portal;

import com.dalvinia.plugin.wpicore.prefs.license.OnlineEntitlementState;
import com.dalvinia.plugin.wpicore.prefs.license.OnlineLicensingGate;

import org.eclipse.swt.widgets.Shell;

/**
 * Pre-flight helper that asks for an online entitlement confirmation at the
 * top of a feature flow. Does nothing when {@link OnlineEntitlementState}
 * already reports an active entitlement or a prior confirmation.
 */
public final class EntitlementGate {

	/**
	 * Static helper only, so it is never instantiated.
	 */
	private EntitlementGate() {
	}

	/**
	 * Confirm the online entitlement through the UI before a feature flow
	 * proceeds.
	 *
	 * <p>
	 * Skips the confirmation when {@link OnlineEntitlementState} reports an
	 * active entitlement or an earlier confirmation, and when the licensing
	 * gate is still on the legacy file model.
	 *
	 * @param shell
	 *            the parent shell for the confirmation UI
	 */
	public static void ensureEntitlementConfirmed(Shell shell) {
		// The state flags are checked first, so no OnlineLicensingGate is created once entitlement
		// is settled.
		if (OnlineEntitlementState.isActiveEntitlement() || OnlineEntitlementState.isConfirmed()) {
			return;
		}
		OnlineLicensingGate gate = new OnlineLicensingGate();
		if (gate.isOnLegacyFileModel()) {
			return;
		}
		// Reached only when neither flag is set and the gate is off the legacy file model.
		gate.confirmEntitlementForUi(shell);
	}
}
