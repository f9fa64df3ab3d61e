/*
 * Lets a viewer cell for a transaction, web page or URL match group open the duration-goal dialog
 * in place. getValue builds a context for the row's element from the displayed testcase, and the
 * cell editor reads that context back as its value. It then hands the context the editor pane, and
 * the context applies the chosen goal through an undoable operation, so setValue has nothing left
 * to do.
 */
package com.dalvinia.plugin.wpicore.editors.testcase.performancegoals;

import com.webperfcenter.net.WebPage;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.dalvinia.jface.viewers.AutoActivatingDialogCellEditor;
import com.dalvinia.jface.viewers.WPCellEditingSupport;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.plugin.wpicore.editors.testcase.TestcaseEditorPane;
import com.dalvinia.plugin.wpicore.widgets.urlviewer.UrlMatchGroup;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Item;

public class DurationGoalCellEditingSupport extends WPCellEditingSupport
{
   public DurationGoalCellEditingSupport(ColumnViewer cell_viewer, Item widget, TestcaseEditorPane editor)
   {
      super(cell_viewer, widget, editor.getCellEditorActionHandler());
      _editor = editor;
   }

   @Override
   protected CellEditor getCellEditor2(Object element)
   {
      // Built once and reused for every row, because the row-specific data arrives through the
      // editor's value rather than through the editor instance.
      if (_cell_editor == null)
      {
         Composite parent = (Composite) getViewer().getControl();

         _cell_editor = new AutoActivatingDialogCellEditor(parent)
         {

            @Override
            protected Object openDialogBox(Control cell_editor_window)
            {

               DurationGoalEditingContext context = (DurationGoalEditingContext) getValue();


               // A non-null result tells the dialog cell editor that the value changed. Null
               // counts as an abandoned edit, for example when the dialog is cancelled or the
               // operation's status is not OK.
               if (context.openGoalEditor(_editor))
               {
                  return context;
               }
               else
               {
                  return null;
               }
            }
         };
      }

      return _cell_editor;
   }

   @Override
   protected boolean canEdit(Object element)
   {
      // The accepted types are exactly the ones createCellEditorContext handles, so getValue
      // yields a non-null context for any cell that can be edited.
      if (_editor.getTestcaseSelection().isReadOnly())
      {
         return false;
      }
      else if (element instanceof HttpTransaction
               || element instanceof WebPage
               || element instanceof UrlMatchGroup)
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
      HTTPTestCase testcase = _editor.getTestcaseSelection().getDisplayedTestcase();
      return DurationGoalEditingContextFactory.createCellEditorContext(element, testcase);
   }

   @Override
   protected void setValue(Object element, Object value)
   {
      // nothing to do
   }

   final TestcaseEditorPane _editor;
   private CellEditor _cell_editor;
}
