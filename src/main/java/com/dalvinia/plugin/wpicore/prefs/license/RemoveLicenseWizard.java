/*
 * Wizard that removes the installed license in one of two ways, chosen on the first page. Toggle
 * option 0 archives the license and is the default; option 1 deletes it. Archiving continues to a
 * file-selection page and moves the license file there through MoveLicenseOperation. Deleting
 * finishes straight from the first page and destroys the privilege set by its serial. getNextPage
 * and canFinish together make sure archiving can only finish from the second page, and deleting
 * can only finish from the first.
 */
package com.dalvinia.plugin.wpicore.prefs.license;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.wizards.ButtonUpdateListener;
import com.dalvinia.plugin.wpicore.wizards.FileSelectionPage;
import com.dalvinia.plugin.wpicore.wizards.ToggleWizardPage;
import com.dalvinia.privilege.PrivilegeManager;
import com.dalvinia.privilege.PrivilegeSet;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardPage;

public class RemoveLicenseWizard extends Wizard {

    private ToggleWizardPage _save_choice;
    private FileSelectionPage _export_page;

    final PrivilegeSet _license;

    /**
     * Constructs a new wizard to remove the installed license.
     * 
     * @param license the currently installed WPI license
     */
    public RemoveLicenseWizard(PrivilegeSet license) {
        Assert.isNotNull(license);

        _license = license;
        setNeedsProgressMonitor(true);
    }

    public void addPages() {
        _save_choice = new ToggleWizardPage("ExportToggleOption", null, ".archive", ".delete");
        _save_choice.setSelectedToggleOption(0); // default to archive option
        _save_choice.addSelectionListener(new ButtonUpdateListener(this));
        _save_choice.configureText("RemoveLicenseWizard.save_choice", null, new Object[] { _license.getSerial() }, null, null);
        addPage(_save_choice);

        // The window title is taken from the first page, reading its title after configureText has
        // run on it.
        setWindowTitle(_save_choice.getTitle());

        _export_page = new FileSelectionPage("ExportLicense", null);
        _export_page.configureText("RemoveLicenseWizard.export_page", null, null, null, null);
        // The proposed export name is the serial plus the suffix; for example, serial ABC123
        // becomes ABC123.license in the user's home folder.
        _export_page.suggestFileNameInUserHome(_license.getSerial() + ".license");
        addPage(_export_page);
    }

    public IWizardPage getNextPage(IWizardPage page) {
        // With delete chosen there is no next page, which also disables Next.
        if ((page == _save_choice) && (_save_choice.getSelectedToggleOption() != 0)) {
            return null; // no other pages for deletion case
        }
        return super.getNextPage(page);
    }

    public boolean canFinish() {
        // On the first page, Finish is enabled only for option 1 (delete); archive must first pass
        // through the export page. On any other page Finish is always enabled.
        if ((getContainer().getCurrentPage() == _save_choice) && (_save_choice.getSelectedToggleOption() != 1)) {
            return false;
        }
        return true;
    }

    private boolean destroyLicense() {
        boolean success = true;

        try {
            // call the long running task on the wizard container
            getContainer().run(true, false, new IRunnableWithProgress() {

                // Runs forked and not cancelable, since the container is run with fork true and
                // cancelable false.
                public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                    monitor.beginTask(TextFactory.getText("RemoveLicenseWizard.task_name"), -1);
                    PrivilegeManager priv_mgr = PrivilegeManager.getInstance();
                    priv_mgr.destroyPrivilegeSet(_license.getSerial());
                    monitor.done();
                }
            });
        } catch (Exception ex) {
            String msg;
            // A cancelled run and a failed run each get their own text. Either message is shown on
            // the current page, and returning false leaves the wizard open.
            if (ex instanceof InterruptedException) {
                msg = TextFactory.getText("RemoveLicenseWizard.remove_cancelled");
            } else {
                msg = TextFactory.getText("RemoveLicenseWizard.remove_failed", new Object[] { ex.getLocalizedMessage() });
            }
            WizardPage page = (WizardPage) getContainer().getCurrentPage();
            page.setErrorMessage(msg);
            success = false;
        }

        return success;
    }

    @Override
    public boolean performFinish() {
        boolean ok = true;
        // Finishing from the first page can only happen with delete selected, because canFinish
        // blocks it otherwise. Finishing anywhere else means the export page, where a null result
        // from the file operation counts as failure.
        if (getContainer().getCurrentPage() == _save_choice) {
            ok &= destroyLicense();
        } else {
            ok &= _export_page.runFileOperation(new MoveLicenseOperation(_license)) != null;
        }

        return ok;
    }
}
