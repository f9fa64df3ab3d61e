package com.dalvinia.plugin.wpicore.editors.browsertestcase;

import org.eclipse.jface.viewers.ITreeContentProvider;

/** Tree content of the compact step list: the testcase, then its steps and their child steps. */
public class CompactStepListDisplayContentProvider implements ITreeContentProvider
{
	@Override public Object[] getElements(Object input)
	{
		return new Object[0];
	}
	@Override public Object[] getChildren(Object parent)
	{
		return new Object[0];
	}
	@Override public Object getParent(Object element)
	{
		return null;
	}
	@Override public boolean hasChildren(Object element)
	{
		return false;
	}
}
