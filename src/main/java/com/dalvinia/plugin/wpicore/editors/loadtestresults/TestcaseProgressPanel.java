/*
 * Shows one table row per testcase of a selected load test result, with completions, the iteration
 * limit and percent progress, coloured and tooltipped by iteration type. showSelection or clear
 * first detach any metric listeners, then rebuild the row list, which is also the viewer input.
 * While the result is still running, the panel listens to each profile-entry metric set. Each
 * incoming sample queues at most one refresh at a time on the display thread. That refresh updates
 * every row from the subscribed result and redraws the table.
 */
package com.dalvinia.plugin.wpicore.editors.loadtestresults;

import com.novocode.naf.swt.custom.FramedComposite;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricSetListener;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.ProfileEntryMetricSetDefinition;
import com.dalvinia.plugin.wpicore.ColorCache;
import com.dalvinia.plugin.wpicore.selections.ResultsSelection;
import com.dalvinia.swt.FontHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

public class TestcaseProgressPanel extends Composite implements MetricSetListener
{
   private final TableViewer _table_viewer;
   /**
    * Result whose metric sets this panel is listening to. subscribeToMetrics sets it and
    * unsubscribeFromMetrics resets it to null, so the queued refresh also uses it to decide
    * whether rows can be updated.
    */
   private LoadtestResult _subscribed_result;
   /**
    * This same list object is handed to the viewer as input, so clearing it empties the shown rows
    * on the next setInput or refresh.
    */
   private List<TestcaseProgressItem> _items = new ArrayList<>();

   // coalesces incoming samples so only one UI refresh is queued at a time
   private final AtomicBoolean _update_pending = new AtomicBoolean(false);

   public TestcaseProgressPanel(Composite parent)
   {
      super(parent, SWT.NONE);

      setLayout(new FillLayout());

      Composite table_area = new FramedComposite(this, SWT.SHADOW_ETCHED_IN);
      table_area.setLayout(new FillLayout());
      _table_viewer = new TableViewer(table_area, SWT.FULL_SELECTION | SWT.BORDER);
      _table_viewer.setContentProvider(ArrayContentProvider.getInstance());
      ColumnViewerToolTipSupport.enableFor(_table_viewer);

      // Columns appear left to right in creation order: testcase, executions, max, progress.
      createTestcaseColumn();
      createExecutionsColumn();
      createMaxIterationsColumn();
      createProgressColumn();

      _table_viewer.getTable().setHeaderVisible(true);
      _table_viewer.getTable().setLinesVisible(true);

      FontHelper.applyTableFont(_table_viewer.getTable());

      // Removing the listeners when the widget is disposed, also along with its parent, stops
      // further samples from queueing refreshes against this panel.
      addDisposeListener(e -> unsubscribeFromMetrics());
   }

   private void createTestcaseColumn()
   {
      TableViewerColumn column = new TableViewerColumn(_table_viewer, SWT.NONE);
      column.getColumn().setText(TextFactory.getText("TestcaseProgressView.column.testcase"));
      column.getColumn().setWidth(200);

      column.setLabelProvider(new ColumnLabelProvider()
      {
         @Override
         public String getText(Object element)
         {
            return ((TestcaseProgressItem) element).getTestcaseName();
         }

         @Override
         public String getToolTipText(Object element)
         {
            TestcaseProgressItem item = (TestcaseProgressItem) element;
            // Adds the iteration type's enum name, e.g. a FIXED testcase named Login shows "Login
            // (FIXED)".
            return item.getTestcaseName() + " (" + item.getIterationType().name() + ")";
         }
      });
   }

   private void createExecutionsColumn()
   {
      TableViewerColumn column = new TableViewerColumn(_table_viewer, SWT.RIGHT);
      column.getColumn().setText(TextFactory.getText("TestcaseProgressView.column.executions"));
      column.getColumn().setWidth(100);

      column.setLabelProvider(new ColumnLabelProvider()
      {
         @Override
         public String getText(Object element)
         {
            // %,d adds the default locale's grouping separators, e.g. 1234567 becomes 1,234,567 in
            // an English locale.
            return String.format("%,d", ((TestcaseProgressItem) element).getTotalCompletions());
         }
      });
   }

   private void createMaxIterationsColumn()
   {
      TableViewerColumn column = new TableViewerColumn(_table_viewer, SWT.RIGHT);
      column.getColumn().setText(TextFactory.getText("TestcaseProgressView.column.max"));
      column.getColumn().setWidth(100);

      column.setLabelProvider(new ColumnLabelProvider()
      {
         @Override
         public String getText(Object element)
         {
            return ((TestcaseProgressItem) element).getMaxIterationsDisplay();
         }

         @Override
         public Color getForeground(Object element)
         {
            TestcaseProgressItem item = (TestcaseProgressItem) element;
            // Only FIXED items carry a real iteration limit, so other types are greyed; returning
            // null keeps the table's default colour.
            if (item.getIterationType() != TestcaseProgressItem.IterationType.FIXED)
            {
               return ColorCache.GOUCH_GREY;
            }
            return null;
         }
      });
   }

