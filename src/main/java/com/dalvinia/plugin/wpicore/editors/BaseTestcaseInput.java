/*
 * Editor input for one testcase in a repository, keeping the testcase name in the inherited
 * property map. It can be built from names, a memento or a property map, and its name, equality
 * and hash all come from the testcase and repository names.
 */
package com.dalvinia.plugin.wpicore.editors;

import com.dalvinia.util.PropertyMap;

import org.eclipse.ui.IMemento;

public class BaseTestcaseInput extends BaseRepositoryInput
{
   public static final String TESTCASE_NAME_PROP = "testcase_name";

   public BaseTestcaseInput(String repo_name, String testcase_name)
   {
      super(repo_name, testcase_name);

      // Stored here so that getTestcaseName, equals and hashCode all read it back from
      // _properties.
      _properties.setString(TESTCASE_NAME_PROP, testcase_name);
   }

   public BaseTestcaseInput(IMemento memento)
   {
      super(memento);
   }

   public BaseTestcaseInput(PropertyMap props)
   {
      super(props);
   }

   @Override
   public String getName()
   {
      return getTestcaseName();
   }

   public String getTestcaseName()
   {
      return _properties.getString(TESTCASE_NAME_PROP);
   }

   public void setTestcaseName(String testcase_name)
   {
      _properties.setString(TESTCASE_NAME_PROP, testcase_name);
   }

   @Override
   public String getFactoryId()
   {
      // Matches BaseTestcaseInputFactory.ID, the factory whose createElement rebuilds this input
      // from a memento.
      return "com.dalvinia.plugin.wpicore.editors.BaseTestcaseInputFactory";
   }

   public static boolean rememberSettings()
   {
      return true;
   }

   @Override
   public String getSettingsGeneralKey()
   {
      return "BaseTestcaseEditor";
   }

   @Override
   public boolean equals(Object other)
   {
      if (other == null)
         return false;

      // Requires the exact same class, so a subclass instance never equals a plain
      // BaseTestcaseInput.
      if (other.getClass() != getClass())
         return false;

      if (!((BaseTestcaseInput) other).getTestcaseName().equals(getTestcaseName()))
         return false;

      if (!((BaseTestcaseInput) other).getRepositoryName().equals(getRepositoryName()))
         return false;

      return true;
   }

   @Override
   public int hashCode()
   {
      // Uses the same three parts as equals, so equal inputs always get equal hashes.
      return getClass().hashCode() ^ getTestcaseName().hashCode() ^ getRepositoryName().hashCode();
   }
}
