/*
 * Turns either a single viewer element or a whole selection into a duration-goal editing context.
 * Each context pairs a list of targets with the matching DurationGoalProvider (page or
 * transaction) and the testcase. openGoalEditor shows a modal dialog for those targets and, on OK,
 * runs a SetDurationGoalOperation through the editor's operation helper so the change can be
 * undone. toString summarises the targets' current goals.
 */
package com.dalvinia.plugin.wpicore.editors.testcase.performancegoals;

import com.webperfcenter.net.WebPage;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.dalvinia.datamodel.goals.DurationGoal;
import com.dalvinia.datamodel.goals.DurationGoalProvider;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.plugin.wpicore.editors.testcase.DurationGoalColumn;
import com.dalvinia.plugin.wpicore.editors.testcase.TestcaseEditorPane;
import com.dalvinia.plugin.wpicore.performance.DurationGoalEditDialog;
import com.dalvinia.plugin.wpicore.selections.IMultipleTestcasesMultipleElementsSelection;
import com.dalvinia.plugin.wpicore.selections.ISingleTestcaseElementSelection;
import com.dalvinia.plugin.wpicore.selections.TransactionSelection;
import com.dalvinia.plugin.wpicore.selections.WebPageSelection;
import com.dalvinia.plugin.wpicore.widgets.urlviewer.UrlMatchGroup;
import com.dalvinia.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.window.Window;

class DurationGoalEditingContextFactory
{
   public static DurationGoalEditingContext createCellEditorContext(Object element, HTTPTestCase testcase)
   {
      if (element instanceof WebPage)
      {
         // A single element becomes a one-item list, so single-row and multi-row edits share one
         // code path.
         return new DurationGoalEditingContextImpl<>(
                  Collections.singletonList((WebPage) element),
                  DurationGoalProvider.PAGE_DURATION_GOAL_PROVIDER, testcase);
      }
      else if (element instanceof HttpTransaction)
      {
         return new DurationGoalEditingContextImpl<>(
                  Collections.singletonList((HttpTransaction) element),
                  DurationGoalProvider.TRANSACTION_DURATION_GOAL_PROVIDER, testcase);
      }
      else if (element instanceof UrlMatchGroup)
      {
         // A URL match group is edited as all of its grouped transactions at once. They are copied
         // into a new list so the context holds its own list.
         return new DurationGoalEditingContextImpl<>(
                  new ArrayList<HttpTransaction>(((UrlMatchGroup) element).getGroupedTransactions()),
                  DurationGoalProvider.TRANSACTION_DURATION_GOAL_PROVIDER, testcase);
      }
      else
      {
         return null;
      }
   }

   public static DurationGoalEditingContext createContext(IMultipleTestcasesMultipleElementsSelection selection,
            HTTPTestCase testcase)
   {
      // This check is also what keeps the two helpers below from passing a null list: with at
      // least one element, each helper either fills its list or returns null.
      if (selection.getSelectedElements().isEmpty())
      {
         // nothing selected
         return null;

      }

      // Pages are tried first, then transactions. A mixed selection, such as one page plus one
      // transaction, fails both and yields null, which disables the command.
      DurationGoalEditingContext context = toPageEditingContext(selection, testcase);
      if (context == null)
      {
         context = toTransactionEditingContext(selection, testcase);
      }
      return context;
   }

   private static DurationGoalEditingContext toPageEditingContext(
            IMultipleTestcasesMultipleElementsSelection selection, HTTPTestCase testcase)
   {
      List<WebPage> pages = null;

      for (ISingleTestcaseElementSelection element : selection.getSelectedElements())
      {
         if (!(element instanceof WebPageSelection))
         {
            // not all web pages
            return null;

         }
         else
         {
            if (pages == null)
            {
               pages = new ArrayList<WebPage>();
            }
            pages.add(((WebPageSelection) element).getWebPage());
         }
      }

      // pages is non-null here because createContext only calls this with a non-empty selection,
      // and every element of it was a page.
      return new DurationGoalEditingContextImpl<>(pages,
               DurationGoalProvider.PAGE_DURATION_GOAL_PROVIDER, testcase);
   }

   private static DurationGoalEditingContext toTransactionEditingContext(
            IMultipleTestcasesMultipleElementsSelection selection, HTTPTestCase testcase)
   {
      List<HttpTransaction> txns = null;

      for (ISingleTestcaseElementSelection element : selection.getSelectedElements())
      {
         if (!(element instanceof TransactionSelection))
         {
            // not all txns
            return null;

         }
         else
         {
            if (txns == null)
            {
               txns = new ArrayList<HttpTransaction>();
            }
            txns.add(((TransactionSelection) element).getTransaction());
         }
      }

      return new DurationGoalEditingContextImpl<>(txns,
               DurationGoalProvider.TRANSACTION_DURATION_GOAL_PROVIDER, testcase);
   }

   private static class DurationGoalEditingContextImpl<T, G extends DurationGoal> implements
            DurationGoalEditingContext
   {
      DurationGoalEditingContextImpl(List<T> targets, DurationGoalProvider<T, G> provider, HTTPTestCase testcase)
      {
         _targets = targets;
         _goal_provider = provider;
         _testcase = testcase;
      }

      @Override
      public boolean openGoalEditor(final TestcaseEditorPane editor)
      {
         // The dialog gets the provider, testcase and targets, so it can show the current goals
         // before the user picks one.
         DurationGoalEditDialog<T, G> dialog = new DurationGoalEditDialog<T, G>(editor.getControl().getShell(), _goal_provider,
                  _testcase, _targets);
         dialog.setBlockOnOpen(true);

         // setBlockOnOpen(true) makes open() wait until the dialog closes, so its return code and
         // getSelectedGoal are final here.
         if (dialog.open() == Window.OK)
         {
            // run the set duration goal operation
            IStatus status = editor.getOperationHelper().runOperation(
                     new SetDurationGoalOperation<T, G>(_targets, dialog.getSelectedGoal(), _goal_provider));
            return status.isOK();
         }
         else
         {
            return false;
         }
      }

      @Override
      public String toString()
      {
         // A LinkedHashSet drops repeated labels but keeps first-seen order. Three transactions
         // labelled "2s", "2s" and "5s" give "2s, 5s".
         Set<String> goals = new LinkedHashSet<String>();
         for (T target : _targets)
         {
            goals.add(DurationGoalColumn.getLabel(_goal_provider.getGoal(target, _testcase)));
         }

         return StringUtils.writeWithSeparator(goals, ", ");

      }

      private final List<T> _targets;
      private final DurationGoalProvider<T, G> _goal_provider;
      private final HTTPTestCase _testcase;
   }
}
