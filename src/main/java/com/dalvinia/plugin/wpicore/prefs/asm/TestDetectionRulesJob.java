/*
 * Tests a non-empty collection of detection rules in a user-visible background job. Each rule's
 * `testValidity` status is gathered into one MultiStatus, which is shown to the user in a dialog
 * through `MessageDialogUpdate` and returned as the job result.
 */
package com.dalvinia.plugin.wpicore.prefs.asm;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.swt.async.MessageDialogUpdate;

import java.util.Collection;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Shell;

class TestDetectionRulesJob
    extends Job
{
    public TestDetectionRulesJob(
        Shell shell,
        Collection<DetectionRule> rules )
    {
        super( TextFactory.getText( "TestDetectionRules.job_name" ) );

        Assert.isNotNull( shell );
        // The collection must be non-empty, so the summary message never reports zero rules;
        // passing null fails with a NullPointerException before the assert.
        Assert.isTrue( !rules.isEmpty() );

        _shell = shell;
        _rules = rules;
        // Marks the job as user-initiated, so the platform shows its progress to the user.
        setUser( true );
    }

    @Override
    public IStatus run( IProgressMonitor monitor ) {
        monitor.beginTask( TextFactory.getText( "TestDetectionRules.task_name" ), _rules.size() );

        MultiStatus status = new MultiStatus( "com.dalvinia.wpicore", 0, TextFactory.getText(
            "TestDetectionRules.status_message",
            new Object[] { new Integer( _rules.size() ) } ), null );

        // Progress advances one unit per rule against the total given to `beginTask`; cancellation
        // is not checked inside the loop.
        for ( DetectionRule rule : _rules ) {
            status.add( rule.testValidity() );
            monitor.worked( 1 );
        }

        monitor.done();

        String title;
        // `isOK` holds only when every rule's status was OK. Adding the INFO child raises the
        // overall severity to INFO, so a fully passing run returns an INFO status.
        if ( status.isOK() ) {
            status.add( new Status(
                IStatus.INFO,
                "com.dalvinia.wpicore",
                0,
                TextFactory.getText( "TestDetectionRules.ok_message" ), null ) );
            title = "TestDetectionRules.ok_title";
        } else {
            title = "TestDetectionRules.err_title";
        }

        // The same dialog call is used for both outcomes, and only the title key differs. The mask
        // includes every severity, so each rule's status is listed, including OK ones.
        MessageDialogUpdate.openError(
            _shell, TextFactory.getText( title ), null, status,
            IStatus.OK | IStatus.INFO | IStatus.WARNING | IStatus.ERROR );

        return status;
    }

    private final Shell _shell;
    private final Collection<DetectionRule> _rules;
}
