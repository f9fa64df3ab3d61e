/*
 * Automatically shows and hides workbench views whenever an editor becomes active, following the
 * per-editor view lists in ViewManagerConfiguration. A single shared instance is obtained through
 * getInstance, and setWorkbench must be called on it before anything else, because both
 * showErrorView and partActivated read _workbench. setWorkbench attaches the manager as a part
 * listener to the pages of windows opened afterwards. partActivated then compares the active
 * page's views with the configured list for the editor. It schedules hide and show updates through
 * AsyncUpdater. showErrorView separately opens the error view and feeds it a selection for one
 * replay.
 */
package com.dalvinia.plugin.wpicore.view;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.HTTPTestCaseReplay;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.DebugProperties;
import com.dalvinia.plugin.wpicore.errors.ErrorView;
import com.dalvinia.plugin.wpicore.selections.TestcaseSelection;
import com.dalvinia.repository.Repository;
import com.dalvinia.repository.RepositoryManager;
import com.dalvinia.swt.async.AsyncUpdater;
import com.dalvinia.swt.async.ViewUpdate;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IPageListener;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWindowListener;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;

public class ViewManager implements IPartListener2 {

	private static ViewManager INSTANCE;

	/**
	 * The configuration is loaded once, when the instance is first created; every later call
	 * returns the same object with the same configuration.
	 */
	public static ViewManager getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new ViewManager();
			INSTANCE._config = ViewManagerConfiguration.loadConfiguration();
		}
		return INSTANCE;
	}

	private IWorkbench _workbench;
	private ViewManagerConfiguration _config;

	/**
	 * Only the windowOpened callback does anything, so only windows opened after this call get the
	 * part listener; windows that are already open are not visited here.
	 */
	public void setWorkbench(IWorkbench wb) {
		_workbench = wb;
		_workbench.addWindowListener(new IWindowListener() {

			@Override
			public void windowActivated(IWorkbenchWindow window) {
			}

			@Override
			public void windowDeactivated(IWorkbenchWindow window) {
			}

			@Override
			public void windowClosed(IWorkbenchWindow window) {
			}

			@Override
			public void windowOpened(IWorkbenchWindow window) {
				// With an active page already present, the listener goes straight onto it;
				// otherwise each page opened later in that window gets it when pageOpened fires.
				if (window.getActivePage() != null) {
					window.getActivePage().addPartListener(ViewManager.this);
				} else {
					window.addPageListener(new IPageListener() {
						@Override
						public void pageActivated(IWorkbenchPage page) {
						}

						@Override
						public void pageClosed(IWorkbenchPage page) {
						}

						@Override
						public void pageOpened(IWorkbenchPage page) {
							page.addPartListener(ViewManager.this);
						}

					});
				}
			}
		});
	}

	/**
	 * Returns null when replay is null or the view cannot be created (the PartInitException is
	 * logged). The selection carries the replay, the repository holding its parent test case
	 * (possibly null) and an empty string, and it is delivered with a null source part.
	 */
	public ErrorView showErrorView(HTTPTestCaseReplay replay) {
		if (replay == null) {
			return null;
		}
		try {
			IWorkbenchWindow window = _workbench.getActiveWorkbenchWindow();
			ErrorView error_view = (ErrorView) window.getActivePage().showView(
					"com.dalvinia.plugin.wpicore.errors.ErrorView");
			if (error_view != null) {
				Repository repository = findRepositoryForReplay(replay);
				TestcaseSelection selection = new TestcaseSelection(replay, repository, "");
				error_view.selectionChanged(null, selection);
			}
			return error_view;
		} catch (PartInitException e) {
			Debug.log.out("ViewManager.showErrorView()", e);
		}
		return null;
	}

	/**
	 * A linear scan that returns the first repository whose test case list contains the parent; it
	 * returns null if the replay has no parent or no repository holds it.
	 */
	private Repository findRepositoryForReplay(HTTPTestCaseReplay replay) {
		HTTPTestCase parent = replay.getParent();
		if (parent == null) {
			return null;
		}
		for (Repository repo : RepositoryManager.getInstance().getRepositoryList()) {
			if (repo.getTestcaseList().contains(parent)) {
				return repo;
			}
		}
		return null;
	}

	/**
	 * The class of the last editor handled. Re-activating an editor of the same class skips the
	 * whole layout pass, and activating a view leaves this unchanged.
	 */
	private Class _last_activated_view_class;
	public static boolean _debug_progress = DebugProperties.getDebugState("ViewManager.progress");

	/**
	 * Runs only when automatic switching is enabled and the activated part is an editor; all view
	 * changes are scheduled, not applied inline.
	 */
	public void partActivated(IWorkbenchPartReference partRef) {

		if (!_config.isAutomaticViewSwitchingEnabled()) {
			return;
		}

		// getPart(false) does not restore a part that is not yet created; the null it then returns
		// fails the instanceof test, so the method returns.
		IWorkbenchPart editor_part = partRef.getPart(false);
		if (!(editor_part instanceof IEditorPart)) {
			return;
		}

		if (editor_part.getClass().equals(_last_activated_view_class)) {
			return;
		}
		_last_activated_view_class = editor_part.getClass();

		String editor_id = ((IEditorPart) editor_part).getEditorSite().getId();

		IWorkbenchWindow window = _workbench.getActiveWorkbenchWindow();

		// which views are already visible?
		List<String> visible_view_ids = new ArrayList();

		// getView(true) restores each referenced view. Ignored views are neither hidden nor
		// recorded as visible. For an editor with no entry, isShowView is false for every view, so
		// each non-ignored view is hidden.
		for (IViewReference reference : window.getActivePage().getViewReferences()) {
			IViewPart view = reference.getView(true);
			String view_id = view.getViewSite().getId();
			if (_config.isIgnoreView(view_id)) {
				continue;
			}
			if (!_config.isShowView(editor_id, view_id)) {
				// Example: activating LoadtestConfigEditor while SearchView is open schedules
				// SearchView to be hidden, because its list only holds EnginesView and
				// ServersView.
				AsyncUpdater.getInstance().schedule(ViewUpdate.hideView(window, view));
			} else {
				visible_view_ids.add(view_id);
			}
		}

		// make sure the views that do need to be visible are visible
		String[] views_to_show = _config.getViewsToShow(editor_id);
		// With no entry for this editor, the method stops after the hiding pass; an empty entry
		// (as for SteppedTestcaseEditor) has the same effect.
		if (views_to_show == null) {
			return;
		}
		// Example: WPEditor is activated with only HeadersView open. visible_view_ids becomes
		// [HeadersView], so ActorsView, FieldsView and SearchView are scheduled to show.
		for (String view_id : views_to_show) {
			if (visible_view_ids.contains(view_id)) {
				continue;
			}
			AsyncUpdater.getInstance().schedule(ViewUpdate.showView(window, view_id));
		}

	}

	/**
	 * Only activation drives view switching; this and the remaining part callbacks do nothing.
	 */
	public void partBroughtToTop(IWorkbenchPartReference partRef) {
	}

	public void partClosed(IWorkbenchPartReference partRef) {
	}

	public void partDeactivated(IWorkbenchPartReference partRef) {
	}

	public void partOpened(IWorkbenchPartReference partRef) {
	}

	public void partHidden(IWorkbenchPartReference partRef) {
	}

	public void partVisible(IWorkbenchPartReference partRef) {
	}

	public void partInputChanged(IWorkbenchPartReference partRef) {
	}
}
