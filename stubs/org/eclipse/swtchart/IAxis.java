// Stand-in for SWTChart (the served release needs Java 21): only the members this plug-in calls.
package org.eclipse.swtchart;

/**
 * An X or Y axis of a chart.
 */
public interface IAxis {

	ITitle getTitle();

	IAxisTick getTick();

	IGrid getGrid();

	Range getRange();

	void setRange(Range range);

	/** A category axis places the values of each series at the positions 0, 1, 2... */
	void enableCategory(boolean enable);

	void setCategorySeries(String[] categories);

	void enableLogScale(boolean enable);
}
