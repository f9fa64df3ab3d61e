/*
 * Shows, for each URL group row, the datasource feeding the group's fields, as text plus a color
 * state that the label provider turns into foreground and background colors. getProperty passes
 * groups to getCellContents, which collects the distinct current sources of the fields and asks
 * getColorState to classify who authored them. A nested editing support edits all of the group's
 * fields together.
 */
package com.dalvinia.plugin.wpicore.editors.testcase;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.view.fields2.FieldColorState;
import com.dalvinia.plugin.wpicore.widgets.urlviewer.UrlGroup;
import com.dalvinia.swt.PropertyColumn;
import com.dalvinia.trainer.playback.datasource2.AutomatedDataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAnalyzer;
import com.dalvinia.trainer.playback.datasource2.DataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.HumanDataSourceAuthor;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.util.CollectionUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Item;

class UrlGroupDatasourceColumn extends PropertyColumn<CellContents>
{
   private final TestcaseEditorPane _editor;
   public UrlGroupDatasourceColumn(TestcaseEditorPane editor)
   {
      super(TextFactory.getText("Datasource"),
            CellContents.class,
            PROPERTY_DATASOURCE);
      _editor = editor;
      _layout_data = new ColumnWeightData(1, 150);
   }
   public static final String PROPERTY_DATASOURCE = "Datasource";
   
   @Override
   protected CellContents getProperty(Object element)
   {
      if (!(element instanceof UrlGroup))
      {
         return null;
      }
      return getCellContents((UrlGroup) element);
   }
   private static CellContents getCellContents(UrlGroup group)
   {
      // A set collapses fields that share a source, so one distinct source shows by name and two
      // or more show the multiple-values text; a null source is kept as its own entry.
      Set<DataSource> datasources = new HashSet<DataSource>();
      for (FieldFacade field : group.getFields())
      {
         datasources.add(field.getCurrentSource(true));
      }
      if (datasources.isEmpty())
      {
         // A group with no fields gets an empty cell with no colors.
         return new CellContents("", null);
      }
      FieldColorState colors = getColorState(datasources);
      if (colors == FieldColorState.Unconfigured)
      {
         // Groups whose sources were all only recorded show blank text with just the unconfigured
         // colors.
         return new CellContents("", colors);
      }
      String text;
      // Example: sources A and B, or A and null, give size 2 and the multiple-values text; a lone
      // null source gives the conflict text.
      if (datasources.size() != 1)
      {
         text = TextFactory.getText("(multiple_values)");
      }
      else
      {
         DataSource source = CollectionUtils.first(datasources);
         if (source == null)
         {
            text = TextFactory.getText("FieldColumnLabelProvider.conflict");
         }
         else
         {
            text = source.toString();
         }
      }
      return new CellContents(text, colors);
   }
   /**
    * Get the color state for the set of possible sources: conflict if any source
    * is unknown, unconfigured if all were only recorded, otherwise user, automatic
    * or both depending on who authored the sources.
    */
   private static FieldColorState getColorState(Set<DataSource> sources)
   {
      // Any null source makes the whole cell a conflict before any author is looked at.
      if (sources.contains(null))
      {
         return FieldColorState.Conflict;
      }
      // authors gathers every initial author so the recorded-only case can be checked by set
      // equality, while user and auto record which author kinds appear.
      Set<DataSourceAuthor> authors = new HashSet<DataSourceAuthor>();
      boolean user = false;
      boolean auto = false;
      for (DataSource ds : sources)
      {
         DataSourceAuthor author = DataSourceAnalyzer.getInitialAuthor(ds);
         if (author instanceof HumanDataSourceAuthor)
         {
            user = true;
         }
         else if (author instanceof AutomatedDataSourceAuthor)
         {
            auto = true;
         }
         authors.add(author);
      }
      // Only when Recorded is the sole author across all sources is the group unconfigured;
      // Recorded mixed with any other author falls through to the user and auto checks.
      if (authors.equals(Collections.singleton(AutomatedDataSourceAuthor.Recorded)))
      {
         return FieldColorState.Unconfigured;
      }
      if (user)
      {
         if (auto)
         {
            return FieldColorState.Both;
         }
         return FieldColorState.User;
      }
      if (auto)
      {
         return FieldColorState.Auto;
      }
      // Reached when no author is human or automated, for example a null author; the cell then has
      // text but no colors.
      return null;
   }
   @Override
   protected CellLabelProvider getLabelProvider(ColumnViewer viewer)
   {
      return new PropertyCellLabelProvider()
      {
         @Override
         protected Color getForegroundColor(Object element, CellContents property) {
            // A null color state, from an empty group or from authors of neither kind, leaves the
            // default colors.
            if (property.colors == null)
            {
               return null;
            }
            return property.colors.getForegroundColor();
         }
         // Not marked as an override; applyCellUpdate below calls it to set the background from
         // the same color state as the foreground.
         protected Color getBackgroundColor(Object element, CellContents property) {
            if (property.colors == null)
            {
               return null;
            }
            return property.colors.getBackgroundColor();
         }
         @Override
         protected void applyCellUpdate(ViewerCell cell, CellContents property) {
            super.applyCellUpdate(cell, property);
            cell.setBackground(getBackgroundColor(cell, property));
         }
         @Override
         protected void applyMissingPropertyCellUpdate(ViewerCell cell,
               MultipleValuePropertyException mvpe) {
            super.applyMissingPropertyCellUpdate(cell, mvpe);
            // With no single property to show, the background is reset so no color from an earlier
            // update of this cell remains.
            cell.setBackground(null);
         }
      };
   }
   @Override
   protected EditingSupport createEditingSupport(ColumnViewer viewer, Item column_widget) {
      return new UrlGroupDatasourceEditingSupport(viewer, column_widget, _editor);
   }
   static class UrlGroupDatasourceEditingSupport extends AbstractDatasourceEditingSupport
   {
      public UrlGroupDatasourceEditingSupport(ColumnViewer viewer, Item column,
                                              TestcaseEditorPane tceditor)
      {
         super(viewer, column, tceditor);
      }
      @Override
      protected Collection<? extends FieldFacade> getFields(Object element)
      {
         // Rows that are not groups have no fields to edit, so null is returned.
         if (!(element instanceof UrlGroup))
         {
            return null;
         }
         UrlGroup group = (UrlGroup) element;
         // Every field of the group is edited, the same fields whose sources the cell summarizes.
         return group.getFields();
      }
   }
}
