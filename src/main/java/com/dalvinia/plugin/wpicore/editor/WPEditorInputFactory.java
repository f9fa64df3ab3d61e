package com.dalvinia.plugin.wpicore.editor;

import com.dalvinia.plugin.wpicore.editors.testcase.TestcaseEditor2Input;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.ui.IElementFactory;
import org.eclipse.ui.IMemento;

/**
 * WPEditorInput persistence Factory class
 * Restores a saved WPEditorInput from its memento and wraps it in a TestcaseEditor2Input.
 */
public class WPEditorInputFactory implements IElementFactory {
	
	/**
	 * WPEditorInput.getFactoryId returns this, so saved mementos come back to this factory.
	 */
	public final static String ID = "com.dalvinia.plugin.wpicore.editor.WPEditorInputFactory"; //$NON-NLS-1$
	
	public WPEditorInputFactory(){
	}

	public IAdaptable createElement(IMemento memento) {
		WPEditorInput legacy_input = new WPEditorInput(memento);
		// Restored legacy inputs are wrapped so that reopened editors get the newer input type.
		return new TestcaseEditor2Input( legacy_input);
	}
}
