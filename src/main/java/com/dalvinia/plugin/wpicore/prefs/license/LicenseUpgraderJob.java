/*
 * Replaces a stored license with an upgraded one while the activation wizard runs. autoSubmit
 * deactivates the old license if it is activated, saves it to a temporary backup file, installs
 * the replacement bytes through PrivilegeManager and activates the result if it needs activation.
 * If replacing or activating fails, the backup is loaded back, any deactivated license is
 * reactivated, and the error is passed on. The wizard's text keys follow the old license's
 * activation state and whether the replacement needs activation.
 */
package com.dalvinia.plugin.wpicore.prefs.license;

import com.webperfcenter.util.Debug;
import com.dalvinia.plugin.wpicore.wizards.FileProcessingOperation;
import com.dalvinia.privilege.ActivationException;
import com.dalvinia.privilege.LicenseActivationConnection;
import com.dalvinia.privilege.LicenseActivator;
import com.dalvinia.privilege.LicenseException;
import com.dalvinia.privilege.PrivilegeManager;
import com.dalvinia.privilege.PrivilegeSet;
import com.dalvinia.util.ByteArrayBuffer;
import com.dalvinia.util.FileUtilities;

import java.io.File;
import java.io.IOException;

/**
 * Upgrades a license and, if necessary, upgrades its activation.
 */
class LicenseUpgraderJob extends LicenseActivationJob
{
    /**
     *
     * @param existing - the existing old license to be upgraded.
     * @param replacement - the byte buffer of the new license to upgrade to.
     * @param parsed_replacement - the replacement license in {@link PrivilegeSet} format.
     */
    public LicenseUpgraderJob(PrivilegeSet existing, ByteArrayBuffer replacement, PrivilegeSet parsed_replacement)
    {
        super(existing);
        _replacement_license = replacement;
        // Only the replacement's need for activation is kept; the parsed set itself is not stored.
        _will_require_reactivation = parsed_replacement.needsActivation();
    }

    @Override
    public String getAutomaticOptionKeySuffix()
    {
        String key;
        // When the old license is not activated and the new one needs no activation, autoSubmit
        // never calls the activator, so the .button_automatic_nonet suffix is used in place of the
        // parent's.
        if (_will_require_reactivation || _license.isActivated()) {
            key = super.getAutomaticOptionKeySuffix();
        }
        else {
            key = ".button_automatic_nonet";
        }
        return key;
    }

    @Override
    public String getManualExportInstructionsKey()
    {
        String key;
        if (_license.isActivated()) {
            key = "manual_export_instructions.wiz_text_deactivate";
        }
        else {
            key = "manual_export_instructions.wiz_text_remove";
        }
        return key;
    }

    @Override
    public Boolean exportAfterAutosubmit()
    {
        return Boolean.FALSE;
    }

    @Override
    public void autoSubmit() throws LicenseException
    {
        LicenseActivationConnection connector = new PortalLicenseActivationConnection();

        // First, deactivate the existing license
        if (_license.isActivated()) {
            // deactivate returns a new set. Keeping the original object in _deactivated when
            // nothing was deactivated lets the catch below decide by identity whether reactivation
            // is needed.
            _deactivated = new LicenseActivator(connector, _license).deactivate();
        }
        else {
            _deactivated = _license;
        }

        // replace license
        try {
            backupAndReplaceLicense(connector);
        }
        catch (LicenseException le) {
            Debug.log.out("LicenseUpgraderJob: upgrade failed", le);
            if (_deactivated != _license) {
                // unable to replace the license.  Reactivate the old license.
                try {
                    // A failed reactivation is only logged, so the caller always sees the original
                    // upgrade error.
                    new LicenseActivator(connector, _deactivated).activate();
                }
                catch (ActivationException doubletrouble) {
                    Debug.log.out("LicenseUpgraderJob: unable to reactivate deactivated license", doubletrouble);
                }
            }
            throw le;
        }
        finally {
            // Cleared on every exit, so _deactivated is set only while autoSubmit runs.
            _deactivated = null;
        }
    }

    private void backupAndReplaceLicense(LicenseActivationConnection connector) throws LicenseException
    {
        try {
            // The temporary file, prefixed with the serial, holds the pre-upgrade license until
            // the replacement succeeds, and the finally block deletes it on every path.
            File backup = File.createTempFile(_license.getSerial(), ".license");
            try {
                new BackupSingleLicenseOperation(_deactivated).export(backup);
                try {
                    replaceLicense(connector);
                }
                catch (LicenseException le) {
                    // A failed replace or activation loads the backup back before the error
                    // propagates.
                    restoreLicense(backup);
                    throw le;
                }
            }
            finally {
                backup.delete();
            }
        }
        catch (IOException ie) {
            // An IOException from creating or writing the backup is reported as an activation
            // error carrying the backup_failed text.
            throw new ActivationException(getText("backup_failed"), ie);
        }
    }

    private void replaceLicense(LicenseActivationConnection connector) throws LicenseException
    {
        // replace license
        _upgraded = PrivilegeManager.getInstance().replacePrivilegeSet(_replacement_license);
        // Activate the new license.
        if (_upgraded.needsActivation() && !_upgraded.isActivated()) {
            // activate returns the activated set, which replaces _upgraded so that
            // createExportLicenseOperation exports that state.
            _upgraded = new LicenseActivator(connector, _upgraded).activate();
        }
    }

    private void restoreLicense(File backup)
    {
        try {
            // Failures are only logged, leaving the caller's original exception to propagate.
            PrivilegeManager.getInstance().replacePrivilegeSet(new ByteArrayBuffer(FileUtilities.loadFile(backup)));
        }
        catch (Exception ex) {
            // Unable to restore the original license.
            Debug.log.out("LicenseUpgraderJob - unable to restore license " + _license.getSerial() + " from backup copy (" + backup + ")", ex);
        }
    }

    @Override
    public FileProcessingOperation createExportLicenseOperation()
    {
        // _upgraded stays null until replaceLicense has run.
        return new BackupSingleLicenseOperation(_upgraded);
    }

    @Override
    public boolean requestCancel(LicenseActivationWizard wizzy)
    {
        return true;
    }

    private PrivilegeSet _upgraded = null;
    private PrivilegeSet _deactivated = null;
    private final boolean _will_require_reactivation;
    private final ByteArrayBuffer _replacement_license;
}
