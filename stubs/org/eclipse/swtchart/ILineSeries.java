// Stand-in for SWTChart (the served release needs Java 21): only the members this plug-in calls.
package org.eclipse.swtchart;

import org.eclipse.swt.graphics.Color;

/**
 * A series drawn as lines between its points, with a symbol at each point.
 */
public interface ILineSeries extends ISeries<ILineSeries> {

	enum PlotSymbolType {
		NONE, CIRCLE
	}

	void setLineColor(Color color);

	void setLineStyle(LineStyle style);

	LineStyle getLineStyle();

	void setLineWidth(int width);

	/** An area series fills the space between the line and the zero line. */
	void enableArea(boolean enable);

	void setSymbolType(PlotSymbolType type);

	/** @param size the radius of the symbol in pixels */
	void setSymbolSize(int size);

	void setSymbolColor(Color color);

	/** @param antialias SWT.DEFAULT, SWT.ON or SWT.OFF */
	void setAntialias(int antialias);
}
