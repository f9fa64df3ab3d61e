// Stand-in for SWTChart (the served release needs Java 21): only the members this plug-in calls.
package org.eclipse.swtchart;

import org.eclipse.swt.graphics.Color;

/**
 * The legend listing the series of a chart.
 */
public interface ILegend {

	void setVisible(boolean visible);

	/** @param position SWT.TOP, SWT.BOTTOM, SWT.LEFT or SWT.RIGHT */
	void setPosition(int position);

	void setBackground(Color color);

	void setForeground(Color color);
}
