// Stand-in for SWTChart (the served release needs Java 21): only the members this plug-in calls.
package org.eclipse.swtchart;

import org.eclipse.swt.SWT;

/**
 * Line style of series lines and grid lines; NONE draws no line.
 */
public enum LineStyle {
	/**
	 * Only NONE and SOLID exist here, while SWTChart's LineStyle also has DASH, DOT, DASHDOT and
	 * DASHDOTDOT.
	 */
	NONE(SWT.NONE), SOLID(SWT.LINE_SOLID);

	/** The SWT line style constant (GC.setLineStyle). */
	public final int value;

	private LineStyle(int value) {
		this.value = value;
	}
}
