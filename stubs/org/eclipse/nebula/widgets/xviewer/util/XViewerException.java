// Stand-in for Nebula XViewer (not served by a registry): only the members this plug-in calls.
package org.eclipse.nebula.widgets.xviewer.util;

/**
 * Failure to read, write or apply a viewer customization.
 */
public class XViewerException extends Exception {

	private static final long serialVersionUID = 1L;

	public XViewerException(String message) {
		super(message);
	}

	public XViewerException(String message, Throwable cause) {
		super(message, cause);
	}
}
