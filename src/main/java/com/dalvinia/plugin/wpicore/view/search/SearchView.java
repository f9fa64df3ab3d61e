package com.dalvinia.plugin.wpicore.view.search;

import com.dalvinia.util.ClassSet;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.part.ViewPart;

/** Searches the transactions of the selected testcase for a text. */
public class SearchView extends ViewPart
{
	public static ClassSet<ISelection> getSupportedSelections()
	{
		return null;
	}

	@Override public void createPartControl(Composite parent)
	{
	}

	@Override public void setFocus()
	{
	}

	public static final String ID = "com.dalvinia.plugin.wpicore.view.search.SearchView";
}
