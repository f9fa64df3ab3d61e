/*
 * Adds nothing to the JFace WizardDialog; constructing it with a parent shell and a wizard gives
 * that dialog's behaviour unchanged.
 */
package com.dalvinia.plugin.wpicore.wizards;

import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * The wizard dialog of the application's wizards. Page-changing and page-changed listeners,
 * setPageSize and the buttons are those of the JFace WizardDialog.
 */
public class WpiWizardDialog2 extends WizardDialog
{
	public WpiWizardDialog2(Shell parent, IWizard wizard)
	{
		super(parent, wizard);
	}
}
