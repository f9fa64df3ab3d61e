/*
 * Bundles the dataset shown to the user with the modes that can supply its value, and gives every
 * mode its data source at construction time. The shorter constructors all funnel into the list
 * constructor: a column index is turned into its field name, and a column name becomes a single
 * direct-entry mode over that dataset column.
 */
package com.dalvinia.plugin.wpicore.widgets.datasources.datasetondemand;

import com.webperfcenter.param.DataSet;
import com.webperfcenter.param.ParamID;
import com.dalvinia.trainer.playback.datasource2.AutomatedDataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class DODParams
{
	private final List<? extends DodDatasourceMode> _modes;
	/**
	 * Package-private, so the editor and the editor entry read it directly.
	 */
	final DataSet _initial_dataset;

	public DODParams( DataSet values, int value_column )
	{
		this( values, values.getField( value_column ) );
	}

	public DODParams( DataSet values, String value_column )
	{
		this( values, Collections.singletonList( new EnterValueDirectMode( new ParamID( values.getName(), value_column ) ) ) );
	}

	public DODParams( DataSet values, DodDatasourceMode ... modes )
	{
		this( values, Arrays.asList( modes ) );
	}
	public DODParams( DataSet values, List<? extends DodDatasourceMode> modes )
	{
		// One initializer context, authored as the dataset-on-demand assistant, is shared by all
		// modes; the entry later recognizes these sources by that author.
		DataSourceInitializer dsinit = DataSourceInitializer.createNewContext( AutomatedDataSourceAuthor.DatasetOnDemandAssistant );
		for( DodDatasourceMode mode: modes )
			mode.initializeSource( dsinit );
		_initial_dataset = values;
		// Kept in the given order, which the editor relies on to pair modes with radio buttons.
		_modes = modes;
	}

	public List<? extends DodDatasourceMode> getModes()
	{
		return _modes;
	}
}
