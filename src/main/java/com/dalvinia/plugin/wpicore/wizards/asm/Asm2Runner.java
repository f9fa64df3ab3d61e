/*
 * Runs the automatic field-mapping search and then applies the resulting map as a
 * progress-monitored task, so the work stays off the UI thread. Before the search it asks the UI
 * thread to schedule the delayed ASMMonitorDialog, and the finally block always stops that dialog
 * again. A cancelled search is reported as InterruptedException, and a failure while applying the
 * map is reported as InvocationTargetException.
 */
package com.dalvinia.plugin.wpicore.wizards.asm;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.jface.ProgressListenerAdapter;
import com.dalvinia.plugin.wpicore.wizards.composite.PrioritizedFinishable;
import com.dalvinia.trainer.playback.fields.asm2.ApplyFieldAssignmentMapCommand;
import com.dalvinia.trainer.playback.fields.asm2.FieldAssignmentDetectorContext;
import com.dalvinia.trainer.playback.fields.asm2.FieldAssignmentMapper;
import com.dalvinia.util.progress.CancelledOperationException;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

/**
 * "Automatic Field Mapping 2" runner class.  This class runs with a progress
 * monitor in order to get the field configuration task out of the UI thread.
 */
public class Asm2Runner
	extends PrioritizedFinishable
{
	/**
	 * Our test-case context.
	 */
	private final HTTPTestCase _testcase;
	
	/**
	 * Creates this thang.
	 * @param testcase
	 */
	public Asm2Runner(HTTPTestCase testcase)
	{
		_testcase = testcase;
	}
	
	/**
	 * Executes the search for field assignments and then applies them
	 */
	@Override
	public void run(IProgressMonitor monitor) 
		throws InvocationTargetException, InterruptedException
	{
		FieldAssignmentDetectorContext context
			= new FieldAssignmentDetectorContext();
		FieldAssignmentMapper mapper 
			= new FieldAssignmentMapper(context, _testcase);
		
		// Total work is the mapper's search steps plus the apply step, so 40 search steps give 41
		// units.
		monitor.beginTask(TextFactory.getText("ASMWizard.autoconfig"), 
			mapper.countAssignmentProgressSteps() + getMapApplicationWorkToDo());
		
		try
		{
			// syncExec is used because the dialog's timer must be scheduled on the display thread;
			// the dialog appears only if the run lasts longer than its pop delay.
			Display.getDefault().syncExec(new Runnable()
            {
                @Override
                public void run()
                {
                    ASMMonitorDialog.startASMMonitor(
						PlatformUI.getWorkbench().getModalDialogShellProvider());
                }
            });
			
			mapper.setProgressListener(new ProgressListenerAdapter(monitor));
			try
			{
				monitor.subTask(TextFactory.getText("Asm2Runner.finding"));
				mapper.findAssignments();
			}
			catch (CancelledOperationException coe)
			{
				// The cause is kept so the cancellation stays traceable through the caller's
				// cancel handling.
				InterruptedException ie = new InterruptedException();
				ie.initCause(coe);
				throw ie;
			}
			
			monitor.subTask(TextFactory.getText("Asm2Runner.applying"));
			try
			{
				ApplyFieldAssignmentMapCommand.createApplyAsmCommand(mapper)
					.execute();
			}
			catch (Exception ex)
			{
				throw new InvocationTargetException(ex);
			}
		}
		finally
		{
			monitor.done();
			// Raising the dialog id stops a pending popup, and an open dialog closes on its next
			// timer tick, even after failure or cancellation.
			Display.getDefault().syncExec(new Runnable()
			{
				@Override
				public void run()
				{
					ASMMonitorDialog.stopASMMonitor();
				}
			});
		}
	}
	
	/**
	 * The number of map-application progress steps we will have.
	 */
	private static int getMapApplicationWorkToDo()
	{
		// Must stay in step with the single apply command counted in beginTask.
		return 1;
	}
}
