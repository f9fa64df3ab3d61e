/*
 * Identifies a load test result by repository and name, with optional metadata, for the load test
 * report editor. It can be rebuilt from a memento or a property map, and it names its factory so
 * the input can be restored. The tooltip shows the result name and adds a read-only line when the
 * attached editor is not modifiable.
 */
package com.dalvinia.plugin.wpicore.editors.reports;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.editors.BaseTestResultInput;
import com.dalvinia.util.PropertyMap;
import com.dalvinia.util.ResourceMetadata;

import org.eclipse.ui.IMemento;

public class LoadTestReportEditorInput extends BaseTestResultInput
{
	public LoadTestReportEditorInput(String repo_name, String testresult_name, ResourceMetadata metadata)
	{
		super(repo_name, testresult_name, metadata);
	}

	public LoadTestReportEditorInput(IMemento memento)
	{
		super(memento);
	}

	public LoadTestReportEditorInput(PropertyMap props)
	{
		super(props);
	}

	public String getFactoryId()
	{
		return LoadTestReportEditorInputFactory.ID;
	}

	public String getSettingsGeneralKey()
	{
		return "LoadTestReportEditor";
	}

	public String getToolTipText()
	{
		String tip = TextFactory.getText("Load_Test_Report:") + " " + getTestResultName();
		if (_editor != null)
		{
			// The cast assumes the attached editor is a LoadTestReportEditor; with no editor set,
			// the tooltip has no read-only line.
			if (!((LoadTestReportEditor) _editor).isModifiable())
			{
				tip += "\n" + TextFactory.getText("ReadOnly1");
			}
		}
		return tip;
	}
}
