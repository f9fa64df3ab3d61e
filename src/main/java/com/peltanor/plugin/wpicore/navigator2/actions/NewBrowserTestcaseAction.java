/*
 * Creates an empty stepped browser test case in the single selected repository and opens it in the
 * browser test case editor. Before changing the repository, run clears the navigator undo history.
 * It also builds a default name from the names of the repository's existing browser test cases.
 */
package com.peltanor.plugin.wpicore.navigator2.actions;

import com.webperfcenter.util.TextFactory;
import com.peltanor.plugin.wpicore.navigator2.NavigatorUtils;
import com.peltanor.plugin.wpicore.navigator2.resources.BrowserTestcaseResource;
import com.peltanor.plugin.wpicore.navigator2.resources.NavigatorResource;
import com.dalvinia.realbrowsers.model.testcase.ITestcase;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.repository.Repository;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.util.NameManager;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.jface.viewers.IStructuredSelection;

public class NewBrowserTestcaseAction extends NavigatorSelectionListenerAction {
	public NewBrowserTestcaseAction() {
		super(TextFactory.getText("Browser_Testcase"));
		setImageDescriptor(WPImageCache.getInstance().getImageDescriptor("testcase-empty.gif"));
	}

	protected boolean updateSelection(IStructuredSelection selection) {
		if (!super.updateSelection(selection)) {
			return false;
		}

		// Enabled only for a write-enabled selection spanning exactly one repository, which run
		// then takes as the target.
		if (getNavigatorSelection().selectionIsWriteEnabled() && getNavigatorSelection().getSelectedRepositories().size() == 1) {
			return true;
		}
		return false;
	}

	public void run() {
		NavigatorUtils.clearUndoHistory();
		Repository repository = getNavigatorSelection().getSelectedRepositories().iterator().next();
		SteppedTestcase testcase = new SteppedTestcase();
		// Only browser test case names are collected; names of other kinds of repository items are
		// not checked against the new name.
		Set<String> names = new HashSet<String>();
		for (ITestcase extant_testcase : repository.getBrowserTestcaseList()) {
			names.add(extant_testcase.getName());
		}
		// The default name is made from the localized New_Empty_Testcase text and the set of names
		// already taken.
		String default_name = NameManager.synthesizeName(TextFactory.getText("New_Empty_Testcase"), names);
		testcase.setName(default_name);
		// The test case is added to the repository before its resource is built and opened, so the
		// editor opens a test case the repository already holds.
		repository.addBrowserTestcase(testcase);
		new BrowserTestcaseResource(repository, testcase).open(NavigatorResource.OpenWith.BROWSER_TESTCASE_EDITOR);
	}
}
