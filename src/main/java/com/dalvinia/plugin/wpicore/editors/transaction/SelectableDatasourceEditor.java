/*
 * Lets the user choose a datasource type from a combo and edits the source with the matching
 * sub-editor, shown in a stack layout beneath it. Entries are filtered by enabled state and by the
 * replacement type allowed in the selection context. The combo's items and _visible_entries are
 * rebuilt together, so a combo index is also an index into that list. setSource picks the first
 * visible entry that can edit the context, creating its editor if needed. If none can, it shows an
 * unknown-source editor when there is a source, or nothing. switchToEditor moves the inherited
 * edit listeners and the stored hints to whichever editor becomes active, and getSource and
 * isValid delegate to it.
 */
package com.dalvinia.plugin.wpicore.editors.transaction;

import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.dialogs.InternalSoftwareErrorDialog;
import com.dalvinia.plugin.wpicore.editors.abstracted.Hintable;
import com.dalvinia.trainer.playback.datasource2.DataSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

public class SelectableDatasourceEditor extends DatasourceEditor implements Hintable {
	/**
	 * Without a factory in the context, only entries with the CONTEXTLESS attribute are offered.
	 */
	public SelectableDatasourceEditor( DatasourceEditorInitializationContext editor_init_context, Composite parent ) {
		this( editor_init_context, parent,
				editor_init_context._factory == null ?
				DataSourceEditorEntries.byAttributes(
						DataSourceEditorEntry.Attribute.CONTEXTLESS )
				.createEntries()
				: editor_init_context._factory.createEntries() );
	}
	
	public SelectableDatasourceEditor(
		DatasourceEditorInitializationContext editor_init_context, Composite parent,
		DataSourceEditorEntry[] editors )
	{
		// Editors are created lazily, when an entry is first shown.
		this( editor_init_context, parent, editors, false );
	}
	
	public SelectableDatasourceEditor(
		DatasourceEditorInitializationContext editor_init_context, Composite parent,
		DataSourceEditorEntry[] editors, boolean precreate_editors )
	{
		super( editor_init_context, parent );
		
		_editor_entries = editors;
		_visible_entries = new ArrayList<DataSourceEditorEntry>( editors.length );
		
		_body = new Composite( parent, SWT.NONE );
		_body.setLayout( new GridLayout( 3, false ) );
		
		Label label = new Label( _body, SWT.NONE );
		label.setText( TextFactory.getText( "Datasource" ) );
		label.setLayoutData( new GridData( SWT.FILL,
			SWT.CENTER, false, false ) );
		
		_type_chooser = new Combo( _body, SWT.READ_ONLY | SWT.DROP_DOWN );
		// Every enabled entry whose source type is a DataSource is listed until setSource narrows
		// the list to the context's allowed type.
		refreshSelectableEditors( DataSource.class );
		_type_chooser.setLayoutData( new GridData( SWT.BEGINNING, SWT.CENTER, false, false ) );
		_type_chooser.addSelectionListener( new SelectionAdapter()
		{
			public void widgetSelected( SelectionEvent e )
			{
				// A choice in the combo always switches editors, but it is reported as a change
				// only when editing is allowed.
				showSelectedEditor();
				if ( !_init_context._read_only )
					fireChangeEvent();
			}
		} );
		
		_editor_area = new Composite( _body, SWT.NONE );
		_editor_area_layout = new StackLayout();
		_editor_area.setLayout( _editor_area_layout );
		_editor_area.setLayoutData( new GridData( SWT.FILL, SWT.FILL, true, true, 3, 1 ) );
		
		// Eagerly creates an editor for each listed entry. A failure is only logged, so
		// construction goes on with the remaining entries.
		if ( precreate_editors )
		{
			for ( DataSourceEditorEntry entry : _visible_entries )
			{
				try
				{
					entry.createEditor( _init_context, _editor_area );
				}
				catch ( Exception e )
				{
					Debug.log.out( "SelectableDatasourceEditor.refreshSelectableEditors() - could not initialize "
						+ "editor for entry " + entry.getClass().getSimpleName(), e );
				}
			}
			
		}
		
		addDatasourceEditListener( new DatasourceEditListener(){
			public void datasourceChanged( DataSource new_source )
			{
			}
		} );
	}
	
	/**
	 * Both lists are rebuilt in the same order, keeping combo index i equal to _visible_entries
	 * index i. A null target type lists nothing and hides the combo.
	 */
	private void refreshSelectableEditors( Class<? extends DataSource> target_type )
	{
		_type_chooser.removeAll();
		_visible_entries.clear();
		
		if ( target_type != null )
		{
			for ( DataSourceEditorEntry entry : _editor_entries )
			{
				if ( entry.isEnabled() && target_type.isAssignableFrom( entry._source_type ) )
				{
					_visible_entries.add( entry );
					_type_chooser.add( entry._label );
				}
			}
		}
		
		_type_chooser.setVisible( !_visible_entries.isEmpty() );
	}
	
	public Control getControl()
	{
		return _body;
	}
	
	public DataSource getSource()
	{
		if ( _active_editor == null )
			return null;
		return _active_editor.getSource();
	}
	
	public String isValid() {
		return _active_editor != null ? _active_editor.isValid() : null;
	}
	
	public DatasourceEditor getActiveEditor() {
		return _active_editor;
	}
	
