// Stand-in for SWTChart (the served release needs Java 21): only the members this plug-in calls.
package org.eclipse.swtchart;

import org.eclipse.swt.graphics.Color;

/**
 * The grid lines drawn across the plot area at the ticks of an axis.
 */
public interface IGrid {

	void setStyle(LineStyle style);

	void setForeground(Color color);
}
