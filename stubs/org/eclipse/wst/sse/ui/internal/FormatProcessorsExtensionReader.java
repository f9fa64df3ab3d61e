// Stand-in for WST SSE (org.eclipse.wst.sse, not served by a registry): only the members this plug-in calls.
package org.eclipse.wst.sse.ui.internal;

import org.eclipse.wst.sse.core.internal.format.IStructuredFormatProcessor;
import org.eclipse.wst.sse.core.internal.format.IndentFormatProcessor;

/**
 * Gives the format processor of a content type: braces for JavaScript, JSON and CSS, tags for
 * XML and HTML, none for others.
 */
public class FormatProcessorsExtensionReader {

	private static final FormatProcessorsExtensionReader INSTANCE = new FormatProcessorsExtensionReader();

	public static FormatProcessorsExtensionReader getInstance() {
		return INSTANCE;
	}

	public IStructuredFormatProcessor getFormatProcessor(String content_type_id) {
		String id = content_type_id.toLowerCase();
		// Any id that contains these words matches in this stub, while SSE looks up the processor
		// registered for the content type id.
		if (id.contains("javascript") || id.contains("json") || id.contains(".js") || id.contains("css")) {
			return new IndentFormatProcessor(false);
		}
		if (id.contains("xml") || id.contains("html")) {
			return new IndentFormatProcessor(true);
		}
		return null;
	}
}
