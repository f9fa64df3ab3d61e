/*
 * Tells the wizard's container to update its buttons on every selection or generic SWT event it is
 * registered for. The container then asks the wizard and its pages again whether Back, Next and
 * Finish apply.
 */
package com.dalvinia.plugin.wpicore.wizards;

import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.IWizardContainer;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * Updates the wizard's buttons (Back, Next, Finish) whenever a choice on one of its pages changes,
 * so that the buttons follow the wizard's canFinish() and the pages' isPageComplete().
 */
public class ButtonUpdateListener implements SelectionListener, Listener
{
	public ButtonUpdateListener(IWizard wizard)
	{
		_wizard = wizard;
	}

	@Override
	public void widgetSelected(SelectionEvent e)
	{
		updateButtons();
	}

	@Override
	public void widgetDefaultSelected(SelectionEvent e)
	{
		updateButtons();
	}

	@Override
	public void handleEvent(Event event)
	{
		updateButtons();
	}

	private void updateButtons()
	{
		// The container is null until the wizard is opened in a dialog.
		IWizardContainer container = _wizard.getContainer();
		// Nothing happens until a page is showing, because there are no buttons to update before
		// then.
		if (container != null && container.getCurrentPage() != null)
			container.updateButtons();
	}

	/**
	 * The wizard whose container is asked on each event; it is fixed at construction.
	 */
	private final IWizard _wizard;
}
