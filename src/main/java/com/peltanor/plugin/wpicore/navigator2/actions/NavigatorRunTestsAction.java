/*
 * Replays the test cases found in the navigator selection. Folders are expanded, and both HTTP
 * test case and browser test case resources are gathered into one set. That set drives the menu
 * label, the enablement check and the replay group. run adds each test case with its repository to
 * a group and starts a multiple-replay command in the active window's shell.
 */
package com.peltanor.plugin.wpicore.navigator2.actions;

import com.webperfcenter.util.TextFactory;
import com.peltanor.plugin.wpicore.navigator2.NavigatorSelection;
import com.peltanor.plugin.wpicore.navigator2.NavigatorTreeElementType;
import com.peltanor.plugin.wpicore.navigator2.NavigatorUtils;
import com.peltanor.plugin.wpicore.navigator2.resources.BrowserTestcaseResource;
import com.peltanor.plugin.wpicore.navigator2.resources.NavigatorResource;
import com.peltanor.plugin.wpicore.navigator2.resources.TestcaseResource;
import com.dalvinia.plugin.wpicore.playback.StartMultipleReplayCommand;
import com.dalvinia.realbrowsers.model.testsuite.TestcaseGroup;
import com.dalvinia.swt.WPImageCache;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.PlatformUI;

public class NavigatorRunTestsAction extends NavigatorSelectionListenerAction {
	public NavigatorRunTestsAction() {
		super(TextFactory.getText("Replay"));
		setImageDescriptor(WPImageCache.getInstance().getImageDescriptor("play.gif"));
	}

	public String getText() {
		// The label is "Replay" followed by a summary of the found test cases. The set is wrapped
		// in a new selection and expanded again before it is summarized.
		return TextFactory.getText("Replay") + " " + NavigatorUtils.summarizeCollection(new NavigatorSelection(findTestcases(getNavigatorSelection())).expandFolders(), true);
	}

	public boolean updateSelection(IStructuredSelection selection) {
		if (!super.updateSelection(selection)) {
			return false;
		}

		// Enabled only when at least one test case or browser test case is selected directly or
		// lies under a selected folder.
		if (findTestcases(getNavigatorSelection()).size() >= 1) {
			return true;
		}
		return false;
	}

	private Set<NavigatorResource> findTestcases(IStructuredSelection selection) {
		Set<NavigatorResource> testcase_resources = new HashSet<NavigatorResource>();
		// The cast requires a NavigatorSelection, which getNavigatorSelection supplies. The
		// HashSet keeps a resource once even when it is reached twice, for example selected
		// directly and also through its folder.
		NavigatorSelection expanded_selection = ((NavigatorSelection) selection).expandFolders();
		testcase_resources.addAll(expanded_selection.getSubsetByType(NavigatorTreeElementType.TESTCASE).getResources());
		testcase_resources.addAll(expanded_selection.getSubsetByType(NavigatorTreeElementType.BROWSER_TESTCASE).getResources());
		return testcase_resources;
	}

	public void run() {
		TestcaseGroup group = new TestcaseGroup();
		
		for (NavigatorResource testcase_resource : findTestcases(getNavigatorSelection())) {
			// A resource that is neither a TestcaseResource nor a BrowserTestcaseResource is left
			// out of the group.
			if (testcase_resource instanceof TestcaseResource) {
				group.addTestcase(testcase_resource.getRepository(), ((TestcaseResource) testcase_resource).getTestcase());
			} else if (testcase_resource instanceof BrowserTestcaseResource) {
				group.addTestcase(testcase_resource.getRepository(), ((BrowserTestcaseResource) testcase_resource).getBrowserTestcase());
			}
		}

		StartMultipleReplayCommand command = new StartMultipleReplayCommand(group, false, PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell());
		command.run(false);
	}
}
