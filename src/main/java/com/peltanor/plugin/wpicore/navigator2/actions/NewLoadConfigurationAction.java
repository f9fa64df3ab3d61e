/*
 * Creates a load profile in the single selected repository from the HTTP and browser test cases in
 * the selection. It then opens the profile twice: once through its navigator resource and once
 * through the editor manager's load test configuration editor. A failure to open the second editor
 * is logged and not rethrown. The undo history is cleared before any of this.
 */
package com.peltanor.plugin.wpicore.navigator2.actions;

import com.webperfcenter.trainer.model.LoadProfile;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.peltanor.plugin.wpicore.navigator2.NavigatorUtils;
import com.peltanor.plugin.wpicore.navigator2.resources.LoadProfileResource;
import com.peltanor.plugin.wpicore.navigator2.resources.NavigatorResource;
import com.dalvinia.plugin.wpicore.editors.EditorManager;
import com.dalvinia.realbrowsers.model.testcase.ITestcase;
import com.dalvinia.repository.Repository;
import com.dalvinia.repository.RepositoryTools;
import com.dalvinia.swt.WPImageCache;

import java.util.Collection;
import java.util.HashSet;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.PartInitException;

public class NewLoadConfigurationAction extends NavigatorSelectionListenerAction {
	public NewLoadConfigurationAction() {
		super(TextFactory.getText("Load_Configuration"));
		setImageDescriptor(WPImageCache.getInstance().getImageDescriptor("16x16/config.png"));
	}

	protected boolean updateSelection(IStructuredSelection selection) {
		if (!super.updateSelection(selection)) {
			return false;
		}

		// Enabled only when exactly one repository is selected and the selection is write enabled.
		if (getNavigatorSelection().getSelectedRepositories().size() == 1 && getNavigatorSelection().selectionIsWriteEnabled()) {
			return true;
		}
		return false;
	}

	public void run() {
		NavigatorUtils.clearUndoHistory();
		Repository repository = getNavigatorSelection().getSelectedRepositories().iterator().next();
		// HTTP and browser test cases are merged into one set of ITestcase, so a test case reached
		// twice counts once. With none selected, the profile is created from an empty collection.
		Collection<ITestcase> selected_testcases = new HashSet<ITestcase>();
		selected_testcases.addAll(getNavigatorSelection().getSelectedHttpTestcases());
		for (ITestcase testcase : getNavigatorSelection().getSelectedBrowserTestcases()) {
			selected_testcases.add(testcase);
		}
		LoadProfile lp = RepositoryTools.createNewLoadProfile(repository, selected_testcases);
		new LoadProfileResource(repository, lp).open(NavigatorResource.OpenWith.LOAD_PROFILE_EDITOR);
		try {
			EditorManager.getInstance().openLoadtestConfigEditor(repository, lp, true);
		} catch (PartInitException pie) {
			// The profile has already been created and opened through its resource when this
			// failure occurs.
			Debug.log.out("NewLoadConfigurationAction.run - unable to open load configuration editor", pie);
		}
	}
}
