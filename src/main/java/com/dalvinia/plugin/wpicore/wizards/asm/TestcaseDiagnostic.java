/*
 * Builds an Eclipse Job that replays a test case through ReplaySimulator. If the replay succeeds,
 * the job renames the replay's test case with localized text that includes its start time, then
 * asks RefreshManager on the UI thread to refresh. The job is returned unscheduled.
 */
package com.dalvinia.plugin.wpicore.wizards.asm;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.HTTPTestCaseReplay;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.view.selection.RefreshManager;
import com.dalvinia.repository.WptRepository;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Display;

public class TestcaseDiagnostic {

    public static Job runDiagnostic(final WptRepository repo, final HTTPTestCase testcase) {
        // The job name reads testcase.getName() here, so a null test case fails when the job is
        // created, not when it runs.
        Job job = new Job(TextFactory.getText("TestcaseDiagnostic.job_name", new Object[]{testcase.getName()})) {
            @Override
            protected IStatus run(IProgressMonitor monitor) {
                monitor.beginTask(testcase.getName(), IProgressMonitor.UNKNOWN);
                HTTPTestCaseReplay replay = new ReplaySimulator(repo, testcase).runReplay();
                // Null means the replay failed and was logged by ReplaySimulator; the job still
                // returns OK and still requests a refresh.
                if (replay != null) {
                    replay.getTestcase().setName(TextFactory.getText("TestcaseDiagnostic.diagnostic_replay", new Object[]{replay.getTestcase().getStartTime()}));
                }
                monitor.done();
                // The refresh is posted with asyncExec because it is UI work and this method runs
                // on a job worker thread.
                Display.getDefault().asyncExec(new Runnable() {
                    public void run() {
                        RefreshManager.getInstance().refreshSoon();
                    }
                });
                return Status.OK_STATUS;
            }
        };
        return job;
    }

}
