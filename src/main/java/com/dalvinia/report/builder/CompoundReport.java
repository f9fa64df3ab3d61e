/*
 * Holds a tree of ReportSection objects under a root, runs each section's SectionBuilder the
 * moment the section is added, and writes the visible sections as one HTML page. Subclasses add
 * sections in their constructors, before any listener can be set, so build failures wait in
 * _pending_errors until setGuiEventListener hands them over. Both sides lock the report, so each
 * failure is delivered once. setSectionsVisible and restoreState change visibility, and saveState
 * records it.
 */
package com.dalvinia.report.builder;

import com.dalvinia.datamodel.TabularDataProvider;
import com.dalvinia.datamodel.metrics.renderers.PlainContext;
import com.dalvinia.report.Report2;
import com.dalvinia.report.ReportDispatchResult;
import com.dalvinia.report.ReportGuiEventListener;
import com.dalvinia.report.ReportManager;
import com.dalvinia.util.PropertyMap;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * A report made of sections under one root. Subclasses add their sections with addSection; a
 * section whose content fails to build shows the failure, which is passed to the GUI listener.
 * The hidden sections are kept in the editor state under "key.#.hidden_sections".
 */
public class CompoundReport implements Report2
{
	public CompoundReport(String report_key, String title)
	{
		_report_key = report_key;
		_root = new ReportSection(report_key, title);
		// Every report is in ReportManager from its creation; the weak set there lets the report
		// go once nothing else holds it.
		ReportManager.getInstance().register(this);
	}

	public String getReportKey()
	{
		return _report_key;
	}

	public ReportSection getRootSection()
	{
		return _root;
	}

	/**
	 * The first visible section below the root, else the root.
	 */
	public ReportSection getDefaultSection()
	{
		for (ReportSection section : _root.getSubsections())
			if (section.isVisible())
				return section;
		return _root;
	}

	public synchronized void setGuiEventListener(ReportGuiEventListener listener)
	{
		_listener = listener;
		if (listener != null)
		{
			// Replays the queued failures in the order they happened, then empties the queue so a
			// later listener does not get them again. Setting null leaves the queue as it is.
			for (Throwable error : _pending_errors)
				listener.reportGenerationError(this, error);
			_pending_errors.clear();
		}
	}

	/**
	 * Passes an action of the report's content to the GUI; null when no GUI listens.
	 */
	public ReportDispatchResult dispatchGuiAction(GuiPassthroughAction action)
	{
		// Reads the volatile field once, so the null check and the call use the same listener.
		ReportGuiEventListener listener = _listener;
		return listener == null ? null : listener.handleGuiAction(action);
	}

	public boolean setSectionsVisible(ArrayList<Object> visible_sections)
	{
		boolean changed = false;
		// The root is skipped and stays visible. Any other section is shown exactly when the list
		// holds that very object, since ReportSection does not override equals. Example: with a
		// and b visible, the list [a] hides b and returns true; repeating the call returns false.
		for (ReportSection section : _root.getAllSections())
		{
			if (section == _root)
				continue;
			boolean visible = visible_sections.contains(section);
			if (section.isVisible() != visible)
			{
				section.setVisible(visible);
				changed = true;
			}
		}
		return changed;
	}

	public void saveState(PropertyMap state)
	{
		StringBuilder hidden = new StringBuilder();
		// Collects the hidden ids in depth-first order, joined by commas, such as
		// "engines,server.3"; with nothing hidden the stored value is the empty string.
		for (ReportSection section : _root.getAllSections())
		{
			if (section.isVisible())
				continue;
			if (hidden.length() > 0)
				hidden.append(',');
			hidden.append(section.getId());
		}
		state.setString(_report_key + ".#.hidden_sections", hidden.toString());
	}

	public void restoreState(PropertyMap state)
	{
		if (state == null)
			return;
		String hidden = state.getString(_report_key + ".#.hidden_sections");
		// Only hides sections: unlisted sections keep their current visibility, so the saved state
		// is matched only when all sections start visible, as they do after construction. Unknown
		// ids and the root's id are ignored.
		if (hidden == null || hidden.isEmpty())
			return;
		for (String id : hidden.split(","))
		{
			ReportSection section = _root.getSection(id);
			if (section != null && section != _root)
				section.setVisible(false);
		}
	}

	/**
	 * Writes the visible sections as one HTML document.
	 */
	public void writeHtml(Writer out) throws IOException
	{
		out.write("<html><head><title>" + escape(_root.getTitle()) + "</title></head><body>\n");
		out.write("<h1>" + escape(_root.getTitle()) + "</h1>\n");
		writeSections(out, _root, 2);
		out.write("</body></html>\n");
		out.flush();
	}

