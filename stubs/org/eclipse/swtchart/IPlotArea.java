// Stand-in for SWTChart (the served release needs Java 21): only the members this plug-in calls.
package org.eclipse.swtchart;

import org.eclipse.swt.graphics.Color;

/**
 * The area inside the axes where the series are drawn.
 */
public interface IPlotArea {

	void setBackground(Color color);
}