	public void setSource( DatasourceEditorSelectionContext context )
	{
		_selection_context = context;

		refreshSelectableEditors( context != null ? context.getAllowedReplacementType() : null );
		
		int matchindex = -1;
		int idx = 0;
		for ( DataSourceEditorEntry entry : _visible_entries )
		{
			// Only the first matching entry that opens without error is used. For example, if
			// entries A and B both canEdit and A throws, the error dialog is shown, matchindex
			// stays -1, and B becomes the active editor.
			if ( matchindex < 0 && entry.canEdit( context ) )
			{
				try
				{
					DatasourceEditor editor = entry.peekEditor();
					if ( editor == null )
						editor = entry.createEditor( _init_context, _editor_area );

					if ( _selection_context != null )
						editor.setSource( _selection_context );

					switchToEditor( editor );

					matchindex = idx;
					_type_chooser.select( matchindex );
				}
				catch ( Exception ex )
				{
					handleEditorCreationFailure( entry, ex );
				}
			}
			else
			{
				// Entries that are not shown, including those after the match, have clearEditor
				// called on them.
				entry.clearEditor();
			}
			idx++;
		}
		
		// No visible entry could edit the context. A non-null source is shown read through the
		// shared UnknownDatasourceEditor, created once and reused, while an empty context leaves
		// the area blank.
		if ( matchindex < 0 )
		{
			DatasourceEditor editor = null;
			if ( context != null && context.getSource() != null )
			{
				if ( _unknown_editor == null )
					_unknown_editor = new UnknownDatasourceEditor( _init_context, _editor_area );
				_unknown_editor.setSource( context );
				editor = _unknown_editor;
			}
			
			switchToEditor( editor );
			_type_chooser.deselectAll();
		}
	}
	
	/**
	 * Switching to the editor that is already active does nothing, so its listeners are not
	 * attached twice.
	 */
	private void switchToEditor( DatasourceEditor editor )
	{
		if ( editor == _active_editor )
			return;
		
		// The inherited listeners are detached from the old editor, so edits in a hidden editor
		// are no longer forwarded.
		if ( _active_editor != null )
			_active_editor.removeDatasourceEditListener( _datasource_edit_listeners );

		_active_editor = editor;
		
		if ( editor != null )
		{
			_editor_area_layout.topControl = editor.getControl();
			// In read-only mode no listeners are attached, so the active editor's edits are not
			// reported upward.
			if ( !_init_context._read_only )
				editor.addDatasourceEditListener( _datasource_edit_listeners );
		}
		else
		{
			_editor_area_layout.topControl = null;
		}

		// Hints are applied again so the newly active editor receives the current ones, and
		// layout() brings the new top control to the front.
		hint( _hints );
		_editor_area.layout();
	}

	void showSelectedEditor()
	{
		// Relies on the shared index between the combo items and _visible_entries.
		showEditor( _visible_entries.get( _type_chooser.getSelectionIndex() ) );
	}
	
	/**
	 * Only a newly created editor is loaded from the stored selection context. An existing editor
	 * is shown with whatever it already holds.
	 */
	private boolean showEditor( DataSourceEditorEntry entry )
	{
		try
		{
			DatasourceEditor editor = entry.peekEditor();
			if ( editor == null )
			{
				editor = entry.createEditor( _init_context, _editor_area );

				if ( _selection_context != null )
					editor.setSource( _selection_context );
			}

			switchToEditor( editor );
			return true;
		}
		catch ( Exception ex )
		{
			handleEditorCreationFailure( entry, ex );
			return false;
		}
	}
	
	/**
	 * Finds the first entry, visible or not, whose editor type is exactly the given class. Returns
	 * false when there is no such entry or when opening its editor fails.
	 */
	public boolean showEditor( Class<? extends DatasourceEditor> editortype )
	{
		for ( int idx = 0; idx < _editor_entries.length; ) {
			DataSourceEditorEntry entry = _editor_entries[ idx ];
			if ( entry._editor_type != editortype ) {
				idx++;
				continue;
			}
			if ( showEditor( entry ) ) {
				// the chooser lists only the visible entries
				_type_chooser.select( _visible_entries.indexOf( entry ) );
				return true;
			} else
				break;
		}
		return false;
	}
	
	/**
	 * Logs the exception and opens an error dialog naming the selected source's type (null when
	 * unknown) and the entry's source type, together with the testcase.
	 */
	private void handleEditorCreationFailure( DataSourceEditorEntry entry, Exception ex )
	{
		Debug.log.out( "DatasourceSelectionEditor.datasourceTypeSelected()", ex );

		String inittype_name = null;
		if ( _selection_context != null )
		{
			Class<?> selection_type = _selection_context.getSourceType();
			if ( selection_type != null )
				inittype_name = selection_type.getSimpleName();
		}
		String targettypename = entry._source_type.getSimpleName();
		InternalSoftwareErrorDialog dialog = new InternalSoftwareErrorDialog(
			_body.getShell(),
			TextFactory.getText( "DatasourceEditorGroup.error", new Object[] { inittype_name, targettypename } ),
			_init_context._testcase );
		dialog.open();
	}
	
	private DataSourceEditorEntry[] _editor_entries;
	private List<DataSourceEditorEntry> _visible_entries;
	private DatasourceEditorSelectionContext _selection_context;
	private Composite _body;
	private Combo _type_chooser;
	private Composite _editor_area;
	private StackLayout _editor_area_layout;
	private DatasourceEditor _active_editor;
	private UnknownDatasourceEditor _unknown_editor;
	/**
	 * Stores the hints even when the active editor cannot take them, so switchToEditor can pass
	 * them to a later Hintable editor.
	 */
	public void hint(Map<String, Object> hints) {
		_hints = hints;
		if (_active_editor instanceof Hintable)
			((Hintable)_active_editor).hint(_hints);
	}
	private Map<String, Object> _hints = new HashMap<String, Object>();
}
