/*
 * Builds the SWT panel for editing a dataset-on-demand source: a read-only dataset name, a group
 * with one radio button per mode plus a context help button, and a table showing the initial
 * dataset. Buttons are created in the same order as getModes(), and that positional pairing is the
 * only link between them. setSource uses it to turn a source into a selected button, and
 * getSelectedMode uses it to turn the selected button back into a mode. Every button reports
 * selection events to one shared DataSourceChangedByWidgetListener.
 */
package com.dalvinia.plugin.wpicore.widgets.datasources.datasetondemand;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.jface.ContextHelpButton;
import com.dalvinia.plugin.wpicore.editors.dataset.DatasetTableViewer;
import com.dalvinia.plugin.wpicore.editors.transaction.DatasourceEditor;
import com.dalvinia.plugin.wpicore.editors.transaction.DatasourceEditorInitializationContext;
import com.dalvinia.plugin.wpicore.editors.transaction.DatasourceEditorSelectionContext;
import com.dalvinia.trainer.playback.datasource2.DataSource;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

public class DatasetOnDemandDatasourceEditor extends DatasourceEditor
{
	private final Composite _body;
	private final Text _name;
	private final DODParams _params;
	private final List<Button> _dod_mode_buttons;

	public DatasetOnDemandDatasourceEditor( DatasourceEditorInitializationContext context, Composite parent, DODParams params )
	{
		super( context, parent );
		_params = params;
		_body = new Composite( parent, SWT.NONE );
		// Two columns: labels on the left and fields on the right, while the mode group and the
		// table span both columns.
		_body.setLayout( new GridLayout( 2, false ));

		Label name_lbl = new Label( _body, SWT.NONE );
		name_lbl.setText( TextFactory.getText( "Name:" ) );
		name_lbl.setLayoutData( new GridData( SWT.FILL, SWT.CENTER, false, false ) );

		_name = new Text( _body, SWT.BORDER | SWT.SINGLE | SWT.READ_ONLY );
		_name.setText( _params._initial_dataset.getName() );
		_name.setLayoutData( new GridData( SWT.FILL, SWT.CENTER, true, false ) );

		Group dod_modes = new Group( _body, SWT.NONE );
		dod_modes.setLayout( new GridLayout( 2, false ) );
		dod_modes.setText( TextFactory.getText( "DatasetOnDemandEditor.modes" ) );

		Composite dod_mode_btn_composite = new Composite( dod_modes, SWT.NONE );
		dod_mode_btn_composite.setLayout( new RowLayout( SWT.HORIZONTAL ) );
		dod_mode_btn_composite.setLayoutData( new GridData( SWT.FILL, SWT.FILL, true, true ) );

		List<? extends DodDatasourceMode> dod_mode_list = _params.getModes();
		// Index i of this list is the button for mode i of the params.
		_dod_mode_buttons = new ArrayList<Button>(dod_mode_list.size());
		Listener change_propogator = new DataSourceChangedByWidgetListener();
		for( DodDatasourceMode mode: dod_mode_list )
		{
			Button btn = new Button( dod_mode_btn_composite, SWT.RADIO );
			btn.setText( mode.getLabel() );
			_dod_mode_buttons.add( btn );
			btn.addListener( SWT.Selection, change_propogator );
		}

		new ContextHelpButton( dod_modes, "com.dalvinia.analyzer.help.dataset_on_demand_options" )
			.setLayoutData( new GridData( SWT.CENTER, SWT.CENTER, false, true ) );

		dod_modes.setLayoutData( new GridData( SWT.FILL, SWT.FILL, true, false, 2, 1 ) );

		DatasetTableViewer tableviewer = new DatasetTableViewer( _body, _params._initial_dataset );
		tableviewer.getControl().setLayoutData( new GridData( SWT.FILL, SWT.FILL, true, true, 2, 1 ) );
	}

	@Override
	public Control getControl() {
		return _body;
	}

	@Override
	public void setSource( DatasourceEditorSelectionContext context )
	{
		// Selects the button whose mode's source equals the given source and clears the rest. If
		// nothing matches, the first button is selected so the editor never shows an empty choice
		// while at least one mode exists.
		boolean mode_found = false;
		DataSource source = context.getSource();
		Iterator<Button> btn_iterator = _dod_mode_buttons.iterator();
		for( DodDatasourceMode mode: _params.getModes() )
		{
			// Advanced in lockstep with the mode loop; both lists were built from the same
			// getModes() list, so they have the same length.
			Button btn = btn_iterator.next();
			boolean is_mode = mode.matchesSource( source );
			mode_found |= is_mode;
			btn.setSelection( is_mode );
		}
		if( !mode_found )
		{
			if( !_dod_mode_buttons.isEmpty() )
				_dod_mode_buttons.get( 0 ).setSelection( true );
		}
	}

	/**
	 * Maps the first selected button back to its mode by position; returns null when no button is
	 * selected.
	 */
	private DodDatasourceMode getSelectedMode()
	{
		for( ListIterator<Button> li = _dod_mode_buttons.listIterator(); li.hasNext(); )
		{
			Button btn = li.next();
			if( btn.getSelection() )
			{
				// After next(), previousIndex() is the index of the button just returned, e.g. 2
				// for the third button, which is also the index of its mode.
				int idx = li.previousIndex();
				return _params.getModes().get( idx );
			}
		}
		return null;
	}

	@Override
	public DataSource getSource()
	{
		// The returned source is the one each mode created when DODParams was constructed, not a
		// new one.
		DodDatasourceMode dsmode = getSelectedMode();
		if( dsmode == null )
			return null;
		return dsmode.getSource();
	}
}
