/*
 * Supplies the value straight from a dataset column: its source is a DatasetParameterSource for
 * the ParamID given to the constructor, shown under a fixed localized label, and it needs no extra
 * completion step.
 */
package com.dalvinia.plugin.wpicore.widgets.datasources.datasetondemand;

import com.webperfcenter.param.ParamID;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.trainer.playback.datasource.DatasetParameterSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;

public class EnterValueDirectMode extends DodDatasourceMode
{
	private final ParamID _id;

	public EnterValueDirectMode( ParamID id )
	{
		_id = id;
	}

	@Override
	public String getLabel()
	{
		return TextFactory.getText( "DatasetOnDemandEditor.EnterValueDirectMode" );
	}

	@Override
	protected DataSource createSource( DataSourceInitializer dsinit )
	{
		// Built in the initializer context that DODParams shares across all modes.
		return (DataSource)new DatasetParameterSource( dsinit, _id );
	}
}
