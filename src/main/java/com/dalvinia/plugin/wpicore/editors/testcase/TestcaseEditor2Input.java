/*
 * Editor input that names a test case by its repository file path and test case name, holding only
 * those two strings, not the model objects. It can be built from live objects, from a saved
 * memento, or from another TestcaseEditorInput. saveState writes the same two keys the memento
 * constructor reads, and getFactoryId points the workbench at TestcaseEditor2InputFactory for
 * restoring. exists looks both names up again through RepositoryManager, and equality and hashing
 * compare both names.
 */
package com.dalvinia.plugin.wpicore.editors.testcase;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.repository.Repository;
import com.dalvinia.repository.RepositoryManager;
import com.dalvinia.swt.WPImageCache;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IPersistableElement;

@SuppressWarnings("deprecation")
public class TestcaseEditor2Input implements TestcaseEditorInput, IPersistableElement
{

	public TestcaseEditor2Input(Repository repo, HTTPTestCase testcase)
	{
		this._repository_name = repo.getFilePath();
		this._testcase_name = testcase.getName();
	}

	/**
	 * Reads the keys that saveState writes.
	 */
	public TestcaseEditor2Input(IMemento memento)
	{
		this._repository_name = memento.getString(MEMENTO_ID_REPO);
		this._testcase_name = memento.getString(MEMENTO_ID_TESTCASE);
	}

	public TestcaseEditor2Input(TestcaseEditorInput legacy_input)
	{
		this._repository_name = legacy_input.getRepositoryName();
		this._testcase_name = legacy_input.getTestcaseName();
	}

	public String getRepositoryName()
	{
		return this._repository_name;
	}

	public void setRepositoryName(String new_name)
	{
		Assert.isNotNull(new_name);
		this._repository_name = new_name;
	}

	public String getTestcaseName()
	{
		return this._testcase_name;
	}

	public void setTestcaseName(String tcname)
	{
		Assert.isNotNull(tcname);
		this._testcase_name = tcname;
	}

	/**
	 * Renaming the input renames the test case, since getName returns the same field.
	 */
	public void setName(String name)
	{
		this.setTestcaseName(name);
	}

	public String getName()
	{
		return this._testcase_name;
	}

	public ImageDescriptor getImageDescriptor()
	{
		return WPImageCache.getInstance().getImageDescriptor("16x16/testcase.png");
	}

	public IPersistableElement getPersistable()
	{
		return this;
	}

	/**
	 * Returns this input for any class it is an instance of, including Object and its interfaces,
	 * and null for anything else.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Object getAdapter(Class adapter)
	{
		if (adapter.isInstance(this))
		{
			return this;
		}

		return null;
	}

	/**
	 * False when no repository is registered under the stored path or that repository has no test
	 * case with the stored name.
	 */
	public boolean exists()
	{
		Repository repo = RepositoryManager.getInstance().getRepository(this._repository_name);
		if(repo == null)
		{
			return false;
		}

		if(repo.getTestCase(_testcase_name) != null)
		{
			return true;
		}

		return false;
	}

	public String getToolTipText()
	{
		// The text key is filled with the test case name and the repository's short name.
		return TextFactory.getText("TestcaseEditor2Input.tooltip", new Object[]{this._testcase_name, RepositoryManager.getShortName(this._repository_name)});
	}

	private String	_repository_name;
	private String	_testcase_name;



	private static final String MEMENTO_ID_REPO = "Repository";
	private static final String MEMENTO_ID_TESTCASE = "Testcase";
	public void saveState(IMemento memento)
	{
		memento.putString(MEMENTO_ID_REPO, this._repository_name);
		memento.putString(MEMENTO_ID_TESTCASE, this._testcase_name);
	}

	public String getFactoryId()
	{
		return TestcaseEditor2InputFactory.ID;
	}

	@Override
	public boolean equals(Object obj)
	{
		// A null argument also fails the instanceof check, so it yields false.
		if(!(obj instanceof TestcaseEditor2Input))
		{
			return false;
		}

		TestcaseEditor2Input that = (TestcaseEditor2Input)obj;
		if(this._repository_name.equals(that._repository_name) && this._testcase_name.equals(that._testcase_name))
		{
			return true;
		}

		return false;
	}

	@Override
	public int hashCode()
	{
		// Addition binds tighter than XOR, so the value is (class hash + repoHash rotated left 8)
		// XOR (tcHash rotated right 8). Both names feed in, which keeps it consistent with equals.
		return TestcaseEditor2Input.class.hashCode() + Integer.rotateLeft(this._repository_name.hashCode(), 8) ^ Integer.rotateRight(this._testcase_name.hashCode(), 8);
	}
}
