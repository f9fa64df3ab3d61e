/*
 * Element factory that rebuilds a SteppedTestcaseEditorInput from a saved memento, using the
 * memento constructor; its id is the one the input returns from getFactoryId.
 */
package com.dalvinia.plugin.wpicore.editors.browsertestcase;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.ui.IElementFactory;
import org.eclipse.ui.IMemento;

public class SteppedTestcaseEditorInputFactory
       implements IElementFactory
{

// *****
// *****  IELEMENTFACTORY
// *****
   public IAdaptable createElement(final IMemento memento)
   {
      // A missing key leaves that name null.
      return new SteppedTestcaseEditorInput(memento);
   }

// *****
// *****  CONSTANTS
// *****
   public static String                      ID = "com.dalvinia.plugin.wpicore.editors.browsertestcase.SteppedTestcaseEditorInputFactory";
}
