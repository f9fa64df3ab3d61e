/*
 * Rebuilds a LoadtestResultEditorInput from a saved memento; its ID matches the factory ID that
 * input returns, which links saved editor state to this class.
 */
package com.dalvinia.plugin.wpicore.editors.loadtestresults;

import com.dalvinia.plugin.wpicore.editors.BaseTestResultInputFactory;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.ui.IMemento;

/**
 * Creates the EditorInput for a loadtest result from a memento
 *
 */
public class LoadtestResultEditorInputFactory extends BaseTestResultInputFactory {

	public static final String ID = "com.dalvinia.plugin.wpicore.editors.loadtestresults.LoadtestResultEditorInputFactory";

	/* (non-Javadoc)
	 * @see com.dalvinia.plugin.wpicore.editors.BaseTestResultInputFactory#createElement(org.eclipse.ui.IMemento)
	 */
	public IAdaptable createElement(IMemento memento) {
		return new LoadtestResultEditorInput(memento);
	}
}
