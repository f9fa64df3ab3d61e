/*
 * Base for workbench window action delegates that react to both the application state and the
 * selection. Each instance registers with AppStateMonitor when it is constructed. It records the
 * resolved selection and whether that selection's repository is read-only. Both kinds of change
 * are funnelled into the subclass's checkState.
 */
package com.dalvinia.plugin.wpicore;

import com.dalvinia.plugin.wpicore.selections.ErrorSelection;
import com.dalvinia.plugin.wpicore.selections.ISingleTestcaseElementSelection;
import com.dalvinia.plugin.wpicore.selections.PeltaNorSelections;
import com.dalvinia.plugin.wpicore.selections.iLoadtestSelection;
import com.dalvinia.repository.WptRepository;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

/**
 * Abstract superclass for actions and action delegates in the PeltaNor framework.  Subclasses
 * are notified through checkState() whenever the application state or the selection changes.
 */
public abstract class AppStateAction implements IWorkbenchWindowActionDelegate, AppStateListener {
    
    /**
     * Registering here means notifications can arrive before init(), and the registration lasts
     * until dispose() removes it.
     */
    public AppStateAction()
    {
        AppStateMonitor.getInstance().addAppStateListener(this);
    }

    public void init(IWorkbenchWindow window) {
        _window = window;
    }

    public void run(IAction action) {
        _action = action;
    }

    public void dispose() {
    	AppStateMonitor.getInstance().removeAppStateListener(this);
    }

    @SuppressWarnings("deprecation")
    public void selectionChanged(IAction action, ISelection selection) {
        _action = action;
        _selection = PeltaNorSelections.resolveSingular(selection);
        // Reset on every selection change so that a read-only flag from an earlier selection does
        // not stick to a selection without a repository.
        _readOnlyRepo = false;
        WptRepository repo = null;
        
        // Only these three selection kinds yield a repository; any other selection leaves repo
        // null and the flag false.
        if (_selection instanceof ISingleTestcaseElementSelection) {
            repo = (WptRepository) ((ISingleTestcaseElementSelection) _selection).getRepository();
        } else if (_selection instanceof iLoadtestSelection) {
            repo = (WptRepository) ((iLoadtestSelection) _selection).getRepository();
        } else if (_selection instanceof ErrorSelection) {
            repo = (WptRepository) ((ErrorSelection) _selection).getRepository();
        }
        
        if (repo != null && !repo.isWriteEnabled()) {
            _readOnlyRepo = true;
        }
        
        // Uses getState() rather than _state so that a state is fetched from the monitor even if
        // no change notification has arrived yet.
        checkState(this.getState(), _selection);
	}

    @SuppressWarnings("deprecation")
    public void applicationStateChanged(AppState state) {
		_state = state;
		checkState(_state, _selection);
    }
    
    /**
     * Called after both selection and state changes; the selection is null until the first
     * selectionChanged call.
     */
    public abstract void checkState(AppState state, ISelection selection);
    
    public AppState getState() {
    	if (_state == null) {
    		_state = AppStateMonitor.getInstance().getState();
    	}
    	
    	return _state;
    }

    public IAction getAction() {
        return _action;
    }

    public IWorkbenchWindow getWindow() {
        return _window;
    }
    
    public ISelection getSelection() {
    	return _selection;
    }
    
    public boolean _readOnlyRepo = false; //whether the currently selected element is part of a read only repository

    private AppState _state;
    private IAction _action;
    private IWorkbenchWindow _window;
    private ISelection _selection = null;
    
    
}
