/*
 * Recreates LoadtestConfigEditorInput objects, either from repository and load-test names or from
 * a saved memento. ID is the value the input returns from getFactoryId, which ties stored inputs
 * back to this factory.
 */
package com.dalvinia.plugin.wpicore.editors.loadtest;

import com.dalvinia.plugin.wpicore.editors.BaseLoadtestInputFactory;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.ui.IMemento;

public class LoadtestConfigEditorInputFactory extends BaseLoadtestInputFactory
{
	public static final String ID = "com.dalvinia.plugin.wpicore.editors.loadtest.LoadtestConfigEditorInputFactory"; //$NON-NLS-1$

	@Override
	public LoadtestConfigEditorInput createInput(String repo_name, String loadtest_name)
	{
		return new LoadtestConfigEditorInput(repo_name, loadtest_name);
	}
	
	@Override
	public IAdaptable createElement(IMemento memento)
	{
		return new LoadtestConfigEditorInput(memento);
	}
}
