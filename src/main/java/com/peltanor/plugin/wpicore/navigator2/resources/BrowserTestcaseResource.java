/*
 * Presents one SteppedTestcase from a Repository as an entry in the navigator tree, and handles
 * opening, copying, deleting, renaming and tooltips for it. Equality and hashing use the wrapped
 * testcase's object identity, so separately built wrappers around the same testcase match and a
 * rename leaves the hash unchanged. delete and restore remove and re-add that same object in the
 * repository, so restore only makes sense after a delete. The HTTP testcase, dataset, load profile
 * and load test result accessors return null, which tells callers such as DataSetResource.setName
 * that this entry is a browser testcase.
 */
package com.peltanor.plugin.wpicore.navigator2.resources;

import com.webperfcenter.param.DataSet;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.LoadProfile;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.peltanor.plugin.wpicore.navigator2.NavigatorSelection;
import com.peltanor.plugin.wpicore.navigator2.NavigatorTreeElementType;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.plugin.wpicore.editors.EditorManager;
import com.dalvinia.plugin.wpicore.selections.BrowserTestcaseSelection;
import com.dalvinia.realbrowsers.model.testcase.BrowserTestcase;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.realbrowsers.model.testcase.replay.BrowserTestcaseReplay;
import com.dalvinia.repository.Repository;
import com.dalvinia.util.ResourceMetadata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.Workbench;

public class BrowserTestcaseResource extends NavigatorResource<Void> {

	private Repository _repository;
	private SteppedTestcase _testcase;

	public BrowserTestcaseResource(Repository repository,
			SteppedTestcase testcase) {
		_repository = repository;
		_testcase = testcase;
	}

	/**
	 * The class must match exactly and the testcase is compared with ==, so wrappers that
	 * DataSetResource.beneficiaries builds fresh still equal an existing entry for the same
	 * testcase.
	 */
	public boolean equals(Object o) {
		if (o == null)
			return false;
		if (!o.getClass().equals(this.getClass())) {
			return false;
		} else {
			BrowserTestcaseResource other = (BrowserTestcaseResource) o;
			if (_testcase == other._testcase)
				return true;
			else
				return false;
		}
	}

	public int hashCode() {
		// identity based, so renaming does not change the hash
		return getClass().hashCode() ^ System.identityHashCode(_testcase);
	}
	
	public OpenWith defaultEditor() {
		return OpenWith.BROWSER_TESTCASE_EDITOR;
	}

	/**
	 * Returns true for both handled editors and false for any other value, or when the editor
	 * fails to start with PartInitException, which is logged.
	 */
	public boolean open(OpenWith open_with) {
		try {
			switch (open_with) {
			case BROWSER_TESTCASE_EDITOR:
				EditorManager.getInstance().openTestcaseEditor(
						PlatformUI.getWorkbench().getActiveWorkbenchWindow(),
						_repository, _testcase);
				return true;
			case TESTCASE_REPORT:
				MessageDialog.openInformation(Workbench.getInstance()
						.getActiveWorkbenchWindow().getShell(), "Attention",
						"Not yet implemented");
				return true;

			}
			return false;
		} catch (PartInitException e) {
			Debug.log.out("Couldn't start the editor - ", e);
			return false;
		}
	}

	public IEditorPart findEditor(IWorkbenchPage page) {
		return null;
	}

	public boolean canOpen(OpenWith open_with) {
		switch (open_with) {
		case BROWSER_TESTCASE_EDITOR:
		case TESTCASE_REPORT:
			return true;
		}
		return false;
	}

	public NavigatorTreeElementType getType() {
		return NavigatorTreeElementType.BROWSER_TESTCASE;
	}

	public Object getObject() {
		return _testcase;
	}

	/**
	 * The last replay is detached before deepClone so that only the actions are copied, and the
	 * finally block reattaches it whether cloning succeeds or throws. The clone's last replay
	 * therefore stays null. Returns null after showing a dialog if cloning is not supported.
	 */
	public Serializable getCopy() {
		SteppedTestcase clone;
		BrowserTestcaseReplay replay = _testcase.getLastReplay();
		try {
			_testcase.setLastReplay(null); // just clone the actions
			clone = (SteppedTestcase) _testcase.deepClone();
			return clone;
		} catch (CloneNotSupportedException e) {
			Debug.log.out("BrowserTestcaseResource.getCopy()", e);
			MessageDialog.openInformation(Workbench.getInstance()
					.getActiveWorkbenchWindow().getShell(), "Attention",
					"Unable to clone the testcase");
			return null;
		} finally {
			// now restore the replay on the original testcase
			_testcase.setLastReplay(replay);
		}
	}

	/**
	 * Nothing is needed to undo beyond the testcase itself, so the undo state is Void and restore
	 * re-adds the same object.
	 */
	public Void delete() {
		_repository.removeBrowserTestcase(_testcase);
		return null;
	}

	public void restore(Void v) {
		_repository.addBrowserTestcase(_testcase);
	}

	public String getName() {
		return _testcase.getName();
	}

	/**
	 * Testcases whose metadata is marked new get NEWLY_CREATED; all others get WITHOUT_TIMESTAMP.
	 */
	public SortOrder getSortOrder() {
		return getMetadata().isNew() ? SortOrder.NEWLY_CREATED
				: SortOrder.WITHOUT_TIMESTAMP;
	}

	public ResourceMetadata getMetadata() {
		return _testcase.getMetadata();
	}

	public NavigatorSelection beneficiaries() {
		return new NavigatorSelection(Collections.EMPTY_SET);
	}

	/**
	 * rename_references is not used: only the testcase's own name changes.
	 */
	public void setName(String new_name, boolean rename_references) {
		if (_testcase != null) {
			_testcase.setName(new_name);
		} else {
			MessageDialog
					.openInformation(
							Workbench.getInstance().getActiveWorkbenchWindow()
									.getShell(), "Attention",
							"CodedTestcase cannot be renamed");
		}
	}

	/**
	 * Collects the names of every browser testcase in the repository, including this one.
	 */
	public List<String> getRelatedNames() {
		ArrayList<String> result = new ArrayList<String>();
		for (BrowserTestcase tc : _repository.getBrowserTestcaseList())
			result.add(tc.getName());
		return result;
	}

	public BrowserTestcaseSelection getSelection() {
		return BrowserTestcaseSelection.createSteppedTestcaseSelection(
				Collections.emptyList(), null, _testcase, _repository);
	}

	/**
	 * Returning null here and non-null from getBrowserTestcase puts this entry only into the
	 * browser testcase list in DataSetResource.setName.
	 */
	public HTTPTestCase getTestcase() {
		return null;
	}

	public SteppedTestcase getBrowserTestcase() {
		return _testcase;
	}

	public DataSet getDataset() {
		return null;
	}

	public LoadProfile getLoadProfile() {
		return null;
	}

	public LoadtestResult getLoadtestResult() {
		return null;
	}

	public Repository getRepository() {
		return _repository;
	}

	public boolean offerEditOptions() {
		return true;
	}

	/**
	 * For a testcase named "Login" whose last replay has 2 errors, the result is "Login", a
	 * newline, then the localized replay-failed text; without a replay or errors it is just the
	 * name.
	 */
	public String getToolTipText() {
		String text = getName();
		if ((_testcase.getLastReplay() != null)
				&& (_testcase.getLastReplay().getErrors().size() > 0)) {
			text += "\n"
					+ TextFactory.getText("BrowserTestcaseResource.last_replay_failed");
		}
		return text;
	}

}
