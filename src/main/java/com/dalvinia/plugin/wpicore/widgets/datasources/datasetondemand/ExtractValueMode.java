/*
 * Supplies the value from a user variable that HTTP extractors fill. Its source is a
 * UserStateSource for that variable, and completing its configuration installs the given
 * extractors on the given transaction. Each installed extractor is tagged, so completing again
 * replaces the earlier extractors instead of adding duplicates. createExtractByIndex only supplies
 * the localized by-index label.
 */
package com.dalvinia.plugin.wpicore.widgets.datasources.datasetondemand;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.extractor.HttpExtractor;
import com.dalvinia.net.http.extractor.HttpExtractorList;
import com.dalvinia.trainer.playback.datasource.UserStateSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;

import java.util.List;

public class ExtractValueMode extends DodDatasourceMode
{
	private final String _label;
	private final HttpTransaction _source_txn;
	private final List<? extends HttpExtractor> _extractors;
	private final String _extractor_tag;
	private final String _variable;

	public ExtractValueMode( String label, HttpTransaction txn, List<? extends HttpExtractor> extractors, String extractor_tag, String uservar )
	{
		_label = label;
		_source_txn = txn;
		_extractors = extractors;
		_extractor_tag = extractor_tag;
		_variable = uservar;
	}

	public static ExtractValueMode createExtractByIndex( HttpTransaction txn, List<HttpExtractor> extractors, String extractor_tag, String user_var )
	{
		return new ExtractValueMode( TextFactory.getText( "DatasetOnDemandEditor.ExtractValueMode.by_index" ), txn, extractors, extractor_tag, user_var );
	}

	@Override
	public String getLabel()
	{
		return _label;
	}

	@Override
	protected DataSource createSource( DataSourceInitializer dsinit )
	{
		return (DataSource)new UserStateSource( dsinit, _variable );
	}

	@Override
	public void completeConfiguration()
	{
		// drop empty entries and extractors previously added under this tag before adding the new ones
		HttpExtractorList extractor_list = _source_txn.getExtractors();
		// Walks backwards so that removing entry e never shifts the entries still to be checked;
		// with size 3, removing index 1 leaves index 0 to be checked next.
		for( int e = extractor_list.size() - 1; e >= 0; e -- )
		{
			HttpExtractor he = extractor_list.get( e );
			if( (he == null) || ( he.isTagged( _extractor_tag ) ) )
				extractor_list.removeActor( e );
		}
		for( HttpExtractor extractor: _extractors )
		{
			// Tagged before being added, so a later completion's removal loop finds and replaces
			// it.
			extractor.setTag( _extractor_tag );
			extractor_list.addExtractor( extractor );
		}
	}
}
