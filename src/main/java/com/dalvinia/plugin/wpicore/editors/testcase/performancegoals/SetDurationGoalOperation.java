/*
 * An undoable operation that sets one duration goal on a list of targets through a
 * DurationGoalProvider. execute saves each target's previous custom goal in list order before
 * setting the new one. undo walks the targets and the saved goals in step to restore them. After
 * either direction, it refreshes the duration columns of a UrlViewer if the operation info adapts
 * to one.
 */
package com.dalvinia.plugin.wpicore.editors.testcase.performancegoals;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.datamodel.goals.DurationGoal;
import com.dalvinia.datamodel.goals.DurationGoalProvider;
import com.dalvinia.plugin.wpicore.widgets.urlviewer.UrlViewer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class SetDurationGoalOperation<T, G extends DurationGoal> extends AbstractOperation
{

   public SetDurationGoalOperation(List<T> targets, G goal, DurationGoalProvider<T, G> provider)
   {
      super(TextFactory.getText("SetPerformanceGoalOperation.label"));
      _targets = targets;
      _new_goal = goal;
      _provider = provider;
   }

   @Override
   public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
   {
      // Saved before any goal changes, so undo restores the values as they were before this run.
      // redo calls execute again, which saves them afresh.
      _old_goals = new ArrayList<G>(_targets.size());
      for (T target : _targets)
      {
         _old_goals.add(_provider.getCustomGoal(target));
      }

      for (T target : _targets)
      {
         _provider.setCustomGoal(target, _new_goal);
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
      // Relies on _old_goals having one entry per target in the same order, as execute builds it.
      // For targets A and B, the saved goals a and b are restored as A←a and B←b.
      Iterator<G> goals = _old_goals.iterator();
      for (T target : _targets)
      {
         G goal = goals.next();
         _provider.setCustomGoal(target, goal);
      }
      _old_goals = null;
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
      // Only the "Duration" and "DurationGoal" properties are named, so the viewer refreshes just
      // those columns for the changed targets.
      viewer.update(_targets.toArray(), new String[] {"Duration", "DurationGoal"});
   }

   private final List<T> _targets;
   private List<G> _old_goals;
   private final G _new_goal;
   private final DurationGoalProvider<T, G> _provider;

}