   private void createProgressColumn()
   {
      TableViewerColumn column = new TableViewerColumn(_table_viewer, SWT.RIGHT);
      column.getColumn().setText(TextFactory.getText("TestcaseProgressView.column.progress"));
      column.getColumn().setWidth(80);

      column.setLabelProvider(new ColumnLabelProvider()
      {
         @Override
         public String getText(Object element)
         {
            return ((TestcaseProgressItem) element).getProgressDisplay();
         }

         @Override
         public Color getForeground(Object element)
         {
            TestcaseProgressItem item = (TestcaseProgressItem) element;
            Double progress = item.getProgressPercent();
            // A null percentage means no progress can be computed and is greyed. Otherwise 100 or
            // more is dark green, 75 up to below 100 is blue, and anything lower uses the default
            // colour, e.g. 80.0 is blue and 74.9 is default.
            if (progress == null)
            {
               return ColorCache.GOUCH_GREY;
            }
            if (progress >= 100.0)
            {
               return ColorCache.GREEN_DARK;
            }
            if (progress >= 75.0)
            {
               return ColorCache.GOUCH_BLUE;
            }
            return null;
         }

         @Override
         public String getToolTipText(Object element)
         {
            TestcaseProgressItem item = (TestcaseProgressItem) element;
            if (item.getIterationType() == TestcaseProgressItem.IterationType.FIXED)
            {
               return String.format("%,d of %,d iterations completed",
                  item.getTotalCompletions(), item.getConfiguredIterations());
            }
            else if (item.getIterationType() == TestcaseProgressItem.IterationType.DURATION)
            {
               return "Running for test duration - no iteration limit";
            }
            else if (item.getIterationType() == TestcaseProgressItem.IterationType.VARIABLE)
            {
               return "Loop controlled by user variable";
            }
            // Any other iteration type gets no tooltip.
            return null;
         }
      });
   }

   public void showSelection(Object selection)
   {
      // Detach from the previous result first so its samples stop refreshing this table after the
      // switch.
      unsubscribeFromMetrics();
      _items.clear();

      if (selection instanceof ResultsSelection)
      {
         LoadtestResult result = ((ResultsSelection) selection).getResult();
         // collect's list replaces _items, so the clear above only emptied the old list.
         _items = TestcaseProgressItem.collect(result);
         _table_viewer.setInput(_items);

         // Finished results get no listeners and their rows stay as collected here.
         if (!result.isComplete())
         {
            subscribeToMetrics(result);
         }
      }
      else
      {
         _table_viewer.setInput(_items);
      }
   }

   /**
    * Empties the table and stops live updates; the same list instance stays the viewer input.
    */
   public void clear()
   {
      unsubscribeFromMetrics();
      _items.clear();
      _table_viewer.setInput(_items);
   }

   private void subscribeToMetrics(LoadtestResult result)
   {
      // Stored before the definition checks, so unsubscribeFromMetrics still resets it even when
      // no listener was added.
      _subscribed_result = result;
      if (result.getDefinition() == null || result.getDefinition().getTestSummaryDefinition() == null)
      {
         return;
      }

      List<ProfileEntryMetricSetDefinition> profileDefs = result.getDefinition()
         .getTestSummaryDefinition().getProfileEntryDefinitions();
      for (ProfileEntryMetricSetDefinition def : profileDefs)
      {
         // Profile entries whose set id is missing from the result's map are skipped.
         IMetricSet metricSet = result.getMetricSetMap().getSet(def.getSetId());
         if (metricSet != null)
         {
            metricSet.addMetricSetListener(this);
         }
      }
   }

   private void unsubscribeFromMetrics()
   {
      if (_subscribed_result == null)
      {
         return;
      }

      // Without definitions there is nothing to look up, so only the reference is dropped.
      if (_subscribed_result.getDefinition() == null
         || _subscribed_result.getDefinition().getTestSummaryDefinition() == null)
      {
         _subscribed_result = null;
         return;
      }

      // Walks the same definitions and set ids as subscribeToMetrics to find the sets to detach
      // from.
      List<ProfileEntryMetricSetDefinition> profileDefs = _subscribed_result.getDefinition()
         .getTestSummaryDefinition().getProfileEntryDefinitions();
      for (ProfileEntryMetricSetDefinition def : profileDefs)
      {
         IMetricSet metricSet = _subscribed_result.getMetricSetMap().getSet(def.getSetId());
         if (metricSet != null)
         {
            metricSet.removeMetricSetListener(this);
         }
      }
      _subscribed_result = null;
   }

   @Override
   public void sampleAdded(IMetricSet metrics, ISample sample)
   {
      // getAndSet returns the previous flag, so only the first sample after a refresh queues a
      // runnable. For example, ten samples arriving before the UI thread runs produce a single
      // refresh.
      if (_update_pending.getAndSet(true))
      {
         return;
      }

      // SWT widgets may only be touched on the display thread, so the update is posted with
      // asyncExec.
      Display display = PlatformUI.getWorkbench().getDisplay();
      if (display == null || display.isDisposed())
      {
         return;
      }

      display.asyncExec(new Runnable()
      {
         @Override
         public void run()
         {
            // Cleared before updating, so a sample arriving during this refresh queues another one
            // instead of being dropped.
            _update_pending.set(false);
            // The panel may have been disposed between queuing and running.
            if (_table_viewer.getTable().isDisposed())
            {
               return;
            }
            // Null after clear or a switch to a finished result; the table is then only redrawn
            // from its current rows.
            if (_subscribed_result != null)
            {
               for (TestcaseProgressItem item : _items)
               {
                  TestcaseProgressItem.updateItemFromResult(item, _subscribed_result);
               }
            }
            _table_viewer.refresh();
         }
      });
   }
}
