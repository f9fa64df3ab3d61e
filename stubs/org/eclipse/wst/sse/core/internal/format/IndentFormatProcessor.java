// Stand-in for WST SSE (org.eclipse.wst.sse, not served by a registry): only the members this plug-in calls.
package org.eclipse.wst.sse.core.internal.format;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.wst.sse.core.internal.provisional.IStructuredModel;

/**
 * Lays a document out one statement or tag a line, indented by nesting. Brace languages
 * (JavaScript, JSON, CSS) break after { [ , ; and around } ] outside strings, comments and
 * parentheses; markup (XML, HTML) puts each tag and text run on its own line.
 */
public class IndentFormatProcessor implements IStructuredFormatProcessor {

	private static final String INDENT = "\t";
	private static final Set<String> VOID_ELEMENTS = new HashSet<String>(Arrays.asList(
			"area", "base", "br", "col", "embed", "hr", "img", "input", "link", "meta", "param", "source", "track", "wbr"));

	/**
	 * @param markup true for tags, false for braces
	 */
	public IndentFormatProcessor(boolean markup) {
		_markup = markup;
	}

	public void setProgressMonitor(IProgressMonitor monitor) {
		_monitor = monitor;
	}

	/**
	 * Replaces the document's text with its formatted text, unless the monitor was cancelled.
	 */
	public void formatModel(IStructuredModel model) {
		String text = model.getStructuredDocument().get();
		String formatted = _markup ? formatMarkup(text) : formatBraces(text);
		if (_monitor != null && _monitor.isCanceled()) {
			return;
		}
		if (!formatted.equals(text)) {
			model.getStructuredDocument().set(formatted);
		}
	}

	String formatBraces(String text) {
		Layout out = new Layout();
		int parens = 0;
		int i = 0;
		while (i < text.length()) {
			char c = text.charAt(i);
			if (c == '"' || c == '\'' || c == '`') {
				int end = i + 1;
				while (end < text.length() && text.charAt(end) != c) {
					end += text.charAt(end) == '\\' ? 2 : 1;
				}
				end = Math.min(end + 1, text.length());
				out.append(text.substring(i, end));
				i = end;
				continue;
			}
			if (text.startsWith("//", i) || text.startsWith("/*", i)) {
				boolean line = text.startsWith("//", i);
				int end = line ? text.indexOf('\n', i) : text.indexOf("*/", i + 2);
				end = end < 0 ? text.length() : (line ? end : end + 2);
				out.append(text.substring(i, end));
				if (line) {
					out.newLine();
				}
				i = end;
				continue;
			}
			if (c == '{' || c == '[') {
				out.append(String.valueOf(c));
				out.depth++;
				out.newLine();
			}
			else if (c == '}' || c == ']') {
				out.depth = Math.max(0, out.depth - 1);
				out.newLine();
				out.append(String.valueOf(c));
				if (c == '}' && ",;)]".indexOf(nextSolid(text, i + 1)) < 0) {
					out.newLine();
				}
			}
			else if ((c == ',' || c == ';') && parens == 0) {
				out.append(String.valueOf(c));
				out.newLine();
			}
			else if (c == '\n' || c == '\r') {
				out.newLine();
			}
			else if (Character.isWhitespace(c)) {
				out.space();
			}
			else {
				if (c == '(') {
					parens++;
				}
				else if (c == ')') {
					parens = Math.max(0, parens - 1);
				}
				out.append(String.valueOf(c));
			}
			i++;
		}
		return out.toString();
	}

	String formatMarkup(String text) {
		Layout out = new Layout();
		int i = 0;
		while (i < text.length()) {
			if (text.charAt(i) != '<') {
				int end = text.indexOf('<', i);
				end = end < 0 ? text.length() : end;
				String run = text.substring(i, end).trim().replaceAll("\\s+", " ");
				if (run.length() > 0) {
					out.append(run);
					out.newLine();
				}
				i = end;
				continue;
			}
			String close = text.startsWith("<!--", i) ? "-->" : ">";
			int end = text.indexOf(close, i);
			end = end < 0 ? text.length() : end + close.length();
			String tag = text.substring(i, end);
			boolean closing = tag.startsWith("</");
			boolean opening = !closing && !tag.startsWith("<!") && !tag.startsWith("<?") && !tag.endsWith("/>")
					&& !VOID_ELEMENTS.contains(tagName(tag));
			if (closing) {
				out.depth = Math.max(0, out.depth - 1);
			}
			out.newLine();
			out.append(tag);
			out.newLine();
			if (opening) {
				out.depth++;
			}
			i = end;
		}
		return out.toString();
	}

	/**
	 * The first character from index on that isn't white space, or a space at the end.
	 */
	private static char nextSolid(String text, int index) {
		while (index < text.length() && Character.isWhitespace(text.charAt(index))) {
			index++;
		}
		return index < text.length() ? text.charAt(index) : ' ';
	}

	private static String tagName(String tag) {
		int end = 1;
		while (end < tag.length() && !Character.isWhitespace(tag.charAt(end)) && tag.charAt(end) != '>' && tag.charAt(end) != '/') {
			end++;
		}
		return tag.substring(1, end).toLowerCase();
	}

	/**
	 * The formatted text being built: lines indented by depth, runs of blanks made one, no
	 * blank lines.
	 */
	private static class Layout {

		void append(String text) {
			if (_line_start) {
				for (int i = 0; i < depth; i++) {
					_sb.append(INDENT);
				}
				_line_start = false;
			}
			else if (_space) {
				_sb.append(' ');
			}
			_space = false;
			_sb.append(text);
		}

		void space() {
			_space = !_line_start;
		}

		void newLine() {
			if (!_line_start) {
				_sb.append('\n');
				_line_start = true;
			}
			_space = false;
		}

		@Override
		public String toString() {
			return _sb.toString().trim();
		}

		int depth = 0;
		private final StringBuilder _sb = new StringBuilder();
		private boolean _line_start = true;
		private boolean _space = false;
	}

	private final boolean _markup;
	private IProgressMonitor _monitor;
}
