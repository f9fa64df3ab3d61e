// Stand-in for SWTChart (the served release needs Java 21): only the members this plug-in calls.
package org.eclipse.swtchart;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;

/**
 * The title of a chart or an axis.
 */
public interface ITitle {

	void setText(String text);

	void setForeground(Color color);

	void setFont(Font font);

	void setVisible(boolean visible);
}
