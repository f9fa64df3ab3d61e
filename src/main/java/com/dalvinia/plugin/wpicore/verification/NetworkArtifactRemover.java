package com.dalvinia.plugin.wpicore.verification;

import com.webperfcenter.model.CompositeTools;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.analyzer.testvalidation.ReplayValidationFailure;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpRequestMethod;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.plugin.wpicore.dialogs.ReplayWarningDialog;
import com.dalvinia.plugin.wpicore.wizards.composite.PrioritizedFinishable;
import com.dalvinia.trainer.playback.fields.asm2.TransactionIterator;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.window.IShellProvider;

/**
 *  Remove HTTPTestcase transactions which do not have a properly formed response status line. These are likely built
 *  by spurious data in the attached packet trace.
 */
public class NetworkArtifactRemover extends PrioritizedFinishable
{
    private final TransactionIterator _iterator;
    private IShellProvider _advisory_shell;

    public NetworkArtifactRemover(HTTPTestCase testcase)
    {
        // This needs to run after Cookie2CookieLineBuster, which is at -3
        super(-2);
        _iterator = new TransactionIterator(testcase);
    }

    /**
     * Check if a given transaction looks like an artifact. The base implementation just suppresses transactions which
     * have a bogus response; subclasses for different HTTP clients should extend this check to suppress other kinds of
     * common artifacts.
     * @param txn  the transaction to check.
     * @return     true if the transaction looks bogus, false otherwise.
     */
    protected boolean isArtifact(HttpTransaction txn)
    {
        // The response is checked before the request, so a missing response or a status code of
        // zero or less is enough to remove the transaction.
        HttpResponse response = txn.getResponse();
        // found an extra CRLF or something at the end - treat it as crap
        if(response == null || response.getStatusLine().getStatusCode() <= 0)
        {
            return true;
        }
        
        // A missing request also marks an artifact, as does any CONNECT request regardless of its
        // response.
        HttpRequest request = txn.getRequest();
        // CONNECT tunnel means doomed to fail, except that we lose that thread some way other than an exception. :(
        if(request == null || HttpRequestMethod.CONNECT.equals(request.getRequestLine().getMethod()))
        {
            return true;
        }
        
        return false;
    }
    
    protected void removeArtifact()
    {
        // The advisory dialog appears at most once per run. After OK the shell is cleared, so
        // later artifacts are removed without asking.
        if(_advisory_shell != null)
        {
            ReplayWarningDialog warning = new ReplayWarningDialog(_advisory_shell.getShell(), _iterator.getTestcase());
            warning.setBlockOnOpen(true);
            if(warning.open() != IDialogConstants.OK_ID)
            {
                // Any result other than OK aborts the whole run. This transaction is kept, and
                // earlier removals stay.
                throw new ReplayValidationFailure("artifact transaction");
            }
            _advisory_shell = null;
        }
        // Removal goes through the iterator so the walk continues past the removed transaction.
        _iterator.remove();
    }

    /**
     * Instruct this finish action that it should advise before removing junk transactions; this is what we want in a
     * UI, but often not in a batch analysis.
     * @param sheller the IShellProvider for parenting the advisory dialog; the dialog is run once and then reverted
     *                to quiet, timesuck-free operation.
     */
    public void setAdviseBeforeRemove(IShellProvider sheller)
    {
        // Passing null restores silent removal. A non-null shell is consumed by the first artifact
        // removed.
        _advisory_shell = sheller;
    }

    @Override
    public void run(IProgressMonitor monitor) throws InterruptedException
    {
        if(monitor != null)
        {
            monitor.beginTask(TextFactory.getText("NetworkArtifactRemover.running"), CompositeTools.getChildCount(_iterator.getTestcase(), 2));
        }
        while(_iterator.next())
        {
            if(isArtifact(_iterator.getTransaction()))
            {
                // removeArtifact may throw ReplayValidationFailure, which ends the loop early.
                removeArtifact();
            }
            if(monitor != null)
            {
                monitor.worked(1);
                if(monitor.isCanceled())
                {
                    throw new InterruptedException();
                }
            }
        }
    }
}
