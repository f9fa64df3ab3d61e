// Stand-in for WST SSE (org.eclipse.wst.sse, not served by a registry): only the members this plug-in calls.
package org.eclipse.wst.sse.ui.internal.projection;

import org.eclipse.jface.text.source.projection.ProjectionViewer;

/**
 * Folds the regions of a projection viewer's document. The stand-in registers no strategy of
 * its own (ExtendedConfigurationBuilder gives none), so callers find none and fold nothing.
 */
public abstract class AbstractStructuredFoldingStrategy {

	public abstract void setViewer(ProjectionViewer viewer);

	/**
	 * Computes the folds of the viewer's document.
	 */
	public abstract void init();

	public abstract void uninstall();
}
