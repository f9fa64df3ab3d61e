/*
 * Creates BaseLoadtestInput objects either from a repository name and a load test name or, when
 * editors are restored, from a saved memento.
 */
package com.dalvinia.plugin.wpicore.editors;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.ui.IMemento;

public class BaseLoadtestInputFactory extends BaseRepositoryInputFactory
{

   public static final String ID = "com.dalvinia.plugin.wpicore.editors.BaseLoadtestInputFactory";

   public BaseLoadtestInput createInput(String repo_name, String loadtest_name)
   {
      return new BaseLoadtestInput(repo_name, loadtest_name);
   }

   public IAdaptable createElement(IMemento memento)
   {
      return new BaseLoadtestInput(memento);
   }

}
