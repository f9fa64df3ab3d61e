/*
 * Builds the sorting page of the customize dialog as a tree viewer with one row per column,
 * showing its name, whether it takes part in sorting, and its direction. readFromCustomData turns
 * the CustomizeData's sorting ids and each column's sort-forward flag into SortData rows, and the
 * cell modifier toggles those rows through checkbox editors. saveToCustomData writes the rows back
 * to the sorting list and to the columns. columnVisibilityChanged resets the rows of hidden
 * columns. Every method shares the viewer and row list, so createSection must run first.
 */
package org.eclipse.nebula.widgets.xviewer.customize.dialog;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CheckboxCellEditor;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.nebula.widgets.xviewer.XViewer;
import org.eclipse.nebula.widgets.xviewer.XViewerColumn;
import org.eclipse.nebula.widgets.xviewer.XViewerColumn.SortDataType;
import org.eclipse.nebula.widgets.xviewer.XViewerText;
import org.eclipse.nebula.widgets.xviewer.customize.CustomizeData;
import org.eclipse.nebula.widgets.xviewer.customize.SortingData;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.TreeItem;

public class SortCustomUISection implements CustomizeDialogUISection {
   /**
    * Rows given to the viewer as input. The cell modifier and columnVisibilityChanged change these
    * objects, and saveToCustomData reads them.
    */
   private List<SortData> sorts = new ArrayList<SortData>();
   private XViewer viewer;
   public static final XViewerColumn COLUMN_NAME    =
         new XViewerColumn("NAME", XViewerText.get("SortCustomUISection.column.name"), 200, SWT.LEFT, true,
                           SortDataType.String, true, XViewerText.get("SortCustomUISection.column.name.description"));
   public static final XViewerColumn COLUMN_SORT    =
         new XViewerColumn("SORT", XViewerText.get("SortCustomUISection.column.sort"), 200, SWT.LEFT, true,
                           SortDataType.String, true, XViewerText.get("SortCustomUISection.column.sort.description"));
   public static final XViewerColumn COLUMN_ORDER   =
         new XViewerColumn("ORDER", XViewerText.get("SortCustomUISection.column.order"), 200, SWT.LEFT, true,
                           SortDataType.String, true, XViewerText.get("SortCustomUISection.column.order.description"));

   public static final XViewerColumn[] COLUMNS = {COLUMN_NAME, COLUMN_SORT, COLUMN_ORDER };

   public SortCustomUISection() {
      super();
   }

   public Control createSection(Composite parent) {
      viewer = new XViewer(parent, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.FULL_SELECTION, new SortUIViewerFactory());
      viewer.getTree().setItemCount(5);
      viewer.setContentProvider(new SortUIContentProvider());
      // Editors are matched to columns by position: text for the name, and checkboxes for sort and
      // order. The name editor is never activated because canModify refuses that column.
      viewer.setCellEditors(new CellEditor[] {new TextCellEditor(viewer.getTree()),
                                              new CheckboxCellEditor(viewer.getTree()),
                                              new CheckboxCellEditor(viewer.getTree())});
      viewer.setColumnProperties(new String[] {COLUMN_NAME.getId(), COLUMN_SORT.getId(), COLUMN_ORDER.getId()});
      viewer.setCellModifier(new ICellModifier() {

         public boolean canModify(Object element, String property) {
            SortData data = (SortData) element;
            // Rows of hidden columns are read-only; on visible rows only the sort and order cells
            // are editable.
            if (!data.isVisible()) return false;

            if (property.equals(COLUMN_SORT.getId())) {
               return true;
            } else if (property.equals(COLUMN_ORDER.getId())) {
               return true;
            }  else
               return false;
         }

         // Returns boxed Booleans for the checkbox editors, whose edited value comes back as a
         // Boolean that modify unboxes.
         public Object getValue(Object element, String property) {
            SortData data = (SortData) element;
            if (property.equals(COLUMN_SORT.getId())) {
               return data.isSort();
            } else if (property.equals(COLUMN_ORDER.getId())) {
               return data.isAscending();
            }
            return null;
         }

         public void modify(Object element, String property, Object value) {
            // JFace passes the TreeItem here, so the row object is taken from the item's data.
            TreeItem item = (TreeItem) element;
            SortData data = (SortData) item.getData();
            if (property.equals(COLUMN_SORT.getId())) {
               data.setSort(((Boolean) value).booleanValue());
               // Only the edited property is named. Because the label provider treats both sort
               // and order as label properties, this triggers a relabel of the row, which matters
               // because the order text depends on the sort flag.
               viewer.update(data, new String[] {COLUMN_SORT.getId()});
            } else if (property.equals(COLUMN_ORDER.getId())) {
               data.setAscending(((Boolean) value).booleanValue());
               viewer.update(data, new String[] {COLUMN_ORDER.getId()});
            }
         }
      });

      viewer.setLabelProvider(new SortUILabelProvider(viewer));
      return viewer.getTree();
   }

   /* (non-Javadoc)
    * @see org.eclipse.nebula.widgets.xviewer.customize.dialog.CustomizeDialogUISection#getName() */
   public String getName() {
      return XViewerText.get("SortCustomUISection.section.name");
   }

   /* (non-Javadoc)
    * @see org.eclipse.nebula.widgets.xviewer.customize.dialog.CustomizeDialogUISection#readFromCustomData(org.eclipse.nebula.widgets.xviewer.customize.CustomizeData) */
   public void readFromCustomData(CustomizeData customData) {
      //add SortData objects
      this.sorts.clear();

      SortingData sortData = customData.getSortingData();
      for (XViewerColumn column : customData.getColumnData().getColumns()) {
         String id = column.getId();
         // A column takes part in sorting only if its id is in the sorting ids. The direction
         // comes from the column itself, so even an unsorted row carries a direction.
         boolean sort = sortData.getSortingIds().contains(id);
         boolean ascending = column.isSortForward();
         SortData data =
            new SortData(id, customData.getColumnData().getXColumn(id).getName(), sort, ascending,
                         customData.getColumnData().getXColumn(id).isShow());
         this.sorts.add(data);
      }

      this.viewer.setInput(sorts);
   }

   /* (non-Javadoc)
    * @see org.eclipse.nebula.widgets.xviewer.customize.dialog.CustomizeDialogUISection#saveToCustomData(org.eclipse.nebula.widgets.xviewer.customize.CustomizeData) */
   public void saveToCustomData(CustomizeData customData) {
      SortingData sortingData = customData.getSortingData();
      for (SortData data : sorts) {
         XViewerColumn column = customData.getColumnData().getXColumn(data.getId());

         // Ticked rows are added to the sorting names and unticked ones are removed. The direction
         // is written into the column object whether or not the column sorts.
         if (data.isSort())
            sortingData.addSortingName(data.getId());
         else
            sortingData.removeSortingName(data.getId());
         column.setSortForward(data.isAscending());
      }
   }

   public void columnVisibilityChanged(List<XViewerColumn> show, List<XViewerColumn> hide) {
      for (XViewerColumn column : show) {
         (sorts.get(sorts.indexOf(new SortData(column.getId(), null, false, false, true)))).setVisible(true);
      }
      for (XViewerColumn column : hide) {
         // Hiding a column unticks sort, resets the direction to ascending and locks the row. On
         // the next save, the column therefore drops out of the sorting list and is set to sort
         // forward.
         SortData sortData = (sorts.get(sorts.indexOf(new SortData(column.getId(), null, false, false, true))));
         sortData.setSort(false);
         sortData.setAscending(true);
         sortData.setVisible(false);
      }
      viewer.setInput(sorts);
   }
}
