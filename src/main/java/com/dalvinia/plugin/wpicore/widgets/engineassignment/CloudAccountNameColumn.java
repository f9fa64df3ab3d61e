/*
 * Table column that shows a selection's name and draws it with
 * EngineAssignmentElementNameLabelProvider.
 */
package com.dalvinia.plugin.wpicore.widgets.engineassignment;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.swt.PropertyColumn;

import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ColumnViewer;

class CloudAccountNameColumn extends PropertyColumn<String> {
	public CloudAccountNameColumn() {
		super(TextFactory.getText("Name"),
				String.class, PROPERTY_NAME);
	}
	/**
	 * Returns null for elements that are not AbstractEngineAssignmentSelection.
	 */
	protected String getProperty(Object element) {
		if (element instanceof AbstractEngineAssignmentSelection)
			return ((AbstractEngineAssignmentSelection) element).getName();
		return null;
	}
	
	protected CellLabelProvider getLabelProvider(ColumnViewer viewer) {
		return new EngineAssignmentElementNameLabelProvider();
	}
	
	/**
	 * Property key given to PropertyColumn for this column.
	 */
	private static final String PROPERTY_NAME = "Name";
}
