/*
 * Base for license activation jobs. It holds a non-null license and leaves automatic submission,
 * cancelling, license export and the after-submit export choice to subclasses. Text lookups prefix
 * every key with the concrete class's simple name, so a subclass "FooJob" asking for
 * "wizard.title" reads "FooJob.wizard.title".
 */
package com.dalvinia.plugin.wpicore.prefs.license;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.wizards.FileProcessingOperation;
import com.dalvinia.privilege.LicenseException;
import com.dalvinia.privilege.PrivilegeSet;

/**
 * Common base for license activation jobs.
 */
abstract class LicenseActivationJob
{
    final PrivilegeSet _license;

    public LicenseActivationJob(PrivilegeSet lic ) {
        // Failing here at construction keeps every later use of _license from having to check for
        // null.
        if(lic == null) {
            throw new NullPointerException("license");
        }
        _license = lic;
    }

    public abstract void autoSubmit() throws LicenseException;

    public abstract boolean requestCancel(LicenseActivationWizard wizard);

    public abstract FileProcessingOperation createExportLicenseOperation();

    public abstract Boolean exportAfterAutosubmit();


    public String getTextKeyPrefix() {
        final String pfx = getClass().getSimpleName();
        return pfx + '.';
    }

    public String getText(String text_key) {
        // The one-argument form passes a null parameter array to the varargs overload.
        return getText(text_key,null);
    }
    public String getText(String text_key, Object... params) {
        return TextFactory.getText(getTextKeyPrefix()+text_key,params);
    }


    public static final String KEY_WIZARD_TITLE     = "wizard.title";
    public static final String KEY_PROGRESS_TASK    = "autoprogress.task";


    /**
     * Subclasses may override this suffix; this default is the same for every job.
     */
    public String getAutomaticOptionKeySuffix() {
        return ".button_automatic";
    }

    public String getManualExportInstructionsKey() {
        return "manual_export_instructions.wiz_text";
    }
}
