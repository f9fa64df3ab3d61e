/*
 * Opens the exclusion-rules dialog for the loadtest result selected in the source part. If the
 * dialog ends with OK and the part is an ErrorView, that view's errors are refreshed. The result
 * is tracked by a selection listener, registered in the constructor and removed in dispose, or set
 * directly through setLoadtestResult.
 */
package com.dalvinia.plugin.wpicore.errors;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.plugin.wpicore.dialogs.ErrorExclusionRulesDialog;
import com.dalvinia.plugin.wpicore.selections.iLoadtestSelection;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Action for setting, editing, and removing error exclusion rules for the current loadtest.
 */
public class ManageExclusionRulesAction extends Action {

	public ManageExclusionRulesAction(IWorkbenchPart source) {
		
		// Command
		super(TextFactory.getText("ManageExclusionRulesAction.text"), AS_PUSH_BUTTON);	//$NON-NLS-1$
		_source = source;
		
		// Watch for selection changes
		_source_provider = source.getSite().getSelectionProvider();
		_source_provider.addSelectionChangedListener(_listener);
		// Reads the current selection once so the enabled state is correct before any change event
		// arrives.
		updateSelection(_source_provider.getSelection());
	}

	// implementation
	
	@Override
	public void run() {
		
		if (_loadtest_result == null)
			return;
		
		ErrorExclusionRulesDialog dialog = new ErrorExclusionRulesDialog(_source.getSite().getShell(), _loadtest_result);
		// Errors are refreshed only on OK, so a cancelled dialog leaves the view unchanged.
		if (dialog.open() == Window.OK) {
			
			if (_source instanceof ErrorView) {
				
				ErrorView errorView = (ErrorView) _source;
				errorView.refreshErrors();
			}
		}
	}
	
	/**
	 * Must be called when the action is discarded, because the provider otherwise keeps a
	 * reference to this action through the listener.
	 */
	public void dispose() {
		
		_source_provider.removeSelectionChangedListener(_listener);
	}
	
	protected void updateSelection(ISelection selection) {
		
		// Cleared first, so any selection that is not a loadtest selection disables the action.
		_loadtest_result = null;
		if (selection instanceof iLoadtestSelection) {
			_loadtest_result = ((iLoadtestSelection) selection).getResult();
		}
		setEnabled(_loadtest_result != null);
	}
	
	/**
	 * A value set here lasts only until the next selection change, which replaces it.
	 */
	public void setLoadtestResult(LoadtestResult result) {
		
		_loadtest_result = result;
		setEnabled(_loadtest_result != null);
	}

	// internal - listen for selections
	
	private final ISelectionChangedListener _listener = new ISelectionChangedListener() {
		public void selectionChanged(SelectionChangedEvent event) {
			updateSelection(event.getSelection());
		}
	};
	
	// internal
	
	private final IWorkbenchPart _source;
	private final ISelectionProvider _source_provider;
	
	private LoadtestResult _loadtest_result = null;
}
