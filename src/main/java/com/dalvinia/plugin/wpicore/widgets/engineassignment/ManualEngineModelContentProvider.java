/*
 * Supplies the manual engine table's rows from the model's full engine list; any input that isn't
 * an IManualEngineSelectionModel, including null, gives no rows.
 */
package com.dalvinia.plugin.wpicore.widgets.engineassignment;

import org.eclipse.jface.viewers.IStructuredContentProvider;

/**
 * The rows of the manual engine table: all the engines of an {@link IManualEngineSelectionModel},
 * checked or not, read again on each refresh.
 */
public class ManualEngineModelContentProvider implements IStructuredContentProvider
{
	@Override
	public Object[] getElements(Object input)
	{
		if (!(input instanceof IManualEngineSelectionModel))
			return new Object[0];
		return ((IManualEngineSelectionModel)input).getAllEngines().toArray();
	}
}
