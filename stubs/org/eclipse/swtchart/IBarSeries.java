// Stand-in for SWTChart (the served release needs Java 21): only the members this plug-in calls.
package org.eclipse.swtchart;

import org.eclipse.swt.graphics.Color;

/**
 * A series drawn as bars from the zero line.
 */
public interface IBarSeries extends ISeries<IBarSeries> {

	void setBarColor(Color color);

	/** @param padding the part of each category's width left free, in percent (0 to 100) */
	void setBarPadding(int padding);

	/** Stacked bar series are drawn on top of each other instead of side by side. */
	void enableStack(boolean enable);
}
