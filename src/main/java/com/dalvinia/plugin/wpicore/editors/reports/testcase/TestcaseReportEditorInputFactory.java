/*
 * Creates TestcaseReportEditorInput objects in two ways. It builds one from a repository name, a
 * test-case name and an optional replay name, or createElement restores one from a saved memento.
 */
package com.dalvinia.plugin.wpicore.editors.reports.testcase;

import com.dalvinia.plugin.wpicore.editors.BaseTestcaseInputFactory;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.ui.IMemento;

public class TestcaseReportEditorInputFactory extends
		BaseTestcaseInputFactory {
	public static final String ID = "com.dalvinia.plugin.wpicore.editors.reports.testcase.TestcaseReportEditorInputFactory";
	
	public TestcaseReportEditorInput createInput(String repo_name, String testcase_name, String replay_name) {
		return new TestcaseReportEditorInput(repo_name, testcase_name, replay_name);
	}

	public IAdaptable createElement(IMemento memento) {
		return new TestcaseReportEditorInput(memento);
	}
}
