/*
 * Supplies the cloud account table's rows from a CloudAccountModel's account usages; any other
 * input, including null, gives an empty table.
 */
package com.dalvinia.plugin.wpicore.widgets.engineassignment;

import org.eclipse.jface.viewers.IStructuredContentProvider;

/**
 * The rows of the cloud account table: the account usages of a {@link CloudAccountModel}, read
 * again on each refresh.
 */
public class CloudAccountContentProvider implements IStructuredContentProvider
{
	@Override
	public Object[] getElements(Object input)
	{
		if (!(input instanceof CloudAccountModel))
			return new Object[0];
		return ((CloudAccountModel)input).getAccountUsage().toArray();
	}
}
