package com.dalvinia.jface;

import org.eclipse.jface.wizard.Wizard;

/**
 * A wizard that is required to validate data on finish / accept
 */
public abstract class WpiWizard extends Wizard
{
	public abstract boolean performFinish();

	/**
	 * Cancel is always allowed; subclasses override this to block it.
	 */
	public boolean canCancel()
	{
		return true;
	}
}
