/*
 * Selection view that hosts a TestcaseProgressPanel and forwards only ResultsSelection inputs to
 * it. Titles, tooltips and messages come from text keys. Disposing the view disposes the panel,
 * whose own dispose listener detaches it from live metrics.
 */
package com.dalvinia.plugin.wpicore.editors.loadtestresults;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.selections.ResultsSelection;
import com.dalvinia.plugin.wpicore.selections.iLoadtestSelection;
import com.dalvinia.plugin.wpicore.view.selection.WPSelectionView;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class TestcaseProgressView extends WPSelectionView
{
   public static final String ID = "com.dalvinia.plugin.wpicore.progress.TestcaseProgressView";

   private TestcaseProgressPanel _panel;

   @Override
   public Control createView(Composite parent)
   {
      _panel = new TestcaseProgressPanel(parent);
      return _panel;
   }

   @Override
   public String getToolTipForTitle()
   {
      return TextFactory.getText("TestcaseProgressView.tooltip");
   }

   @Override
   public String getNoDisplayMessage()
   {
      return TextFactory.getText("TestcaseProgressView.unselected");
   }

   @Override
   public String getUpdatePendingMessage()
   {
      // Reuses the unselected text while an update is pending.
      return TextFactory.getText("TestcaseProgressView.unselected");
   }

   @Override
   public String getHelpContextId()
   {
      return "com.dalvinia.analyzer.help.testcase_progress_view";
   }

   @Override
   protected boolean showSelection(Object selection)
   {
      // Other selection types return false and leave the panel showing its previous rows.
      if (!(selection instanceof ResultsSelection))
      {
         return false;
      }
      _panel.showSelection(selection);
      return true;
   }

   @Override
   public boolean validateId(Object selection)
   {
      if (selection instanceof iLoadtestSelection)
      {
         // Rejects load test selections whose source is this view's own ID; anything that is not
         // an iLoadtestSelection is rejected too.
         return !((iLoadtestSelection) selection).getSource().equals(ID);
      }
      return false;
   }

   @Override
   public void dispose()
   {
      // Disposing the panel fires its dispose listener, which removes its metric listeners; the
      // field is nulled so a disposed panel is never reused.
      if (_panel != null && !_panel.isDisposed())
      {
         _panel.dispose();
         _panel = null;
      }
      super.dispose();
   }
}
