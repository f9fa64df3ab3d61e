// Stand-in for SWTChart (the served release needs Java 21): only the members this plug-in calls.
package org.eclipse.swtchart;

/**
 * The axes of a chart.
 */
public interface IAxisSet {

	IAxis getXAxis(int id);

	IAxis getYAxis(int id);

	/** Sets the range of every axis to fit the data of the series. */
	void adjustRange();
}
