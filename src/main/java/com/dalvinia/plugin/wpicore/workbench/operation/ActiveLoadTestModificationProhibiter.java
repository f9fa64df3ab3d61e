package com.dalvinia.plugin.wpicore.workbench.operation;

import com.webperfcenter.trainer.controller.LoadtestController;
import com.webperfcenter.trainer.controller.engines.LocalEngineConfiguration;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.plugin.wpicore.AppState;
import com.dalvinia.plugin.wpicore.AppStateMonitor;
import com.dalvinia.repository.Repository;
import com.dalvinia.swt.async.MessageDialogUpdate;

import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.core.commands.operations.IOperationApprover2;
import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbench;

/**
 * For {@link InFlightTestcaseElementModificationOperation}s originating from a workspace which
 * currently contains a {@link LoadtestController} instance, we may need, under certain conditions,
 * to block the modification.  This may occur because the underlying datamodel for the workspace
 * element is directly involved in an ongoing load test.
 * 
 */
public class ActiveLoadTestModificationProhibiter implements IOperationApprover2 {

	public ActiveLoadTestModificationProhibiter() {}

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
	 * Undo, redo and execute all pass through this check. It returns OK unless a load test is
	 * running, the operation touches the result's context, and the operation does not declare
	 * itself safe for the current state.
	 */
	private IStatus guardOperation(IUndoableOperation op, IAdaptable info) {
		AppState state = AppStateMonitor.getInstance().getState();
		Object proc = state.getProcess();
		if (!(proc instanceof LoadtestController))
			return Status.OK_STATUS;
		
		//	Presence of a LoadtestController means we must only allow operations which can be
		// safely performed during an active load test.
		LoadtestController controller = (LoadtestController)proc;
		LoadtestResult result = controller.getTestResult();
		Repository repo = controller.getTestRepository();
		// A controller without a result or repository cannot be checked, so the operation is
		// allowed and the case is logged.
		if (result == null || repo == null) {
			Debug.log.out("ActiveLoadTestModificationProhibiter - application mode set to testing, but Load Test controller not initialized");
			return Status.OK_STATUS;
		}
		//	A load test is underway; only operations touching the load test result or what it
		// depends on are of interest.
		if (!op.hasContext(UndoContextFactory.createLoadTestResultContext(result, repo)))

			return Status.OK_STATUS;
		// Only operations that implement this interface can declare themselves safe. All others go
		// on to be refused or prompted.
		if (op instanceof InFlightTestcaseElementModificationOperation) {
			InFlightTestcaseElementModificationOperation iftemop = (InFlightTestcaseElementModificationOperation)op;
			if (iftemop.isSafeToPerformDuringMode(state))
				return Status.OK_STATUS;
		}
		// The shell may be absent, in which case no dialog is shown.
		Shell shell = info == null ? null : info.getAdapter(Shell.class);
		boolean islocal = LocalEngineConfiguration.INSTANCE.isEnabled();
		if (islocal) {
			//	With the local engine enabled the modification is refused outright.
			String message = TextFactory.getText("ActiveLoadTestModificationProhibiter.message", result.getName());
			if (shell != null)
				MessageDialogUpdate.openWarning(shell, TextFactory.getText("ActiveLoadTestModificationProhibiter.title"), message);
			return new Status(IStatus.CANCEL, "com.dalvinia.wpicore", message);
		} else {
			// Without a shell the user cannot be asked, so the remote case lets the operation
			// through.
			if (shell == null)
				return Status.OK_STATUS;
			//	Otherwise the user is warned and decides whether the modification proceeds.
			AtomicInteger retcode = new AtomicInteger();
			shell.getDisplay().syncExec(new Runnable() {
				@Override
				public void run() {
					RemoteLoadTestInProgressWarningDialog dialog =
						new RemoteLoadTestInProgressWarningDialog(shell);
					dialog.setBlockOnOpen(true);
					retcode.set(dialog.open());
				}});
			// Any result other than OK, including closing the dialog, cancels the operation.
			return retcode.get() == Window.OK ? Status.OK_STATUS
				: Status.CANCEL_STATUS;
		}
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
					new ActiveLoadTestModificationProhibiter());
		GLOBAL_INSTANCE_INITIALIZED = true;
	}
	private static boolean GLOBAL_INSTANCE_INITIALIZED = false;
}
