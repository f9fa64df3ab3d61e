/*
 * File operation that exports one license by copying its source file to a chosen path. A name
 * without a dot gets ".license" added, and the copy is done through a SerializableFile wrapper
 * whose temporary files are cleaned up afterward.
 */
package com.dalvinia.plugin.wpicore.prefs.license;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.filing.SerializableFile;
import com.dalvinia.plugin.wpicore.wizards.FileProcessingOperation;
import com.dalvinia.privilege.PrivilegeSet;
import com.dalvinia.util.FileUtilities;

import java.io.File;
import java.io.IOException;

class BackupSingleLicenseOperation implements FileProcessingOperation
{
    /**
     * Protected so that subclasses overriding export can reach the license.
     */
    protected final PrivilegeSet _license;

    BackupSingleLicenseOperation(PrivilegeSet set) {
        _license = set;
    }

    public File process(String filename) throws Exception {
        // A dot anywhere in the path, including in a folder name, stops ".license" from being
        // added.
        if(filename.lastIndexOf('.') < 0) {
            filename = filename+".license";
        }

        File target = new File(filename);

        export(target);

        return target;
    }

    protected void export(File target) throws IOException {
        // The wrapper supplies the local file to copy; cleanupTemporaryFiles runs only after
        // copyFile returns.
        SerializableFile source = new SerializableFile(_license.getSource());

        FileUtilities.copyFile(source.getFile(), target);

        source.cleanupTemporaryFiles();
    }

    public String getTaskName() {
        return TextFactory.getText("BackupSingleLicenseOperation.export_task_name");
    }

    public String getErrorMessage(Exception e) {
        // A cancelled run maps to its own text; any other failure passes its localized message
        // into the error text.
        if(e instanceof InterruptedException) {
            return TextFactory.getText("BackupSingleLicenseOperation.export_cancelled");
        }
        else {
            return TextFactory.getText("BackupSingleLicenseOperation.export_error", new Object[] { e.getLocalizedMessage() });
        }
    }
}
