package com.dalvinia.plugin.wpicore.editors.reports;

import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/** "User Levels" tab of the load test report settings: picks the user levels the report analyses. */
public class UserLevelSelectorEditor extends Composite
{
	public UserLevelSelectorEditor(Composite parent, LoadtestResult result)
	{
		super(parent, SWT.NONE);
		_result = result;
	}

	public void addOkToSaveListener(OkToSaveListener listener)
	{
	}

	public void saveSettings()
	{
	}

	private final LoadtestResult _result;
}
