/*
 * Workbench element factory, known by ID, that rebuilds a WPWelcomeInput from a memento, reading
 * back the id saved by saveState.
 */
package com.dalvinia.plugin.wpicore.welcome;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.ui.IElementFactory;
import org.eclipse.ui.IMemento;

public class WPWelcomeInputFactory implements IElementFactory
{
	public static final String ID = "com.dalvinia.plugin.wpicore.welcome.WPWelcomeInputFactory";
	
	@Override
	public IAdaptable createElement(IMemento memento)
	{
		return new WPWelcomeInput(memento);
	}
}
