/*
 * Base class for one way of supplying a dataset-on-demand value: subclasses give a label and build
 * a source, which initializeSource stores so that matchesSource and getSource use that same
 * instance.
 */
package com.dalvinia.plugin.wpicore.widgets.datasources.datasetondemand;

import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;

public abstract class DodDatasourceMode
{
	private DataSource _source;

	public abstract String getLabel();

	final void initializeSource( DataSourceInitializer dsinit )
	{
		_source = createSource( dsinit );
	}
	protected abstract DataSource createSource( DataSourceInitializer dsinit );

	public boolean matchesSource( DataSource source )
	{
		// Throws NullPointerException on a null argument, so callers check for null first.
		return source.equals( _source );
	}

	public DataSource getSource()
	{
		return _source;
	}

	public void completeConfiguration() {}
}
