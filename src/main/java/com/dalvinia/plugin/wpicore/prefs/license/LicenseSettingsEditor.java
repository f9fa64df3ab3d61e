/*
 * Builds the license preferences page. A table shared with the page lists every privilege set the
 * PrivilegeManager holds, a details panel describes the selected one, and five buttons import,
 * remove, back up, activate and deactivate licenses. Each button handler opens a modal dialog or
 * wizard and then rebuilds the table through fillLicenseList. fillLicenseList calls
 * licenseSelectionChanged, which brings the details and button states back in line with the
 * selection. initialize must run before any event arrives, because it creates the buttons and the
 * details panel those methods use; the static importLicense can also be called on its own with any
 * shell and rule collection.
 */
package com.dalvinia.plugin.wpicore.prefs.license;

import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.prefs.PrivilegePreferencePage;
import com.dalvinia.privilege.ApplicationMode;
import com.dalvinia.privilege.DuplicateLicenseImportException;
import com.dalvinia.privilege.FunctionalTestPrivileges;
import com.dalvinia.privilege.LoadTestPrivileges;
import com.dalvinia.privilege.PrivilegeManager;
import com.dalvinia.privilege.PrivilegeSet;
import com.dalvinia.swt.PreferenceWidget;
import com.dalvinia.swt.diagnostics.CompositeHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableItem;

public class LicenseSettingsEditor extends PreferenceWidget
{
    /**
     * A null rule is rejected because importing from this editor checks each new license against
     * it. The table comes from the page, so both work on the same widget.
     */
    public LicenseSettingsEditor(PrivilegePreferencePage page, Composite parent, LicenseRule rule)
    {
        super(parent);
        if (rule == null) {
            throw new NullPointerException("rule");
        }
        _license_rule = rule;

        _page = page;

        mySubclass = this;
        _table = _page.getTable();
    }

    /**
     * Override version of {@link IToolBarHelperClassAdders#addButtons()}
     */
    @Override
    public void addButtons()
    {
    	// Each entry pairs a text key with a flag string. The list order lines up with the index
    	// constants IMPORT_BUTTON (0) through DEACTIVATE_BUTTON (4), which itemSelected and
    	// licenseSelectionChanged use to look buttons up in myButtons, so changing one order means
    	// changing the other.
    	ArrayList<String[]> buttons = new ArrayList<String[]>();
        buttons.add(new String[] { "LicenseSettingsEditor.button.import", "true" });
        buttons.add(new String[] { "LicenseSettingsEditor.button.remove", "false" });
        buttons.add(new String[] { "LicenseSettingsEditor.button.backup", "false" });
        buttons.add(new String[] { "LicenseSettingsEditor.button.activate", "false" });
        buttons.add(new String[] { "LicenseSettingsEditor.button.deactivate", "false" });
        addButtons(buttons);
    }

    /**
     * Populate the list of stored licenses
     */
    @Override
    public void initialize()
    {
        // The list and buttons are created before the details panel and before fillLicenseList,
        // because fillLicenseList enables and disables buttons and clears the details through
        // licenseSelectionChanged.
        createList();
        addButtons();

        Group details_area = _page.getDetailsArea();
        details_area.setText(TextFactory.getText("LicenseSettingsEditor.summary.title"));
        details_area.setLayout(GridLayoutFactory.swtDefaults().create());
        _license_details = new PrettyLicenseDescription(details_area);
        // A 700 by 400 size hint gives the description its preferred size inside the page's
        // details group.
        _license_details.getControl().setLayoutData(GridDataFactory.fillDefaults().hint(700, 400).create());

        fillLicenseList();

        // SWT's Table.select does not fire a selection event, so the first row's details and
        // button states are applied by hand. With an empty table nothing is selected, and the
        // cleared state left by fillLicenseList stays.
        if (_table.getItemCount() > 0) {
            _table.select(0);
            licenseSelectionChanged();
        }
    }

    /**
     * Common externally visible refresh method - refreshes the license list
     */
    public void refresh()
    {
        fillLicenseList();
    }

