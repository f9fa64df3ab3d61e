/*
 * Backs the edit-duration-goal command for a testcase editor pane. It listens to the pane's
 * selection and rebuilds a DurationGoalEditingContext on each change. The command is enabled only
 * when a context could be built and the repository allows writes. Executing the command opens the
 * goal editor for the current context. dispose clears the context and detaches the listener, which
 * was registered in the constructor.
 */
package com.dalvinia.plugin.wpicore.editors.testcase.performancegoals;

import com.dalvinia.plugin.wpicore.editors.testcase.TestcaseEditorPane;
import com.dalvinia.plugin.wpicore.selections.IMultipleTestcasesMultipleElementsSelection;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;

public class EditDurationGoalHandler extends AbstractHandler
{
   public EditDurationGoalHandler(TestcaseEditorPane editor)
   {
      _editor = editor;
      ISelectionProvider provider = _editor.getSelectionProvider();
      provider.addSelectionChangedListener(_listener);
      // Initialises from the current selection, so enablement is correct even before the first
      // change event.
      updateSelection(provider.getSelection());
   }

   @Override
   public Object execute(ExecutionEvent event) throws ExecutionException
   {
      if (_current_context == null)
      {
         // Reached only if the command is invoked while the handler is disabled.
         throw new ExecutionException("no context");
      }

      _current_context.openGoalEditor(_editor);

      return null;
   }

   @Override
   public void dispose()
   {
      _current_context = null;
      _editor.getSelectionProvider().removeSelectionChangedListener(_listener);
      super.dispose();
   }

   void updateSelection(ISelection selection)
   {
      // Cleared first, so any selection that is not a multi-element selection leaves the handler
      // with no context.
      _current_context = null;
      if (selection instanceof IMultipleTestcasesMultipleElementsSelection)
      {
         _current_context =
                  DurationGoalEditingContextFactory.createContext(
                           (IMultipleTestcasesMultipleElementsSelection) selection,
                           _editor.getTestcaseSelection().getDisplayedTestcase());
      }
      // A valid selection alone is not enough; write access to the repository is also required.
      setBaseEnabled(_current_context != null && _editor.getCoreData().repository.isWriteEnabled());
   }

   private DurationGoalEditingContext _current_context = null;

   private final TestcaseEditorPane _editor;

   private final ISelectionChangedListener _listener = new ISelectionChangedListener()
   {

      @Override
      public void selectionChanged(SelectionChangedEvent event)
      {
         updateSelection(event.getSelection());
      }

   };

   public static final String COMMAND_ID =
            "com.dalvinia.plugin.wpicore.editors.testcase.performancegoals.EditPerformanceGoal";
}
