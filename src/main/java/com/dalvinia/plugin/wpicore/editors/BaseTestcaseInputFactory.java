/*
 * Creates BaseTestcaseInput objects, either from a repository and testcase name or, through
 * createElement, from a saved memento.
 */
package com.dalvinia.plugin.wpicore.editors;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.ui.IMemento;

public class BaseTestcaseInputFactory extends BaseRepositoryInputFactory
{
   /**
    * Must equal the id that BaseTestcaseInput.getFactoryId returns.
    */
   public static final String ID = "com.dalvinia.plugin.wpicore.editors.BaseTestcaseInputFactory";

   public BaseTestcaseInput createInput(String repo_name, String testcase_name)
   {
      return new BaseTestcaseInput(repo_name, testcase_name);
   }

   /**
    * @see org.eclipse.ui.IElementFactory#createElement(org.eclipse.ui.IMemento)
    */
   @Override
   public IAdaptable createElement(IMemento memento)
   {
      return new BaseTestcaseInput(memento);
   }
}
