/*
 * Opens the parameter-substitutions editor for the playback error selected in the source part. A
 * selection listener stores the error's substitution list and description, and enables the action
 * only when that list is non-empty. run wraps both in an editor input and asks the page to open
 * it, and dispose removes the listener.
 */
package com.dalvinia.plugin.wpicore.errors;

import com.webperfcenter.trainer.model.ParameterSubstitutionList;
import com.webperfcenter.trainer.model.PlaybackError;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.selections.PlaybackErrorSelection;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PartInitException;

/**
 * Display parameter substitution data for the selected error.
 */
public class ShowParameterSubstitutionsAction extends Action {

	public ShowParameterSubstitutionsAction(IWorkbenchPart source) {
		
		// Command
		super(TextFactory.getText("ErrorView.show_substitutions"), AS_PUSH_BUTTON);	//$NON-NLS-1$
		_source = source;
		
		// Watch for selection changes
		_source_provider = source.getSite().getSelectionProvider();
		_source_provider.addSelectionChangedListener(_listener);
		updateSelection(_source_provider.getSelection());
	}

	// implementation
	
	@Override
	public void run() {
		
		try {
			IWorkbenchPage page = _source.getSite().getPage();
			ParameterSubstitutionsEditorInput input = new ParameterSubstitutionsEditorInput(_substitutions, _error_description);
			// Inputs compare equal when they hold the same list, so asking again for the same
			// error brings forward the editor already open instead of adding a tab.
			page.openEditor(input, ParameterSubstitutionsEditor.ID);
		}
		catch (PartInitException e) {
			// A failure to open is only logged, and the user sees no dialog.
			Debug.log.out("ShowParameterSubstitutionsAction.run - failed to open editor", e); //$NON-NLS-1$
		}
	}
	
	public void dispose() {
		
		_source_provider.removeSelectionChangedListener(_listener);
	}
	
	protected void updateSelection(ISelection selection) {
		
		// Both fields are cleared first, so a selection that is not a playback error, or one
		// without substitutions, disables the action.
		_substitutions = null;
		_error_description = null;
		if (selection instanceof PlaybackErrorSelection) {
			
			PlaybackError error = ((PlaybackErrorSelection) selection)._error;
			if (error != null) {
				
				ParameterSubstitutionList subs = error.getSubstitutions();
				// An empty list counts as no data, so the action stays disabled rather than
				// opening an empty table.
				if (subs != null && !subs.isEmpty()) {
					_substitutions = subs;
					// The description becomes the editor tab's tooltip.
					_error_description = error.getDescription();
				}
			}
		}
		setEnabled(_substitutions != null);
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
	
	private ParameterSubstitutionList _substitutions = null;
	private String _error_description = null;
}
