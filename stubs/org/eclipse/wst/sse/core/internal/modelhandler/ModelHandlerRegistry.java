// Stand-in for WST SSE (org.eclipse.wst.sse, not served by a registry): only the members this plug-in calls.
package org.eclipse.wst.sse.core.internal.modelhandler;

import org.eclipse.jface.text.Document;
import org.eclipse.wst.sse.core.internal.ltk.modelhandler.IModelHandler;
import org.eclipse.wst.sse.core.internal.ltk.modelhandler.IModelLoader;
import org.eclipse.wst.sse.core.internal.provisional.IStructuredModel;
import org.eclipse.wst.sse.core.internal.provisional.text.IStructuredDocument;

/**
 * Gives the model handler of a content type. The stand-in's models are plain text documents,
 * for every content type.
 */
public class ModelHandlerRegistry {

	private static final ModelHandlerRegistry INSTANCE = new ModelHandlerRegistry();

	public static ModelHandlerRegistry getInstance() {
		return INSTANCE;
	}

	public IModelHandler getHandlerForContentTypeId(String content_type_id) {
		return new IModelHandler() {
			public IModelLoader getModelLoader() {
				return new IModelLoader() {
					public IStructuredModel createModel() {
						return new TextModel();
					}
				};
			}
		};
	}

	private static class TextModel implements IStructuredModel {

		public IStructuredDocument getStructuredDocument() {
			return _document;
		}

		private final IStructuredDocument _document = new TextDocument();
	}

	private static class TextDocument extends Document implements IStructuredDocument {
	}
}
