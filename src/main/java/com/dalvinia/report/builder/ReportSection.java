/*
 * A mutable tree node: each section owns the list of its children, and lookups walk the tree depth
 * first from the node they are called on. Content starts as the empty string and visibility as
 * true.
 */
package com.dalvinia.report.builder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One section of a report: an id unique in the report, a title, HTML content and subsections.
 * Hidden sections are left out of the viewer and of exports.
 */
public class ReportSection
{
	public ReportSection(String id, String title)
	{
		_id = id;
		_title = title;
	}

	public String getId()
	{
		return _id;
	}

	public String getTitle()
	{
		return _title;
	}

	public String getHtml()
	{
		return _html;
	}

	public void setHtml(String html)
	{
		_html = html;
	}

	public boolean isVisible()
	{
		return _visible;
	}

	public void setVisible(boolean visible)
	{
		_visible = visible;
	}

	public ReportSection addSection(ReportSection section)
	{
		_sections.add(section);
		return section;
	}

	public List<ReportSection> getSubsections()
	{
		// Returns a read-only view, not a copy: sections added later show up in it, and changes
		// through it throw UnsupportedOperationException.
		return Collections.unmodifiableList(_sections);
	}

	/**
	 * This section or the one below it with the id, or null.
	 */
	public ReportSection getSection(String id)
	{
		// Searches depth first, parent before children. With duplicate ids the first one met wins,
		// so the section itself comes before any child.
		if (_id.equals(id))
			return this;
		for (ReportSection section : _sections)
		{
			ReportSection found = section.getSection(id);
			if (found != null)
				return found;
		}
		return null;
	}

	/**
	 * This section and all below it, depth first.
	 */
	public List<ReportSection> getAllSections()
	{
		// Builds a new list on every call: the node itself comes first, then each child's subtree
		// in order.
		List<ReportSection> all = new ArrayList<ReportSection>();
		all.add(this);
		for (ReportSection section : _sections)
			all.addAll(section.getAllSections());
		return all;
	}

	public String toString()
	{
		return _title;
	}

	private final String _id;
	private final String _title;
	private String _html = "";
	private boolean _visible = true;
	private final List<ReportSection> _sections = new ArrayList<ReportSection>();
}
