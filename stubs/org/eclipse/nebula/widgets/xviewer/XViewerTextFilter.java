// Stand-in for Nebula XViewer (not served by a registry): only the members this plug-in calls.
package org.eclipse.nebula.widgets.xviewer;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.nebula.widgets.xviewer.customize.CustomizeData;

/**
 * Filters an XViewer's rows by the current customization: each column filter must find a match
 * in its column's text, and the free-text filter in the text of one shown column. A row whose
 * descendant passes also passes. Filter texts are regular expressions, ignoring case; one that
 * isn't a valid expression is matched literally.
 */
public class XViewerTextFilter extends ViewerFilter {

	public XViewerTextFilter(XViewer xViewer) {
		this.xViewer = xViewer;
	}

	/**
	 * Takes the filters of the viewer's current customization.
	 */
	public void update() {
		CustomizeData data = xViewer.getCustomizeMgr().getCurrentCustomization();
		String text = data.getFilterData().getFilterText();
		textPattern = text.length() == 0 ? null : compile(text);
		colIdToPattern.clear();
		for (String id : data.getColumnFilterData().getColIds()) {
			String column_text = data.getColumnFilterData().getFilterText(id);
			if (column_text != null && column_text.length() > 0) {
				colIdToPattern.put(id, compile(column_text));
			}
		}
	}

	@Override
	public boolean select(Viewer viewer, Object parentElement, Object element) {
		if (textPattern == null && colIdToPattern.isEmpty()) {
			return true;
		}
		if (matches(element)) {
			return true;
		}
		if (xViewer.getContentProvider() instanceof ITreeContentProvider) {
			ITreeContentProvider provider = (ITreeContentProvider) xViewer.getContentProvider();
			if (provider.hasChildren(element)) {
				for (Object child : provider.getChildren(element)) {
					if (select(viewer, element, child)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	private boolean matches(Object element) {
		for (Map.Entry<String, Pattern> entry : colIdToPattern.entrySet()) {
			XViewerColumn xCol = xViewer.getCustomizeMgr().getCurrentTableColumn(entry.getKey());
			int index = xCol == null ? -1 : xViewer.getCustomizeMgr().getColumnNumFromXViewerColumn(xCol);
			if (index < 0) {
				continue;
			}
			String text = xViewer.getColumnText(element, index);
			if (text == null || !entry.getValue().matcher(text).find()) {
				return false;
			}
		}
		if (textPattern == null) {
			return true;
		}
		for (int index = 0; index < xViewer.getTree().getColumnCount(); index++) {
			String text = xViewer.getColumnText(element, index);
			if (text != null) {
				matcher = textPattern.matcher(text);
				if (matcher.find()) {
					return true;
				}
			}
		}
		return false;
	}

	private static Pattern compile(String text) {
		try {
			return Pattern.compile(text, Pattern.CASE_INSENSITIVE);
		}
		catch (PatternSyntaxException e) {
			return Pattern.compile(Pattern.quote(text), Pattern.CASE_INSENSITIVE);
		}
	}

	protected final XViewer xViewer;
	protected Pattern textPattern;
	protected final Map<String, Pattern> colIdToPattern = new HashMap<String, Pattern>();
	protected Matcher matcher;
}
