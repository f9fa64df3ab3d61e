/*
 * Calls update() on each given IUpdate target in array order; a RuntimeException from one target
 * is logged as an error and the loop goes on to the next target.
 */
package com.dalvinia.plugin.wpicore.content;

import com.dalvinia.plugin.wpicore.WpiCore;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.texteditor.IUpdate;

class UpdateDispatchRunner implements Runnable {

	private final IUpdate[] _update_targets;

	UpdateDispatchRunner(IUpdate... targets) {
		_update_targets = targets;
	}

	public void run() {
		for (IUpdate up : _update_targets)
			try {
				up.update();
			} catch (RuntimeException re) {
				WpiCore.getDefault().getLog().log(
						new Status(
								IStatus.ERROR,
								"org.eclipse.ui.workbench.texteditor", 
								null, 
								re ) );
			}
	}

}
