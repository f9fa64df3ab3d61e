/*
 * Workbench element factory that restores a TestcaseEditor2Input from a memento; its ID matches
 * the one the input returns from getFactoryId.
 */
package com.dalvinia.plugin.wpicore.editors.testcase;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.ui.IElementFactory;
import org.eclipse.ui.IMemento;

public class TestcaseEditor2InputFactory implements IElementFactory
{

	public static final String	ID	= "com.dalvinia.plugin.wpicore.editors.testcase.TestcaseEditor2InputFactory";

	public IAdaptable createElement(IMemento memento)
	{
		return new TestcaseEditor2Input(memento);
	}

}
