package com.dalvinia.plugin.wpicore.wizards.manualagentlogmerger;

import java.io.File;
import java.util.List;

import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.widgets.Composite;

public class MergeSettingsPage extends WizardPage
{
	public MergeSettingsPage(IWizard wizard, List<File> files)
	{
		super("MergeSettingsPage");
	}

	public void createControl(Composite parent)
	{
	}
}
