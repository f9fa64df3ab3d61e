/*
 * Fetches an existing load-tester license through the portal account and reports whether one is
 * now usable. run builds a portal client from stored credentials or, if none are stored, from a
 * registration dialog, then hands it to LicenseUpgradeChecker.
 */
package com.dalvinia.plugin.wpicore.product;

import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.http.auth.FixedIdentity;
import com.dalvinia.plugin.wpicore.portal.AccountActionDialog;
import com.dalvinia.plugin.wpicore.portal.CachedPortalClientSessionAccess;
import com.dalvinia.plugin.wpicore.portal.NewPortalClientAccessor;
import com.dalvinia.plugin.wpicore.portal.PortalClientAccess;
import com.dalvinia.plugin.wpicore.privilege.LicenseUpgradeChecker;
import com.dalvinia.privilege.PrivilegeManager;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;

class DownloadExistingLicenseOption extends LicenseAcquisitionOption {


    DownloadExistingLicenseOption() {
        super(TextFactory.getText("ApplicationModeDialog.download_license.LOADTESTER"));
    }

    @Override
    public boolean run(Shell shell) {
        PortalClientAccess client;
        FixedIdentity id = SystemProperties.getInstance().getPortalCredentials();
        if (id == null) {
            AccountActionDialog dialog = AccountActionDialog.createProModeRegistrationDialog(shell);
            // Cancelling registration ends the option with false before any portal access.
            if (dialog.open() != Window.OK) return false;
            // The portal client from the finished registration dialog is paired with a default
            // accessor in a cached session wrapper.
            client = new CachedPortalClientSessionAccess(NewPortalClientAccessor.createDefault(), dialog.peekPortalClient());
        } else {
            client = new NewPortalClientAccessor(id);
        }
        boolean changed = LicenseUpgradeChecker.findAndInstallUpdates(shell, client, null);
        // Success needs both an installed change and at least one valid load-tester license
        // afterwards; a change that adds no such license returns false.
        if (changed && PrivilegeManager.getInstance().numberOfValidLoadTesterLicenses() > 0) return true;
        return false;
    }

}
