/*
 * Supplies a tree-table column that shows, sorts and edits the maximum-duration goal of each row.
 * getProperty picks the goal for a row: a transaction's or page's own goal, or else the visible
 * testcase's default. For a URL match group it takes the value selected from the group's exact
 * matches, and a transaction counts only when its parent in the tree path is a web page. getLabel
 * turns the goal into text, DurationGoalComparator orders goals for the sorter, and the label
 * provider greys out rows whose goal is one of the testcase's default goal objects.
 */
package com.dalvinia.plugin.wpicore.editors.testcase;

import com.webperfcenter.net.WebPage;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.util.DateUtil;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.datamodel.goals.DurationGoal;
import com.dalvinia.datamodel.goals.NoTransactionDurationGoal;
import com.dalvinia.datamodel.goals.TransactionDurationGoal;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.plugin.wpicore.editors.testcase.performancegoals.DurationGoalCellEditingSupport;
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

public class DurationGoalColumn extends TreePathPropertyColumn<DurationGoal> {
   
   public DurationGoalColumn(
         TestcaseElementFacade element_facade, TestcaseEditorPane editor) {
      super(TextFactory.getText("Dur_Goal"), DurationGoal.class, PROPERTY_DURATION_GOAL);
      _element_facade = element_facade;
      _style = SWT.RIGHT;
      // Weight 1 with a minimum width of 60 pixels, and values are right-aligned.
      _layout_data = new ColumnWeightData(1,60);
      _editor = editor;
      setHelpContextId("com.dalvinia.analyzer.help.performance_goal");
   }

   @Override
   protected String getStringValue(DurationGoal property) {
      return getLabel(property);
   }
   
   /**
    * A null goal gives an empty cell and a no-op goal gives the localized "None" text. Any other
    * goal shows its maximum duration, formatted by DateUtil.toDurationString with 2 as the second
    * argument.
    */
   public static String getLabel(DurationGoal property) {
      if (property == null)
         return "";
      if (isNoGoal(property))
         return TextFactory.getText("None");
      return DateUtil.toDurationString(property.getMaxDuration(), 2);     
   }

   @Override
   protected ColumnConfig.Sorter createSorter() {
      // Both directions come from one comparator, so in the descending order the no-goal entries,
      // which ascending puts last, come first.
      Comparator<DurationGoal> ascending = new DurationGoalComparator();
      Comparator<DurationGoal> descending = Collections.reverseOrder(ascending);
      ViewerComparator vascending = createPropertyComparator(ascending);
      ViewerComparator vdescending = createPropertyComparator(descending);
      return new ColumnConfig.Sorter(vdescending, vascending);
   }
   
   @Override
   protected EditingSupport createEditingSupport(ColumnViewer viewer, Item column_widget) {
      return new DurationGoalCellEditingSupport(viewer, column_widget, _editor);
   }
   
   /**
    * Null counts as no goal, so callers can pass an unset goal without checking it first.
    */
   static boolean isNoGoal(DurationGoal goal) {
      if (goal == null || goal.isNoOp())
         return true;
      return false;
   }
   
   @Override
   protected DurationGoal getProperty(TreePath parentpath, Object element)
         throws PropertyColumn.MultipleValuePropertyException {
      // A transaction shows a blank cell unless the last segment of its parent path is a WebPage;
      // other elements go to the single-argument lookup.
      if (element instanceof HttpTransaction &&
            !(parentpath.getLastSegment() instanceof WebPage))
         return null;
      return getProperty(element);
   }
   
   @Override
   protected DurationGoal getProperty(Object element) throws PropertyColumn.MultipleValuePropertyException {
      if (element instanceof HttpTransaction) {
         TransactionDurationGoal goal = ((HttpTransaction)element).getDurationGoal();
         // A transaction without its own goal inherits the testcase default. A
         // NoTransactionDurationGoal default is turned into null, so the cell stays blank instead
         // of showing "None".
         if (goal == null) {
            goal = _element_facade.getVisibleTestcase().getDefaultTransactionDurationGoal();
            if (goal instanceof NoTransactionDurationGoal)
               goal = null;
         }
         return goal;
      } else if (element instanceof WebPage) {
         DurationGoal goal = ((WebPage)element).getPerformanceGoal();
         // The page default is not filtered, so a no-op page default still shows "None".
         if (goal == null)   
            goal = _element_facade.getVisibleTestcase().getDefaultDurationGoal(); 
         return goal;
      } else if (element instanceof UrlMatchGroup) {
         // The group's value comes from the inherited selectPropertyFromElements, applied over the
         // group's exact matches.
         return selectPropertyFromElements(((UrlMatchGroup)element).getExactMatches());
      }
      return null;
   }

   @Override
   protected CellLabelProvider getLabelProvider(ColumnViewer viewer) {      
      // The colour is looked up once for each label provider. SWT system colours belong to the
      // display and are not disposed here.
      final Color default_goal_color = viewer.getControl().getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY);
      return new TreePathPropertyCellLabelProvider() {
         @Override
         protected Color getForegroundColor(Object element, DurationGoal property) {
            if (property == null)
               return null;
            final HTTPTestCase testcase = _element_facade.getVisibleTestcase();
            // The comparison is by identity, so only goals inherited from the testcase defaults
            // (which getProperty returns) are drawn dark grey. A row's own goal, even one equal in
            // value, keeps the normal colour.
            if (property == testcase.getDefaultDurationGoal() ||
                property == testcase.getDefaultTransactionDurationGoal())
               return default_goal_color;               
            return super.getForegroundColor(element, property);
         }
      };
   }

   static class DurationGoalComparator implements Comparator<DurationGoal> {
     
      /**
       * These goals are sorted by increasing duration, not order within string.
       * The 'no goal' goals are always sorted last.
       */
      @Override
      public int compare(DurationGoal o1, DurationGoal o2) {
         // Identity also covers two nulls or the same instance, which short-circuits before any
         // duration is read.
         if (o1==o2)
            return 0;
         boolean ng1 = isNoGoal(o1);
         boolean ng2 = isNoGoal(o2);
         if (ng1) {
            if (ng2)
               return 0;
            else
               return 1;
         }
         if (ng2) {
            return -1;
         } else {
            // The sign of the difference sets the order. For example, 5000 against 2000 gives
            // 3000, so the 2000 goal sorts first in ascending order.
            return o1.getMaxDuration() - o2.getMaxDuration();
         }      
      }
   }
   
   /**
    * This field is package-visible and is read by the label provider's inner class to reach the
    * visible testcase.
    */
   final TestcaseElementFacade _element_facade;
   private final TestcaseEditorPane _editor;   
   
   /**
    * This is the property name handed to the superclass constructor.
    */
   public static final String PROPERTY_DURATION_GOAL = "DurationGoal";
}