    /**
     * Rebuilds the rows from scratch, with each row's data holding its PrivilegeSet. removeAll
     * also drops the selection, so the following licenseSelectionChanged always finds nothing
     * selected and disables Remove, Activate and Deactivate until a row is picked again.
     */
    private void fillLicenseList()
    {
        _table.removeAll();
        Collection<PrivilegeSet> licenses = PrivilegeManager.getInstance().getPrivilegeSets();
        for (PrivilegeSet license : licenses) {
            TableItem ti = new TableItem(_table, SWT.NONE);
            ti.setData(license);
            ti.setText(license.getShortSummary());
        }
        licenseSelectionChanged();

        // Backup is enabled only when the manager returned at least one license.
        myButtons.get(BACKUP_BUTTON).setEnabled(!licenses.isEmpty());
    }

    /**
     * Ask for permission to remove the selected license, and then remove it
     * if permitted.
     */
    private void removeSelectedLicense()
    {
        PrivilegeSet license = getSelectedSet();
        if (license == null) { return; }

        // Only a license that needs activation and is still active gets the three-way prompt;
        // every other license goes straight to the removal wizard.
        if (license.needsActivation() && !license.isDeactivated()) {
            // The final argument 2 makes Cancel the default button. open returns the index of the
            // pressed button, which the switch matches against the three labels in order.
            MessageDialog deactivate_prompt = new MessageDialog(
                getShell(),
                TextFactory.getText("LicenseSettingsEditor.remove_deactivate_prompt_title"),
                null,
                TextFactory.getText("LicenseSettingsEditor.remove_deactivate_prompt_message"),
                MessageDialog.QUESTION,
                new String[] {
                    TextFactory.getText("LicenseSettingsEditor.remove_deactivate_button_deactivate"),
                    TextFactory.getText("LicenseSettingsEditor.remove_deactivate_button_remove"),
                    IDialogConstants.CANCEL_LABEL
                },
                2
            );
            int option = deactivate_prompt.open();
            switch (option) {
                case 0: {   // deactivate first
                    // Choosing deactivate runs the deactivation wizard and refreshes the list but
                    // removes nothing. Once the license reports deactivated, a second Remove skips
                    // this prompt.
                    launchActivationWizard(getShell(), new LicenseDeactivatorJob(license));
                    fillLicenseList();
                    return;
                }
                case 1: {   // remove license anyway
                    break;
                }
                case 2: {   // cancel
                    return;
                }
            }
        }

        // RemoveLicenseWizard does the removal itself; the list is rebuilt afterwards whether or
        // not the wizard finished.
        IWizard removal_wizard = new RemoveLicenseWizard(license);
        WizardDialog removal_dialog = new WizardDialog(getShell(), removal_wizard);
        removal_dialog.open();

        fillLicenseList();
    }

