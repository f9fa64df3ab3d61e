/*
 * Opens an HTML viewer with the page captured for the selected browser-step error, followed by the
 * replay's text when the error has one. A selection listener keeps the action enabled only for a
 * BrowserStepError with HTML, and dispose removes that listener.
 */
package com.dalvinia.plugin.wpicore.errors;

import com.webperfcenter.trainer.model.PlaybackError;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.selections.PlaybackErrorSelection;
import com.dalvinia.realbrowsers.model.exceptions.BrowserStepError;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Show the HTML received for the error
 *
 */
public class ShowHTMLAction extends Action {

	public ShowHTMLAction(IWorkbenchPart source) {
		
		// Command
		super(TextFactory.getText("LoadtestErrorPanel.show_html"), AS_PUSH_BUTTON);	//$NON-NLS-1$
		_source = source;
		
		// Watch for selection changes
		_source_provider = source.getSite().getSelectionProvider();
		_source_provider.addSelectionChangedListener(_listener);
		// Evaluates the selection already present so the initial enabled state is correct.
		updateSelection(_source_provider.getSelection());
	}

	// implementation
	
	@Override
	public void run() {
		
		// The replay text is appended directly after the HTML with no separator.
		if (_error.getReplay() != null)
			new HtmlViewerDialog(_source.getSite().getShell(), _error.getHTML() + _error.getReplay().toString()).open();
		else
			new HtmlViewerDialog(_source.getSite().getShell(), _error.getHTML()).open();
	}
	
	public void dispose() {
		
		_source_provider.removeSelectionChangedListener(_listener);
	}
	
	protected void updateSelection(ISelection selection) {
		
		// Reset first, so any selection that fails the checks below disables the action.
		_error = null;
		if (selection instanceof PlaybackErrorSelection) {
			
			PlaybackError error = ((PlaybackErrorSelection) selection)._error;
			// Errors of other types, and browser-step errors without captured HTML, leave the
			// action disabled.
			if (	error != null && 
					error instanceof BrowserStepError &&
					((BrowserStepError)error).getHTML() != null) {
				
				_error = (BrowserStepError) error;
			}
		}
		setEnabled(_error != null);
	}

	// internal - listen for selections
	
	private final ISelectionChangedListener _listener = new ISelectionChangedListener() {
		// Each selection change in the source part re-runs the same checks.
		public void selectionChanged(SelectionChangedEvent event) {
			updateSelection(event.getSelection());
		}
	};
	
	// internal
	
	private final IWorkbenchPart _source;
	private final ISelectionProvider _source_provider;
	
	private BrowserStepError _error = null;
}
