package com.dalvinia.plugin.wpicore.verification;

import com.webperfcenter.trainer.model.DetailedErrorFactory;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.trainer.model.TestCaseEnumerator;
import com.webperfcenter.util.Debug;
import com.dalvinia.analyzer.testvalidation.DatasetConfigurationValidator;
import com.dalvinia.analyzer.testvalidation.ReplayValidationFailure;
import com.dalvinia.net.http.io.ServerAccessDeniedException;
import com.dalvinia.plugin.wpicore.dialogs.DetailedErrorDialog;
import com.dalvinia.plugin.wpicore.selections.TestcaseSelection;
import com.dalvinia.plugin.wpicore.wizards.configurator.OpenConfigurationWizardAction;
import com.dalvinia.plugin.wpicore.workbench.ActiveWindowShellProvider;
import com.dalvinia.realbrowsers.model.testcase.BrowserTestcase;
import com.dalvinia.realbrowsers.model.testcase.ITestcase;
import com.dalvinia.repository.Repository;
import com.dalvinia.util.DetailedError;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.window.SameShellProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.PlatformUI;

/**
 * Check if a testcase is valid to replay, prompting the user to fix any errors that exist.
 */
public class ReplayStatusCheck
{
    /**
     * Returns false if configuration is cancelled (unless no-auth config is allowed), if artifact
     * removal is declined or interrupted, or if the dataset preflight fails. Browser testcases
     * always pass.
     */
    public static boolean validToReplay(ITestcase testcase, Repository repository)
    {
        if(testcase instanceof BrowserTestcase)
        {
            // TODO implement validation for browser test cases.
            //      What needs to be verified?
            //      - BrowserTestcase#isBakedInConfiguration(). If true, return. No dataset.
            //      - If not, then if BrowserTestcase#getContextConfigName(). If exists, return. We're good.
            //      - Else wizard for browser testcases, passing condition to wizard. If OK, personality or broken dataset, just return.
            //      - else if probably not personality, but auth proxy stuff?
            return true;
        }

        // Every testcase that is not a BrowserTestcase is assumed to be an HTTPTestCase.
        HTTPTestCase http_testcase = (HTTPTestCase)testcase;
        TestcaseSelection selection = new TestcaseSelection(http_testcase, repository, null);
        // If the testcase is not configured, run the configuration wizard.
        if(!http_testcase.isConfigured())
        {
            Dialog dlg = OpenConfigurationWizardAction.createWizard(selection, null);
            dlg.setBlockOnOpen(true);
            int rc = dlg.open();
            // Only CANCEL stops the check, and only when no-auth config is not allowed. Other
            // return codes continue.
            if((rc == Window.CANCEL) && !(SystemProperties.getInstance().isAllowNoAuthConfig()))
            {
                // configuration check failed.
                return false;
            }
        }
        // remove network artifacts - otherwise, you'll get an exception from those "failed" transactions that we 
        // don't remove early enough.
        try
        {
            // Artifacts must be removed before the enumeration below, otherwise their failed
            // transactions raise errors there.
            NetworkArtifactRemover remover = new NetworkArtifactRemover(http_testcase);
            // On a UI, we ask permission here.
            if(!SystemProperties.getInstance().isRemoveNetworkErrors())
            {
                // When network errors are not set for automatic removal, the user is asked once
                // before the first removal.
                remover.setAdviseBeforeRemove(ActiveWindowShellProvider.INSTANCE);
            }
            // A null monitor means no cancellation is possible here, so InterruptedException is
            // not expected.
            remover.run(null);
        }
        catch(InterruptedException ie)
        {
            // this shouldn't happen...
            Debug.log.out("ReplayStatusCheck.validToReplay - user interrupted artifact removal without UI?", ie);
            return false;
        }
        catch(ReplayValidationFailure rvf)
        {
            // Thrown when the user declines the artifact-removal dialog.
            return false;
        }
        // enumerate the test with a preflight dataset checker. If it throws an exception, the dataset isn't usable.
        try
        {
            // Ask about early failure if the dataset is invalid.
            new TestCaseEnumerator(http_testcase, new DatasetConfigurationValidator(repository, new ReplayInvalidationPrompter(new SameShellProvider(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell())))).enumerate();
        }
        // broken data set...
        catch(ReplayValidationFailure failure)
        {
            // The dataset is unusable, or the user cancelled a prompt from
            // ReplayInvalidationPrompter.
            return false;
        }
        // nothing bad happened, so let's just go home.
        return true;
    }
    
    public static void handleError(ReplayValidationFailure failure)
    {
        Throwable cause = failure.getCause();
        // When no detailed error can be built from the cause, the original failure is rethrown
        // unchanged.
        final DetailedError error = DetailedErrorFactory.createDetailedTestPreflightError(cause);
        if(error == null)
        {
            throw failure;
        }
        final Integer error_size_hint;
        if(cause instanceof ServerAccessDeniedException)
        {
            // The -1 text height hint is applied only for ServerAccessDeniedException. Other
            // causes keep the dialog's default.
            error_size_hint = -1;
        }
        else
        {
            error_size_hint = null;
        }
        // asyncExec runs the dialog later on the UI thread, so this method returns before the
        // dialog opens. The error and hint are captured as final locals.
        PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable()
        {
            @Override
            public void run()
            {
                DetailedErrorDialog dlg = new DetailedErrorDialog(ActiveWindowShellProvider.INSTANCE.getShell(), error);
                if(error_size_hint != null)
                {
                    dlg.setTextHeightHint(error_size_hint);
                }
                dlg.open();
            }
        });
    }
}