    /**
     * Import a license.
     * @param shell         shell to where to attach warnings, errors, wizards, etc.
     * @param rules         a set of rules against which to valid whether the imported
     *                      license is acceptable.  This will never be null, but it
     *                      may contain only null entries.
     * @return <code>true</code> if the import succeeded.
     */
    public static boolean importLicense(Shell shell, Collection<LicenseRule> rules)
    {
        FileDialog open_dialog = new FileDialog(shell, SWT.OPEN);
        open_dialog.setText(TextFactory.getText("LicenseSettingsEditor.import.dialog.title"));
        open_dialog.setFilterExtensions(new String[]{"*.license", "*.zip"});
        String selected_file = open_dialog.open();
        // A cancelled file dialog returns null, so the method reports no import.
        if (selected_file == null) { return false; }    // Cancel button

        // The inner try handles only a duplicate import. A duplicate that is not an upgrade is
        // rethrown, and like any other failure it reaches the outer catch, which logs it, shows an
        // error dialog and returns false.
        try {
            try {
                List<PrivilegeSet> imported = PrivilegeManager.importPrivilegeSet(
                    PrivilegeManager.getInstance(),
                    new File(selected_file) );

                if (imported.size() == 1) {
                    PrivilegeSet ps = imported.get(0);
                    // For single licenses, we can inspect the license to see if it meets the
                    // rule(s) regarding applicable licenses, and then inform the user
                    // if it doesn't.  We can't do this with backups, because backups may
                    // contain mixes of applicable and inapplicable licenses.
                    for (LicenseRule rule : rules) {
                        // Null rules are skipped. The first rule that rejects the license destroys
                        // the just-imported set by serial and reports the rejection, so the import
                        // ends with false.
                        if (rule == null || rule.isLicenseApplicable(ps)) {
                            continue;
                        }
                        PrivilegeManager.getInstance().destroyPrivilegeSet(ps.getSerial());
                        rule.notifyLicenseInapplicable(shell);
                        return false;
                    }
                }

                // A single imported license that needs activation and is deactivated goes straight
                // into the activation wizard, and the wizard's success flag becomes the result.
                // Imports with several licenses return true without any activation.
                if (imported.size() == 1) {
                    PrivilegeSet ps = imported.get(0);
                    if (ps.needsActivation() && ps.isDeactivated()) {
                        return launchActivationWizard(shell, new LicenseActivatorJob(ps));
                    }
                }

                return true;
            }
            catch (DuplicateLicenseImportException dle) {
                PrivilegeSet existing = dle.getExistingPrivilegeSet();
                PrivilegeSet replacement = dle.getReplacementPrivilegeSet();
                // A replacement is accepted only when isUpgradeFrom says it upgrades the stored
                // license. It is then installed by a LicenseUpgraderJob run inside the activation
                // wizard, using the raw replacement bytes carried by the exception.
                if (!replacement.isUpgradeFrom(existing)) {
                    throw dle;
                }
                return launchActivationWizard(shell, new LicenseUpgraderJob(
                    existing,
                    dle.getReplacementLicenseContent(),
                    replacement
                ));
            }
        }
        catch (Exception e) {
            Debug.log.out("LicenseSettingsEditor.importLicense: - ", e);
            // The status carries the exception, so the error dialog can show its details below the
            // translated message.
            ErrorDialog.openError(
                shell,
                null,
                null,
                new Status(IStatus.ERROR, "com.dalvinia.wpicore", 0, TextFactory.getText("LicenseSettingsEditor.import_license_failed"), e));
            return false;
        }
    }

    /**
     * Activate the selected license.
     */
    private void activateLicense()
    {
        // Relies on licenseSelectionChanged having enabled Activate only while exactly one
        // deactivated license that needs activation is selected.
        launchActivationWizard(getShell(), new LicenseActivatorJob(getSelectedSet()));
        fillLicenseList();
    }

    /**
     * Deactivate the selected license.
     */
    private void deactivateLicense()
    {
        launchActivationWizard(getShell(), new LicenseDeactivatorJob(getSelectedSet()));
        fillLicenseList();
    }

    /**
     *
     * @return -- true iff the activation wizard completed without cancelling.
     *            It does not mean that any license was activated - for instance
     *            the license may have been submitted manually, with the knowledge
     *            that there was no guarantee it would become activated.
     */
    private static boolean launchActivationWizard(Shell shell, LicenseActivationJob job)
    {
        // WizardDialog.open blocks until the dialog closes, so _successful is read only after the
        // wizard has finished or been cancelled.
        LicenseActivationWizard wizzy = new LicenseActivationWizard(job);
        WizardDialog wizdi = new WizardDialog(shell, wizzy);
        wizdi.open();

        return wizzy._successful;
    }

    /**
     * Backup all licenses.
     */
    private void backupLicenses()
    {
        IWizard backup_wizard = new BackupLicensesWizard();
        WizardDialog backup_wizard_dialog = new WizardDialog(getShell(), backup_wizard);
        backup_wizard_dialog.open();
    }


    // ==============================================================================
    // IWPTItemSelected
    // ==============================================================================

    @Override
    public void itemSelected(SelectionEvent event) {

        // A table event only resyncs the details. For a button, its position in myButtons picks
        // the action, and a source not found in the list gives -1, which matches no case.
        if (event.getSource() == _table) {
            licenseSelectionChanged();
        }
        else {
            switch (myButtons.indexOf(event.getSource())) {
                case IMPORT_BUTTON: // Import Licenses
                {
	                // Only this editor's own rule is checked. The list is rebuilt even when the
	                // import failed or was cancelled.
	                importLicense(getShell(), Collections.singleton(_license_rule));
	                fillLicenseList();
	                ApplicationMode.getInstance().notifyNewMode(); // in case new license is applied
	                break;
                }
                case REMOVE_BUTTON: {
                    removeSelectedLicense();
                    ApplicationMode.getInstance().notifyNewMode(); // in case a/the highest priority license was removed.
                    break;
                }
                // A backup changes no license, so unlike the other actions it neither rebuilds the
                // list nor notifies ApplicationMode.
                case BACKUP_BUTTON: {
                    backupLicenses();
                    break;
                }
                case ACTIVATE_BUTTON: {
                    activateLicense();
                    ApplicationMode.getInstance().notifyNewMode(); // in case highest priority license was activated.
                    break;
                }
                case DEACTIVATE_BUTTON: {
                    deactivateLicense();
                    ApplicationMode.getInstance().notifyNewMode(); // in case highest priority license was deactivated.
                    break;
                }
            }
        }
    }

