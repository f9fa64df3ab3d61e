/*
 * Creates an HTTP test case in the single selected repository and opens it in the test case
 * editor, after clearing the navigator undo history. The default name uses the same localized base
 * text as the browser test case action but is checked only against HTTP test case names.
 */
package com.peltanor.plugin.wpicore.navigator2.actions;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.util.TextFactory;
import com.peltanor.plugin.wpicore.navigator2.NavigatorUtils;
import com.peltanor.plugin.wpicore.navigator2.resources.NavigatorResource;
import com.peltanor.plugin.wpicore.navigator2.resources.TestcaseResource;
import com.dalvinia.repository.Repository;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.util.NameManager;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.jface.viewers.IStructuredSelection;

/**
 * A plugin action to create a new testcase.
 */
class NewEmptyTestcaseAction extends NavigatorSelectionListenerAction {
	public NewEmptyTestcaseAction() {
		super(TextFactory.getText("Empty_Testcase"));
		setImageDescriptor(WPImageCache.getInstance().getImageDescriptor("testcase-empty.gif"));
	}

	protected boolean updateSelection(IStructuredSelection selection) {
		if (!super.updateSelection(selection)) {
			return false;
		}

		// Enabled only when the selection is write enabled and spans exactly one repository.
		if (getNavigatorSelection().selectionIsWriteEnabled() && getNavigatorSelection().getSelectedRepositories().size() == 1) {
			return true;
		}
		return false;
	}

	public void run() {
		NavigatorUtils.clearUndoHistory();
		Repository repository = getNavigatorSelection().getSelectedRepositories().iterator().next();
		Set<String> names = new HashSet<String>();
		for (HTTPTestCase testcase : repository.getTestcaseList()) {
			names.add(testcase.getName());
		}
		String default_name = NameManager.synthesizeName(TextFactory.getText("New_Empty_Testcase"), names);
		// The test case is built with its name, added to the repository, and only then wrapped in
		// a resource and opened.
		HTTPTestCase tc = new HTTPTestCase(default_name);
		repository.addTestcase(tc);
		new TestcaseResource(repository, tc).open(NavigatorResource.OpenWith.TESTCASE_EDITOR);
	}
}
