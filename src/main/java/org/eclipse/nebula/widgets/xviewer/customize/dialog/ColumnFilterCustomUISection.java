/*
 * Builds the per-column filter page of the customize dialog as a two-column tree viewer that lists
 * each column's name beside an editable filter value. readFromCustomData turns the CustomizeData's
 * column filter texts into FilterData rows, the cell modifier edits those rows in place, and
 * saveToCustomData writes them back. columnVisibilityChanged keeps the rows in step with shown and
 * hidden columns. The viewer and row list are shared by every method, so createSection must run
 * before the others.
 */
package org.eclipse.nebula.widgets.xviewer.customize.dialog;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.nebula.widgets.xviewer.XViewer;
import org.eclipse.nebula.widgets.xviewer.XViewerColumn;
import org.eclipse.nebula.widgets.xviewer.XViewerColumn.SortDataType;
import org.eclipse.nebula.widgets.xviewer.XViewerText;
import org.eclipse.nebula.widgets.xviewer.customize.ColumnFilterData;
import org.eclipse.nebula.widgets.xviewer.customize.CustomizeData;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.TreeItem;

public class ColumnFilterCustomUISection implements CustomizeDialogUISection {

   /**
    * Rows given to the viewer as input; readFromCustomData refills this list, and saveToCustomData
    * later stores whatever the cell modifier and columnVisibilityChanged have changed in these
    * objects.
    */
   private List<FilterData> filters = new ArrayList<FilterData>();
   private XViewer viewer;

   public static final XViewerColumn COLUMN_NAME               =
         new XViewerColumn("Name", XViewerText.get("ColumnFilterCustomUISection.column.Name"), 200, SWT.LEFT, true,
                           SortDataType.String, true, XViewerText.get("ColumnFilterCustomUISection.column.Name.description"));
   public static final XViewerColumn COLUMN_FILTER_VALUE      =
         new XViewerColumn("Filter_Value", XViewerText.get("ColumnFilterCustomUISection.column.Filter_Value"), 200, SWT.LEFT,
                           true, SortDataType.String, true, XViewerText.get("ColumnFilterCustomUISection.column.Filter_Value.description"));

   public static final XViewerColumn[] COLUMNS             = {COLUMN_NAME, COLUMN_FILTER_VALUE};

   public ColumnFilterCustomUISection() {
      super();
   }

   public Control createSection(Composite parent) {
      viewer = new XViewer(parent, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.FULL_SELECTION, new ColumnFilterUIViewerFactory());
      viewer.getTree().setItemCount(5);
      viewer.setContentProvider(new ColumnFilterUIContentProvider());
      // Editors are matched to columns by position: index 0 is the name and index 1 is the filter
      // value. The name editor is never activated because canModify refuses that column.
      viewer.setCellEditors(new CellEditor[] {new TextCellEditor(viewer.getTree()), new TextCellEditor(viewer.getTree())});
      viewer.setColumnProperties(new String[] {COLUMN_NAME.getId(), COLUMN_FILTER_VALUE.getId()});
      viewer.setCellModifier(new ICellModifier() {

         // Rows of hidden columns are read-only, and on visible rows only the filter value cell
         // can be edited.
         public boolean canModify(Object element, String property) {
            FilterData data = (FilterData) element;
            if (!data.isVisible()) return false;

            if (property.equals(COLUMN_FILTER_VALUE.getId())) {
               return true;
            } else
               return false;
         }

         public Object getValue(Object element, String property) {
            if (property.equals(COLUMN_FILTER_VALUE.getId())) {
               FilterData data = (FilterData) element;
               return data.getFilterText();
            }
            return null;
         }

         // JFace passes the TreeItem here rather than the row object, so the FilterData is taken
         // from the item's data before the text is stored and that one cell is refreshed.
         public void modify(Object element, String property, Object value) {
            if (property.equals(COLUMN_FILTER_VALUE.getId())) {
               TreeItem item = (TreeItem) element;
               FilterData data = (FilterData) item.getData();
               data.setFilterText((String) value);
               viewer.update(data, new String[] {COLUMN_FILTER_VALUE.getId()});
            }
         }
      });

      viewer.setLabelProvider(new ColumnFilterUILabelProvider(viewer));
      return viewer.getTree();
   }

   /* (non-Javadoc)
    * @see org.eclipse.nebula.widgets.xviewer.customize.dialog.CustomizeDialogUISection#getName() */
   public String getName() {
      return XViewerText.get("ColumnFilterCustomUISection.section.name");
   }

   /* (non-Javadoc)
    * @see org.eclipse.nebula.widgets.xviewer.customize.dialog.CustomizeDialogUISection#readFromCustomData(org.eclipse.nebula.widgets.xviewer.customize.CustomizeData) */
   public void readFromCustomData(CustomizeData customData) {
      ColumnFilterData filter_data = customData.getColumnFilterData();
      //add FilterData objects
      this.filters.clear();
      for (XViewerColumn column : customData.getColumnData().getColumns()) {
         String id = column.getId();
         String filter_text = filter_data.getFilterText(id);
         // A column with no stored filter gets an empty string, so every row carries non-null
         // text, which saveToCustomData relies on when it checks the length.
         if (filter_text == null) filter_text = "";
         FilterData data =
               new FilterData(id, customData.getColumnData().getXColumn(id).getName(), filter_text,
                              customData.getColumnData().getXColumn(id).isShow());
         this.filters.add(data);
      }

      this.viewer.setInput(filters);
   }

   /* (non-Javadoc)
    * @see org.eclipse.nebula.widgets.xviewer.customize.dialog.CustomizeDialogUISection#saveToCustomData(org.eclipse.nebula.widgets.xviewer.customize.CustomizeData) */
   public void saveToCustomData(CustomizeData custom_data) {
      for (FilterData data : filters) {
         String filter_text = data.getFilterText();
         // An empty text removes any filter for that column, while a text such as "abc" is stored
         // under the column id.
         if (filter_text.length() == 0)
            custom_data.getColumnFilterData().removeFilterText(data.getId());
         else
            custom_data.getColumnFilterData().setFilterText(data.getId(), filter_text);
      }
   }

   public void columnVisibilityChanged(List<XViewerColumn> visible, List<XViewerColumn> hidden) {
      // Each row is located with indexOf on a probe FilterData built from the column id alone.
      for (XViewerColumn column : visible) {
         (filters.get(filters.indexOf(new FilterData(column.getId(), null, null, true)))).setVisible(true);
      }
      for (XViewerColumn column : hidden) {
         FilterData filterData = (filters.get(filters.indexOf(new FilterData(column.getId(), null, null, true))));
         // Hiding a column clears its text as well as locking the row, so the next save drops that
         // column's filter.
         filterData.setFilterText("");
         filterData.setVisible(false);
      }
      viewer.setInput(filters);
   }

}
