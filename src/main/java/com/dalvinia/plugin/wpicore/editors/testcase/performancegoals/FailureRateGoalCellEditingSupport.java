/*
 * Gives a cell for a transaction or web page an in-place editor that opens a failure-rate goal
 * dialog. The dialog is seeded with the element's current goal and title. A confirmed choice is
 * applied through a SetFailureRateGoalOperation run by the editor's operation helper, so the
 * change is undoable. For this reason getValue and setValue carry no data.
 */
package com.dalvinia.plugin.wpicore.editors.testcase.performancegoals;

import com.webperfcenter.net.WebPage;
import com.dalvinia.datamodel.goals.FailureRateGoal;
import com.dalvinia.jface.viewers.AutoActivatingDialogCellEditor;
import com.dalvinia.jface.viewers.WPCellEditingSupport;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.plugin.wpicore.editors.testcase.TestcaseEditorPane;
import com.dalvinia.plugin.wpicore.performance.FailureRateGoalEditDialog;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Item;

public class FailureRateGoalCellEditingSupport extends WPCellEditingSupport
{

   public FailureRateGoalCellEditingSupport(ColumnViewer cell_viewer, Item widget, TestcaseEditorPane editor)
   {
      super(cell_viewer, widget, editor.getCellEditorActionHandler());
      _editor = editor;
   }

   @Override
   protected CellEditor getCellEditor2(final Object element)
   {
      // A new editor is created for every call and captures the element directly, instead of
      // receiving it through getValue.
      return new AutoActivatingDialogCellEditor((Composite) getViewer().getControl())
      {
         @Override
         protected Object openDialogBox(Control cell_editor_window)
         {
            FailureRateGoalEditDialog dialog;
            if (element instanceof HttpTransaction)
            {
               HttpTransaction transaction = (HttpTransaction) element;
               dialog =
                        new FailureRateGoalEditDialog(_editor.getEditor().getSite().getShell(),
                                 transaction.getFailureRateGoal(), transaction.getTitle());
            }
            else if (element instanceof WebPage)
            {
               WebPage page = (WebPage) element;
               // For a page, the current goal is looked up in the page's goal collection, and the
               // dialog title comes from the page's own transaction.
               FailureRateGoal goal = FailureRateGoal.find(page.getGoals());
               dialog =
                        new FailureRateGoalEditDialog(_editor.getEditor().getSite().getShell(), goal,
                                 page.getPageTransaction().getTitle());
            }
            else
            {
               // canEdit admits only transactions and pages, so other element types should never
               // reach here.
               throw new IllegalArgumentException(
                        "Editing should not be enabled for a cell with element type "
                                 + element.getClass().getSimpleName());
            }

            dialog.open();
            if (dialog.isCanceled())
            {
               return 8;
            }

            // run the set failure rate goal operation
            List txns = new ArrayList();
            txns.add(element);
            IStatus status = _editor.getOperationHelper().runOperation(new SetFailureRateGoalOperation(txns, dialog.getGoal()));
            return status.isOK();
         }
      };
   }

   @Override
   protected boolean canEdit(Object element)
   {
      if (_editor.getTestcaseSelection().isReadOnly())
      {
         return false;
      }
      else if (element instanceof HttpTransaction || element instanceof WebPage)
      {
         return true;
      }
      else
      {
         return false;
      }
   }

   @Override
   protected Object getValue(Object element)
   {
      // The cell editor never reads its value, because the element is captured in getCellEditor2.
      return null;
   }

   @Override
   protected void setValue(Object element, Object value)
   {

   }

   final TestcaseEditorPane _editor;
}
