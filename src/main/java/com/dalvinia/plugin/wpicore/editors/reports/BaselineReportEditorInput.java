/*
 * Identifies a load profile by repository and name for the baseline report editor. It can be
 * rebuilt from a memento or a property map, and it names its factory so the input can be restored.
 * The tooltip adds a read-only line when the attached editor is not modifiable.
 */
package com.dalvinia.plugin.wpicore.editors.reports;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.editors.BaseLoadtestInput;
import com.dalvinia.util.PropertyMap;

import org.eclipse.ui.IMemento;

public class BaselineReportEditorInput extends BaseLoadtestInput
{
	public BaselineReportEditorInput(String repo_name, String loadtest_name)
	{
		super(repo_name, loadtest_name);
	}

	public BaselineReportEditorInput(IMemento memento)
	{
		super(memento);
	}

	public BaselineReportEditorInput(PropertyMap props)
	{
		super(props);
	}

	public String getFactoryId()
	{
		return BaselineReportEditorInputFactory.ID;
	}

	public String getSettingsGeneralKey()
	{
		return "BaselineReportEditor";
	}

	public String getToolTipText()
	{
		String tip = TextFactory.getText("BaslineReportEditorInput.title.tooltip") + " " + this.getLoadtestName();
		// With no editor set, the tooltip holds only the title text and the load profile name.
		if (_editor != null)
		{
			// The cast assumes the attached editor is a BaselineReportEditor.
			if (!((BaselineReportEditor) _editor).isModifiable())
			{
				tip += "\n" + TextFactory.getText("ReadOnly1");
			}
		}
		return tip;
	}
}
