// Stand-in for Nebula XViewer (not served by a registry): only the members this plug-in calls.
package org.eclipse.nebula.widgets.xviewer;

/**
 * Names the viewer library where its log entries come from (XViewerLog takes this class). The
 * stand-in is built into the plug-in, so it has no bundle activator of its own.
 */
public final class Activator {

	private Activator() {
	}
}
