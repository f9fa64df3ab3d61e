// Stand-in for WST SSE (org.eclipse.wst.sse, not served by a registry): only the members this plug-in calls.
package org.eclipse.wst.sse.ui.internal;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.text.source.SourceViewerConfiguration;
import org.eclipse.ui.editors.text.EditorsUI;
import org.eclipse.ui.editors.text.TextSourceViewerConfiguration;
import org.eclipse.wst.jsdt.internal.ui.JavaScriptPlugin;
import org.eclipse.wst.jsdt.ui.text.JavaScriptSourceViewerConfiguration;

/**
 * Gives the configurations registered for a content type. The stand-in has source viewer
 * configurations only: the JavaScript one for JavaScript and JSON, then the plain text one for
 * every content type. It registers no folding strategy.
 */
public class ExtendedConfigurationBuilder {

	public static final String SOURCE_VIEWER_CONFIGURATION = "sourceViewerConfiguration";

	private static final ExtendedConfigurationBuilder INSTANCE = new ExtendedConfigurationBuilder();

	public static ExtendedConfigurationBuilder getInstance() {
		return INSTANCE;
	}

	public List<SourceViewerConfiguration> getConfigurations(String type, String content_type_id) {
		List<SourceViewerConfiguration> configurations = new ArrayList<SourceViewerConfiguration>();
		if (!SOURCE_VIEWER_CONFIGURATION.equals(type)) {
			return configurations;
		}
		String id = content_type_id.toLowerCase();
		// Any id that contains these words matches in this stub, while SSE's builder matches the
		// target ids that extensions register.
		if (id.contains("javascript") || id.contains("json") || id.contains(".js")) {
			JavaScriptPlugin plugin = JavaScriptPlugin.getDefault();
			configurations.add(new JavaScriptSourceViewerConfiguration(plugin.getJavaTextTools().getColorManager(),
					plugin.getCombinedPreferenceStore(), null, JavaScriptSourceViewerConfiguration.DEFAULT_PARTITIONING));
		}
		configurations.add(new TextSourceViewerConfiguration(EditorsUI.getPreferenceStore()));
		return configurations;
	}

	/**
	 * The first configuration of the type for the content type, or null.
	 */
	public Object getConfiguration(String type, String content_type_id) {
		List<SourceViewerConfiguration> configurations = getConfigurations(type, content_type_id);
		return configurations.isEmpty() ? null : configurations.get(0);
	}
}
