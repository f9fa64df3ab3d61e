/*
 * Contract for helpers that set up actions from a part site, contribute them to action bars and
 * dispose them.
 */
package com.dalvinia.plugin.wpicore.editors.actions;

import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IWorkbenchPartSite;

public interface IEditorActionSupport {
  public void fillActionBars(IActionBars actions);
  public void init(IWorkbenchPartSite site);
  public void dispose();
}
