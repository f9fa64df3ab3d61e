/*
 * Builds LoadTestReportEditorInput objects either from a repository name and result name or from a
 * saved memento; inputs return the ID constant as their factory id.
 */
package com.dalvinia.plugin.wpicore.editors.reports;

import com.dalvinia.plugin.wpicore.editors.BaseTestResultInputFactory;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.ui.IMemento;

public class LoadTestReportEditorInputFactory extends BaseTestResultInputFactory
{
	public static final String ID = "com.dalvinia.plugin.wpicore.editors.reports.LoadTestReportEditorInputFactory";

	public LoadTestReportEditorInput createInput(String repo_name, String loadtest_name)
	{
		// Metadata is passed as null when an input is built from names alone.
		return new LoadTestReportEditorInput(repo_name, loadtest_name, null);
	}

	public IAdaptable createElement(IMemento memento)
	{
		return new LoadTestReportEditorInput(memento);
	}
}
