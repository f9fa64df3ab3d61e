/*
 * Rebuilds a BaseEditorInput from a saved memento, matching the factory id that the input returns
 * when it saves its state.
 */
package com.dalvinia.plugin.wpicore.editors;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.ui.IElementFactory;
import org.eclipse.ui.IMemento;

public class BaseEditorInputFactory implements IElementFactory
{

   public static final String ID = "com.dalvinia.plugin.wpicore.editors.BaseEditorInputFactory";

   public IAdaptable createElement(IMemento memento)
   {
      return new BaseEditorInput(memento);
   }

}
