// Stand-in for SWTChart (the served release needs Java 21): only the members this plug-in calls.
package org.eclipse.swtchart;

/**
 * The series of a chart, by id.
 */
public interface ISeriesSet {

	/** Creates a series; one with the same id is replaced. */
	ISeries<?> createSeries(ISeries.SeriesType type, String id);

	ISeries<?>[] getSeries();

	void deleteSeries(String id);
}
