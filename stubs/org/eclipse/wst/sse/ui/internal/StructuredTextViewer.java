// Stand-in for WST SSE (org.eclipse.wst.sse, not served by a registry): only the members this plug-in calls.
package org.eclipse.wst.sse.ui.internal;

import org.eclipse.jface.text.source.IOverviewRuler;
import org.eclipse.jface.text.source.IVerticalRuler;
import org.eclipse.jface.text.source.projection.ProjectionViewer;
import org.eclipse.swt.widgets.Composite;

/**
 * The source viewer of structured documents: a projection viewer, so its text can fold.
 */
public class StructuredTextViewer extends ProjectionViewer {

	public StructuredTextViewer(Composite parent, IVerticalRuler vertical_ruler, IOverviewRuler overview_ruler, boolean show_annotations_overview, int styles) {
		super(parent, vertical_ruler, overview_ruler, show_annotations_overview, styles);
	}
}
