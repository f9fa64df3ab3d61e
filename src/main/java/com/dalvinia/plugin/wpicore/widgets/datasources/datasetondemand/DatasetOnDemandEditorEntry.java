/*
 * Registers the dataset-on-demand editor for DatasetParameterSource under a localized name, and
 * decides when it applies. canEdit is true only when the selected source equals one of the modes'
 * sources, and constructEditor passes the same DODParams to each editor it builds.
 * completeConfiguration runs once a field is set up: it finds which modes the field's source tree
 * actually uses, makes sure the dataset is in the repository, and then lets each used mode finish
 * its own setup.
 */
package com.dalvinia.plugin.wpicore.widgets.datasources.datasetondemand;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.editors.transaction.DataSourceEditorEntry;
import com.dalvinia.plugin.wpicore.editors.transaction.DatasourceEditor;
import com.dalvinia.plugin.wpicore.editors.transaction.DatasourceEditorInitializationContext;
import com.dalvinia.plugin.wpicore.editors.transaction.DatasourceEditorSelectionContext;
import com.dalvinia.repository.Repository;
import com.dalvinia.trainer.playback.datasource.DatasetParameterSource;
import com.dalvinia.trainer.playback.datasource2.AutomatedDataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAnalyzer;
import com.dalvinia.trainer.playback.fields.FieldFacade;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.eclipse.swt.widgets.Composite;

public class DatasetOnDemandEditorEntry extends DataSourceEditorEntry
{
	private final DODParams _params;

	public DatasetOnDemandEditorEntry( DODParams params )
	{
		super( DatasetParameterSource.class,
				   DatasetOnDemandDatasourceEditor.class,
				   TextFactory.getText( "DatasetOnDemandEditorEntry.name" ),
				   DataSourceEditorEntry.Attribute.SIMPLE);
		_params = params;
	}

	@Override
	public boolean canEdit(DatasourceEditorSelectionContext selection)
	{
		DataSource<?> source = selection.getSource();
		// Checked first because matchesSource calls equals on its argument and would throw on
		// null.
		if( source == null )
			return false;
		for( DodDatasourceMode mode: _params.getModes() )
			if( mode.matchesSource( source ) )
				return true;
		return false;
	}

	@Override
	protected DatasourceEditor constructEditor( DatasourceEditorInitializationContext initcontext, Composite parent )
			throws Exception
	{
		return new DatasetOnDemandDatasourceEditor( initcontext, parent, _params );
	}

	public void completeConfiguration( FieldFacade field, Repository repo )
	{
		Collection<DodDatasourceMode> modes = findReferencedModes( field );
		// A field that uses none of the modes leaves the repository untouched.
		if( modes.isEmpty() )
			return;
		String dsname = _params._initial_dataset.getName();
		// An identity check: the dataset is added when the repository has none under that name or
		// holds a different object there. This happens before the modes complete their
		// configuration.
		if( repo.getDataset( dsname ) != _params._initial_dataset )
			repo.addDataset( _params._initial_dataset );
		for( DodDatasourceMode mode: modes )
			mode.completeConfiguration();
	}

	private boolean isDatasetReferenced( FieldFacade field )
	{
		Set<DatasetParameterSource> datasets = DataSourceAnalyzer.findReferencedDataSourcesOfType( field.getCurrentSource( true ), DatasetParameterSource.class );
		for( DatasetParameterSource dps: datasets )
		{
			if( _params._initial_dataset.getName().equals( dps.getParamID().getDataset() ) )
				return true;
		}
		return false;
	}

	private Collection<DodDatasourceMode> findReferencedModes( FieldFacade field )
	{
		DataSource field_source = field.getCurrentSource( true );
		if( field_source == null )
			return Collections.emptySet();
		List<DodDatasourceMode> selected_modes = new LinkedList<DodDatasourceMode>();
		// A working copy, so that each mode is removed once matched and is reported at most once
		// even if several sources match it.
		List<DodDatasourceMode> available_modes = new LinkedList<DodDatasourceMode>( _params.getModes() );
		for( DataSource ds: DataSourceAnalyzer.dataSourceIterator( field_source ) )
		{
			// Only sources created in the assistant's initializer context can belong to these
			// modes.
			if( !DataSourceAnalyzer.isSpecificallyAuthoredBy( ds, AutomatedDataSourceAuthor.DatasetOnDemandAssistant ) )
				continue;
			for( Iterator<DodDatasourceMode> mode_it = available_modes.iterator(); mode_it.hasNext(); )
			{
				DodDatasourceMode mode = mode_it.next();
				if( mode.matchesSource( ds ) )
				{
					selected_modes.add( mode );
					mode_it.remove();
				}
			}
			// Stops early once every mode has been found; with two modes, both matched by the
			// first two authored sources, the rest of the tree is not walked.
			if( available_modes.isEmpty() )
				break;
		}
		return selected_modes;
	}
}
