/*
 * Callback that receives the workbench window chosen by WorkbenchUtils.
 */
package com.dalvinia.plugin.wpicore.workbench;

import org.eclipse.ui.IWorkbenchWindow;

public interface WorkbenchWindowTask {

	void run(IWorkbenchWindow window);
	
}
