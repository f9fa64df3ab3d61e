// Stand-in for SWTChart (the served release needs Java 21): only the members this plug-in calls.
package org.eclipse.swtchart;

/**
 * A data series of a chart.
 *
 * @param <T> the kind of series
 */
public interface ISeries<T extends ISeries<T>> {

	enum SeriesType {
		LINE, BAR
	}

	String getId();

	void setXSeries(double[] series);

	void setYSeries(double[] series);
}