    /**
     * Derives the button states from the selection. Remove needs one selected license; Activate
     * and Deactivate both need one that needs activation and are split by isDeactivated. Example:
     * a deactivated license that needs activation enables Remove and Activate and disables
     * Deactivate, while a license that needs no activation enables only Remove.
     */
    private void licenseSelectionChanged()
    {
        PrivilegeSet set = getSelectedSet();
        if (set == null) {
            _license_details.clear();
        }
        else {
            // The details are built from the functional and load test privileges derived from the
            // set, with an empty third collection.
            _license_details.setLicenses(new PrettyLicenseDescription.Licenses(
                FunctionalTestPrivileges.getFunctionalTestPrivileges(set),
                LoadTestPrivileges.getLoadTestPrivileges(set),
                Collections.emptySet()));
            CompositeHelper.layoutAncestors(_license_details.getControl());
        }
        // Enable the remove button iff one license is selected.
        myButtons.get(REMOVE_BUTTON).setEnabled(set != null);
        boolean activatable = (set != null && set.needsActivation());
        myButtons.get(ACTIVATE_BUTTON).setEnabled(activatable && set.isDeactivated());
        myButtons.get(DEACTIVATE_BUTTON).setEnabled(activatable && !set.isDeactivated());

        // Lays out the details group's parent so a changed description size is shown.
        _page.getDetailsArea().getParent().layout(true);
    }

    /**
     * Returns null both for no selection and for a multiple selection, so callers treat anything
     * other than exactly one row as nothing selected.
     */
    private PrivilegeSet getSelectedSet()
    {
        TableItem[] selected = _table.getSelection();
        if (selected.length != 1) {
            return null;
        }
        return (PrivilegeSet)selected[0].getData();
    }

    /**
     * These empty listener overrides leave those events without effect on this page.
     */
    @Override
    public void widgetDefaultSelected(SelectionEvent e) {}

    @Override
    public void mouseDoubleClick(MouseEvent e) {}

    @Override
    public void mouseDown(MouseEvent e) {}

    @Override
    public void mouseUp(MouseEvent e) {}

    // ==============================================================================
    // IToolBarHelper abstract methods
    // ==============================================================================

    @Override
    public void okPressed() {}

    /**
     * Each action reaches the PrivilegeManager directly from its button handler, so nothing is
     * held back for default, apply or OK handling, and applyPressed simply reports success.
     */
    @Override
    public void setDefaultData() {}

    // ==============================================================================
    // IWPTPreferenceWidget - abstract methods
    // ==============================================================================

    @Override
    public boolean applyPressed() {return true;}

    @Override
    public void layoutDetailsArea() {}


    // ==============================================================================
    // IProjectExplorerPageData abstract methods
    // ==============================================================================

    @Override
    public void mouseClicked(MouseEvent e) {}

    @Override
    public void widgetEvent(Event e) {}

    @Override
    public void textModified(ModifyEvent e) {}


    // ==============================================================================
    // Widgets
    // ==============================================================================

    private PrettyLicenseDescription _license_details =  null;

    /**
     * The {@link LicenseRule} to which this editor is subject when
     * adding licenses.
     */
    private final LicenseRule _license_rule;

    /**
     * Positions of the buttons in myButtons, matching the order in which addButtons lists them.
     */
    private static final int IMPORT_BUTTON = 0;
    private static final int REMOVE_BUTTON = 1;
    private static final int BACKUP_BUTTON = 2;
    private static final int ACTIVATE_BUTTON = 3;
    private static final int DEACTIVATE_BUTTON = 4;
}
