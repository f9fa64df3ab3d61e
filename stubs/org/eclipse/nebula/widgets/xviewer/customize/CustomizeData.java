// Stand-in for Nebula XViewer (not served by a registry): only the members this plug-in calls.
package org.eclipse.nebula.widgets.xviewer.customize;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.eclipse.nebula.widgets.xviewer.XViewerColumn;
import org.eclipse.nebula.widgets.xviewer.XViewerColumn.SortDataType;
import org.eclipse.nebula.widgets.xviewer.util.internal.XmlUtil;

/**
 * One customization of a viewer: its name and guid, its columns (order, width, shown, direction),
 * the columns it sorts by and its filters. It is stored as flat tag text; a subclass appends its
 * own sections in getXmlSections and reads them back in setFromXml.
 */
public class CustomizeData {

	private static final String ROOT = "XTreeProperties";
	private static final String NAME = "xvName";
	private static final String GUID = "xvGuid";
	private static final String NAMESPACE = "xvNamespace";
	private static final String SORTING = "xvSorting";
	private static final String SORT_ID = "xvSortId";
	private static final String FILTER = "xvFilter";
	private static final String COLUMN_FILTERS = "xvColumnFilters";
	private static final String COLUMN_FILTER = "xvColumnFilter";
	private static final String COLUMNS = "xvColumns";
	private static final String COLUMN = "xvColumn";

	public CustomizeData() {
	}

	public CustomizeData(String xml) {
		setFromXml(xml);
	}

	public String getName() {
		return _name;
	}

	public void setName(String name) {
		_name = name;
	}

	public String getGuid() {
		return _guid;
	}

	public void setGuid(String guid) {
		_guid = guid;
	}

	public String getNameSpace() {
		return _namespace;
	}

	public void setNameSpace(String namespace) {
		_namespace = namespace;
	}

	public ColumnData getColumnData() {
		return _column_data;
	}

	public SortingData getSortingData() {
		return _sorting_data;
	}

	public FilterData getFilterData() {
		return _filter_data;
	}

	public ColumnFilterData getColumnFilterData() {
		return _column_filter_data;
	}

	/**
	 * Takes over the columns (as copies), sorting and filters of another customization; the name
	 * and guid stay.
	 */
	public void importDataFrom(CustomizeData import_data) {
		List<XViewerColumn> columns = new ArrayList<XViewerColumn>();
		for (XViewerColumn column : import_data.getColumnData().getColumns()) {
			columns.add(column.copy());
		}
		_column_data.setColumns(columns);
		_sorting_data.clear();
		for (String id : import_data.getSortingData().getSortingIds()) {
			_sorting_data.addSortingName(id);
		}
		_filter_data.setFilterText(import_data.getFilterData().getFilterText());
		_column_filter_data.clear();
		for (String id : import_data.getColumnFilterData().getColIds()) {
			_column_filter_data.setFilterText(id, import_data.getColumnFilterData().getFilterText(id));
		}
	}

	/**
	 * The whole customization as text; with visibleColumnsOnly, hidden columns are left out.
	 */
	public String getXml(boolean visibleColumnsOnly) {
		StringBuffer sb = new StringBuffer("<" + ROOT + ">");
		appendTag(sb, NAME, XmlUtil.escape(_name));
		appendTag(sb, GUID, XmlUtil.escape(_guid));
		appendTag(sb, NAMESPACE, XmlUtil.escape(_namespace));
		getXmlSections(visibleColumnsOnly, sb);
		sb.append("</" + ROOT + ">");
		return sb.toString();
	}

