/*
 * Extends the activation job base with a manual export path. createManualExportOperation returns a
 * file operation that turns a chosen file name into a target file, writes an activation bundle for
 * the job's license serial there, and then destroys the local privilege set for that serial. Its
 * task name and error texts come from the outer job's getText, so each key is prefixed with the
 * concrete subclass's simple name.
 */
package com.dalvinia.plugin.wpicore.prefs.license;

import com.dalvinia.plugin.wpicore.wizards.FileProcessingOperation;
import com.dalvinia.privilege.IPrivilegeManager;
import com.dalvinia.privilege.IdentifierLookupException;
import com.dalvinia.privilege.PrivilegeManager;
import com.dalvinia.privilege.PrivilegeSet;

import java.io.File;
import java.io.IOException;

abstract class ActivationJobWithManualExport extends LicenseActivationJob
{
    public ActivationJobWithManualExport(PrivilegeSet lic) {
        super(lic);
    }

    protected void saveManualRequest(File file) throws IdentifierLookupException, IOException {
        IPrivilegeManager privilegemanager = PrivilegeManager.getInstance();
        privilegemanager.createActivationBundle(_license.getSerial()).save(file);
        // This runs only after save returns; if writing the bundle throws, the privilege set is
        // left in place.
        privilegemanager.destroyPrivilegeSet(_license.getSerial());
    }

    public FileProcessingOperation createManualExportOperation() {
        return new FileProcessingOperation() {

            public File process(String filename)
                throws Exception {
                // The check looks at the whole path, so a dot in a folder name counts:
                // "/home/a.b/req" stays as it is, while "/home/ab/req" becomes
                // "/home/ab/req.bundle".
                if (filename.lastIndexOf('.') < 0) {
                    filename = filename + ".bundle";
                }
                File target = new File(filename);
                saveManualRequest(target);
                return target;
            }

            public String getTaskName() {
                // The outer getText adds the subclass prefix, giving keys such as
                // "SomeJob.manual_export.task".
                return ActivationJobWithManualExport.this.getText("manual_export.task");
            }

            // An InterruptedException maps to the cancelled text; any other exception maps to the
            // failed text, with its localized message as the parameter.
            public String getErrorMessage(Exception e) {
                if (e instanceof InterruptedException) {
                    return ActivationJobWithManualExport.this.getText("manual_export.task_cancelled");
                } else {
                    return ActivationJobWithManualExport.this.getText("manual_export.task_failed", e.getLocalizedMessage());
                }
            }
        };
    }
}
