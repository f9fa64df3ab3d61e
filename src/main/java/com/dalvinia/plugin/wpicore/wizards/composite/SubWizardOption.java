/*
 * Contract for one selectable entry in a composite wizard: it may supply a sub-wizard or a page to
 * show, adds its finish tasks to a list the caller owns, and builds its own group control whose
 * enabling, selection listeners and default selection the caller drives.
 */
package com.dalvinia.plugin.wpicore.wizards.composite;

import java.util.ArrayList;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Listener;

public interface SubWizardOption
{
   public SubWizard getWizard();
   
   /**
    * Returns a page to display on behalf of the currently running sub-wizard.
    */
   public IWizardPage getPageToShow();
   
   public boolean canFinish();
   
   public void flatten(ArrayList<PrioritizedFinishable> finishables);
   public void flattenWithDefaultSettings(ArrayList<PrioritizedFinishable> finishables);
   
   public void setEnabled(boolean enabled);
   public void addSelectionListener(Listener listener);

   public void restoreDefaultSelection();

   public Control createGroupControl(Composite parent);
}
