/*
 * An undoable operation that sets one failure-rate goal on a list of transactions and web pages.
 * execute records each target's previous goal in a map keyed by the target before replacing it.
 * undo puts back the recorded goals. Targets that are neither type are left unchanged. After each
 * run, only the failure-goal column of a UrlViewer obtained from the operation info is refreshed.
 */
package com.dalvinia.plugin.wpicore.editors.testcase.performancegoals;

import com.webperfcenter.net.WebPage;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.datamodel.goals.FailureRateGoal;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.plugin.wpicore.widgets.urlviewer.UrlViewer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

class SetFailureRateGoalOperation extends AbstractOperation
{

   SetFailureRateGoalOperation(List targets, FailureRateGoal goal)
   {
      super(TextFactory.getText("SetPerformanceGoalOperation.label"));
      _targets = targets;
      _new_goal = goal;
   }

   @Override
   public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
   {
      for (Object target : _targets)
      {
         FailureRateGoal old_goal = null;
         if (target instanceof HttpTransaction)
         {
            HttpTransaction txn = (HttpTransaction) target;
            old_goal = txn.getFailureRateGoal();
            txn.setFailureRateGoal(_new_goal);
         }
         else if (target instanceof WebPage)
         {
            WebPage page = (WebPage) target;
            old_goal = page.getFailureRateGoal();
            page.setFailureRateGoal(_new_goal);
         }
         // Every target gets an entry. A target of any other type stores null here, which undo
         // never reads, because undo also skips such targets.
         _old_goals.put(target, old_goal);
      }

      refreshViewer(info);
      return Status.OK_STATUS;
   }

   @Override
   public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
   {
      return execute(monitor, info);
   }

   @Override
   public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
   {
      // Goals are looked up by target, so undo does not depend on the list order matching the
      // order in which execute visited the targets.
      for(Object target : _targets)
      {
         if (target instanceof HttpTransaction)
         {
            ((HttpTransaction)target).setFailureRateGoal(_old_goals.get(target));
         }
         else if (target instanceof WebPage)
         {
            ((WebPage)target).setFailureRateGoal(_old_goals.get(target));
         }
      }

      refreshViewer(info);
      return Status.OK_STATUS;
   }

   private void refreshViewer(IAdaptable info)
   {
      UrlViewer viewer = null;
      if (info != null)
      {
         viewer = info.getAdapter(UrlViewer.class);
      }
      if (viewer == null)
      {
         return;
      }
      // Only the "FailGoal" property is refreshed for the targets.
      viewer.update(_targets.toArray(), new String[] {"FailGoal"});
   }

   /**
    * Keyed by the target objects themselves, so lookups follow their equals and hashCode.
    */
   private final Map<Object, FailureRateGoal> _old_goals = new HashMap<Object, FailureRateGoal>();
   private final List<Object> _targets;
   private final FailureRateGoal _new_goal;
}
