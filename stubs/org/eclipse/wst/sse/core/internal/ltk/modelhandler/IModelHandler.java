// Stand-in for WST SSE (org.eclipse.wst.sse, not served by a registry): only the members this plug-in calls.
package org.eclipse.wst.sse.core.internal.ltk.modelhandler;

/**
 * Handles the models of one content type.
 */
public interface IModelHandler {

	public IModelLoader getModelLoader();
}
