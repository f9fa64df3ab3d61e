// Stand-in for WST SSE (org.eclipse.wst.sse, not served by a registry): only the members this plug-in calls.
package org.eclipse.wst.sse.core.internal.format;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.wst.sse.core.internal.provisional.IStructuredModel;

/**
 * Reformats the document of a model in place.
 */
public interface IStructuredFormatProcessor {

	public void formatModel(IStructuredModel model);

	public void setProgressMonitor(IProgressMonitor monitor);
}
