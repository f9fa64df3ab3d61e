package com.dalvinia.plugin.wpicore.wizards;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;

/**
 * Wizard page that can disable the Back button by reporting no previous page.
 */
public abstract class WpiWizardPage extends WizardPage
{
	public WpiWizardPage(String pageName)
	{
		super(pageName);
	}
	
	public WpiWizardPage(String pageName, String title, ImageDescriptor titleImage)
	{
		super(pageName, title, titleImage);
	}
	
	/**
	 * Getter for whether or not to allow flipping to the previous page.
	 * @return true if flipping to the previous page is allowed
	 */
	public boolean allowFlipToPreviousPage()
	{
		return _allow_previous;
	}
	
	/**
	 * Enables or disables flipping to the previous page.  
	 * @param allow true to enable (this is the default)
	 */
	public void allowFlipToPreviousPage(boolean allow)
	{
		_allow_previous = allow;
	}
		
	/**
	 * If flipping to the previous page is allowed, this is the same as the base method.
	 * If flipping to the previous page is NOT allowed, it returns null.
	 */
	@Override
	public IWizardPage getPreviousPage()
	{
		// Returning null tells the wizard dialog there is no previous page, so Back stays disabled
		// while flipping is disallowed.
		IWizardPage prev = null;
		if( allowFlipToPreviousPage() )
		{
			prev = super.getPreviousPage();
		}
		return prev;
	}

	
	private boolean _allow_previous = true;
	
}
