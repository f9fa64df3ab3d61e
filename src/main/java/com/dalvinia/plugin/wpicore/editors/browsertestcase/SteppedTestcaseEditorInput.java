/*
 * Editor input that names a stepped testcase by repository file path and testcase name instead of
 * holding it. getTestcase and exists resolve both names through RepositoryManager on every call,
 * so renames made through the setters take effect at once. saveState writes both strings to a
 * memento, and getFactoryId points to SteppedTestcaseEditorInputFactory, which rebuilds an input
 * through the memento constructor. equals and hashCode use both names, so two inputs for the same
 * testcase in the same repository compare equal.
 */
package com.dalvinia.plugin.wpicore.editors.browsertestcase;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.editors.testcase.TestcaseEditorInput;
import com.dalvinia.realbrowsers.model.testcase.BrowserTestcase;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.repository.Repository;
import com.dalvinia.repository.RepositoryManager;
import com.dalvinia.swt.WPImageCache;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IPersistableElement;

public class SteppedTestcaseEditorInput
       implements TestcaseEditorInput, IPersistableElement
{
// *****
// *****  INITIALIZATION
// *****
   public SteppedTestcaseEditorInput(final Repository repo, final SteppedTestcase testcase)
   {
      // The repository is identified by its file path, the same string getTestcase later passes to
      // getRepository.
      _repository_name = repo.getFilePath();
      _testcase_name = testcase.getName();
   }

   public SteppedTestcaseEditorInput(final IMemento memento)
   {
      // IMemento.getString returns null for a missing key, so either name can be null here.
      _repository_name = memento.getString(MEMENTO_ID_REPO);
      _testcase_name = memento.getString(MEMENTO_ID_TESTCASE);
   }

// *****
// *****  IEDITORINPUT
// *****
   @Override
public void setName(final String name)
   {
      // Renaming the input renames the testcase it points to.
      setTestcaseName(name);
   }

   @Override
public String getName()
   {
      return _testcase_name;
   }

   @Override
public String getRepositoryName()
   {
      return _repository_name;
   }

   @Override
public void setRepositoryName(final String new_name)
   {
      // Assert.isNotNull throws on null, so a rename cannot clear the repository path.
      Assert.isNotNull(new_name);
      _repository_name = new_name;
   }

   @Override
public String getTestcaseName()
   {
      return _testcase_name;
   }

   @Override
public void setTestcaseName(final String tcname)
   {
      // Same rule for the testcase name.
      Assert.isNotNull(tcname);
      _testcase_name = tcname;
   }

   @Override
public ImageDescriptor getImageDescriptor()
   {
      return WPImageCache.getInstance().getImageDescriptor("16x16/testcase.png");
   }

   @Override
public IPersistableElement getPersistable()
   {
      return this;
   }

   @Override
public Object getAdapter(final Class adapter)
   {
      // Returns this for any class or interface it is an instance of, such as IPersistableElement,
      // and null for every other class.
      if (adapter.isInstance(this)) {
         return this;
      }
      return null;
   }

   @Override
public boolean exists()
   {
      // True only when the manager knows the repository and it has a browser testcase of this
      // name; any BrowserTestcase counts, stepped or not.
      if (getTestcase() != null) {
         return true;
      }
      return false;
   }

   @Override
   public String getToolTipText()
   {
      // The tooltip shows the testcase name with the repository's short name, not its full path.
      return TextFactory.getText("TestcaseEditor2Input.tooltip",
                                 new Object[]{_testcase_name, RepositoryManager.getShortName(_repository_name)});
   }

// *****
// *****  IPERSISTABLEELEMENT
// *****
   @Override
public void saveState(final IMemento memento)
   {
      // The keys match those read by the memento constructor, so a saved input round-trips through
      // the factory.
      memento.putString(MEMENTO_ID_REPO,     _repository_name);
      memento.putString(MEMENTO_ID_TESTCASE, _testcase_name);
   }

// *****
// *****  HELPER METHODS
// *****
   public BrowserTestcase getTestcase()
   {
      // No result is cached, so each call sees the repository and testcase as they are now.
      final Repository repo = RepositoryManager.getInstance().getRepository(_repository_name);
      if (repo == null) {
         return null;
      }
      if (_testcase_name != null) {
         return repo.getBrowserTestcase(_testcase_name);
      }
      return null;
   }

   @Override
   public String getFactoryId()
   {
      // The workbench uses this id to find the factory that recreates the input from the saved
      // memento.
      return SteppedTestcaseEditorInputFactory.ID;
   }

// *****
// *****  OBJECT
// *****
   @Override
public boolean equals(final Object obj)
   {
      // instanceof is false for null, so null compares unequal.
      if (! (obj instanceof SteppedTestcaseEditorInput)) {
         return false;
      }

      final SteppedTestcaseEditorInput that = (SteppedTestcaseEditorInput) obj;
      if (   (_repository_name.equals(that._repository_name))
          && (_testcase_name.equals(that._testcase_name))) {
         return true;
      }
      return false;
   }

   @Override
public int hashCode()
   {
      // Rotating the two name hashes in opposite directions keeps swapped names apart; for a
      // repository hash of 97, rotateLeft by 8 gives 24832 before the class hash is added.
      return (SteppedTestcaseEditorInput.class.hashCode() + Integer.rotateLeft(_repository_name.hashCode(), 8))
             ^ Integer.rotateRight(_testcase_name.hashCode(), 8);
   }

// *****
// *****  ATTRIBUTES
// *****
   private String                            _repository_name;
   private String                            _testcase_name;

// *****
// *****  CONSTANTS
// *****
   private static final String               MEMENTO_ID_REPO = "Repository";
   /**
    * Memento key for the testcase name.
    */
   private static final String               MEMENTO_ID_TESTCASE = "Testcase";
}
