package com.dalvinia.plugin.wpicore.support;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.widgets.Composite;

public class SupportRequestForm extends WizardPage
{
	public SupportRequestForm()
	{
		super("SupportRequestForm");
	}

	public void createControl(Composite parent)
	{
	}
}
