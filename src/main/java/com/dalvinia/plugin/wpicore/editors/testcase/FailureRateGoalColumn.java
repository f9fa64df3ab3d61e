/*
 * Shows and edits a failure-rate goal for each row of a tree of web pages, HTTP transactions and
 * URL match groups. The tree-path form of getProperty hides the goal of a transaction whose parent
 * is not a web page, then getProperty(Object) reads the goal from the element, or derives one for
 * a match group from its exact matches through selectPropertyFromElements. getLabel turns the goal
 * into cell text, and FailureRateGoalComparator orders goals with a limit by ascending max rate,
 * with null or no-op goals after them. Editing goes to FailureRateGoalCellEditingSupport, which
 * receives the editor pane held here.
 */
package com.dalvinia.plugin.wpicore.editors.testcase;

import com.webperfcenter.net.WebPage;
import com.webperfcenter.util.NumberUtil;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.datamodel.goals.FailureRateGoal;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.plugin.wpicore.editors.testcase.performancegoals.FailureRateGoalCellEditingSupport;
import com.dalvinia.plugin.wpicore.widgets.urlviewer.UrlMatchGroup;
import com.dalvinia.swt.ColumnConfig;
import com.dalvinia.swt.PropertyColumn;
import com.dalvinia.swt.TreePathPropertyColumn;

import java.util.Collections;
import java.util.Comparator;

import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Item;

public class FailureRateGoalColumn extends TreePathPropertyColumn<FailureRateGoal>
{
   //--- Public constants ---------------------------------------------------
   /**
    * The name of the meta-property describing the failure rate goals. The label
    * shown for this meta-property can be calculated via a call to
    * {@link #getLabel}.
    */
   public static final String PROPERTY_FAILURE_RATE_GOAL = "FailGoal";

   //--- Private data -------------------------------------------------------
   final TestcaseElementFacade _element_facade;
   /**
    * Handed to each cell editing support made in createEditingSupport.
    */
   private final TestcaseEditorPane _editor;

   //--- Constructors -------------------------------------------------------
   public FailureRateGoalColumn(
      TestcaseElementFacade element_facade,
      TestcaseEditorPane editor)
   {
      // Passes the localized header text, the value type and the meta-property name used to look
      // up this column.
      super(TextFactory.getText("Fail_Goal"),
            FailureRateGoal.class,
            PROPERTY_FAILURE_RATE_GOAL);
      _element_facade = element_facade;

      // Right-aligned cells, weight 1 with a minimum width of 60 pixels.
      _style = SWT.RIGHT;
      _layout_data = new ColumnWeightData(1, 60);
      _editor = editor;

      setHelpContextId("com.dalvinia.analyzer.help.performance_goal");
   }

   @Override
   protected String getStringValue(FailureRateGoal property)
   {
      // The cell text is the same text that other code can get from the static getLabel.
      return getLabel(property);
   }

   /**
    * Static, so a label can be built without a column instance.
    */
   public static String getLabel(FailureRateGoal property)
   {
      // A null goal, for example a transaction hidden by the tree-path getProperty, gives an empty
      // cell.
      if (property == null)
      {
         return "";
      }
      // A no-op goal is shown as the localized "None" text, not as a percentage.
      if (isNoGoal(property))
      {
         return TextFactory.getText("None");
      }
      // The max rate is treated as a fraction and formatted as a percentage.
      return NumberUtil.formatFractionAsPercent(property.getMaxRate());
   }

   //--- Overriding methods -------------------------------------------------
   @Override
   protected ColumnConfig.Sorter createSorter()
   {
      // Ascending puts goals with a limit first, lowest rate first; the reversed comparator
      // therefore puts null and no-op goals at the top.
      Comparator<FailureRateGoal> ascending = new FailureRateGoalComparator();
      Comparator<FailureRateGoal> descending = 
         Collections.reverseOrder(ascending);

      ViewerComparator vascending = createPropertyComparator(ascending);
      ViewerComparator vdescending = createPropertyComparator(descending);
      // The descending viewer comparator is passed first and the ascending one second; the
      // parameter order of ColumnConfig.Sorter decides which direction each serves.
      return new ColumnConfig.Sorter(vdescending, vascending);
   }

   @Override
   protected EditingSupport createEditingSupport(ColumnViewer viewer,
      Item column_widget)
   {
      // A new editing support is built per viewer and column widget, sharing the editor pane.
      return new FailureRateGoalCellEditingSupport(viewer, column_widget, _editor);
   }

   /**
    * Null and no-op goals count the same, for labels and for sorting.
    */
   static boolean isNoGoal(FailureRateGoal goal)
   {
      if (goal == null || goal.isNoOp())
      {
         return true;
      }
      return false;
   }

   @Override
   protected FailureRateGoal getProperty(
      TreePath parentpath, Object element) throws PropertyColumn.MultipleValuePropertyException
   {
      // A transaction only shows its goal when it is shown directly under a web page
      if (((element instanceof HttpTransaction) &&
          !(parentpath.getLastSegment() instanceof WebPage)))
      {
         return null;
      }
      // Pages, match groups and transactions shown directly under a page fall through to the
      // element-only lookup.
      return getProperty(element);
   }

   @Override
   protected FailureRateGoal getProperty(Object element)
      throws PropertyColumn.MultipleValuePropertyException
   {
      if (element instanceof HttpTransaction)
      {
         HttpTransaction txn = (HttpTransaction) element;
         return txn.getFailureRateGoal();
      }
      else if (element instanceof WebPage)
      {
         WebPage page = (WebPage) element;
         return page.getFailureRateGoal();
      }
      else if (element instanceof UrlMatchGroup)
      {
         // A group's goal is derived from its exact matches; a MultipleValuePropertyException from
         // differing goals is not caught here and reaches the caller.
         return selectPropertyFromElements(((UrlMatchGroup) element).getExactMatches());
      }
      // Any other element type has no goal.
      return null;
   }

   @Override
   protected CellLabelProvider getLabelProvider(ColumnViewer viewer)
   {
      // A system color is owned by the display, so this one is never disposed here.
      final Color default_goal_color =
         viewer.getControl().getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY);

      return new TreePathPropertyColumn<FailureRateGoal>.TreePathPropertyCellLabelProvider()
      {
         @Override
         protected Color getForegroundColor(Object element, FailureRateGoal property)
         {
            // With no goal object the foreground is left unset; any goal, including a no-op one,
            // is drawn in dark gray.
            if (property == null)
            {
               return null;
            }
            return default_goal_color;
         }
      }; 
   }

   /**
    * Orders by max rate with no-goal values last: for rates 0.05, none and 0.01 the ascending
    * order is 0.01, 0.05, none.
    */
   static class FailureRateGoalComparator implements Comparator<FailureRateGoal>
   {

      @Override
      public int compare(FailureRateGoal o1, FailureRateGoal o2)
      {
         // Same reference, including both null, is equal without further checks.
         if (o1 == o2)
         {
            return 0;
         }
         boolean ng1 = isNoGoal(o1);
         boolean ng2 = isNoGoal(o2);
         // Two no-goal values tie; a no-goal left value sorts after a real goal.
         if (ng1)
         {
            if (ng2)
            {
               return 0;
            }
            return 1;
         }
         else if (ng2)
         {
            return -1;
         }
         // Reached only when both goals have a limit.
         if (o1.getMaxRate() == o2.getMaxRate())
         {
            return 0;
         }
         if (o1.getMaxRate() < o2.getMaxRate())
         {
            return -1;
         }
         return 1;
      }  
   }
}
