// Stand-in for WST JSDT (org.eclipse.wst.jsdt, not served by a registry): only the members this plug-in calls.
package org.eclipse.wst.jsdt.internal.ui;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.editors.text.EditorsUI;
import org.eclipse.wst.jsdt.ui.text.JavaScriptTextTools;

/**
 * Gives the shared JavaScript text tools and the preference store of text editors.
 */
public class JavaScriptPlugin {

	private static JavaScriptPlugin _default;

	public static synchronized JavaScriptPlugin getDefault() {
		if (_default == null) {
			_default = new JavaScriptPlugin();
		}
		return _default;
	}

	public synchronized JavaScriptTextTools getJavaTextTools() {
		if (_text_tools == null) {
			_text_tools = new JavaScriptTextTools();
		}
		return _text_tools;
	}

	public IPreferenceStore getCombinedPreferenceStore() {
		// Returns only the text editors' store, while JSDT chains its own plug-in store ahead of
		// it.
		return EditorsUI.getPreferenceStore();
	}

	private JavaScriptTextTools _text_tools;
}
