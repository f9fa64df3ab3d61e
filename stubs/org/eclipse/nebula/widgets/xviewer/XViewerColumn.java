// Stand-in for Nebula XViewer (not served by a registry): only the members this plug-in calls.
package org.eclipse.nebula.widgets.xviewer;

import java.util.Comparator;

/**
 * One column of an XViewer: its id, header text, width, alignment, whether it is shown, how its
 * cells sort and in which direction. Columns are equal when their ids are.
 */
public class XViewerColumn {

	/**
	 * How the texts of a column compare when the viewer sorts by it.
	 */
	public enum SortDataType {
		String,
		Integer,
		Float,
		Date
	}

	public XViewerColumn(String id, String name, int width, int align, boolean show, SortDataType sort_data_type, boolean multi_column_editable, String description) {
		_id = id;
		_name = name;
		_width = width;
		_align = align;
		_show = show;
		_sort_data_type = sort_data_type;
		_multi_column_editable = multi_column_editable;
		_description = description;
	}

	/**
	 * A copy that can be changed without changing this column; the comparator is shared.
	 */
	public XViewerColumn copy() {
		XViewerColumn copy = new XViewerColumn(_id, _name, _width, _align, _show, _sort_data_type, _multi_column_editable, _description);
		copy._sort_forward = _sort_forward;
		copy._comparator = _comparator;
		return copy;
	}

	public String getId() {
		return _id;
	}

	public String getName() {
		return _name;
	}

	public String getDescription() {
		return _description;
	}

	public int getWidth() {
		return _width;
	}

	public void setWidth(int width) {
		_width = width;
	}

	public int getAlign() {
		return _align;
	}

	public boolean isShow() {
		return _show;
	}

	public void setShow(boolean show) {
		_show = show;
	}

	public boolean isSortForward() {
		return _sort_forward;
	}

	public void setSortForward(boolean sort_forward) {
		_sort_forward = sort_forward;
	}

	public SortDataType getSortDataType() {
		return _sort_data_type;
	}

	public void setSortDataType(SortDataType sort_data_type) {
		_sort_data_type = sort_data_type;
	}

	public boolean isMultiColumnEditable() {
		return _multi_column_editable;
	}

	/**
	 * A comparator of the row elements themselves; when set, sorting by this column uses it
	 * instead of comparing cell texts.
	 */
	public Comparator<Object> getComparator() {
		return _comparator;
	}

	@SuppressWarnings("unchecked")
	public void setComparator(Comparator<?> comparator) {
		_comparator = (Comparator<Object>) comparator;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof XViewerColumn && ((XViewerColumn) obj)._id.equals(_id);
	}

	@Override
	public int hashCode() {
		return _id.hashCode();
	}

	@Override
	public String toString() {
		return _id;
	}

	private final String _id;
	private final String _name;
	private final String _description;
	private final int _align;
	private final boolean _multi_column_editable;
	private int _width;
	private boolean _show;
	private boolean _sort_forward = true;
	private SortDataType _sort_data_type;
	private Comparator<Object> _comparator;
}
