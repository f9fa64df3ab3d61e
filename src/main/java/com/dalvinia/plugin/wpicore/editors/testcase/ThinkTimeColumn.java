/*
 * Defines a table column that shows each web page's think time, taken from the page's time delay,
 * as a Long rendered by a duration formatter, and hands cell editing to a ThinkTimeEditingSupport
 * built with the owning testcase editor pane. Elements that are not WebPage instances yield null.
 */
package com.dalvinia.plugin.wpicore.editors.testcase;

import com.webperfcenter.net.WebPage;
import com.webperfcenter.util.DurationFormat2;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.editors.testcase.thinktime.ThinkTimeEditingSupport;
import com.dalvinia.swt.PropertyColumn;

import java.text.NumberFormat;

import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.swt.widgets.Item;

public class ThinkTimeColumn extends PropertyColumn<Long>
{
   private final TestcaseEditorPane _tceditor;

   ThinkTimeColumn(TestcaseEditorPane tceditor)
   {
      super(TextFactory.getText("Think_time"), Long.class, PROPERTY_THINK_TIME);
      // JFace weight 0 with a minimum width of 75 means this column gets no share of extra width
      // beyond its minimum.
      _layout_data = new ColumnWeightData(0, 75);
      _formatter = createThinkTimeFormatter();
      _tceditor = tceditor;
      _auto_expand_to_packed_width = true;
      setHelpContextId("com.dalvinia.analyzer.help.think_time");
   }
   public static final String PROPERTY_THINK_TIME = "Think-Time";
   /**
    * Public and static so other code can format think times the same way; each call returns a new
    * formatter instance.
    */
   public static NumberFormat createThinkTimeFormatter()
   {
      return new DurationFormat2(0);
   }
   @Override
   protected Long getProperty(Object element) {
      if (element instanceof WebPage)
      {
         WebPage page = (WebPage) element;
         return page.getTimeDelay();
      }
      else return null;
   }
   @Override
   protected EditingSupport createEditingSupport(ColumnViewer viewer, Item column_widget) {
      // The pane given at construction is handed to every editing support this column creates.
      return new ThinkTimeEditingSupport(viewer, column_widget, _tceditor);
   }
}
