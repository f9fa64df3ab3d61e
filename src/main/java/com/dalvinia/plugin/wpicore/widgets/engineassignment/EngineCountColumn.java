/*
 * Editable engine count column for cloud rows. Enabled CloudAccountUsage rows show their requested
 * count and edit it with a spinner limited to 0 through 9999; every other row shows nothing and
 * cannot be edited. Each edit stores the count, refreshes that cell and then notifies the listener
 * passed in.
 */
package com.dalvinia.plugin.wpicore.widgets.engineassignment;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.jface.viewers.SpinnerCellEditor;
import com.dalvinia.swt.PropertyColumn;

import java.text.NumberFormat;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.swt.widgets.Item;

class EngineCountColumn 
extends PropertyColumn<Integer> 
{

	public EngineCountColumn(EngineSelectionListener listener) {
		super(TextFactory.getText("Engines"), Integer.class, PROPERTY_ENGINE_COUNT);
		_formatter = NumberFormat.getIntegerInstance();
		// The listener is required because every edit notifies it.
		Assert.isNotNull(listener);
		_listener = listener;
	}
	
	@Override
	protected Integer getProperty(Object element) {
		if (element instanceof CloudAccountUsage) {
			CloudAccountUsage usage = (CloudAccountUsage)element;
			// A disabled row returns null and shows an empty cell, even though a count is still
			// stored.
			if (usage.getEnabled()) {
				return usage.getEngineCount();
			}
		}
		return null;
	}
	
	@Override
	protected EditingSupport createEditingSupport(ColumnViewer viewer, Item column_widget) {
		return new PropertyEditingSupport(viewer,column_widget, null) {

			@Override
			protected void setValue(Object element, Object value) {
				// The cast holds because canEdit admits only CloudAccountUsage rows. The cell is
				// refreshed before the listener is told, so the table already shows the new count
				// when totals are recomputed.
				CloudAccountUsage usage = (CloudAccountUsage)element;
				usage.setEngineCount((Integer)value);
				getViewer().update(element, new String[]{PROPERTY_ENGINE_COUNT});
				_listener.engineSelectionChanged();
			}

			private SpinnerCellEditor _editor;

			@Override
			protected boolean canEdit(Object element) {
				if (!(element instanceof CloudAccountUsage)) {
					return false;
				} else {
					CloudAccountUsage usage = (CloudAccountUsage)element;
					return usage.getEnabled();
				}
			}

			@Override
			protected CellEditor getCellEditor2(Object element) {
				// One spinner editor is created on first use and reused for every row.
				if (_editor == null) {
					_editor = new SpinnerCellEditor(getComposite());
					_editor.setRange(0, 9999);
				}
				return _editor;
			}
			
		};
	}

	final EngineSelectionListener _listener;
	static final String PROPERTY_ENGINE_COUNT = "EngineCount";

}
