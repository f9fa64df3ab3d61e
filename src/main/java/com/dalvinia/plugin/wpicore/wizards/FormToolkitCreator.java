package com.dalvinia.plugin.wpicore.wizards;

import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * Class to handle boilerplate FormToolkit management.
 */
public class FormToolkitCreator
{
	/**
	 * Create a toolkit creator for the given wizard.
	 */
	public FormToolkitCreator(Wizard w)
	{
		_wizard = w;
	}

	/**
	 * Created lazily on the wizard shell's display, so the shell must exist by the first call.
	 */
	public FormToolkit getToolkit()
	{
		if(_toolkit == null)
		{
			_toolkit = new FormToolkit(_wizard.getShell().getDisplay());
		}
		return _toolkit;
	}

	/**
	 * If {@code caller == _wizard} then this method disposes of any created {@link FormToolkit}. This method must only
	 * be called by the wizard passed to this class' constructor.
	 */
	public void dispose(Wizard caller)
	{
		// Calls from any other wizard are ignored. After disposal, the next getToolkit builds a
		// fresh toolkit.
		if(caller == _wizard && _toolkit != null)
		{
			_toolkit.dispose();
			_toolkit = null;
		}
	}

	private final Wizard _wizard;
	private FormToolkit _toolkit;
}