	private void writeSections(Writer out, ReportSection parent, int level)
	{
		try
		{
			for (ReportSection section : parent.getSubsections())
			{
				// A hidden section drops its whole subtree, visible children included.
				if (!section.isVisible())
					continue;
				// Deeper levels stay at h6; for example, level 7 writes h6.
				int heading = Math.min(level, 6);
				out.write("<h" + heading + " id=\"" + escape(section.getId()) + "\">" + escape(section.getTitle()) + "</h" + heading + ">\n");
				// Written unescaped, so each builder must escape its own text.
				out.write(section.getHtml());
				out.write("\n");
				writeSections(out, section, level + 1);
			}
		}
		catch (IOException e)
		{
			// Write failures inside the tree reach the caller of writeHtml as an
			// IllegalStateException wrapping the IOException.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Adds a section below the parent, its content made by the builder. A failing builder gives a
	 * section that shows the failure.
	 */
	protected ReportSection addSection(ReportSection parent, String id, String title, SectionBuilder builder)
	{
		// The section is attached before its builder runs, so a failing builder still leaves it in
		// the tree with the failure message as its content.
		ReportSection section = parent.addSection(new ReportSection(id, title));
		try
		{
			section.setHtml(builder.build());
		}
		catch (RuntimeException e)
		{
			Debug.log.out("CompoundReport.addSection() - " + _report_key + "/" + id, e);
			section.setHtml("<p>" + escape(TextFactory.getText("CompoundReport.section_failed", e.toString())) + "</p>");
			// Uses the same lock as setGuiEventListener, so a failure either reaches a listener
			// that is already set or is queued for the next one.
			synchronized (this)
			{
				if (_listener != null)
					_listener.reportGenerationError(this, e);
				else
					_pending_errors.add(e);
			}
		}
		return section;
	}

	/** Makes the HTML content of a section. */
	protected interface SectionBuilder
	{
		String build();
	}

	public static String escape(String text)
	{
		// Only <, >, & and the double quote are replaced; for example, a<b & "c" becomes a&lt;b
		// &amp; &quot;c&quot;.
		if (text == null)
			return "";
		StringBuilder escaped = new StringBuilder(text.length());
		for (char c : text.toCharArray())
		{
			switch (c)
			{
				case '<':
					escaped.append("&lt;");
					break;
				case '>':
					escaped.append("&gt;");
					break;
				case '&':
					escaped.append("&amp;");
					break;
				case '"':
					escaped.append("&quot;");
					break;
				default:
					escaped.append(c);
			}
		}
		return escaped.toString();
	}

	/**
	 * An HTML table of name/value rows.
	 */
	protected static String propertyTable(List<String[]> rows)
	{
		StringBuilder html = new StringBuilder("<table>\n");
		for (String[] row : rows)
			html.append("<tr><th align=\"left\">").append(escape(row[0])).append("</th><td>").append(escape(row[1])).append("</td></tr>\n");
		return html.append("</table>").toString();
	}

	/**
	 * An HTML table of tabular data with a title row.
	 */
	protected static String dataTable(TabularDataProvider data)
	{
		StringBuilder html = new StringBuilder("<table border=\"1\">\n<tr>");
		for (int col = 0; col < data.getNumberColumns(); col++)
			html.append("<th>").append(escape(data.getColumnTitle(col, PlainContext.INSTANCE))).append("</th>");
		html.append("</tr>\n");
		for (int row = 0; row < data.getNumberRows(); row++)
		{
			html.append("<tr>");
			for (int col = 0; col < data.getNumberColumns(); col++)
				html.append(data.isColumnNumeric(col) ? "<td align=\"right\">" : "<td>").append(escape(data.getValue(row, col, PlainContext.INSTANCE)))
					.append("</td>");
			html.append("</tr>\n");
		}
		return html.append("</table>").toString();
	}

	/**
	 * A paragraph with a link that opens the help topic.
	 */
	protected static String helpLink(String help_id)
	{
		// For "baseline_report" the href is action:help?helpid=baseline_report, which parseLink
		// reads back as command "help" and param "baseline_report".
		return "<p><a href=\"" + escape(GuiPassthroughAction.createLink("help", "helpid", help_id)) + "\">"
			+ escape(TextFactory.getText("CompoundReport.help")) + "</a></p>";
	}

	private final String _report_key;
	private final ReportSection _root;
	private volatile ReportGuiEventListener _listener;
	private final List<Throwable> _pending_errors = new ArrayList<Throwable>();
}
