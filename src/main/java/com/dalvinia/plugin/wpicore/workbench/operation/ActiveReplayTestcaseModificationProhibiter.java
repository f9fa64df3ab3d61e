package com.dalvinia.plugin.wpicore.workbench.operation;

import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.analyzer.replay.Replayer;
import com.dalvinia.plugin.wpicore.AppState;
import com.dalvinia.plugin.wpicore.AppStateMonitor;
import com.dalvinia.realbrowsers.model.testcase.BrowserTestcase;
import com.dalvinia.realbrowsers.model.testcase.ITestcase;
import com.dalvinia.repository.Repository;
import com.dalvinia.swt.async.MessageDialogUpdate;

import org.eclipse.core.commands.operations.IOperationApprover2;
import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbench;

/**
 * For {@link InFlightTestcaseElementModificationOperation}s originating from a workspace which
 * currently contains a {@link Replayer} instance, we may need, under certain conditions to
 * block the modification.
 * 
 */
public class ActiveReplayTestcaseModificationProhibiter implements IOperationApprover2 {

	public ActiveReplayTestcaseModificationProhibiter() {}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.commands.operations.IOperationApprover2#proceedRedoing(org.eclipse.core.commands.operations.IUndoableOperation, org.eclipse.core.commands.operations.IOperationHistory, org.eclipse.core.runtime.IAdaptable)
	 */
	@Override
	public IStatus proceedRedoing(IUndoableOperation operation, IOperationHistory history, IAdaptable info) {
		return guardOperation(operation, info);
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.commands.operations.IOperationApprover2#proceedUndoing(org.eclipse.core.commands.operations.IUndoableOperation, org.eclipse.core.commands.operations.IOperationHistory, org.eclipse.core.runtime.IAdaptable)
	 */
	@Override
	public IStatus proceedUndoing(IUndoableOperation operation, IOperationHistory history, IAdaptable info) {
		return guardOperation(operation, info);
	}

	@Override
	public IStatus proceedExecuting(IUndoableOperation operation, IOperationHistory history, IAdaptable info) {
		return guardOperation(operation, info);
	}
	
	/**
	 * Returns OK unless a non-browser testcase is being replayed, the operation touches that
	 * testcase's context, and the operation does not declare itself safe for the current state.
	 */
	private IStatus guardOperation(IUndoableOperation op, IAdaptable info) {
		AppState state = AppStateMonitor.getInstance().getState();
		Object proc = state.getProcess();
		if (!(proc instanceof Replayer))
			return Status.OK_STATUS;
		
		//	Presence of a Replayer means we must only allow operations which can be safely
		// performed during an active replay session on the replayed testcase.
		Replayer replayer = (Replayer)proc;
		ITestcase testcase = replayer.getTestcase();
		//	Browser based testcases may be modified while being replayed.
		if (testcase instanceof BrowserTestcase)
			return Status.OK_STATUS;
		
		Repository repo = replayer.getRepository();
		if (testcase == null || repo == null) {
			Debug.log.out("ActiveReplayTestcaseModificationProhibiter - application mode set to replaying, but replayer not fully initialized");
			return Status.OK_STATUS;
		}
		//	A player instance is active
		if (!op.hasContext(UndoContextFactory.createTestcaseContext(testcase, repo))) {
			return Status.OK_STATUS;
		}
		
		if (op instanceof InFlightTestcaseElementModificationOperation) {
			InFlightTestcaseElementModificationOperation iftemop = (InFlightTestcaseElementModificationOperation)op;
			if (iftemop.isSafeToPerformDuringMode(state))
				return Status.OK_STATUS;
		}
		// In this case the operation is always refused. The shell only decides whether a warning
		// is shown as well.
		Shell shell = info == null ? null : info.getAdapter(Shell.class);
		String message = TextFactory.getText("ActiveReplayTestModificationProhibiter.message", testcase.getName()); 
		if (shell != null)
			MessageDialogUpdate.openWarning(shell, TextFactory.getText("ActiveReplayTestModificationProhibiter.title"), message);
		return new Status(IStatus.CANCEL, "com.dalvinia.wpicore", message);
	}

	/**
	 * To be called by a plugin which needs it, this method will instruct to workbench to
	 * install this operation approver to the {@link IOperationHistory}.
	 * 
	 * @param workbench to acquire history object from
	 */
	public static synchronized void init(IWorkbench workbench) {
		
		// The flag makes init idempotent, and synchronization ensures concurrent callers add only
		// one approver.
		if (!GLOBAL_INSTANCE_INITIALIZED) 
			workbench.getOperationSupport().getOperationHistory().addOperationApprover(
					new ActiveReplayTestcaseModificationProhibiter());
		GLOBAL_INSTANCE_INITIALIZED = true;
	}
	private static boolean GLOBAL_INSTANCE_INITIALIZED = false;
}
