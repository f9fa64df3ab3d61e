/*
 * Opens an image viewer on the screenshot of the browser-step error selected in the source part. A
 * selection listener keeps the action enabled only when the selection is a playback error of that
 * type with a screenshot, and dispose removes the listener.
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
 * Show the screenshot received for the error
 *
 */
public class ShowScreenshotAction extends Action {

	public ShowScreenshotAction(IWorkbenchPart source) {
		
		// Command
		super(TextFactory.getText("LoadtestErrorPanel.show_screenshot"), AS_PUSH_BUTTON);	//$NON-NLS-1$
		_source = source;
		
		// Watch for selection changes
		_source_provider = source.getSite().getSelectionProvider();
		_source_provider.addSelectionChangedListener(_listener);
		// Checks the existing selection so the action starts with the correct enabled state.
		updateSelection(_source_provider.getSelection());
	}

	// implementation
	
	@Override
	public void run() {
		
		// The screenshot comes from the error stored by the last selection update.
		ImageViewerDialog dialog = new ImageViewerDialog(_source.getSite().getShell(), _error.getScreenshot());
		dialog.open();
	}
	
	public void dispose() {
		
		_source_provider.removeSelectionChangedListener(_listener);
	}
	
	protected void updateSelection(ISelection selection) {
		
		// Cleared first, so selections of other kinds, other error types and errors without a
		// screenshot all disable the action.
		_error = null;
		if (selection instanceof PlaybackErrorSelection) {
			
			PlaybackError error = ((PlaybackErrorSelection) selection)._error;
			if (	error != null && 
					error instanceof BrowserStepError &&
					((BrowserStepError)error).getScreenshot() != null) {
				
				_error = (BrowserStepError) error;
			}
		}
		setEnabled(_error != null);
	}

	// internal - listen for selections
	
	private final ISelectionChangedListener _listener = new ISelectionChangedListener() {
		// Called on every selection change in the source part.
		public void selectionChanged(SelectionChangedEvent event) {
			updateSelection(event.getSelection());
		}
	};
	
	// internal
	
	private final IWorkbenchPart _source;
	private final ISelectionProvider _source_provider;
	
	/**
	 * Holds only an error that passed the checks in updateSelection.
	 */
	private BrowserStepError _error = null;
}
