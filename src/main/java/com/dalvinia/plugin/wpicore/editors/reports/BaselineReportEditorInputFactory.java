/*
 * Creates BaselineReportEditorInput objects either from a repository name and load profile name or
 * from a saved memento; inputs return the ID constant as their factory id.
 */
package com.dalvinia.plugin.wpicore.editors.reports;

import com.dalvinia.plugin.wpicore.editors.BaseLoadtestInputFactory;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.ui.IMemento;

public class BaselineReportEditorInputFactory extends BaseLoadtestInputFactory
{
	public static final String ID = "com.dalvinia.plugin.wpicore.editors.reports.BaselineReportEditorInputFactory";

	public BaselineReportEditorInput createInput(String repo_name, String loadprofile_name)
	{
		return new BaselineReportEditorInput(repo_name, loadprofile_name);
	}

	public IAdaptable createElement(IMemento memento)
	{
		return new BaselineReportEditorInput(memento);
	}
}
