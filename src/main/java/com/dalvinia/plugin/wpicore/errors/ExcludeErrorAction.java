/*
 * Opens ExcludeErrorDialog for the playback error selected in a workbench part, against a load
 * test result supplied through setLoadtestResult. The action follows the part's selection provider
 * through a listener attached in the constructor and detached in dispose. It is enabled only while
 * both an error and a result are present. When the dialog closes with OK and the source is an
 * ErrorView, that view refreshes its errors.
 */
package com.dalvinia.plugin.wpicore.errors;

import com.webperfcenter.trainer.model.PlaybackError;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.plugin.wpicore.dialogs.ExcludeErrorDialog;
import com.dalvinia.plugin.wpicore.selections.PlaybackErrorSelection;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.ui.IWorkbenchPart;

public class ExcludeErrorAction extends Action {

	public ExcludeErrorAction(IWorkbenchPart source) {
		super( TextFactory.getText("ExcludeErrorAction.text"), IAction.AS_PUSH_BUTTON );
		_source = source;
		_source_provider = source.getSite().getSelectionProvider();
		// _listener is a field initializer, so it is already set here even though it is declared
		// below. The first updateSelection leaves the action disabled, because no result has been
		// set yet.
		_source_provider.addSelectionChangedListener(_listener);
		updateSelection(_source_provider.getSelection());
	}
	
	public void run() {
		if( _error == null || _loadtest_result == null ) return;

		ExcludeErrorDialog dialog = new ExcludeErrorDialog( 
				_source.getSite().getShell(),
				_loadtest_result,
				_error );

		if( dialog.open() == Dialog.OK ){
			if( _source instanceof ErrorView ){
				ErrorView errorView = (ErrorView)_source;
				errorView.refreshErrors();
			}
		}
	}
	
	public void dispose(){
		_source_provider.removeSelectionChangedListener( _listener );
	}
	
	protected void updateSelection(ISelection selection) {
		// Any selection that is not a PlaybackErrorSelection, including null or EMPTY, clears the
		// error and so disables the action.
		_error = null;
		
		if( selection instanceof PlaybackErrorSelection ){
			PlaybackErrorSelection errorSelection = (PlaybackErrorSelection)selection;
			_error = errorSelection._error;
		}
	  setEnabled( _error != null && _loadtest_result != null);	
	}
	
	public void setLoadtestResult( LoadtestResult result ){
		_loadtest_result = result;
	  setEnabled( _error != null && _loadtest_result != null);	
	}
    
	private final ISelectionChangedListener _listener = new ISelectionChangedListener() {
		public void selectionChanged(SelectionChangedEvent event) {
			updateSelection(event.getSelection());
		}
	};

	private final IWorkbenchPart      _source;
	private final ISelectionProvider  _source_provider;
	private PlaybackError _error = null;

	private LoadtestResult  _loadtest_result = null;

		
}
