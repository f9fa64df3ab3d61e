package com.dalvinia.plugin.wpicore.view.fields2;

import com.dalvinia.trainer.playback.datasource2.AutomatedDataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAnalyzer;
import com.dalvinia.trainer.playback.datasource2.DataSourceMetaData;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.NameValueFieldFacade;

import java.util.Comparator;
import java.util.Date;

/**
 * A sorter by the edit date of the non-recorded data source of a field,
 * latest first.
 * Note that this works with any object for which the 
 * {@link LastChangeDateComparator#getDate(Object)} method is implemented.
 */
public class LastChangeDateComparator implements Comparator<Object> {

	/**
	 * Implementation of {@link Comparator#compare(Object, Object)}
	 */
	@Override
	public int compare(Object o1, Object o2) {
		Date l1 = getDate(o1);
		Date l2 = getDate(o2);
		
		// Elements without a date sort after all dated ones. Two undated elements compare as
		// equal.
		if(l1 == null && l2 == null) { return 0; }
		if(l1 == null) { return 1; }
		if(l2 == null) { return -1; }
		//we want the one with the later date to come out top.
		return l2.compareTo(l1);
	}

	/**
	 * Returns the possibly <code>null</code> date of 
	 * last modification or change of the supplied element.
	 */
	private Date getDate(Object o) {
		// Any object that is not a FieldElement has no date, so it sorts last.
		if(o instanceof FieldElement) {
			DataSource source = lookupValueSourceForUserExternal(((FieldElement)o).getField());
			// A recorded source counts as undated, so only non-recorded sources affect the order.
			if(source != null 
				&& DataSourceAnalyzer.getInitialAuthor(source) != AutomatedDataSourceAuthor.Recorded) {
				DataSourceMetaData meta = source.getMetaData();
				if(meta != null) {
					return meta.getEditDate();
				}
			}
		}
		return null;
	}

	/**
	 * For a name/value field, a non-recorded source on its value wins. Otherwise the field's own
	 * current source is returned, even if it is recorded.
	 */
	static DataSource lookupValueSourceForUserExternal(FieldFacade field) {
		if(field instanceof NameValueFieldFacade) {
			NameValueFieldFacade nvp = (NameValueFieldFacade) field;
			FieldFacade value = nvp.getNaturalValue();
			DataSource source = value.getCurrentSource(true);
			if(source != null && DataSourceAnalyzer.getInitialAuthor(source) != AutomatedDataSourceAuthor.Recorded) { 
				return source;
			}
		}
		// This result may be a recorded source, so callers that care must filter it again, as
		// getDate does.
		return field.getCurrentSource(true);
	}

}
