// Stand-in for Nebula XViewer (not served by a registry): only the members this plug-in calls.
package org.eclipse.nebula.widgets.xviewer.customize.dialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.nebula.widgets.xviewer.XViewerColumn;
import org.eclipse.nebula.widgets.xviewer.XViewerText;
import org.eclipse.nebula.widgets.xviewer.customize.CustomizeData;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

/**
 * Section that shows or hides columns: one checked row per shown column. Checking or unchecking
 * a row tells the dialog, which tells the other sections.
 */
public class ColumnsCustomUISection implements CustomizeDialogUISection {

	public ColumnsCustomUISection() {
	}

	public String getName() {
		return XViewerText.get("ColumnsCustomUISection.section.name");
	}

	public Control createSection(Composite parent) {
		_table = new Table(parent, SWT.CHECK | SWT.BORDER | SWT.V_SCROLL | SWT.FULL_SELECTION);
		_table.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				if (event.detail != SWT.CHECK || _dialog == null) {
					return;
				}
				XViewerColumn column = (XViewerColumn) event.item.getData();
				boolean shown = ((TableItem) event.item).getChecked();
				List<XViewerColumn> changed = Collections.singletonList(column);
				List<XViewerColumn> none = Collections.emptyList();
				_dialog.columnVisibilityChanged(shown ? changed : none, shown ? none : changed);
			}
		});
		return _table;
	}

	public void readFromCustomData(CustomizeData customData) {
		_table.removeAll();
		for (XViewerColumn column : customData.getColumnData().getColumns()) {
			TableItem item = new TableItem(_table, SWT.NONE);
			item.setText(column.getName() == null ? column.getId() : column.getName());
			item.setChecked(column.isShow());
			item.setData(column);
		}
	}

	public void saveToCustomData(CustomizeData customData) {
		for (TableItem item : _table.getItems()) {
			XViewerColumn column = customData.getColumnData().getXColumn(((XViewerColumn) item.getData()).getId());
			if (column != null) {
				column.setShow(item.getChecked());
			}
		}
	}

	public void columnVisibilityChanged(List<XViewerColumn> show, List<XViewerColumn> hide) {
		List<XViewerColumn> changed = new ArrayList<XViewerColumn>(show);
		changed.addAll(hide);
		for (TableItem item : _table.getItems()) {
			if (changed.contains(item.getData())) {
				item.setChecked(show.contains(item.getData()));
			}
		}
	}

	void setDialog(XViewerCustomizeDialog dialog) {
		_dialog = dialog;
	}

	private Table _table;
	private XViewerCustomizeDialog _dialog;
}
