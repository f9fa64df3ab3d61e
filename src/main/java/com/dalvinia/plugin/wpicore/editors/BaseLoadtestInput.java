/*
 * Editor input for one load test in a named repository, keeping the load test name in its property
 * map so it survives memento and settings round trips. Its display name is the load test name,
 * saved state is restored through BaseLoadtestInputFactory, and two inputs are equal when class,
 * load test name and repository name all match.
 */
package com.dalvinia.plugin.wpicore.editors;

import com.dalvinia.util.PropertyMap;

import org.eclipse.ui.IMemento;

public class BaseLoadtestInput extends BaseRepositoryInput
{

   public BaseLoadtestInput(String repo_name, String loadtest_name)
   {
      super(repo_name, loadtest_name);
      _properties.setString(LOADTEST_NAME_PROP, loadtest_name);
   }

   public BaseLoadtestInput(IMemento memento)
   {
      super(memento);
   }

   public BaseLoadtestInput(PropertyMap props)
   {
      super(props);
   }

   public String getName()
   {
      return getLoadtestName();
   }

   public String getLoadtestName()
   {
      return _properties.getString(LOADTEST_NAME_PROP);
   }

   public void setLoadtestName(String loadtest_name)
   {
      _properties.setString(LOADTEST_NAME_PROP, loadtest_name);
   }

   /**
    * Key under which the load test name is stored; changing it means inputs saved earlier no
    * longer yield their load test name.
    */
   public static final String LOADTEST_NAME_PROP = "testresult_name";

   public String getFactoryId()
   {
      return "com.dalvinia.plugin.wpicore.editors.BaseLoadtestInputFactory";
   }

   public static boolean rememberSettings()
   {
      return true;
   }

   public String getSettingsGeneralKey()
   {
      // Combined with the base prefix, this selects the settings section
      // "editors.settingsStore.BaseLoadtestEditor".
      return "BaseLoadtestEditor";
   }

   public boolean equals(Object other)
   {
      // Ensure other is non-null
      if (other == null)
         return false;

      // Ensure other is the same class
      if (other.getClass() != this.getClass())
         return false;

      // Compare the load test names
      if (!((BaseLoadtestInput)other).getLoadtestName().equals(getLoadtestName()))
         return false;

      // Compare the repository names
      if (!((BaseLoadtestInput)other).getRepositoryName().equals(getRepositoryName()))
         return false;

      return true;
   }

   public int hashCode()
   {
      // XOR of the class and both names, the same fields equals compares, so inputs that are equal
      // get equal hashes.
      return getClass().hashCode() ^ getLoadtestName().hashCode() ^ getRepositoryName().hashCode();
   }

}
