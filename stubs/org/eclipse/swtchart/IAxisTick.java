// Stand-in for SWTChart (the served release needs Java 21): only the members this plug-in calls.
package org.eclipse.swtchart;

import java.text.Format;

import org.eclipse.swt.graphics.Color;

/**
 * The tick marks and labels of an axis.
 */
public interface IAxisTick {

	void setFormat(Format format);

	void setForeground(Color color);
}
