package com.dalvinia.plugin.wpicore.support;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.widgets.Composite;

public class SupportFinishedPage extends WizardPage
{
	public SupportFinishedPage()
	{
		super("SupportFinishedPage");
	}

	public void createControl(Composite parent)
	{
	}
}