	protected void getXmlSections(boolean visibleColumnsOnly, StringBuffer sb) {
		sb.append("<" + SORTING + ">");
		for (String id : _sorting_data.getSortingIds()) {
			sb.append("<" + SORT_ID + " id=\"" + XmlUtil.escape(id) + "\"/>");
		}
		sb.append("</" + SORTING + ">");
		appendTag(sb, FILTER, XmlUtil.escape(_filter_data.getFilterText()));
		sb.append("<" + COLUMN_FILTERS + ">");
		for (String id : _column_filter_data.getColIds()) {
			sb.append("<" + COLUMN_FILTER + " id=\"" + XmlUtil.escape(id) + "\" text=\"" + XmlUtil.escape(_column_filter_data.getFilterText(id)) + "\"/>");
		}
		sb.append("</" + COLUMN_FILTERS + ">");
		sb.append("<" + COLUMNS + ">");
		for (XViewerColumn column : _column_data.getColumns()) {
			if (visibleColumnsOnly && !column.isShow()) {
				continue;
			}
			sb.append("<" + COLUMN);
			appendAttribute(sb, "id", column.getId());
			appendAttribute(sb, "name", column.getName());
			appendAttribute(sb, "width", Integer.toString(column.getWidth()));
			appendAttribute(sb, "align", Integer.toString(column.getAlign()));
			appendAttribute(sb, "show", Boolean.toString(column.isShow()));
			appendAttribute(sb, "sortForward", Boolean.toString(column.isSortForward()));
			appendAttribute(sb, "sortDataType", column.getSortDataType() == null ? "" : column.getSortDataType().name());
			appendAttribute(sb, "multiColumnEditable", Boolean.toString(column.isMultiColumnEditable()));
			appendAttribute(sb, "description", column.getDescription());
			sb.append("/>");
		}
		sb.append("</" + COLUMNS + ">");
	}

	/**
	 * Reads back what getXml wrote. Sections missing from the text leave this customization's
	 * values as they are.
	 */
	public void setFromXml(String xml) {
		String name = XmlUtil.getTagData(xml, NAME);
		if (name != null) {
			_name = XmlUtil.unescape(name);
		}
		String guid = XmlUtil.getTagData(xml, GUID);
		if (guid != null) {
			_guid = XmlUtil.unescape(guid);
		}
		String namespace = XmlUtil.getTagData(xml, NAMESPACE);
		if (namespace != null) {
			_namespace = XmlUtil.unescape(namespace);
		}
		String sorting = XmlUtil.getTagData(xml, SORTING);
		if (sorting != null) {
			_sorting_data.clear();
			for (Map<String, String> element : XmlUtil.getElements(sorting, SORT_ID)) {
				_sorting_data.addSortingName(element.get("id"));
			}
		}
		String filter = XmlUtil.getTagData(xml, FILTER);
		if (filter != null) {
			_filter_data.setFilterText(XmlUtil.unescape(filter));
		}
		String column_filters = XmlUtil.getTagData(xml, COLUMN_FILTERS);
		if (column_filters != null) {
			_column_filter_data.clear();
			for (Map<String, String> element : XmlUtil.getElements(column_filters, COLUMN_FILTER)) {
				_column_filter_data.setFilterText(element.get("id"), element.get("text"));
			}
		}
		String columns = XmlUtil.getTagData(xml, COLUMNS);
		if (columns != null) {
			List<XViewerColumn> read = new ArrayList<XViewerColumn>();
			for (Map<String, String> element : XmlUtil.getElements(columns, COLUMN)) {
				String sort_type = element.get("sortDataType");
				XViewerColumn column = new XViewerColumn(element.get("id"), element.get("name"),
						Integer.parseInt(element.get("width")), Integer.parseInt(element.get("align")),
						Boolean.parseBoolean(element.get("show")),
						sort_type == null || sort_type.length() == 0 ? null : SortDataType.valueOf(sort_type),
						Boolean.parseBoolean(element.get("multiColumnEditable")), element.get("description"));
				column.setSortForward(Boolean.parseBoolean(element.get("sortForward")));
				read.add(column);
			}
			_column_data.setColumns(read);
		}
	}

	private static void appendTag(StringBuffer sb, String tag, String text) {
		sb.append("<" + tag + ">").append(text).append("</" + tag + ">");
	}

	private static void appendAttribute(StringBuffer sb, String name, String value) {
		sb.append(' ').append(name).append("=\"").append(XmlUtil.escape(value)).append('"');
	}

	private String _name = "";
	private String _guid = UUID.randomUUID().toString();
	private String _namespace = "";
	private final ColumnData _column_data = new ColumnData();
	private final SortingData _sorting_data = new SortingData();
	private final FilterData _filter_data = new FilterData();
	private final ColumnFilterData _column_filter_data = new ColumnFilterData();
}
