/*
 * A wizard option with no sub-wizard and no page of its own that adds one fixed task: when its run
 * choice is selected, flattening appends the given runner to the task list, and the option never
 * blocks finishing.
 */
package com.dalvinia.plugin.wpicore.wizards.composite;

import java.util.ArrayList;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.wizard.IWizardPage;

public class RunTaskOption extends AbstractWizardOption
{
   public RunTaskOption(PrioritizedFinishable runner, String groupname, ProRequirementSynchronizer2 _requires_pro_synchronizer, ProRequirementSynchronizer2.Key key)
   {
      super(groupname, _requires_pro_synchronizer, key);
      Assert.isNotNull(runner);
      _runner = runner;
      // The option starts out with its run choice set.
      setDefaultRunState(true);
   }
   
   @Override
   public SubWizard getWizard()
   {
      return null;
   }

   @Override
   public IWizardPage getPageToShow()
   {
      return null;
   }

   @Override
   public void flatten(ArrayList<PrioritizedFinishable> finishables)
   {
      // Custom and default flattening give the same result, because the run choice is this
      // option's only setting.
      flattenWithDefaultSettings(finishables);
   }

   @Override
   public void flattenWithDefaultSettings(ArrayList<PrioritizedFinishable> finishables)
   {
      // When the run choice is not selected, the list is left unchanged.
      if(!isRunSelected())
         return;
      
      finishables.add(_runner);
   }

   @Override
   public boolean canFinish()
   {
      return true;
   }

   final private PrioritizedFinishable _runner;
}
