// Stand-in for WST SSE (org.eclipse.wst.sse, not served by a registry): only the members this plug-in calls.
package org.eclipse.wst.sse.core.internal.provisional;

import org.eclipse.wst.sse.core.internal.provisional.text.IStructuredDocument;

/**
 * A document of one content type.
 */
public interface IStructuredModel {

	public IStructuredDocument getStructuredDocument();
}
