/*
 * Provides a workbench editor for the request datasource of one HTTP transaction.
 * createPartControl places a DatasourceSelectionEditor in the centre, offering entries with the
 * contextless, request-field, HTTP, simple and user-state attributes and loaded with the
 * transaction's current source, and a reset button below it. This part listens to that editor. A
 * change to a non-null source marks the part dirty, isDirty asks the embedded editor, and doSave
 * writes its source back to the transaction. Save As is not supported.
 */
package com.dalvinia.plugin.wpicore.editors.transaction;

import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.swt.BorderLayout;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.RequestDataSource;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.EditorPart;

public class TransactionEditor2 extends EditorPart implements DatasourceEditListener {

	public static final String ID = "com.dalvinia.testplugins.editors.txneditor2"; //$NON-NLS-1$ 
	
	@Override
	public void doSave(IProgressMonitor monitor) {
		// The embedded editor's source is cast to RequestDataSource before being stored on the
		// transaction.
		getTransaction().setRequestDataSource( (RequestDataSource)_editor.getSource() );
	}

	private HttpTransaction getTransaction() {
		return ((TransactionEditor2Input)getEditorInput()).getTransaction();
	}

	@Override
	public void doSaveAs() {
		 throw new UnsupportedOperationException();
	}

	@Override
	public void init(IEditorSite site, IEditorInput input) throws PartInitException {
		// A ClassCastException raised while setting the input is reported to the workbench as a
		// PartInitException.
		try {
		    setInput(input);
		} catch (ClassCastException cce) {
		    throw new PartInitException(null, cce);
		}
		setSite(site);
	}
	
	/**
	 * A part whose editor has not been created yet counts as clean.
	 */
	private static boolean isPartDirty( DatasourceSelectionEditor viewer )
	{
		if (viewer != null && viewer.isDirty())
			return true;
		return false;
	}

	@Override
	public boolean isDirty() {
		return isPartDirty( _editor );
	}

	@Override
	public boolean isSaveAsAllowed() {
		return false;
	}

	@Override
	public void createPartControl(Composite parent) {
		final TransactionEditor2Input input = (TransactionEditor2Input)getEditorInput();
		final HttpTransaction txn = input.getTransaction();
		parent = new Composite( parent, SWT.NONE );
		parent.setLayout( new BorderLayout() );
		_editor = new DatasourceSelectionEditor(
			new DatasourceEditorInitializationContext(
				input.getRepository(),
				input.getTestcase(),
				DataSourceEditorEntries.byAttributes( DataSourceEditorEntry.Attribute.CONTEXTLESS,
					DataSourceEditorEntry.Attribute.HTTP_REQUEST_FIELD, 
					DataSourceEditorEntry.Attribute.HTTP,
					DataSourceEditorEntry.Attribute.SIMPLE,
					DataSourceEditorEntry.Attribute.USER_STATE ), false ),
			parent );
		// The embedded editor starts from the transaction's current request datasource.
		_editor.setSource( new DatasourceSelectionContext( txn.getRequestDataSource() ) );
		_editor.getControl().setLayoutData( BorderLayout.CENTER );
		_editor.addDatasourceEditListener( this );
		Composite buttons = new Composite( parent, SWT.NONE );
		buttons.setLayoutData( BorderLayout.SOUTH );
		buttons.setLayout( new GridLayout() );
		Button button = new Button( buttons, SWT.PUSH );
		button.setText( "Reset datasource" );
		button.addSelectionListener( new SelectionListener() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Clears the transaction's request datasource, then reloads the embedded editor
				// with whatever the transaction returns afterwards.
				txn.clearRequestDataSource();
				_editor.setSource( new DatasourceSelectionContext( txn.getRequestDataSource() ) );
			}
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		} );
	}

	@Override
	public void setFocus() {
		_editor.getControl().setFocus();
	}

	@Override
	public void datasourceChanged( DataSource new_source )
	{
		// A change to a null source, such as a pending or failed edit, does not mark the part
		// dirty.
		if ( new_source != null )
			firePropertyChange( IEditorPart.PROP_DIRTY );
	}
	
	private DatasourceSelectionEditor _editor;

}
