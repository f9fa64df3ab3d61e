/*
 * Moves a license out: it exports the license like a single backup, then destroys it by serial.
 * Because the export runs first, a failed export throws before the license is removed.
 */
package com.dalvinia.plugin.wpicore.prefs.license;

import com.dalvinia.privilege.PrivilegeManager;
import com.dalvinia.privilege.PrivilegeSet;

import java.io.File;
import java.io.IOException;

class MoveLicenseOperation extends BackupSingleLicenseOperation
{
    public MoveLicenseOperation(PrivilegeSet set)
    {
        super(set);
    }

    @Override
    protected void export(File target) throws IOException
    {
        super.export(target);
        PrivilegeManager.getInstance().destroyPrivilegeSet(_license.getSerial());
    }

}
