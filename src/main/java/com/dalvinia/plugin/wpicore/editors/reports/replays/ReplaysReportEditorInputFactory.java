/*
 * Creates ReplaysReportEditorInput objects in two ways. It builds one from a repository name and
 * parallel test-case and replay name arrays, or createElement restores one from a saved memento.
 */
package com.dalvinia.plugin.wpicore.editors.reports.replays;

import com.dalvinia.plugin.wpicore.editors.BaseRepositoryInputFactory;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.ui.IMemento;

public class ReplaysReportEditorInputFactory extends
		BaseRepositoryInputFactory {
	public static final String ID = "com.dalvinia.plugin.wpicore.editors.reports.replays.ReplaysReportEditorInputFactory";

	public ReplaysReportEditorInput createInput(String repo_name,
			String[] testcase_names, String[] replay_names) {
		return new ReplaysReportEditorInput(repo_name, testcase_names,
				replay_names);
	}

	public IAdaptable createElement(IMemento memento) {
		return new ReplaysReportEditorInput(memento);
	}
}
