/*
 * Builds the catalogue of data-source editor entries, each pairing a source type with its editor
 * class, a label and attributes. It also supplies factories that filter that catalogue by
 * attribute. Every call to a factory's createEntries rebuilds the whole list, so the scripting
 * check and all labels are evaluated again on each call. The order in which entries are added is
 * the order in which they are returned.
 */
package com.dalvinia.plugin.wpicore.editors.transaction;

import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.TextFactory;
import com.webperfcenter.util.TranslatableTemplate;
import com.dalvinia.plugin.wpicore.editors.transaction.DataSourceEditorEntry.Attribute;
import com.dalvinia.plugin.wpicore.editors.transaction.DataSourceEditorEntry.Factory;
import com.dalvinia.trainer.playback.datasource.CookieValueSource;
import com.dalvinia.trainer.playback.datasource.DatasetParameterSource;
import com.dalvinia.trainer.playback.datasource.UserStateSource;
import com.dalvinia.trainer.playback.datasource2.BearerTokenValueDataSource;
import com.dalvinia.trainer.playback.datasource2.ConcatenatingDataSource;
import com.dalvinia.trainer.playback.datasource2.ConstantDataSource;
import com.dalvinia.trainer.playback.datasource2.FilePathDataSource;
import com.dalvinia.trainer.playback.datasource2.FileUploadDataSource;
import com.dalvinia.trainer.playback.datasource2.FormattedDateDataSource;
import com.dalvinia.trainer.playback.datasource2.IConstantRegionReplacerDataSource;
import com.dalvinia.trainer.playback.datasource2.ScriptedSource;
import com.dalvinia.trainer.playback.datasource2.TransformedDataSource;
import com.dalvinia.trainer.playback.datasource2.browser.BrowserSources;
import com.dalvinia.trainer.playback.datasource2.browser.ElementLocatorDataSource;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class DataSourceEditorEntries
{
	/**
	 * Carries SIMPLE as well as CONTEXTLESS, so it is picked up by factories asking for either
	 * attribute.
	 */
	public static DataSourceEditorEntry createTextConstantEditorEntry()
	{
		return new DataSourceEditorEntry(ConstantDataSource.class,
                                         TextDatasourceEditor.class,
                                         TextFactory.getText("Text_constant"),
                                         Attribute.SIMPLE,
                                         Attribute.CONTEXTLESS);
	}

	public static DataSourceEditorEntry createDatasetEditorEntry()
	{
		return new DataSourceEditorEntry(DatasetParameterSource.class,
                                         DatasetDatasourceEditor.class,
                                         TextFactory.getText("Dataset"),
                                         Attribute.SIMPLE,
                                         Attribute.CONTEXTLESS);
	}

	/**
	 * Carries only CONTEXTLESS and not SIMPLE, unlike the text and dataset entries.
	 */
	public static DataSourceEditorEntry createUserStateEditorEntry()
	{
		return new DataSourceEditorEntry(UserStateSource.class,
		                                 UserVariableDatasourceEditor.class,
		                                 TextFactory.getText("User_variable"),
		                                 Attribute.CONTEXTLESS);
	}

	public static DataSourceEditorEntry createBearerTokenValueEditorEntry()
	{
		// The label is passed as a literal string rather than looked up through TextFactory.
		return new DataSourceEditorEntry(BearerTokenValueDataSource.class,
		                                 BearerTokenValueDataSourceEditor.class,
		                                 "Bearer Token",
		                                 Attribute.HTTP_REQUEST_FIELD);
	}

	/**
	 * Returns fresh entry instances on each call, so editors cached inside entries are never
	 * shared between two createEntries results. Among the attributes used here, none of the
	 * entries carries USER_STATE or UNCONFIGURED. A factory asking only for those therefore yields
	 * an empty array.
	 */
	private static DataSourceEditorEntry[] createEditorEntries()
	{
		List<DataSourceEditorEntry> entries = new ArrayList<DataSourceEditorEntry>();

		entries.add(createUserStateEditorEntry());
		entries.add(createBearerTokenValueEditorEntry());
		entries.add(createDatasetEditorEntry());
		entries.add(createTextConstantEditorEntry());
		entries.add(new DataSourceEditorEntry(IConstantRegionReplacerDataSource.class,
                                              ReplacedTextDatasourceEditor.class,
                                              TextFactory.getText("Text_with_replaced_regions"),
                                              Attribute.HTTP_REQUEST_FIELD));
		entries.add(new DataSourceEditorEntry(ConcatenatingDataSource.class,
                                              ConcatenatingDatasourceEditor.class,
                                              TextFactory.getText("Concatenation"),
                                              Attribute.CONTEXTLESS));
		entries.add(new DataSourceEditorEntry(FileUploadDataSource.class,
                                              FileUploadDatasourceEditor.class,
                                              TextFactory.getText("File_upload"),
                                              Attribute.HTTP_REQUEST_FIELD));
		entries.add(new DataSourceEditorEntry(FilePathDataSource.class,
                                              FilePathDatasourceEditor.class,
                                              TextFactory.getText("File_path"),
                                              Attribute.REAL_BROWSER));
		entries.add(new DataSourceEditorEntry(TransformedDataSource.class,
                                              TransformDatasourceEditor.class,
                                              TextFactory.getText("Transform"),
                                              Attribute.CONTEXTLESS));
		entries.add(new DataSourceEditorEntry(CookieValueSource.class,
                                              CookieDatasourceEditor.class,
                                              TextFactory.getText("Cookie"),
                                              Attribute.HTTP));
		entries.add(new DataSourceEditorEntry(FormattedDateDataSource.class,
		                                      FormattedDateDatasourceEditor.class,
		                                      TextFactory.getText("date_time"),
		                                      Attribute.CONTEXTLESS));
		// The four browser entries share one editor class. Each one matches only its own
		// BrowserSources constant, because forEnum compares the selected source by identity.
		entries.add(DataSourceEditorEntry.forEnum(BrowserSources.TITLE,
		                                          BrowserSourcesEditor.class,
		                                          TextFactory.getText("BrowserSources.TITLE"),
		                                          Attribute.REAL_BROWSER));
		entries.add(DataSourceEditorEntry.forEnum(BrowserSources.URL,
		                                          BrowserSourcesEditor.class,
		                                          TextFactory.getText("BrowserSources.URL"),
		                                          Attribute.REAL_BROWSER));
		entries.add(DataSourceEditorEntry.forEnum(BrowserSources.PAGE_SOURCE,
		                                          BrowserSourcesEditor.class,
		                                          TextFactory.getText("BrowserSources.PAGE_SOURCE"),
		                                          Attribute.REAL_BROWSER));
		entries.add(DataSourceEditorEntry.forEnum(BrowserSources.TEXT_ON_PAGE,
		                                          BrowserSourcesEditor.class,
		                                          TextFactory.getText("BrowserSources.TEXT_ON_PAGE"),
		                                          Attribute.REAL_BROWSER));
 		entries.add(new DataSourceEditorEntry(ElementLocatorDataSource.class,
		                                      ElementLocatorDatasourceEditor.class,
		                                      TranslatableTemplate.getTitleString(TextFactory.getText("ElementLocatorDatasourceEditor.description")),
		                                      Attribute.REAL_BROWSER));

		// Checked each time the list is built, so the Script entry appears or disappears in later
		// createEntries calls as the system property changes.
		if (SystemProperties.getInstance().isScriptingEnabled())
		{
			entries.add(new DataSourceEditorEntry(ScriptedSource.class,
                                                  ScriptedDatasourceEditor.class,
                                                  TextFactory.getText("Script"),
                                                  Attribute.CONTEXTLESS));
		}

		return entries.toArray(new DataSourceEditorEntry[entries.size()]);
	}

	/**
	 * Returns a {@link DataSourceEditorEntry.Factory} instance that creates editor
	 * entries pertaining to sources by attribute each time {@link Factory#createEntries()}
	 * is called.  Multiple calls to the returned factory's {@link Factory#createEntries()} will always
	 * create new entry instances.
	 *
	 * @param attributes the attributes to be satisfied (at least one) by entries to be returned
	 * by {@code createEntries()} on the factory.
	 *
	 * @return {@link DataSourceEditorEntry.Factory} instance that will only
	 * return data-source entries having at least one of the given {@code attributes}.
	 */
	public static DataSourceEditorEntry.Factory byAttributes(Attribute... attributes)
	{
		// Duplicate attributes collapse in the set. With no attributes given the set is empty, so
		// no entry can match and the factory returns an empty array.
		Set<Attribute> as = new HashSet<Attribute>();

		for (Attribute attr : attributes)
		{
			as.add(attr);
		}

		return byAttributes(as);
	}

	/**
	 * Returns a {@link DataSourceEditorEntry.Factory} instance that creates editor
	 * entries pertaining to sources by attribute each time {@link Factory#createEntries()}
	 * is called.  Multiple calls to the returned factory's {@link Factory#createEntries()} will always
	 * create new entry instances.
	 *
	 * @param attributes the attributes to be satisfied (at least one) by entries to be returned
	 * by {@code createEntries()} on the factory.
	 *
	 * @return {@link DataSourceEditorEntry.Factory} instance that will only
	 * return data-source entries having at least one of the given {@code attributes}.
	 */
	public static DataSourceEditorEntry.Factory byAttributes(final Set<Attribute> attributes)
	{
		// The set is kept by reference, not copied, so changes the caller makes to it later affect
		// every later createEntries call.
		return new DataSourceEditorEntry.Factory()
		{
			public DataSourceEditorEntry[] createEntries()
			{
				ArrayList<DataSourceEditorEntry> result = new ArrayList<DataSourceEditorEntry>();

				for (DataSourceEditorEntry entry : DataSourceEditorEntries.createEditorEntries())
				{
					// A new copy is made for every entry because retainAll modifies its receiver.
					// For example, asking for {HTTP, REAL_BROWSER} keeps Cookie and the browser
					// entries but drops Text constant, which carries {SIMPLE, CONTEXTLESS}.
					Set<Attribute> intersection = new HashSet<Attribute>(attributes);
					intersection.retainAll(entry.getAttributes());

					if (intersection.size() > 0)
					{
						result.add(entry);
					}
				}

				return result.toArray(new DataSourceEditorEntry[0]);
			}
		};
	}
}
