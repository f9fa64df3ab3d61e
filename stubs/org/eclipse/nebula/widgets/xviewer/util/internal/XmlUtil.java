// Stand-in for Nebula XViewer (not served by a registry): only the members this plug-in calls.
package org.eclipse.nebula.widgets.xviewer.util.internal;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads and writes the flat tag text that customizations are stored in.
 */
public final class XmlUtil {

	private static final Pattern ATTRIBUTE = Pattern.compile("(\\w+)=\"([^\"]*)\"");

	private XmlUtil() {
	}

	/**
	 * The text between the first {@code <tag>} and the {@code </tag>} after it, as written, or
	 * null when the tag is missing.
	 */
	public static String getTagData(String xml, String tag) {
		if (xml == null) {
			return null;
		}
		Matcher matcher = Pattern.compile("<" + Pattern.quote(tag) + ">(.*?)</" + Pattern.quote(tag) + ">", Pattern.DOTALL).matcher(xml);
		return matcher.find() ? matcher.group(1) : null;
	}

	/**
	 * The attribute maps of every empty element {@code <tag a="1" .../>} in the text, in order.
	 */
	public static List<Map<String, String>> getElements(String xml, String tag) {
		List<Map<String, String>> elements = new ArrayList<Map<String, String>>();
		if (xml == null) {
			return elements;
		}
		Matcher element = Pattern.compile("<" + Pattern.quote(tag) + "\\s([^>]*?)/>").matcher(xml);
		while (element.find()) {
			Map<String, String> attributes = new LinkedHashMap<String, String>();
			Matcher attribute = ATTRIBUTE.matcher(element.group(1));
			while (attribute.find()) {
				attributes.put(attribute.group(1), unescape(attribute.group(2)));
			}
			elements.add(attributes);
		}
		return elements;
	}

	public static String escape(String text) {
		if (text == null) {
			return "";
		}
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	public static String unescape(String text) {
		if (text == null) {
			return null;
		}
		return text.replace("&quot;", "\"").replace("&gt;", ">").replace("&lt;", "<").replace("&amp;", "&");
	}
}
