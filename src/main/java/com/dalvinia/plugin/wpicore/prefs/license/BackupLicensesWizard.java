/*
 * Wizard that backs up every license file into one zip archive. addPages sets up a single file
 * selection page with a suggested name in the user's home folder and uses its title as the window
 * title. performFinish hands that page an operation that builds the archive, and reports success
 * only when the page returns a file.
 */
package com.dalvinia.plugin.wpicore.prefs.license;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.wizards.FileProcessingOperation;
import com.dalvinia.plugin.wpicore.wizards.FileSelectionPage;
import com.dalvinia.privilege.PrivilegeManager;
import com.dalvinia.privilege.PrivilegeSet;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.jface.wizard.Wizard;

class BackupLicensesWizard extends Wizard
{
    private FileSelectionPage _selection_page;

    BackupLicensesWizard()  {
        // The page runs the file operation under this wizard's progress monitor.
        setNeedsProgressMonitor(true);
    }


    @Override
    public void addPages() {
        _selection_page = new FileSelectionPage("SelectBackup", null);
        _selection_page.configureText("BackupLicensesWizard.select_backup", null, null,null,null);

        _selection_page.suggestFileNameInUserHome(TextFactory.getText(
                                                           "BackupLicensesWizard.select_backup.suggested_file"));

        addPage(_selection_page);

        setWindowTitle(_selection_page.getTitle());
    }


    @Override
    public boolean performFinish() {
        // A null result means the operation failed or was cancelled, and the page shows the
        // getErrorMessage text. Returning false then keeps the wizard open.
        if(_selection_page.runFileOperation(new FileProcessingOperation() {

            public File process(String filename) throws IOException
            {
                // For example, "backup" becomes "backup.zip", while "backup.old" is left as it is.
                if(filename.lastIndexOf('.') < 0) {
                    filename = filename+".zip";
                }

                File target = new File(filename);

                ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(target),8192));
                // Level 2 on the 0 to 9 deflate scale trades archive size for speed.
                out.setLevel(2);

                // The archive comment carries the time of the backup.
                out.setComment(TextFactory.getText("BackupLicensesWizard.zip_comment",
                                                   new Object[] { new Date() }));

                PrivilegeManager manager = PrivilegeManager.getInstance();

                byte[] buffer = new byte[2048];
                int   rd;
                PrivilegeSet ps;
                InputStream in;
                File source;

                // Sets are read by index up to the manager's current count, and the source file of
                // each set becomes one entry.
                for(int i=0;i<manager.getNumberPrivilegeSets();++i) {
                    ps      = manager.getPrivilegeSet(i);
                    source  = ps.getSource().getFile();

                    // Entries are named by file name only, so two sources with the same name make
                    // putNextEntry throw a ZipException, which ends the backup.
                    out.putNextEntry(new ZipEntry(source.getName()));

                    in = new FileInputStream(source);

                    // read returns -1 at end of file; a zero-length read writes nothing and the
                    // loop goes on.
                    while((rd = in.read(buffer)) >= 0) {
                        out.write(buffer,0,rd);
                    }
                    in.close();

                    out.closeEntry();
                }

                // Closing the zip stream writes its central directory and also closes the buffered
                // file stream underneath.
                out.close();

                return target;
            }

            public String getTaskName()
            {
                return TextFactory.getText("BackupLicensesWizard.backup_task_name");
            }

            public String getErrorMessage(Exception e)
            {
                if(e instanceof InterruptedException) {
                    return TextFactory.getText("BackupLicensesWizard.error_backup_task_cancelled");
                }
                else {
                    return TextFactory.getText("BackupLicensesWizard.error_backup_task_failed",
                                               new Object[] { e.getLocalizedMessage() });
                }
            }
        }) != null) {
            return true;
        }

        return false;
    }
}
