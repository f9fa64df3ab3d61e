package com.dalvinia.plugin.wpicore.wizards.bandwidthtest;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.widgets.Composite;

public class RecordedUrlSelectionPage extends WizardPage
{
	public RecordedUrlSelectionPage(String name)
	{
		super(name);
	}

	public void createControl(Composite parent)
	{
	}
}
