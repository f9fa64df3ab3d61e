package com.dalvinia.plugin.wpicore.workbench.actions;

import com.dalvinia.plugin.wpicore.AppState;
import com.dalvinia.plugin.wpicore.AppStateListener;
import com.dalvinia.plugin.wpicore.AppStateMonitor;
import com.dalvinia.plugin.wpicore.selections.ErrorSelection;
import com.dalvinia.plugin.wpicore.selections.ISingleTestcaseElementSelection;
import com.dalvinia.plugin.wpicore.selections.TestcaseSelection;
import com.dalvinia.plugin.wpicore.selections.iLoadtestSelection;
import com.dalvinia.repository.WptRepository;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.internal.Workbench;

/**
 * An action that triggers based on selection in another view.
 */
public abstract class BaseAction extends Action implements
		IWorkbenchWindowActionDelegate, ISelectionListener,
		AppStateListener {
	public IWorkbenchWindow _window = null;
	public ISelection _selection = null;

	/**
	 * The constructor.
	 */
	public BaseAction() {
		// This constructor registers only for application state changes. Selection listening
		// starts when init supplies a window.
		AppStateMonitor.getInstance().addAppStateListener(this);
	}

	public BaseAction(String text, int style) {
		super(text, style);
		// During startup there may be no workbench or no active window yet. In that case the
		// action has no window and no selection listener until init is called.
		if (Workbench.getInstance() != null
				&& Workbench.getInstance().getActiveWorkbenchWindow() != null) {
			_window = Workbench.getInstance().getActiveWorkbenchWindow();
			_window.getSelectionService().addSelectionListener(this);
		}
		AppStateMonitor.getInstance().addAppStateListener(this);
	}

	/**
	 * The action has been activated. The argument of the method represents the
	 * 'real' action sitting in the workbench UI.
	 * 
	 * @see IWorkbenchWindowActionDelegate#run
	 */
	@Override
	public abstract void run(IAction action);

	/**
	 * Selection in the workbench has been changed.
	 */
	@Override
	public abstract void selectionChanged(IAction action, ISelection selection);

	/**
	 * Returns true if the selected object is part of a read-only repository.
	 */
	public boolean isReadOnly(ISelection selection) {

		// Selection types not listed below leave repo null, so they count as not read-only.
		WptRepository repo = null;

		if (selection instanceof ISingleTestcaseElementSelection)
			repo = (WptRepository) ((ISingleTestcaseElementSelection) selection)
					.getRepository();

		else if (selection instanceof iLoadtestSelection)
			repo = (WptRepository) ((iLoadtestSelection) selection)
					.getRepository();

		else if (selection instanceof ErrorSelection)
			repo = (WptRepository) ((ErrorSelection) selection).getRepository();

		else if (selection instanceof TestcaseSelection)
			repo = (WptRepository) ((TestcaseSelection) selection)._repository;

		if (repo != null && !repo.isWriteEnabled()) {
			return true;
		}
		return false;
	}

	/** we (and derived classes) can be disposed. */
	@Override
	public void dispose() {
		// _window stays null if neither init nor the two-argument constructor found a window.
		if (_window != null && _window.getSelectionService() != null) {
			_window.getSelectionService().removeSelectionListener(this);
		}
		AppStateMonitor.getInstance().removeAppStateListener(this);
	}

	/**
	 * We have been initialized
	 * 
	 * @see IWorkbenchWindowActionDelegate#init
	 */
	@Override
	public void init(IWorkbenchWindow window) {
		// Replaces any window taken from the active window in the constructor.
		this._window = window;
		this._window.getSelectionService().addSelectionListener(this);
	}

	/**
	 * Returns true when the application is idle.
	 */
	public static boolean canEnable() {
		// Actions are enabled only in the IDLE state. Every other state disables them.
		if (AppStateMonitor.getInstance().getState() == AppState.IDLE) {
			return true;
		}
		return false;
	}

	@Override
	public void applicationStateChanged(AppState state) {
		// Re-evaluates enablement against the stored selection. This class never assigns
		// _selection, so it is null unless a subclass stores one.
		selectionChanged(this, _selection);
	}

}
