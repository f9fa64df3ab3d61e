/*
 * Identifies a load configuration by repository name and load-test name. It can be built from
 * those names, from a repository and profile, from a memento or from a property map. It points to
 * LoadtestConfigEditorInputFactory as the factory that recreates it.
 */
package com.dalvinia.plugin.wpicore.editors.loadtest;

import com.webperfcenter.trainer.model.LoadProfile;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.editors.BaseLoadtestInput;
import com.dalvinia.repository.Repository;
import com.dalvinia.util.PropertyMap;

import org.eclipse.ui.IMemento;

public class LoadtestConfigEditorInput extends BaseLoadtestInput
{
	public LoadtestConfigEditorInput(String repo_name, String loadtest_name)
	{
		super(repo_name, loadtest_name);
	}
	
	public LoadtestConfigEditorInput(Repository repo, LoadProfile profile)
	{
		// The repository's file path is used as its name; LoadtestConfigEditor later looks the
		// repository up by that name.
		this(repo.getFilePath(), profile.getName());
	}
	
	public LoadtestConfigEditorInput(IMemento memento)
	{
		super(memento);
	}
	
	public LoadtestConfigEditorInput(PropertyMap props)
	{
		super(props);
	}
	
	@Override
	public String getFactoryId()
	{
		return LoadtestConfigEditorInputFactory.ID;
	}
	
	@Override
	public String getSettingsGeneralKey()
	{
		return "LoadTestConfigEditor";
	}
	
	@Override
	public String getToolTipText()
	{
		// A read-only line is appended only when an editor is attached and reports that the
		// profile is not modifiable. With no editor, the tip is just the name line.
		String tip = TextFactory.getText("Load_Configuration:") + " " + getLoadtestName();
		if (_editor != null && ! ((LoadtestConfigEditor)_editor).isModifiable())
			tip += "\n" + TextFactory.getText("ReadOnly1");
		return tip;
	}
}
