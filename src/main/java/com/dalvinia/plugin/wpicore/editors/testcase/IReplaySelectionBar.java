/*
 * Contract for a bar that reacts to a testcase replay starting and stopping, exposes its SWT
 * control and selection context, and can be refreshed.
 */
package com.dalvinia.plugin.wpicore.editors.testcase;

import com.webperfcenter.trainer.model.HTTPTestCaseReplay;

import org.eclipse.swt.widgets.Control;

public interface IReplaySelectionBar
{
   public abstract void handleReplayStarted(HTTPTestCaseReplay replay);

   public abstract void handleReplayStopped(HTTPTestCaseReplay replay);

   public abstract Control getControl();

   public abstract TestcaseSelectionContext getSelectionContext();

   void refresh() ;
}
