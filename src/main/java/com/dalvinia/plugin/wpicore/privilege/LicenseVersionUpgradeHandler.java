/*
 * Collects the serials of obsolete privilege sets and, once per current licence version, lists
 * them in an information dialog whose wording depends on whether portal credentials are stored.
 * The last version notified is kept in the plugin's dialog settings under its own section.
 */
package com.dalvinia.plugin.wpicore.privilege;

import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.WpiCore;
import com.dalvinia.plugin.wpicore.workbench.ActiveWindowShellProvider;
import com.dalvinia.privilege.CurrentLicenseVersion;
import com.dalvinia.privilege.PrivilegeManager;
import com.dalvinia.privilege.PrivilegeSet;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.MessageDialog;

/**
 * After the software has moved to a newer licence version, tells the user once which installed
 * licences were issued for the older version and are no longer in force. With portal credentials
 * the update search that follows at startup offers the newer licences; without them the user is
 * told to sign in to the portal.
 */
public class LicenseVersionUpgradeHandler
{
	/**
	 * Must run on the display thread.
	 */
	public static void checkAndHandleVersionMismatch()
	{
		List<String> obsolete = new ArrayList<String>();
		for (PrivilegeSet set : PrivilegeManager.getInstance().getPrivilegeSets())
		{
			if (set.isObsolete())
				obsolete.add(set.getSerial());
		}
		// With no obsolete licences nothing is recorded, so a licence that turns obsolete later
		// still gets a notice for the same version.
		if (obsolete.isEmpty())
			return;

		// One notice per licence version the software moves to.
		IDialogSettings settings = WpiCore.getDefault().getSettings(SETTINGS_SECTION);
		int current = CurrentLicenseVersion.get();
		String notified = settings.get(KEY_NOTIFIED_VERSION);
		// Settings hold strings, so the version is compared as decimal text: with current version
		// 3, a stored "3" returns early while a stored "2" or no entry goes on.
		if (notified != null && notified.equals(Integer.toString(current)))
			return;
		// Recorded before the dialog opens, so the notice is not repeated even if showing it
		// fails.
		settings.put(KEY_NOTIFIED_VERSION, current);

		String message_key = SystemProperties.getInstance().getPortalCredentials() != null
			? "LicenseVersionUpgradeHandler.message.account" : "LicenseVersionUpgradeHandler.message.no_account";
		MessageDialog.openInformation(ActiveWindowShellProvider.INSTANCE.getShell(),
			TextFactory.getText("LicenseVersionUpgradeHandler.title"),
			TextFactory.getText(message_key, String.join(", ", obsolete)));
	}

	private static final String SETTINGS_SECTION = "LicenseVersionUpgradeHandler";
	private static final String KEY_NOTIFIED_VERSION = "notified.version";

	private LicenseVersionUpgradeHandler()
	{
	}
}
