package com.dalvinia.plugin.wpicore.wizards.composite;

import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.jface.WpiWizard;
import com.dalvinia.util.ExceptionUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;

import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.wizard.IWizardPage;

abstract public class SubWizard extends WpiWizard
{
   /**
    * Subwizards can contain multiple jobs (e.g., creating both a dataset and an xvt). To facilitate that without forcing you to "know about your
    * parent," you can ask to wrap your execution in a greedy progress monitor.
    */
   @Override
   public boolean needsProgressMonitor()
   {
      // True if either this wizard or its parent asks for one.
      if(super.needsProgressMonitor())
         return true;
         
         if(_parent_wizard != null && _parent_wizard.needsProgressMonitor())
            return true;
         
         return false;
   }
   
   /**
    * Is the wizard done?
    */
   public boolean isComplete()
   {
      // This wizard's own completion, independent of any parent, so a parent can call it on its
      // subwizards without recursing.
      return super.canFinish();
   }
   
   /**
    * Sets the parent wizard that this subwizard defers finishing and navigation to.
    */
   final public void setParentWizard(CompoundWizard parent)
   {
      _parent_wizard = parent;
   }

   /**
    * Did we get a parent? Return the parent's notion of "Finishable"
    * 
    * @note: please, don't call this yourself --- especially not inside isComplete(), since the parent asks its subwizards how finished they are.
    */
   @Override
   final public boolean canFinish()
   {
      // With a parent, the parent decides.
      if(_parent_wizard != null)
         return _parent_wizard.canFinish();
      return isComplete();
   }
   
   abstract public void flatten(ArrayList<PrioritizedFinishable> finishables);
   abstract public void flattenWithDefaultSettings(ArrayList<PrioritizedFinishable> finishables);

   /**
    * Did we get a parent which is responsible for finishing us? Ask the parent to finish. If not, run our own tasks and mark self as finished.
    */
   @Override
   final public boolean performFinish()
   {
      // If we have a parent that's responsible for cranking out our return, ask it to fetch the finish as well.
      if(_parent_wizard != null)
      {
         return _parent_wizard.performFinish();
      }

      // No parent? Well, we'll need to do the work ourselves, and mark ourselves as having been finished.
      if(_finished)
         return true;

      // Only reached without a parent. A second call after success returns true without rerunning
      // the tasks.
      ArrayList<PrioritizedFinishable> tasks = new ArrayList<PrioritizedFinishable>();

      flatten(tasks);

      // Sort the tasks by their priority
      Collections.sort(tasks);

      // Tasks run in the natural order of PrioritizedFinishable. A failed preflight returns at
      // once and leaves the wizard unfinished, so tasks that already ran will run again on the
      // next attempt.
      for(PrioritizedFinishable task : tasks)
      {
         String errormessage = null;

         if(!task.preflight())
            return false;

         try
         {
            // Forked and cancelable. post() is reached only if the task did not throw.
            getContainer().run(true, true, task);
            task.post();
         }
         catch (InvocationTargetException ite)
         {
            Debug.log.out("BaseWizardOption - unable to run automatic configuration", ite);
            errormessage = ExceptionUtils.getMessageForUser(ite);
         }
         catch (InterruptedException ie)
         {
            errormessage = TextFactory.getText("Operation_Canceled");
         }
         
         // Set after every task. A failed or canceled task leaves its message shown and stops the
         // remaining tasks.
         if(getContainer() instanceof TitleAreaDialog)
            ((TitleAreaDialog) getContainer()).setErrorMessage(errormessage);
         if(errormessage != null)
            return false;
      }

      // Set only when every task succeeded.
      _finished = true;

      return true;
   }

   /**
    * Falls back to the parent wizard when this subwizard has no next page of its own.
    */
   @Override
   final public IWizardPage getNextPage(IWizardPage currentpage)
   {
      IWizardPage nextpage = findNextPage(currentpage);
      // Falls back to the parent only when this wizard has no next page of its own.
      if(nextpage == null && _parent_wizard != null)
         nextpage = _parent_wizard.getNextPage(currentpage);
      return nextpage;
   }
   
   /**
    * Override this to change this wizard's own page order, since getNextPage is final.
    */
   protected IWizardPage findNextPage(IWizardPage currentpage)
   {
      return super.getNextPage(currentpage);
   }

   protected CompoundWizard _parent_wizard;
   
   private boolean _finished = false;
}
