package com.dalvinia.plugin.wpicore.widgets.engineassignment;

import org.eclipse.jface.viewers.IStructuredContentProvider;

public class ManualEngineModelContentProvider implements IStructuredContentProvider
{
	public Object[] getElements(Object input)
	{
		return new Object[0];
	}
}
