package com.dalvinia.plugin.wpicore.playback.loadtest.listeners;

import com.webperfcenter.trainer.model.DetailedErrorFactory;
import com.webperfcenter.trainer.model.VUOutOfDataError;
import com.webperfcenter.util.Error;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.plugin.wpicore.dialogs.DetailedErrorDialog;
import com.dalvinia.plugin.wpicore.workbench.WorkbenchUtils;
import com.dalvinia.plugin.wpicore.workbench.WorkbenchWindowTask;
import com.dalvinia.util.DetailedError;

import java.util.List;

import org.eclipse.ui.IWorkbenchWindow;

/**
 * Listens to starting/ended load-test events
 */
class VUOutOfDataListener extends LoadTestUIErrorNotificationListener {

	@Override
	public void testStarting(LoadtestResult data) {
		// The base class runs first, then this listener resets its own state.
		super.testStarting(data);

		// Cleared for each test, so every test can show one out-of-data dialog.
		_vuood_error_notified = false;
	}

	@Override
	protected void testErrorsRecorded(List<Error> errors) {
		if(_vuood_error_notified) return; // We've already shown a popup, no reason to continue

		for (Error error : errors) {
			if(!(error instanceof VUOutOfDataError)) continue;
			final DetailedError detail_error = DetailedErrorFactory.createDetailedLoadtestError(error);
			// The flag stays unset here, so a later batch can still show the dialog once the error
			// can be detailed.
			if(detail_error == null) continue; // Wait until they can be resolved

			_vuood_error_notified = true;

			WorkbenchUtils.asyncRunInActiveWindow(new WorkbenchWindowTask(){

				@Override
				public void run(IWorkbenchWindow window) {
					DetailedErrorDialog dialog = new DetailedErrorDialog(window.getShell(), detail_error);
					// Non-blocking, so the window task returns right after opening.
					dialog.setBlockOnOpen(false);
					dialog.open();
				}
			});
			break; // We only need to show one dialog for this error type
		}
	}

	private boolean _vuood_error_notified = false;
}
